/*
 * A click handler holding two text inputs, an activity, two check boxes, an executor, a handler, a
 * Consumer and a Runnable. Each click passes them, along with the clicked view, to
 * StudioCommandCenter._lambda$showUserGroupsAndCreditDialog$10. The fields are final and set once,
 * so every click reaches the target with the same objects.
 */
package online.syvero.agent;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

public final class StudioCommandCenterUserGroupsClickListener implements View.OnClickListener {
    public final EditText firstInput;
    public final EditText secondInput;
    public final Activity activity;
    public final CheckBox firstBox;
    public final CheckBox secondBox;
    public final ExecutorService executor;
    public final Handler handler;
    public final Consumer consumer;
    public final Runnable runnable;

    public StudioCommandCenterUserGroupsClickListener(EditText firstInput, EditText secondInput, Activity activity,
                                                      CheckBox firstBox, CheckBox secondBox, ExecutorService executor,
                                                      Handler handler, Consumer consumer, Runnable runnable) {
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.activity = activity;
        this.firstBox = firstBox;
        this.secondBox = secondBox;
        this.executor = executor;
        this.handler = handler;
        this.consumer = consumer;
        this.runnable = runnable;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view goes last; the Consumer is held as a raw type, so whatever consumer the
        // creator supplied is passed on here without any cast or check.
        StudioCommandCenter._lambda$showUserGroupsAndCreditDialog$10(firstInput, secondInput, activity, firstBox, secondBox, executor, handler, consumer, runnable, view);
    }
}
