/*
 * Packs a text view, layout, activity, theme, three text inputs and two check boxes into a
 * Consumer. Each accept passes all of these, plus the received value cast to JSONObject, to
 * StudioCommandCenter._lambda$showUserGroupsAndCreditDialog$4. The fields are final and set once,
 * so every call works on the same widgets.
 */
package online.syvero.agent;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class StudioCommandCenterUserGroupsCreditConsumer implements Consumer {
    public final TextView textView;
    public final LinearLayout layout;
    public final Activity activity;
    public final SyveroTheme theme;
    public final EditText firstInput;
    public final EditText secondInput;
    public final CheckBox firstBox;
    public final CheckBox secondBox;
    public final EditText thirdInput;

    public StudioCommandCenterUserGroupsCreditConsumer(TextView textView, LinearLayout layout, Activity activity,
                                                       SyveroTheme theme, EditText firstInput, EditText secondInput,
                                                       CheckBox firstBox, CheckBox secondBox, EditText thirdInput) {
        this.textView = textView;
        this.layout = layout;
        this.activity = activity;
        this.theme = theme;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.firstBox = firstBox;
        this.secondBox = secondBox;
        this.thirdInput = thirdInput;
    }

    @Override
    public final void accept(Object p1) {
        // The arguments follow the constructor's order, with the JSON value last; the three
        // EditText fields share a type, so swapping any two would compile and quietly pass the
        // wrong input. A value that is not a JSONObject throws ClassCastException here.
        StudioCommandCenter._lambda$showUserGroupsAndCreditDialog$4(textView, layout, activity, theme, firstInput, secondInput, firstBox, secondBox, thirdInput, (JSONObject) p1);
    }
}
