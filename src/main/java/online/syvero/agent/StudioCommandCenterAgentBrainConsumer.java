/*
 * Packs a text view, layout, activity, theme, executor, string key, handler and runnable array
 * into a Consumer. Each accept passes all of these, plus the received value cast to JSONObject, to
 * StudioCommandCenter._lambda$showAgentBrainDialog$0. No state is kept beyond these final fields,
 * so repeated calls reuse the same objects.
 */
package online.syvero.agent;

import android.app.Activity;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class StudioCommandCenterAgentBrainConsumer implements Consumer {
    public final TextView textView;
    public final LinearLayout layout;
    public final Activity activity;
    public final SyveroTheme theme;
    public final ExecutorService executor;
    public final String key;
    public final Handler handler;
    public final Runnable[] runnables;

    public StudioCommandCenterAgentBrainConsumer(TextView textView, LinearLayout layout, Activity activity,
                                                 SyveroTheme theme, ExecutorService executor, String key,
                                                 Handler handler, Runnable[] runnables) {
        this.textView = textView;
        this.layout = layout;
        this.activity = activity;
        this.theme = theme;
        this.executor = executor;
        this.key = key;
        this.handler = handler;
        this.runnables = runnables;
    }

    @Override
    public final void accept(Object p1) {
        // A value that is not a JSONObject makes the cast throw ClassCastException before the
        // target runs; a null value passes through unchanged.
        StudioCommandCenter._lambda$showAgentBrainDialog$0(textView, layout, activity, theme, executor, key, handler, runnables, (JSONObject) p1);
    }
}
