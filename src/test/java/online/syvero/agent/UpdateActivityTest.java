package online.syvero.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    @Before
    public void setUp() throws Exception {
        StandIn.setUp();
    }

    @Test
    public void checkFromHomeOffersTheStandInReleaseAndOpensItsUrl() throws Exception {
        MainActivity home = StandIn.home("Release Checker");
        StandIn.click(StandIn.root(home), "⬆️ Update");
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());

        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, next).setup().get();
        update.findViewById(R.id.update_check).performClick();
        StandIn.waitFor(() -> StandIn.find(StandIn.root(update), "10.4.0") != null);

        update.findViewById(R.id.update_download).performClick();
        assertEquals("https://apps.store.example/download/agent-10.4.0.apk", shadowOf(update).getNextStartedActivity().getDataString());

        // a release that breaks the rules is a failed check, not an up-to-date app
        StandIn.postForm("/download/agent-release.json", "version", "10.5.0-beta", "version_code", "36");
        try {
            update.findViewById(R.id.update_check).performClick();
            StandIn.waitFor(() -> update.findViewById(R.id.update_check).isEnabled());
            assertNotNull(StandIn.find(StandIn.root(update), "⚠️"));
        } finally {
            StandIn.postForm("/download/agent-release.json", "version", "10.4.0", "version_code", "35");
        }
    }

    private static JSONObject release(String key, Object value) throws Exception {
        JSONObject android = new JSONObject().put("channel", "internal").put("available", true)
                .put("package_name", "online.syvero.agent").put("approved", true).put("version_code", 35)
                .put("version", "10.4.0").put("size", 4096).put("sha256", "ab".repeat(32))
                .put("url", "https://apps.store.example/download/agent-10.4.0.apk");
        if (key != null) android.put(key, value);
        return new JSONObject().put("app_updates", new JSONObject().put("schema", "syvero-app-update.v1").put("android", android));
    }

    @Test
    public void manifestRulesRefuseEachBrokenValue() throws Exception {
        assertEquals("10.4.0", UpdateActivity.manifest(release(null, null), 34).getString("version"));
        assertNull(UpdateActivity.manifest(release("available", false), 34));
        Object[][] broken = {
                {"version_code", 34, "not_newer"}, {"size", 0, "size"}, {"size", 1L << 40, "size"},
                {"sha256", "xyz", "sha256"}, {"url", "http://apps.store.example/a.apk", "url"},
                {"version", "10.4.0-beta", "version"}, {"approved", false, "unapproved"},
        };
        for (Object[] b : broken) {
            try {
                UpdateActivity.manifest(release((String) b[0], b[1]), 34);
                fail("accepted " + b[0] + "=" + b[1]);
            } catch (java.io.IOException e) {
                assertEquals(b[2], e.getMessage());
            }
        }
    }
}
