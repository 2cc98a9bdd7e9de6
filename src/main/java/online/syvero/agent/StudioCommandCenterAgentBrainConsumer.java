/*
 * Renders a fetched agent brain document: each accept hands the status line, the memories list,
 * the activity, theme, executor, agent id, handler and the reload slot to
 * StudioCommandCenter.renderAgentBrain.
 */
package online.syvero.agent;

import android.app.Activity;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class StudioCommandCenterAgentBrainConsumer implements Consumer<JSONObject> {
    public final TextView statusLabel;
    public final LinearLayout memoriesContainer;
    public final Activity activity;
    public final SyveroTheme theme;
    public final ExecutorService executor;
    public final String agentId;
    public final Handler handler;
    public final Runnable[] reloadBrain;

    public StudioCommandCenterAgentBrainConsumer(TextView statusLabel, LinearLayout memoriesContainer, Activity activity,
                                                 SyveroTheme theme, ExecutorService executor, String agentId,
                                                 Handler handler, Runnable[] reloadBrain) {
        this.statusLabel = statusLabel;
        this.memoriesContainer = memoriesContainer;
        this.activity = activity;
        this.theme = theme;
        this.executor = executor;
        this.agentId = agentId;
        this.handler = handler;
        this.reloadBrain = reloadBrain;
    }

    @Override
    public final void accept(JSONObject doc) {
        StudioCommandCenter.renderAgentBrain(statusLabel, memoriesContainer, activity, theme, executor, agentId, handler, reloadBrain, doc);
    }
}
