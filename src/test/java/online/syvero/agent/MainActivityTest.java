package online.syvero.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIn.setUp();
    }

    private static MainActivity signInScreen() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.waitFor(() -> StandIn.find(StandIn.root(act), "📲 Pair this device") != null);
        return act;
    }

    @Test
    public void pairingReachesHomeWithTheAccountsAgents() throws Exception {
        MainActivity act = signInScreen();
        View root = StandIn.root(act);
        StandIn.click(root, "📲 Pair this device");
        StandIn.waitFor(() -> StandIn.find(StandIn.root(act), "Code: ") != null);
        String code = StandIn.find(StandIn.root(act), "Code: ").getText().toString().split("\n")[0].substring(6);
        StandIn.postForm("/pair/native", "user_code", code, "name", "Pair Person");
        StandIn.waitFor(() -> StandIn.find(StandIn.root(act), "Russia Apps") != null);
        assertNotNull(StandIn.find(StandIn.root(act), "👤 Pair Person · owner"));
    }

    @Test
    public void browserSignOnReachesHome() throws Exception {
        MainActivity act = signInScreen();
        StandIn.click(StandIn.root(act), "🌐 Sign in with browser");
        Uri page = shadowOf(act).getNextStartedActivity().getData();
        StandIn.postForm("/auth/syvero-id/approve", "sheet_challenge", page.getQueryParameter("sheet_challenge"), "name", "Sheet Person");
        StandIn.waitFor(() -> StandIn.find(StandIn.root(act), "👤 Sheet Person") != null);
    }

    @Test
    public void signOutReturnsToSignInAndForgetsTheAccount() throws Exception {
        MainActivity act = StandIn.home("Leaving User");
        String scope = SyveroAuthManager.readSession(ctx).subject;
        StandIn.click(StandIn.root(act), "🚪 Sign out");
        assertNotNull(StandIn.find(StandIn.root(act), "📲 Pair this device"));
        assertNull(SyveroAuthManager.readSession(ctx));
        assertTrue(LocalReplicaDb.get(ctx).getAgents(scope).isEmpty());
    }

    @Test
    public void languageSwitchRebuildsHomeInTheNextLanguage() throws Exception {
        MainActivity act = StandIn.home("Polyglot");
        StandIn.click(StandIn.root(act), "🌐 en");
        assertNotNull(StandIn.find(StandIn.root(act), "🤖 Агенты"));
        StandIn.click(StandIn.root(act), "🌐 ru");
        assertNotNull(StandIn.find(StandIn.root(act), "🤖 ایجنت‌ها"));
        assertEquals(View.LAYOUT_DIRECTION_RTL, ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0).getLayoutDirection());
    }

    @Test
    public void storageClearRemovesCachedVideosOnly() throws Exception {
        MainActivity act = StandIn.home("Storage Keeper");
        JSONObject made = SyveroStudioApi.launchStudioProduction(ctx, new JSONObject().put("kind", "motion_reel").put("title", "Clip"));
        String id = made.getString("id");
        File video = SyveroStudioApi.downloadMediaCached(ctx, "/media/" + id + "/video.mp4");
        File cover = SyveroStudioApi.downloadMediaCached(ctx, "/media/" + id + "/cover.png");
        assertTrue(video.isFile() && cover.isFile());

        StandIn.click(StandIn.root(act), "🧹 Clear heavy videos");
        assertTrue(!video.exists() && cover.isFile());
        assertNotNull(StandIn.find(StandIn.root(act), "Media 1 ·"));
    }

    @Test
    public void studioLaunchShowsTheProductionInTheGallery() throws Exception {
        MainActivity act = StandIn.home("Studio Maker");
        View root = StandIn.root(act);
        StandIn.click(root, "🎬 Studio");
        StandIn.find(root, "وزین ایجنت ۱۰").setText("Night Market Reel");
        StandIn.click(root, "✨ شروع رندر");
        StandIn.waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        assertEquals("agent-main-debian", shadowOf(act).getNextStartedActivity().getStringExtra("agent_id"));

        StandIn.click(root, "🎬 Studio");
        StandIn.waitFor(() -> StandIn.texts(root).split("Night Market Reel", -1).length > 2);
    }

    @Test
    public void wizardCreatesAnAgentThatShowsInTheList() throws Exception {
        MainActivity act = StandIn.home("Agent Builder");
        for (String[] made : new String[][] {{"✨ New agent", "Moscow Radar"}, {"👥 New group", "Night Crew"}}) {
            StandIn.click(StandIn.root(act), made[0]);
            AlertDialog wizard = (AlertDialog) ShadowDialog.getLatestDialog();
            StandIn.waitFor(wizard::isShowing);
            View form = wizard.getWindow().getDecorView();
            StandIn.byHint(form, "نام ایجنت یا گروه").setText(made[1]);
            // a group needs two members ticked; an agent's wizard hides and ignores the boxes
            for (CheckBox member : StandIn.all(form, CheckBox.class)) member.setChecked(true);
            wizard.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            StandIn.waitFor(() -> StandIn.find(StandIn.root(act), made[1]) != null);
            Intent chat = shadowOf(act).getNextStartedActivity();
            assertEquals(made[1], chat.getStringExtra("agent_name"));
            assertEquals(LocalReplicaDb.get(ctx).getAgents(SyveroAuthManager.readSession(ctx).subject).stream().filter(a -> a.name.equals(made[1])).findFirst().get().id, chat.getStringExtra("agent_id"));
        }
    }

    @Test
    public void groupsDialogRendersGroupsAndSavesANewOne() throws Exception {
        MainActivity act = StandIn.home("Group Admin");
        StandIn.click(StandIn.root(act), "👑 User groups & credit");
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        StandIn.waitFor(() -> StandIn.find(sheet, "(management)") != null);
        StandIn.byHint(sheet, "شناسه انگلیسی گروه").setText("Dev_Team");
        StandIn.byHint(sheet, "نام فارسی گروه").setText("Developers");
        StandIn.click(sheet, "💾 ذخیرهٔ گروه کاربری");
        StandIn.waitFor(() -> StandIn.find(sheet, "Developers (dev_team)") != null);
    }

    @Test
    public void brainDialogShowsTaughtRuleAndReloadsAfterDeleting() throws Exception {
        MainActivity home = StandIn.home("Brain Trainer");
        StandIn.click(StandIn.root(home), "Programmer");
        AgentChatActivity chat = Robolectric.buildActivity(AgentChatActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        StandIn.click(StandIn.root(chat), "🧠 Brain");
        Dialog brain = ShadowDialog.getLatestDialog();
        View root = brain.getWindow().getDecorView();
        StandIn.waitFor(() -> StandIn.find(root, "هنوز قانون اختصاصی") != null);

        StandIn.byHint(root, "قانون جدید").setText("Always cite sources");
        StandIn.click(root, "+ ثبت دائمی در مغز ایجنت");
        StandIn.waitFor(() -> StandIn.find(root, "• Always cite sources") != null);
        assertTrue(StandIn.find(root, "✅ rule saved") != null);

        StandIn.click(root, "✕");
        StandIn.waitFor(() -> StandIn.find(root, "• Always cite sources") == null);
        TextView empty = StandIn.find(root, "هنوز قانون اختصاصی");
        assertNotNull(empty);
    }
}
