/*
 * STAND-IN HOST: there is no device here, so Robolectric plays the phone. This starts the stand-in
 * server, installs the stand-in keystore, starts the launcher (MainActivity) as Android would and
 * prints the texts of each screen it shows: sign-in, then, once the pairing code it shows is
 * approved on the stand-in's pairing page (the user's part, done here by a form post), home with
 * the account's agents. Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package online.syvero.agent.stub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import online.syvero.agent.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        try {
            StandInServer.start(Integer.getInteger("standin.port"));
        } catch (BindException alreadyStarted) {
            // a stand-in started by hand answers on the same port
        }
        StandInKeyStore.install();
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = app.getWindow().getDecorView();
        String signIn = texts(waitFor(screen, "📲 Pair this device"));
        System.out.println("── sign-in ──\n" + signIn);
        find(screen, "📲 Pair this device").performClick();
        String code = texts(waitFor(screen, "Code: ")).replaceAll("(?s).*Code: (\\S+).*", "$1");
        System.out.println("── pairing ──\n" + texts(screen));

        HttpURLConnection page = (HttpURLConnection) new URL(System.getProperty("syvero.agent.origin") + "/pair/native").openConnection();
        page.setDoOutput(true);
        page.getOutputStream().write(("user_code=" + URLEncoder.encode(code, StandardCharsets.UTF_8) + "&name=Start+User").getBytes(StandardCharsets.UTF_8));
        page.getResponseCode();
        System.out.println("── home ──\n" + texts(waitFor(screen, "Russia Apps")));
    }

    /** Runs the main looper until a view shows this text, while the app's io threads work. */
    private static View waitFor(View screen, String text) throws InterruptedException {
        for (int i = 0; i < 300 && find(screen, text) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        if (find(screen, text) == null) throw new AssertionError("no \"" + text + "\" on the screen:\n" + texts(screen));
        return screen;
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            View c = v;
            while (!c.hasOnClickListeners() && c.getParent() instanceof View) c = (View) c.getParent();
            return c;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && v.isShown()) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
