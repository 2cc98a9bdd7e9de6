/*
 * Renders a fetched user-groups document: each accept hands the summary line, the groups list,
 * the activity, theme and the group form's inputs and check boxes to
 * StudioCommandCenter.renderUserGroups.
 */
package online.syvero.agent;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class StudioCommandCenterUserGroupsCreditConsumer implements Consumer<JSONObject> {
    public final TextView summaryLabel;
    public final LinearLayout groupsBox;
    public final Activity activity;
    public final SyveroTheme theme;
    public final EditText groupIdInput;
    public final EditText groupTitleInput;
    public final CheckBox modelsBox;
    public final CheckBox manageBox;
    public final EditText targetGroupInput;

    public StudioCommandCenterUserGroupsCreditConsumer(TextView summaryLabel, LinearLayout groupsBox, Activity activity,
                                                       SyveroTheme theme, EditText groupIdInput, EditText groupTitleInput,
                                                       CheckBox modelsBox, CheckBox manageBox, EditText targetGroupInput) {
        this.summaryLabel = summaryLabel;
        this.groupsBox = groupsBox;
        this.activity = activity;
        this.theme = theme;
        this.groupIdInput = groupIdInput;
        this.groupTitleInput = groupTitleInput;
        this.modelsBox = modelsBox;
        this.manageBox = manageBox;
        this.targetGroupInput = targetGroupInput;
    }

    @Override
    public final void accept(JSONObject doc) {
        StudioCommandCenter.renderUserGroups(summaryLabel, groupsBox, activity, theme, groupIdInput, groupTitleInput, modelsBox, manageBox, targetGroupInput, doc);
    }
}
