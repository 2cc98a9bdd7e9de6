package online.syvero.agent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgentBrowserActivityTest {
    @Before
    public void setUp() throws Exception {
        StandIn.setUp();
    }

    @Test
    public void pageIsSyncedAndTheAgentsReplyAboutItShows() throws Exception {
        MainActivity home = StandIn.home("Browser User");
        ViewGroup row = (ViewGroup) StandIn.find(StandIn.root(home), "Russia Apps").getParent().getParent();
        row.getChildAt(2).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals("agent-russia-apps", open.getStringExtra("agent_id"));
        AgentBrowserActivity browser = Robolectric.buildActivity(AgentBrowserActivity.class, open).setup().get();
        View root = StandIn.root(browser);

        List<EditText> inputs = StandIn.all(root, EditText.class);
        inputs.get(inputs.size() - 1).setText("find the total");
        StandIn.click(root, "➤");

        // the page answers the snapshot script as a real page would
        WebView page = StandIn.all(root, WebView.class).get(0);
        StandIn.waitFor(() -> shadowOf(page).getLastEvaluatedJavascriptCallback() != null);
        @SuppressWarnings("unchecked")
        ValueCallback<String> snapshot = (ValueCallback<String>) shadowOf(page).getLastEvaluatedJavascriptCallback();
        snapshot.onReceiveValue(new JSONObject().put("url", "https://shop.example/cart").put("title", "Cart")
                .put("status", "LOGGED_IN_ACTIVE").put("summary", "Total 4 200 RUB").toString());

        StandIn.waitFor(() -> StandIn.find(root, "find the total") != null);
        assertEquals("Russia Apps: «find the total» — 3 words received. On Cart (https://shop.example/cart): Total 4 200 RUB",
                StandIn.find(root, "words received").getText().toString());
    }
}
