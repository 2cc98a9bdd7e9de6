/*
 * The save button of the user-group form: each click hands the form's inputs and check boxes, the
 * activity, executor, handler, the groups renderer and the change callback to
 * StudioCommandCenter.saveUserGroup.
 */
package online.syvero.agent;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class StudioCommandCenterUserGroupsClickListener implements View.OnClickListener {
    public final EditText groupIdInput;
    public final EditText groupTitleInput;
    public final Activity activity;
    public final CheckBox modelsBox;
    public final CheckBox manageBox;
    public final ExecutorService executor;
    public final Handler handler;
    public final Consumer<JSONObject> renderGroups;
    public final Runnable onChanged;

    public StudioCommandCenterUserGroupsClickListener(EditText groupIdInput, EditText groupTitleInput, Activity activity,
                                                      CheckBox modelsBox, CheckBox manageBox, ExecutorService executor,
                                                      Handler handler, Consumer<JSONObject> renderGroups, Runnable onChanged) {
        this.groupIdInput = groupIdInput;
        this.groupTitleInput = groupTitleInput;
        this.activity = activity;
        this.modelsBox = modelsBox;
        this.manageBox = manageBox;
        this.executor = executor;
        this.handler = handler;
        this.renderGroups = renderGroups;
        this.onChanged = onChanged;
    }

    @Override
    public final void onClick(View view) {
        StudioCommandCenter.saveUserGroup(groupIdInput, groupTitleInput, activity, modelsBox, manageBox, executor, handler, renderGroups, onChanged, view);
    }
}
