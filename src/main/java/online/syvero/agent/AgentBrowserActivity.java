/*
 * Hosts an in-app WebView browser tied to one agent id, with an address bar, site shortcut pills,
 * a desktop-sync button and a prompt bar for instructions about the open page. onCreate exits at
 * once without a stored session; otherwise it reads agent_id, agent_name and initial_url from the
 * launching Intent and builds the whole view tree in code. It then loads the initial URL, or else
 * the last saved URL plus a desktop tab check. Network work (desktop tab pull, page context
 * capture, chat send) runs on the two-thread io pool, and results return through the main-thread
 * Handler. Every posted block checks the destroyed flag first. onDestroy sets that flag, clears
 * queued posts, interrupts the pool and destroys the WebView.
 */
package online.syvero.agent;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-app browser bound to a single Agent.
 *  - Local WebView navigation (non-http(s) links are not opened)
 *  - Mirrors desktop Windows Agent's current URL via tabs sync
 */
public final class AgentBrowserActivity extends Activity {

    /**
     * Carries background results back to the UI thread; onDestroy removes everything still queued
     * on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Two worker threads, so a desktop tab pull can overlap a context capture or chat send.
     * onDestroy stops it with shutdownNow, after which the pool accepts no new tasks.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);

    private SyveroTheme theme;
    private WebView webView;
    private ProgressBar progressBar;
    private EditText urlInput;
    private EditText aiPromptInput;
    private TextView aiReplyBannerTv;
    private TextView syncStatusTv;

    /**
     * Used when the Intent gives no agent_id or only whitespace; every engine and API call in this
     * class is keyed by it.
     */
    private String agentId = "agent-main-debian";
    private String agentName = "";
    /**
     * Set only in onDestroy; posted UI updates test it first so they never touch views of a
     * torn-down activity.
     */
    private volatile boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no stored session nothing below runs, so all view fields stay null.
        if (SyveroAuthManager.readSession(this) == null) {
            finish();
            return;
        }
        String aid = getIntent() != null ? getIntent().getStringExtra("agent_id") : null;
        // Trimmed so surrounding spaces do not yield a different agent key.
        if (aid != null && !aid.trim().isEmpty()) agentId = aid.trim();

        // getStringExtra returns null when the extra is absent, so the next check covers both null
        // and empty and falls back to a localized default name.
        agentName = getIntent() != null ? getIntent().getStringExtra("agent_name") : "";
        if (agentName == null || agentName.isEmpty()) {
            agentName = AppLocale.tr(this, "ایجنت هوشمند", "ИИ-Агент", "AI Agent");
        }

        theme = new SyveroTheme(this);
        boolean rtl = AppLocale.isRtl(this);

        Window window = getWindow();
        window.setStatusBarColor(theme.heroStart);
        window.setNavigationBarColor(theme.surface);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        root.setBackgroundColor(theme.bg);

        // ══════════ HEADER TOOLBAR (Glassmorphism gradient) ══════════
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setBackground(theme.heroBannerBg(0));
        header.setPadding(theme.dp(10), theme.dp(10), theme.dp(10), theme.dp(8));

        // Bottom input bar container
        LinearLayout inputBarContainer = new LinearLayout(this);
        inputBarContainer.setOrientation(LinearLayout.VERTICAL);
        inputBarContainer.setBackgroundColor(theme.surface);
        inputBarContainer.setPadding(theme.dp(10), theme.dp(8), theme.dp(10), theme.dp(10));

