package online.syvero.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AgentChatActivityTest {
    @Before
    public void setUp() throws Exception {
        StandIn.setUp();
    }

    private static EditText input(AgentChatActivity chat) {
        return StandIn.all(StandIn.root(chat), EditText.class).get(0);
    }

    private static void send(AgentChatActivity chat, String text) {
        input(chat).setText(text);
        ((ViewGroup) input(chat).getParent()).getChildAt(1).performClick();
    }

    @Test
    public void messageAndReplyShowAndStayInTheReplica() throws Exception {
        MainActivity home = StandIn.home("Chat User");
        StandIn.click(StandIn.root(home), "Syvero Agent");
        Intent open = shadowOf(home).getNextStartedActivity();
        ActivityController<AgentChatActivity> first = Robolectric.buildActivity(AgentChatActivity.class, open).setup();
        View root = StandIn.root(first.get());
        send(first.get(), "hello there");
        assertTrue(StandIn.texts(root).contains("hello there"));
        StandIn.waitFor(() -> StandIn.find(root, "Syvero Agent: «hello there» — 2 words received.") != null);
        first.pause().stop().destroy();

        AgentChatActivity again = Robolectric.buildActivity(AgentChatActivity.class, open).create().get();
        String texts = StandIn.texts(StandIn.root(again));
        assertTrue(texts, texts.contains("hello there\n") && texts.contains("2 words received."));
    }

    @Test
    public void unsentTextIsKeptAsTheDraft() throws Exception {
        StandIn.signIn(RuntimeEnvironment.getApplication(), "Draft Writer");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AgentChatActivity.class).putExtra("agent_id", "agent-programmer");
        ActivityController<AgentChatActivity> first = Robolectric.buildActivity(AgentChatActivity.class, open).setup();
        input(first.get()).setText("half a thought");
        first.pause().stop().destroy();

        AgentChatActivity again = Robolectric.buildActivity(AgentChatActivity.class, open).setup().get();
        assertEquals("half a thought", input(again).getText().toString());
    }

    @Test
    public void refusedSendIsMarkedNotSent() throws Exception {
        StandIn.signIn(RuntimeEnvironment.getApplication(), "Ghost Caller");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AgentChatActivity.class).putExtra("agent_id", "agent-ghost");
        AgentChatActivity chat = Robolectric.buildActivity(AgentChatActivity.class, open).setup().get();
        send(chat, "anyone?");
        StandIn.waitFor(() -> StandIn.find(StandIn.root(chat), "⚠️ Not sent") != null);
    }

    @Test
    public void quickStudioLaunchFromTheChatShowsTheProductionInIt() throws Exception {
        StandIn.signIn(RuntimeEnvironment.getApplication(), "Reel Maker");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AgentChatActivity.class).putExtra("agent_id", "agent-programmer");
        AgentChatActivity chat = Robolectric.buildActivity(AgentChatActivity.class, open).setup().get();
        StandIn.click(StandIn.root(chat), "🎬 Studio");
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        StandIn.byHint(sheet, "تیتر موشن‌گرافیک").setText("City Lights");
        StandIn.click(sheet, "🎞️");
        StandIn.waitFor(() -> StandIn.find(StandIn.root(chat), "🎬 motion_reel: City Lights") != null);
    }
}
