package online.syvero.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceViewerActivityTest {
    private final File frames = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "local_store/device_frames");

    @Before
    public void setUp() throws Exception {
        StandIn.setUp();
    }

    private static ImageView screen(DeviceViewerActivity viewer) {
        java.util.List<ImageView> images = StandIn.all(StandIn.root(viewer), ImageView.class);
        return images.get(images.size() - 1);
    }

    @Test
    public void shieldedBankViewerShowsTheOpenedAppWithoutWritingFrames() throws Exception {
        MainActivity home = StandIn.home("Shield User");
        StandIn.click(StandIn.root(home), "🏦 Banking vault");
        BankingVaultActivity vault = Robolectric.buildActivity(BankingVaultActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        StandIn.waitFor(() -> StandIn.find(StandIn.root(vault), "T-Bank") != null);
        StandIn.click(StandIn.root(vault), "T-Bank");
        Intent open = shadowOf(vault).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("privacy_shield", false));

        DeviceViewerActivity viewer = Robolectric.buildActivity(DeviceViewerActivity.class, open).setup().get();
        StandIn.waitFor(() -> StandIn.find(StandIn.root(viewer), "▶ tbank") != null && screen(viewer).getDrawable() != null);
        assertTrue((viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertFalse(frames.exists() && frames.list().length > 0);
    }

    @Test
    public void unshieldedViewerFromTheChatCachesTheFrame() throws Exception {
        MainActivity home = StandIn.home("Device Watcher");
        StandIn.click(StandIn.root(home), "Russia Apps");
        AgentChatActivity chat = Robolectric.buildActivity(AgentChatActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        StandIn.click(StandIn.root(chat), "📱 Android Moscow");
        Intent open = shadowOf(chat).getNextStartedActivity();

        DeviceViewerActivity viewer = Robolectric.buildActivity(DeviceViewerActivity.class, open).setup().get();
        StandIn.waitFor(() -> screen(viewer).getDrawable() != null);
        assertEquals(1, frames.list().length);

        DeviceViewerActivity reopened = Robolectric.buildActivity(DeviceViewerActivity.class, open).create().get();
        assertNotNull(screen(reopened).getDrawable());
    }
}
