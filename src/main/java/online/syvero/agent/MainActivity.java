/*
 * The launcher. Without a usable session it shows sign-in: device pairing (the user code and the
 * address to approve it, polled at the ticket's interval) or the system-browser sign-on (polled
 * while it is pending). Signed in, it shows home: the account, the agents from LocalReplicaDb
 * refreshed from the server, the studio tab, the wizard and dialogs of StudioCommandCenter, the
 * other screens, language and theme, storage and sign-out. Every network call runs on the io
 * pool; every change of screen rebuilds the views from scratch.
 */
package online.syvero.agent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    private volatile boolean destroyed = false;
    private SyveroTheme theme;
    /** Bumped whenever the screen changes, so a poll of an abandoned sign-in stops. */
    private int attempt = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        io.execute(() -> {
            SyveroAuthManager.Session s = SyveroAuthManager.validOrRenewedSession(this, false);
            main.post(() -> {
                if (destroyed) return;
                if (s == null) showSignIn(""); else showHome(s);
            });
        });
    }

    private LinearLayout page() {
        theme = new SyveroTheme(this);
        attempt++;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(AppLocale.isRtl(this) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        root.setBackgroundColor(theme.bg);
        root.setFitsSystemWindows(true);
        getWindow().setStatusBarColor(theme.heroStart);
        setContentView(root);
        return root;
    }

    private LinearLayout.LayoutParams spaced() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = theme.dp(10);
        return lp;
    }

    // ── Sign-in ──────────────────────────────────────────────────────────────

    private void showSignIn(String message) {
        LinearLayout root = page();
        root.setPadding(theme.dp(20), theme.dp(28), theme.dp(20), theme.dp(20));
        root.addView(theme.label(this, getString(R.string.app_name), 22, theme.ink, true));
        TextView status = theme.label(this, message.isEmpty() ? AppLocale.tr(this,
                "برای ورود، این گوشی را جفت کنید یا با مرورگر وارد شوید.",
                "Чтобы войти, привяжите устройство или войдите через браузер.",
                "Pair this device or sign in with the browser.") : message, 14, theme.muted, false);
        root.addView(status, spaced());
        Button pair = theme.button(this, AppLocale.tr(this, "📲 جفت کردن این گوشی", "📲 Привязать устройство", "📲 Pair this device"), true);
        Button browser = theme.button(this, AppLocale.tr(this, "🌐 ورود با مرورگر", "🌐 Войти через браузер", "🌐 Sign in with browser"), false);
        root.addView(pair, spaced());
        root.addView(browser, spaced());
        pair.setOnClickListener(v -> startPairing(status, pair, browser));
        browser.setOnClickListener(v -> startBrowserSignIn(status, pair, browser));
    }

    private void startPairing(TextView status, Button pair, Button browser) {
        pair.setEnabled(false);
        browser.setEnabled(false);
        int mine = attempt;
        io.execute(() -> {
            try {
                SyveroAuthManager.PairingTicket t = SyveroAuthManager.startDevicePairing();
                main.post(() -> {
                    if (destroyed || mine != attempt) return;
                    status.setText(AppLocale.tr(this, "کد: ", "Код: ", "Code: ") + t.userCode + "\n" + t.verificationUri);
                    pollPairing(t, mine);
                });
            } catch (Exception e) {
                main.post(() -> { if (!destroyed && mine == attempt) showSignIn("⚠️ " + e.getMessage()); });
            }
        });
    }

    private void pollPairing(SyveroAuthManager.PairingTicket t, int mine) {
        main.postDelayed(() -> io.execute(() -> {
            String state;
            try {
                state = SyveroAuthManager.checkAndRedeemPairing(this, t);
            } catch (Exception e) {
                state = "⚠️ " + e.getMessage();
            }
            String result = state;
            main.post(() -> {
                if (destroyed || mine != attempt) return;
                if ("authenticated".equals(result)) showHome(SyveroAuthManager.readSession(this));
                else if ("pending".equals(result) || "slow_down".equals(result)) pollPairing(t, mine);
                else if ("denied".equals(result)) showSignIn(AppLocale.tr(this, "⛔ جفت‌سازی رد شد.", "⛔ Привязка отклонена.", "⛔ Pairing was denied."));
                else if ("expired".equals(result)) showSignIn(AppLocale.tr(this, "⌛ کد منقضی شد؛ دوباره تلاش کنید.", "⌛ Код истёк, попробуйте снова.", "⌛ The code expired; try again."));
                else showSignIn(result);
            });
        }), t.intervalSec * 1000L);
    }

    private void startBrowserSignIn(TextView status, Button pair, Button browser) {
        try {
            String url = SyveroAuthManager.startSystemBrowserSso(this, AppLocale.code(this));
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            showSignIn("⚠️ " + e.getMessage());
            return;
        }
        pair.setEnabled(false);
        browser.setEnabled(false);
        status.setText(AppLocale.tr(this, "⏳ ورود را در مرورگر تأیید کنید…", "⏳ Подтвердите вход в браузере…", "⏳ Confirm the sign-in in the browser…"));
        pollBrowser(attempt);
    }

    private void pollBrowser(int mine) {
        main.postDelayed(() -> io.execute(() -> {
            SyveroAuthManager.Session s = null;
            String error = "";
            try {
                s = SyveroAuthManager.tryRedeemPendingBrowserSso(this, "");
            } catch (Exception e) {
                error = "⚠️ " + e.getMessage();
            }
            SyveroAuthManager.Session signed = s;
            boolean pending = SyveroAuthManager.hasPendingBrowserSso(this);
            String err = error;
            main.post(() -> {
                if (destroyed || mine != attempt) return;
                if (signed != null) showHome(signed);
                else if (!pending) showSignIn(err.isEmpty() ? AppLocale.tr(this, "⌛ زمان ورود با مرورگر تمام شد.", "⌛ Время входа истекло.", "⌛ The browser sign-in expired.") : err);
                else pollBrowser(mine);
            });
        }), 2000);
    }

    // ── Home ─────────────────────────────────────────────────────────────────

    private void showHome(SyveroAuthManager.Session s) {
        LinearLayout root = page();
        String scope = s.subject;
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setBackground(theme.heroBannerBg(0));
        header.setPadding(theme.dp(16), theme.dp(14), theme.dp(16), theme.dp(12));
        header.addView(theme.label(this, "👤 " + s.name + " · " + s.role, 17, Color.WHITE, true));
        LinearLayout bar = new LinearLayout(this);
        bar.addView(headerPill("🌐 " + AppLocale.code(this), v -> { AppLocale.cycleNext(this); showHome(s); }));
        String themeChoice = getSharedPreferences("appearance", MODE_PRIVATE).getString("theme", "system");
        bar.addView(headerPill("🎨 " + themeChoice, v -> {
            String next = "system".equals(themeChoice) ? "light" : "light".equals(themeChoice) ? "dark" : "system";
            getSharedPreferences("appearance", MODE_PRIVATE).edit().putString("theme", next).apply();
            showHome(s);
        }));
        bar.addView(headerPill(AppLocale.tr(this, "🚪 خروج", "🚪 Выйти", "🚪 Sign out"), v -> {
            SyveroAuthManager.signOut(this);
            LocalReplicaDb.get(this).clearScope(scope);
            showSignIn("");
        }));
        header.addView(bar);
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout content = new FrameLayout(this);
        LinearLayout tabs = new LinearLayout(this);
        tabs.setPadding(theme.dp(12), theme.dp(8), theme.dp(12), 0);
        root.addView(tabs);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        ScrollView agentsTab = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(theme.dp(14), theme.dp(6), theme.dp(14), theme.dp(20));
        agentsTab.addView(col);
        StudioCommandCenter.StudioTabHandle studio = StudioCommandCenter.buildStudioTabPage(this, theme, io, main,
                (id, name) -> openChat(id, name, "", "#0F766E"));
        content.addView(agentsTab);
        content.addView(studio.rootView);
        studio.rootView.setVisibility(View.GONE);
        tabs.addView(headerPill(AppLocale.tr(this, "🤖 ایجنت‌ها", "🤖 Агенты", "🤖 Agents"), v -> {
            agentsTab.setVisibility(View.VISIBLE);
            studio.rootView.setVisibility(View.GONE);
        }));
        tabs.addView(headerPill(AppLocale.tr(this, "🎬 استودیو", "🎬 Студия", "🎬 Studio"), v -> {
            agentsTab.setVisibility(View.GONE);
            studio.rootView.setVisibility(View.VISIBLE);
            studio.refresh();
        }));

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.VERTICAL);
        col.addView(actions);
        TextView syncLbl = theme.label(this, "", 12, theme.muted, false);
        col.addView(syncLbl);
        LinearLayout agentsBox = new LinearLayout(this);
        agentsBox.setOrientation(LinearLayout.VERTICAL);
        col.addView(agentsBox);
        TextView storage = theme.label(this, "", 12, theme.muted, false);
        Runnable[] reload = new Runnable[1];
        reload[0] = () -> {
            renderAgents(agentsBox, LocalReplicaDb.get(this).getAgents(scope));
            io.execute(() -> {
                try {
                    SyveroStudioApi.fetchAndCacheRoster(this);
                    main.post(() -> {
                        if (destroyed) return;
                        syncLbl.setText("");
                        renderAgents(agentsBox, LocalReplicaDb.get(this).getAgents(scope));
                        showStorage(storage, scope);
                    });
                } catch (Exception e) {
                    main.post(() -> { if (!destroyed) syncLbl.setText(AppLocale.tr(this, "📴 آفلاین: ", "📴 Офлайн: ", "📴 Offline: ") + e.getMessage()); });
                }
            });
        };
        StudioCommandCenter.AgentCreatedCallback created = (id, name) -> {
            reload[0].run();
            if (!id.isEmpty()) openChat(id, name, "", "#0F766E");
        };
        addAction(actions, AppLocale.tr(this, "✨ ساخت ایجنت", "✨ Новый агент", "✨ New agent"), v ->
                StudioCommandCenter.showLuxuryCreateWizard(this, theme, io, main, LocalReplicaDb.get(this).getAgents(scope), false, created));
        addAction(actions, AppLocale.tr(this, "👥 ساخت گروه", "👥 Новая группа", "👥 New group"), v ->
                StudioCommandCenter.showLuxuryCreateWizard(this, theme, io, main, LocalReplicaDb.get(this).getAgents(scope), true, created));
        addAction(actions, AppLocale.tr(this, "👑 گروه‌های کاربری و اعتبار", "👑 Группы и кредит", "👑 User groups & credit"), v ->
                StudioCommandCenter.showUserGroupsAndCreditDialog(this, theme, io, main, reload[0]));
        addAction(actions, AppLocale.tr(this, "🏦 خزانهٔ بانکی", "🏦 Банковский сейф", "🏦 Banking vault"), v ->
                startActivity(new Intent(this, BankingVaultActivity.class)));
        addAction(actions, AppLocale.tr(this, "⬆️ به‌روزرسانی", "⬆️ Обновление", "⬆️ Update"), v ->
                startActivity(new Intent(this, UpdateActivity.class)));

        col.addView(storage, spaced());
        addAction(col, AppLocale.tr(this, "🧹 پاک کردن ویدیوهای حجیم", "🧹 Удалить тяжёлые видео", "🧹 Clear heavy videos"), v -> {
            long freed = LocalMediaStore.clearHeavyVideosOnly(this);
            Toast.makeText(this, "🧹 " + AppLocale.digits(this, freed / 1024) + " KB", Toast.LENGTH_SHORT).show();
            showStorage(storage, scope);
        });
        showStorage(storage, scope);
        reload[0].run();
    }

    private void showStorage(TextView storage, String scope) {
        LocalReplicaDb.DbStats db = LocalReplicaDb.get(this).getStats(scope);
        LocalMediaStore.StorageStats media = LocalMediaStore.computeStats(this);
        storage.setText("💾 " + AppLocale.tr(this, "ایجنت‌ها ", "Агенты ", "Agents ") + AppLocale.digits(this, db.agentCount)
                + " · " + AppLocale.tr(this, "دستگاه‌ها ", "Устройства ", "Devices ") + AppLocale.digits(this, db.deviceCount)
                + " · " + AppLocale.tr(this, "پیام‌ها ", "Сообщения ", "Messages ") + AppLocale.digits(this, db.messageCount)
                + " · " + AppLocale.tr(this, "رسانه ", "Медиа ", "Media ") + AppLocale.digits(this, media.mediaCount)
                + " · " + AppLocale.tr(this, "فریم ", "Кадры ", "Frames ") + AppLocale.digits(this, media.frameCount)
                + " · " + AppLocale.digits(this, media.totalBytes / 1024) + " KB");
    }

    private void renderAgents(LinearLayout box, List<LocalReplicaDb.AgentRow> agents) {
        box.removeAllViews();
        for (LocalReplicaDb.AgentRow a : agents) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(theme.dp(10), theme.dp(8), theme.dp(10), theme.dp(8));
            row.setBackground(theme.cardBg(16));
            row.addView(theme.richAvatar(this, a.id, a.name, a.color, 40, a.isWorking, false));
            LinearLayout texts = new LinearLayout(this);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(theme.dp(10), 0, theme.dp(10), 0);
            texts.addView(theme.label(this, a.icon + " " + a.name, 15, theme.ink, true));
            texts.addView(theme.label(this, a.roleTitle + (a.model.isEmpty() ? "" : " · " + LocalReplicaDb.shortModelBadge(a.model)), 12, theme.muted, false));
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(theme.iconButton(this, R.drawable.ic_search, theme.accent, 36, 18, true, v -> {
                Intent b = new Intent(this, AgentBrowserActivity.class);
                b.putExtra("agent_id", a.id);
                b.putExtra("agent_name", a.name);
                startActivity(b);
            }));
            row.setOnClickListener(v -> openChat(a.id, a.name, a.roleTitle, a.color));
            box.addView(row, spaced());
        }
    }

    private void openChat(String id, String name, String role, String color) {
        Intent chat = new Intent(this, AgentChatActivity.class);
        chat.putExtra("agent_id", id);
        chat.putExtra("agent_name", name);
        chat.putExtra("agent_role", role);
        chat.putExtra("avatar_color", color);
        startActivity(chat);
    }

    private void addAction(LinearLayout parent, String text, View.OnClickListener l) {
        Button b = theme.button(this, text, false);
        b.setOnClickListener(l);
        parent.addView(b, spaced());
    }

    private TextView headerPill(String text, View.OnClickListener l) {
        TextView p = theme.label(this, text, 12, Color.WHITE, true);
        p.setPadding(theme.dp(12), theme.dp(6), theme.dp(12), theme.dp(6));
        p.setBackground(theme.gradientRounded(theme.accentDark, theme.accent, 999, 0, 0));
        p.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginEnd(theme.dp(6));
        lp.topMargin = theme.dp(6);
        p.setLayoutParams(lp);
        return p;
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        main.removeCallbacksAndMessages(null);
        io.shutdownNow();
        super.onDestroy();
    }
}
