/*
 * Builds an RTL update screen in code and runs one update check at a time, reading a release
 * manifest on a background thread. check() sets busy, fetches the JSON on the io executor,
 * validates it with manifest() against the installed code 34, then posts back to the main thread
 * to store the result in offered and update the status text. offered then decides which URL the
 * web button opens, while the store button launches the SYVERO_APPS_PKG app or falls back to the
 * browser. onDestroy sets closed, stops the executor and drops pending posts, so late results
 * never touch the views.
 */
package online.syvero.agent;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class UpdateActivity extends ComponentActivity {
    private static final String SYVERO_APPS_PKG = "online.syvero.apps";
    private static final String SYVERO_APPS_WEB = "https://apps.store.example/";

    /**
     * Single worker thread, so manifest fetches are serialized even if a second task were queued;
     * busy keeps more than one from being queued.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Read in every posted result runnable, so results that arrive after onDestroy are discarded
     * instead of touching destroyed views.
     */
    private volatile boolean closed = false;
    /**
     * Only read and written on the main thread, from check() and the posted runnables.
     */
    private boolean busy = false;
    private SyveroTheme theme;
    private TextView status;
    private Button check;
    private Button openStoreBtn;
    private Button openWebBtn;
    /**
     * Last manifest accepted by manifest(), or null when none was offered; a failed check leaves
     * it unchanged.
     */
    private JSONObject offered;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        theme = new SyveroTheme(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(theme.bg);

        // ۱) هدر
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(theme.dp(16), theme.dp(16), theme.dp(16), theme.dp(16));
        header.setBackground(theme.heroBannerBg(0));
        theme.elevate(header, 4);

        TextView returnButton = new TextView(this);
        returnButton.setText("→");
        returnButton.setTextSize(20f);
        returnButton.setTypeface(theme.bold);
        returnButton.setTextColor(Color.WHITE);
        returnButton.setGravity(Gravity.CENTER);
        returnButton.setBackground(theme.glassPillBg(999));
        LinearLayout.LayoutParams rParams = new LinearLayout.LayoutParams(theme.dp(38), theme.dp(38));
        rParams.setMarginEnd(theme.dp(12));
        returnButton.setOnClickListener(v -> finish());
        header.addView(returnButton, rParams);

        ImageView headerLogo = new ImageView(this);
        headerLogo.setImageResource(R.drawable.avatar_syvero);
        LinearLayout.LayoutParams hl = new LinearLayout.LayoutParams(theme.dp(42), theme.dp(42));
        hl.setMarginEnd(theme.dp(12));
        header.addView(headerLogo, hl);

        LinearLayout headerTexts = new LinearLayout(this);
        headerTexts.setOrientation(LinearLayout.VERTICAL);
        headerTexts.addView(theme.label(this, "مرکز به‌روزرسانی وزین ایجنت", 18, Color.WHITE, true));
        headerTexts.addView(theme.label(this, "هماهنگ با فروشگاه رسمی وزین اپس", 12, Color.parseColor("#CCFBF1"), false));
        header.addView(headerTexts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // ۲) محتوای اسکرول‌خور
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(theme.dp(18), theme.dp(20), theme.dp(18), theme.dp(28));

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(theme.dp(20), theme.dp(20), theme.dp(20), theme.dp(20));
        card.setBackground(theme.cardBg(22));
        theme.elevate(card, 3);

        // The code 34 shown here is the same value check() passes to manifest() as the current
        // version code.
        TextView cv = theme.label(this, "📦 نسخهٔ نصب‌شدهٔ فعلی: 10.3.0 (کد "+SyveroTheme.faDigits(34L)+")", 13, theme.accent, true);
        cv.setPadding(theme.dp(12), theme.dp(6), theme.dp(12), theme.dp(6));
        cv.setBackground(theme.pillBg(theme.soft, false));
        card.addView(cv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView descrip = theme.label(this, "به‌روزرسانی نسخه‌های جدید به‌صورت استاندارد از طریق اپلیکیشن «وزین اپس» (apps.store.example) انجام می‌شود و تمام چت‌ها، حافظهٔ محلی و نشست شما حفظ خواهد شد.", 13, theme.muted, false);
        descrip.setPadding(0, theme.dp(12), 0, theme.dp(14));
        card.addView(descrip);

        LinearLayout stBox = new LinearLayout(this);
        stBox.setOrientation(LinearLayout.VERTICAL);
        stBox.setPadding(theme.dp(14), theme.dp(14), theme.dp(14), theme.dp(14));
        // Math.max keeps the border at least one pixel wide even if dp(1) rounds down to zero.
        stBox.setBackground(theme.rounded(theme.surfaceAlt, 16, Math.max(1, theme.dp(1)), theme.line));
        status = theme.label(this, "برای استعلام آخرین نسخهٔ منتشرشده دکمهٔ بررسی را لمس کنید.", 14, theme.ink, true);
        // A polite live region makes screen readers announce each new status text without
        // interrupting.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        stBox.addView(status);
        card.addView(stBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        check = theme.button(this, "🔍 بررسی آخرین نسخه در سرور", true);
        check.setId(R.id.update_check);
        check.setOnClickListener(v -> check());
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.topMargin = theme.dp(18);
        card.addView(check, cp);

        openStoreBtn = theme.button(this, "🟣 باز کردن «وزین اپس» برای دریافت آپدیت", true);
        openStoreBtn.setId(R.id.update_install);
        openStoreBtn.setOnClickListener(v -> launchSyveroAppsOrWeb());
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.topMargin = theme.dp(10);
        card.addView(openStoreBtn, sp);

        openWebBtn = theme.button(this, "🌐 مشاهده در وب‌سایت وزین اپس", false);
        openWebBtn.setId(R.id.update_download);
        openWebBtn.setOnClickListener(v -> {
            // Uses the manifest's url when a check has offered one, otherwise the store web page;
            // optString also falls back if the key is absent.
            String u = offered != null ? offered.optString("url", SYVERO_APPS_WEB) : SYVERO_APPS_WEB;
            openInBrowser(u);
        });
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wp.topMargin = theme.dp(10);
        card.addView(openWebBtn, wp);

        content.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        Button backToStudio = theme.button(this, "بازگشت به استودیو", false);
        backToStudio.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams bParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bParams.topMargin = theme.dp(14);
        content.addView(backToStudio, bParams);

        scroll.addView(content);
        
        // Height 0 with weight 1 makes the scroll view take all the height left under the header.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        
        setContentView(root);
        Window w = getWindow();
        w.setStatusBarColor(theme.heroStart);
        w.setNavigationBarColor(theme.bg);
        // From API 30 the window draws edge to edge and the listener below pads for system bars;
        // older versions fall back to fitsSystemWindows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            w.setDecorFitsSystemWindows(false);
            // Clearing the light-status-bar flag keeps status bar icons light over the hero
            // colour.
            if (w.getInsetsController() != null) w.getInsetsController().setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            root.setOnApplyWindowInsetsListener((v, ins) -> {
                Insets i = ins.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                // The inset is added to the base padding, so a 24 px top inset gives a top padding
                // of dp(14) + 24 px; the bottom keeps only dp(14) because the scroll view takes
                // the bottom inset.
                header.setPadding(theme.dp(16) + i.left, theme.dp(14) + i.top, theme.dp(16) + i.right, theme.dp(14));
                scroll.setPadding(i.left, 0, i.right, i.bottom);
                return ins;
            });
        } else root.setFitsSystemWindows(true);
        // Back simply finishes the activity; an update check still running is dropped by
        // onDestroy.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { finish(); }
        });
    }

    private void launchSyveroAppsOrWeb() {
        // Null when the package is not installed or has no launcher activity, which sends the user
        // to the web page instead.
        Intent li = getPackageManager().getLaunchIntentForPackage(SYVERO_APPS_PKG);
        if (li != null) {
            li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(li);
        } else {
            openInBrowser(SYVERO_APPS_WEB);
        }
    }

    private void openInBrowser(String url) {
        // Failures such as no browser being available are swallowed, so the tap gives no feedback.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) { }
    }

    /**
     * Returns null when android.available is false, or a copy of the android object once every
     * check passes; any rule broken throws, with a short tag such as "schema" or "unapproved" as
     * the message.
     */
    static JSONObject manifest(JSONObject root, long current) throws Exception {
        JSONObject a = root.getJSONObject("app_updates");
        if (!"syvero-app-update.v1".equals(a.getString("schema"))) throw new IOException("schema");
        JSONObject x = a.getJSONObject("android");
        // available must be a real JSON boolean, so a string like "true" is rejected as a channel
        // error.
        if (!"internal".equals(x.getString("channel")) || !(x.get("available") instanceof Boolean)) throw new IOException("channel");
        // An unavailable entry returns before the package, approval and numeric checks, so it
        // needs none of those fields.
        if (x.get("available") == Boolean.FALSE) return null;
        // opt returns null for a missing key, so an entry without approved counts as unapproved.
        if (!"online.syvero.agent".equals(x.getString("package_name")) || x.opt("approved")!=Boolean.TRUE) throw new IOException("unapproved");
        // Rejects decimals as well as non-numbers: a version_code of 35.0 parses as a Double and
        // fails, while 35 passes.
        if (!(x.get("version_code") instanceof Number) || !(x.get("size") instanceof Number)
                || x.get("version_code") instanceof Double || x.get("size") instanceof Double) throw new IOException("numeric_type");
        // The results of the UpdateRules calls are not used, so they can only affect the outcome
        // by throwing.
        UpdateRules.newer(x.getLong("version_code"), current); UpdateRules.size(x.getLong("size"));
        UpdateRules.hash(x.getString("sha256")); UpdateRules.url(x.getString("url")); UpdateRules.version(x.getString("version"));
        // Re-parsing the text gives a JSONObject separate from the fetched root.
        return new JSONObject(x.toString());
    }

    private String fetchJsonText(String urlString) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(urlString).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        // Redirects are not followed, so a 301 or 302 fails the status check below.
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        c.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("http_status");
            }
            String type = c.getContentType();
            // A substring match, so "application/json; charset=utf-8" passes, and a missing header
            // fails.
            if (type == null || !type.toLowerCase(java.util.Locale.ROOT).contains("json")) {
                throw new IOException("content_type");
            }
            try (java.io.InputStream input = c.getInputStream();
                 java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream(4096)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before writing, so a body of exactly 65536 bytes is accepted and one
                    // byte more throws too_large.
                    if (output.size() + read > 64 * 1024) throw new IOException("too_large");
                    output.write(buffer, 0, read);
                }
                // Always decoded as UTF-8, whatever charset the server declares.
                return output.toString(StandardCharsets.UTF_8.name());
            }
        } catch (IOException e) {
            // Only IOExceptions trigger the disconnect before being rethrown.
            c.disconnect();
            throw e;
        }
    }

    private void check() {
        // Ignores taps while a check runs; busy and the button are restored only in the posted
        // runnables.
        if (busy) return; busy = true; check.setEnabled(false);
        status.setText("⏳ در حال استعلام آخرین نسخهٔ رسمی از سرور S17…");
        io.execute(() -> {
            try {
                // The whole fetch, parse and validation runs off the main thread, and any
                // exception from any step goes to the catch below.
                JSONObject manifest = manifest(new JSONObject(fetchJsonText(System.getProperty("syvero.update.manifest", "https://updates.store.example/download/agent-release.json"))), 34L);
                main.post(() -> {
                    if (closed) return;
                    // offered is set here, and a null manifest clears it, so the web button falls
                    // back to the store page.
                    offered = manifest;
                    busy = false;
                    check.setEnabled(true);
                    status.setText(manifest == null
                            ? "✅ شما آخرین نسخهٔ رسمی برنامه را در اختیار دارید."
                            : "🎉 نسخهٔ جدید " + manifest.optString("version") + " منتشر شده است! روی دکمهٔ «باز کردن وزین اپس» بزنید.");
                });
            } catch (Exception e) {
                // On any failure, offered keeps the value from the previous successful check.
                main.post(() -> {
                    if (closed) return;
                    busy = false;
                    check.setEnabled(true);
                    status.setText("⚠️ استعلام نسخه ناموفق بود: " + e.getMessage());
                });
            }
        });
    }

    @Override protected void onDestroy() {
        closed = true;
        // shutdownNow interrupts the worker, which can end a fetch early; its result is then
        // dropped by the closed check.
        io.shutdownNow();
        // A null token removes every pending callback and message posted through this handler.
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