        // On API 30+ the window draws behind the system bars, so this listener pads the header and
        // input bar by the system bar, cutout and keyboard insets. For example, a 24px status bar
        // gives the header a top padding of dp(10)+24. Older versions let root fit the system
        // windows instead.
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                header.setPadding(theme.dp(10) + bars.left, theme.dp(10) + bars.top, theme.dp(10) + bars.right, theme.dp(8));
                // Only the input bar takes bars.bottom, which includes the IME height while the
                // keyboard is open, so the prompt row stays above the keyboard.
                inputBarContainer.setPadding(theme.dp(10) + bars.left, theme.dp(8), theme.dp(10) + bars.right, theme.dp(10) + bars.bottom);
                return insets;
            });
        } else {
            root.setFitsSystemWindows(true);
        }

        // Row 1: URL & nav actions
        LinearLayout urlRow = new LinearLayout(this);
        urlRow.setOrientation(LinearLayout.HORIZONTAL);
        urlRow.setGravity(Gravity.CENTER_VERTICAL);

        // Back btn
        TextView backBtn = headerCircleBtn(rtl ? "→" : "←", v -> finish());
        // In RTL the arrow points right to match the mirrored layout. The button finishes the
        // activity outright, while the system back key first walks web history in onBackPressed.
        urlRow.addView(backBtn, new LinearLayout.LayoutParams(theme.dp(36), theme.dp(36)));

        // Address Bar input
        urlInput = new EditText(this);
        urlInput.setHint("https://… / Google");
        urlInput.setHintTextColor(Color.parseColor("#94A3B8")); // Softer, light gray hint
        urlInput.setTextColor(Color.WHITE);                    // High-contrast title text
        urlInput.setTextSize(12.5f);
        urlInput.setSingleLine(true);
        urlInput.setTextDirection(View.TEXT_DIRECTION_LTR);    // Ensure URLs remain LTR
        urlInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        urlInput.setPadding(theme.dp(12), theme.dp(7), theme.dp(12), theme.dp(7));
        urlInput.setBackground(theme.glassPillBg(999));
        // GO, DONE or a raw Enter key event all submit the text; returning true consumes the
        // action so the IME does nothing more with it.
        urlInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                navigateInputUrl(urlInput.getText().toString());
                return true;
            }
            return false;
        });
        // Zero width with weight 1 lets the address bar take all the space the fixed-size buttons
        // leave.
        LinearLayout.LayoutParams urlLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        urlLp.setMarginStart(theme.dp(8));
        urlLp.setMarginEnd(theme.dp(6));
        urlRow.addView(urlInput, urlLp);

        // SYNC Desktop button
        TextView syncDesktopBtn = new TextView(this);
        syncDesktopBtn.setText(AppLocale.tr(this, "🔄 ویندوز", "🔄 ПК", "🔄 PC"));
        syncDesktopBtn.setTextSize(11.5f);
        syncDesktopBtn.setTypeface(theme.bold);
        syncDesktopBtn.setTextColor(Color.WHITE);
        syncDesktopBtn.setGravity(Gravity.CENTER);
        syncDesktopBtn.setPadding(theme.dp(10), theme.dp(7), theme.dp(10), theme.dp(7));
        syncDesktopBtn.setBackground(theme.glassPillBg(999));
        // Forced pull: it loads the desktop tab even when it matches the open page, and shows a
        // toast when no tab is found.
        syncDesktopBtn.setOnClickListener(v -> {
            pullSyncedTabFromDesktop(true);
        });
        urlRow.addView(syncDesktopBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {{
            setMarginEnd(theme.dp(6));
        }});

        // Refresh
        TextView refreshBtn = headerCircleBtn("↻", v -> {
            if (webView != null) webView.reload();
        });
        urlRow.addView(refreshBtn, new LinearLayout.LayoutParams(theme.dp(36), theme.dp(36)));

        header.addView(urlRow);

        // Row 2: Sync & Local identity badge
        syncStatusTv = theme.label(this, AppLocale.tr(this,
                "⚡ اجرا روی سخت‌افزار گوشی شما (بدون نیاز به سرور ابری) · هماهنگ با مرورگر ویندوز (" + agentName + ")",
                "⚡ Работает на железе вашего смартфона (без облачного ПК) · Синхронизация с ПК (" + agentName + ")",
                "⚡ Running on your phone hardware (no cloud VM needed) · Synced with PC (" + agentName + ")"),
                10, Color.parseColor("#A7F3D0"), true);
        syncStatusTv.setSingleLine(true);
        syncStatusTv.setPadding(theme.dp(4), theme.dp(5), theme.dp(4), theme.dp(4));
        header.addView(syncStatusTv);

        // Row 3: Site shortcuts
        HorizontalScrollView scrollLinks = new HorizontalScrollView(this);
        scrollLinks.setHorizontalScrollBarEnabled(false);
        LinearLayout linksWrap = new LinearLayout(this);
        linksWrap.setOrientation(LinearLayout.HORIZONTAL);

        String[][] shortLinks = {
                {"Google", "https://www.google.com"},
                {"Yandex", "https://ya.ru"},
                {"ChatGPT", "https://chatgpt.com"},
                {"Grok", "https://grok.com"},
                {"Gemini", "https://gemini.google.com"},
                {"Avito", "https://www.avito.ru"}
        };
        // Each listener captures its own pair s, so every pill loads its own URL.
        for (String[] s : shortLinks) {
            TextView btn = new TextView(this);
            btn.setText("🌐 " + s[0]);
            btn.setTextSize(11f);
            btn.setTypeface(theme.bold);
            btn.setTextColor(Color.WHITE);
            btn.setPadding(theme.dp(10), theme.dp(4), theme.dp(10), theme.dp(4));
            btn.setBackground(theme.glassPillBg(999));
            btn.setOnClickListener(v -> {
                if (webView != null) webView.loadUrl(s[1]);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(theme.dp(6));
            linksWrap.addView(btn, lp);
        }
        scrollLinks.addView(linksWrap);
        header.addView(scrollLinks);

        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // ══════════ PROGRESS BAR ══════════
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        root.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, theme.dp(3)));

        // ══════════ WEB VIEW ══════════
        webView = new WebView(this);
        // attachInteractive here is paired with detachInteractive in onDestroy, which runs before
        // the WebView is destroyed.
        LocalAgentBrowserEngine.configureAgentWebView(webView);
        LocalAgentBrowserEngine.attachInteractive(agentId, webView);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progressBar != null) {
                    progressBar.setProgress(newProgress);
                    // The bar hides once progress reaches 100 and shows again when the next load
                    // reports less.
                    progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation, and nothing here opens it elsewhere. A
                // tel: or intent: link is therefore dropped, while http and https load normally in
                // this WebView.
                Uri u = request != null ? request.getUrl() : null;
                if (u == null) return false;
                // Lowercased so a scheme like HTTPS still passes; a missing scheme becomes empty
                // and is blocked.
                String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
                // Block any OS app-intent calls so the browser stays safe and internal
                if (!"https".equals(scheme) && !"http".equals(scheme)) {
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (urlInput != null && url != null) {
                    // Keeps the address bar in step with every navigation, including redirects and
                    // link clicks, not just typed URLs.
                    urlInput.setText(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // startsWith("http") admits both http and https but excludes pages such as
                // about:blank. Only real pages are stored as the last URL that onCreate restores,
                // and only they trigger a sync.
                if (url != null && url.startsWith("http")) {
                    LocalAgentBrowserEngine.saveLocalUrl(AgentBrowserActivity.this, agentId, url);
                    // Sync the page context for the agent in the background
                    io.execute(() -> {
                        // Runs off the UI thread and is not awaited; a page that finishes quickly
                        // after another can queue a second capture.
                        LocalAgentBrowserEngine.captureAndSyncBrowserContext(AgentBrowserActivity.this, agentId);
                    });
                }
            }
        });
        // Height 0 with weight 1 makes the WebView fill whatever the header, progress bar and
        // input bar leave.
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // ══════════ AI AUTOCOMMAND & INPUT BAR ══════════
        aiReplyBannerTv = theme.label(this, "", 12, theme.ink, false);
        aiReplyBannerTv.setPadding(theme.dp(12), theme.dp(8), theme.dp(12), theme.dp(8));
        aiReplyBannerTv.setBackground(theme.rounded(theme.soft, 14, Math.max(1, theme.dp(1)), theme.line));
        aiReplyBannerTv.setVisibility(View.GONE);
        // Tapping the banner hides it until the next prompt shows it again.
        aiReplyBannerTv.setOnClickListener(v -> aiReplyBannerTv.setVisibility(View.GONE));
        LinearLayout.LayoutParams replyLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        replyLp.bottomMargin = theme.dp(8);
        inputBarContainer.addView(aiReplyBannerTv, replyLp);

        LinearLayout inputRow = new LinearLayout(this);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);

        aiPromptInput = new EditText(this);
        aiPromptInput.setHint(AppLocale.tr(this,
                "🤖 دستور به ایجنت روی همین صفحه (خلاصه، جستجو، کلیک)…",
                "🤖 Поручить ИИ на этой странице (сводка, поиск, клик)…",
                "🤖 Ask AI Agent on this page (summarize, search, click)…"));
        aiPromptInput.setHintTextColor(theme.muted);
        aiPromptInput.setTextColor(theme.ink);
        aiPromptInput.setTextSize(13f);
        aiPromptInput.setSingleLine(true);
        aiPromptInput.setPadding(theme.dp(14), theme.dp(10), theme.dp(14), theme.dp(10));
        aiPromptInput.setBackground(theme.rounded(theme.surfaceAlt, 999, Math.max(1, theme.dp(1)), theme.line));
        LinearLayout.LayoutParams aiLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        aiLp.setMarginEnd(theme.dp(8));
        inputRow.addView(aiPromptInput, aiLp);

        TextView aiSendBtn = new TextView(this);
        aiSendBtn.setText("➤");
        aiSendBtn.setTextSize(17f);
        aiSendBtn.setTypeface(theme.bold);
        aiSendBtn.setTextColor(Color.WHITE);
        aiSendBtn.setGravity(Gravity.CENTER);
        aiSendBtn.setBackground(theme.gradientRounded(theme.accentDark, theme.accent, 999, 0, 0));
        // The button is passed in so the send can disable it until the reply or error arrives.
        aiSendBtn.setOnClickListener(v -> runAiInstructionOnCurrentPage(aiSendBtn));
        inputRow.addView(aiSendBtn, new LinearLayout.LayoutParams(theme.dp(42), theme.dp(42)));

        inputBarContainer.addView(inputRow);
        root.addView(inputBarContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);

        String initUrl = getIntent() != null ? getIntent().getStringExtra("initial_url") : null;
        // initial_url counts only if it starts with http. Otherwise the last saved URL loads, and
        // a non-forced pull replaces it only when the desktop tab differs and came from
        // windows_hardware.
        if (initUrl != null && initUrl.startsWith("http")) {
            webView.loadUrl(initUrl);
        } else {
            // Restore last loaded local URL
            webView.loadUrl(LocalAgentBrowserEngine.getLastUrl(this, agentId));
            // Also poll for Sync desktop tabs
            pullSyncedTabFromDesktop(false);
        }
    }

    /**
     * Shared style for the round header controls; the caller fixes the size through its
     * LayoutParams.
     */
    private TextView headerCircleBtn(String sym, View.OnClickListener l) {
        TextView tv = new TextView(this);
        tv.setText(sym);
        tv.setTextSize(17f);
        tv.setTypeface(theme.bold);
        tv.setTextColor(Color.WHITE); // High-contrast control icons
        tv.setGravity(Gravity.CENTER);
        tv.setBackground(theme.glassPillBg(999));
        tv.setOnClickListener(l);
        return tv;
    }

    private void navigateInputUrl(String raw) {
        String input = raw == null ? "" : raw.trim();
        if (input.isEmpty() || webView == null) return;
        String target;
        if (input.startsWith("http://") || input.startsWith("https://")) {
            target = input;
        } else if (input.contains(".") && !input.contains(" ")) {
            target = "https://" + input;
        } else {
            target = "https://www.google.com/search?q=" + Uri.encode(input);
        }
        webView.loadUrl(target);
    }

    /**
     * Pull the synced Windows desktop browser active tabs state and sync/load it here.
     */
    private void pullSyncedTabFromDesktop(boolean forceLoad) {
        // The fetch and parse run on io, and only the first tab in the array is considered. Any
        // exception, including one from the API call, ends the pull; only a forced one shows it.
        io.execute(() -> {
            try {
                JSONObject state = SyveroStudioApi.getLocalBrowserState(this, agentId);
                JSONArray tabs = state.optJSONArray("tabs");
                if (tabs != null && tabs.length() > 0) {
                    JSONObject firstTab = tabs.optJSONObject(0);
                    String currentUrl = firstTab != null ? firstTab.optString("current_url", "") : "";
                    String sourceDevice = firstTab != null ? firstTab.optString("source_device", "") : "";

                    if (currentUrl.startsWith("http")) {
                        final String nextUrl = currentUrl;
                        final String srcDevice = sourceDevice;
                        main.post(() -> {
                            if (destroyed || webView == null) return;
                            // getUrl is null before anything has loaded, so it is treated as an
                            // empty string, which never equals an http URL.
                            String currentLoadedUrl = webView.getUrl() == null ? "" : webView.getUrl();
                            if (forceLoad || (!currentLoadedUrl.equals(nextUrl) && "windows_hardware".equals(srcDevice))) {
                                webView.loadUrl(nextUrl);
                                syncStatusTv.setText(AppLocale.tr(this,
                                        "✅ تب همگام‌شده با ویندوز بارگذاری شد",
                                        "✅ Открыта вкладка, синхронизированная с ПК",
                                        "✅ Synced desktop tab loaded"));
                            }
                        });
                        // Returning here skips the toast, even when the non-forced check above
                        // ends up loading nothing.
                        return;
                    }
                }
                // Reached when there are no tabs, the first tab is missing, or its current_url is
                // not http(s).
                if (forceLoad) {
                    main.post(() -> Toast.makeText(this, AppLocale.tr(this,
                            "تب فعالی از ویندوز برای این ایجنت ثبت نشده است.",
                            "Нет открытой вкладки с ПК для этого агента.",
                            "No synced desktop tab found yet."), Toast.LENGTH_SHORT).show());
                }
            } catch (Exception e) {
                if (forceLoad) main.post(() -> Toast.makeText(this, "⚠️ " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Syncs the current page context, sends the prompt to the agent and shows its reply.
     */
    private void runAiInstructionOnCurrentPage(TextView sendBtnRef) {
        // Blank prompts are ignored. Otherwise the input is cleared and the send button disabled
        // before the background call; both the success and error posts re-enable it unless the
        // activity is destroyed.
        String prompt = aiPromptInput.getText().toString().trim();
        if (prompt.isEmpty()) return;

        aiPromptInput.setText("");
        sendBtnRef.setEnabled(false);
        aiReplyBannerTv.setVisibility(View.VISIBLE);
        aiReplyBannerTv.setText(AppLocale.tr(this,
                "⏳ ایجنت در حال بررسی و اجرای دستور روی همین صفحه است…",
                "⏳ ИИ анализирует страницу и выполняет действие…",
                "⏳ AI Agent is inspecting & acting on this page…"));

        io.execute(() -> {
            try {
                // Always take context sync before sending prompt
                LocalAgentBrowserEngine.captureAndSyncBrowserContext(this, agentId);

                // Context capture runs just before this on the same worker thread, so the page
                // state is synced before the prompt goes out. Each send gets a fresh random UUID.
                JSONObject resp = SyveroStudioApi.sendChatMessage(this, agentId, "", prompt, UUID.randomUUID().toString());
                JSONObject result = resp.optJSONObject("result");
                // Prefers result.reply, then the top-level reply, then empty. For example,
                // {"result":{},"reply":"ok"} gives "ok", because optString returns its fallback
                // when result has no reply key.
                final String reply = result != null ? result.optString("reply", resp.optString("reply", "")) : resp.optString("reply", "");

                main.post(() -> {
                    if (destroyed) return;
                    sendBtnRef.setEnabled(true);
                    aiReplyBannerTv.setVisibility(View.VISIBLE);
                    // An empty reply shows a localized notice that the message was accepted but no
                    // result has arrived yet.
                    aiReplyBannerTv.setText(reply.isEmpty()
                            ? AppLocale.tr(this, "پیام ثبت شد. نتیجهٔ اجرا هنوز دریافت نشده است.",
                            "Сообщение принято. Результата выполнения пока нет.",
                            "Message accepted. No execution result yet.")
                            : reply);
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (destroyed) return;
                    sendBtnRef.setEnabled(true);
                    // The banner was made visible before the request, so the error text shows
                    // without another visibility change.
                    aiReplyBannerTv.setText("⚠️ " + e.getMessage());
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The system back key walks web history first and leaves the activity only when there is
        // no earlier page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // On the no-session path onCreate returned early, so webView is still null when it is
        // passed here.
        LocalAgentBrowserEngine.detachInteractive(webView);
        // Drops results still queued from workers so they cannot run after teardown.
        main.removeCallbacksAndMessages(null);
        // Interrupts running tasks and rejects new ones; a task past its network call may still
        // post, which the destroyed check then stops.
        io.shutdownNow();
        if (webView != null) {
            // Stops loading before destroy, then nulls the field so the remaining null checks in
            // listeners skip the dead WebView.
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
