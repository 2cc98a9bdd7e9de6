package online.syvero.agent;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import online.syvero.agent.stub.StandInKeyStore;
import online.syvero.agent.stub.StandInServer;

/** Test helper: the stand-in server and keystore, fresh app statics, sign-in and screen reading. */
final class StandIn {
    private static StandInServer server;

    private StandIn() {}

    /** Starts the stand-in once per JVM and forgets what the app kept in statics from an earlier test. */
    static void setUp() throws Exception {
        StandInKeyStore.install();
        if (server == null) {
            try {
                server = StandInServer.start(Integer.getInteger("standin.port"));
            } catch (BindException alreadyRunningForAnotherSandbox) {
                // the server started by another class loader answers on the same port
            }
        }
        reset(SyveroAuthManager.class, "cachedSession");
        LocalReplicaDb db = (LocalReplicaDb) field(LocalReplicaDb.class, "instance").get(null);
        if (db != null) db.close();
        reset(LocalReplicaDb.class, "instance");
        ((android.util.LruCache<?, ?>) field(LocalMediaStore.class, "MEM_BITMAPS").get(null)).evictAll();
        ((java.util.Map<?, ?>) field(LocalMediaStore.class, "LAST_FRAME_FETCH_MS").get(null)).clear();
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void reset(Class<?> c, String name) throws Exception {
        field(c, name).set(null, null);
    }

    static String origin() {
        return SyveroAuthManager.AGENT_ORIGIN;
    }

    /** Posts a form to the stand-in as its web pages would. */
    static void postForm(String path, String... pairs) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(origin() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) { out.write(form.toString().getBytes(StandardCharsets.UTF_8)); }
        c.getResponseCode();
        c.disconnect();
    }

    /** Signs in by pairing, approving the code on the stand-in's pairing page. */
    static SyveroAuthManager.Session signIn(Context ctx, String name) throws Exception {
        SyveroAuthManager.PairingTicket t = SyveroAuthManager.startDevicePairing();
        postForm("/pair/native", "user_code", t.userCode, "name", name);
        if (!"authenticated".equals(SyveroAuthManager.checkAndRedeemPairing(ctx, t))) fail("pairing not redeemed");
        return SyveroAuthManager.readSession(ctx);
    }

    /** Signs in, then starts the launcher, which shows home with the account's agents. */
    static MainActivity home(String name) throws Exception {
        signIn(RuntimeEnvironment.getApplication(), name);
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> find(root(act), "Russia Apps") != null);
        return act;
    }

    static View root(Activity act) {
        return act.getWindow().getDecorView();
    }

    /** Runs the main looper (its clock too) until the condition holds, while the io threads work. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** Every view of this class under root, in order. */
    static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        }
        return out;
    }

    static EditText byHint(View root, String hint) {
        for (EditText e : all(root, EditText.class)) if (String.valueOf(e.getHint()).contains(hint)) return e;
        throw new AssertionError("no field " + hint);
    }

    /** The dialog shown last: its fields are filled in order, then its positive button pressed. */
    static void submitDialog(String... values) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = all(d.getWindow().getDecorView(), EditText.class);
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The first shown view whose text contains this, or null. */
    static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    static void click(View root, String text) {
        TextView t = find(root, text);
        if (t == null) fail("no view with " + text + " in\n" + texts(root));
        View c = t;
        while (!c.hasOnClickListeners() && c.getParent() instanceof View) c = (View) c.getParent();
        c.performClick();
    }
}
