/*
 * Shows a banking vault screen that is drawn entirely from one server state object. onCreate marks
 * the window secure, builds a fixed header and a scrolling container, then calls loadVaultState.
 * That method fetches the state on the io pool, and renderVaultState rebuilds every card from it
 * on the main thread. Every action (policy switch, approve or reject, add or revoke accountant,
 * draft submission, screen audit) calls a SyveroStudioApi method on the io pool and, on success,
 * posts loadVaultState again, so the screen is always redrawn from fresh server state rather than
 * patched in place. The main handler, the io pool and the destroyed flag are shared by all these
 * paths, and onDestroy shuts them down.
 */
package online.syvero.agent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Banking vault screen: role banner, AI accountant shortcuts, protected bank app launchers,
 * security policy switches, transfer approval queue, delegated accountants and the redacted ledger.
 */
public final class BankingVaultActivity extends Activity {

    /**
     * Bound to the main looper so that results from io threads can touch views. onDestroy clears
     * its queue.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Two worker threads run the blocking network calls, so a reload and an action submitted close
     * together can run at the same time and finish in either order.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    /**
     * Recreated on every rebuildShell. It supplies colors, dp conversion and the label, button and
     * background factories used everywhere below.
     */
    private SyveroTheme theme;

    /**
     * The vertical container inside the scroll view. renderVaultState empties and refills it, so
     * it must exist before any render, which means rebuildShell has to run first.
     */
    private LinearLayout contentBox;
    /**
     * Shows the loading text until the first render and the error text if loading fails. It is a
     * child of contentBox, so the first renderVaultState removes it from the layout.
     */
    private TextView statusBannerTv;
    /**
     * Set only in onDestroy. Posted callbacks check it before touching views, so a result that
     * arrives after the screen is gone is ignored.
     */
    private volatile boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is added before setContentView, so even the first frame with vault data is
        // excluded from screenshots and recordings.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE); // Block screenshots and screen recording
        // The order matters: loadVaultState's callbacks use theme, contentBox and statusBannerTv,
        // which only rebuildShell creates.
        rebuildShell();
        loadVaultState();
    }

    /**
     * Builds the static part of the screen: a themed root, a header with back, titles and refresh,
     * and an empty scrolling contentBox holding only the loading banner. Dynamic content is added
     * later by renderVaultState.
     */
    private void rebuildShell() {
        theme = new SyveroTheme(this);
        // Read once per build. It sets the root's layout direction and picks the back arrow glyph,
        // so in RTL the back button sits on the right and points right.
        final boolean rtl = AppLocale.isRtl(this);
        Window w = getWindow();
        w.setStatusBarColor(theme.heroStart);
        w.setNavigationBarColor(theme.bg);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 1 and 0 are View.LAYOUT_DIRECTION_RTL and LAYOUT_DIRECTION_LTR.
        root.setLayoutDirection(rtl ? 1 : 0);
        root.setBackgroundColor(theme.bg);

        // Gradient header
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackground(theme.heroBannerBg(0));
        header.setPadding(theme.dp(14), theme.dp(12), theme.dp(14), theme.dp(14));
        // On API 30 and later the window draws edge to edge and the insets are applied by hand.
        // Older versions fall back to fitsSystemWindows padding on the root.
        if (Build.VERSION.SDK_INT >= 30) {
            w.setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                // The IME type is included so that an open keyboard enlarges sys.bottom and pushes
                // the scroll area up, just as the navigation bar does.
                Insets sys = insets.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout()
                                | WindowInsets.Type.ime());
                // The header keeps its base padding and adds the insets on top of it, for example
                // 12dp plus the status bar height at the top. Its bottom stays at 14dp because the
                // bottom inset belongs to the root.
                header.setPadding(theme.dp(14) + sys.left, theme.dp(12) + sys.top,
                        theme.dp(14) + sys.right, theme.dp(14));
                // The root pads only its bottom, so the header background still reaches the top
                // edge behind the status bar.
                v.setPadding(0, 0, 0, sys.bottom);
                // Returning the insets unconsumed lets child views still receive them.
                return insets;
            });
        } else {
            root.setFitsSystemWindows(true);
        }

        TextView back = new TextView(this);
        back.setText(rtl ? "→" : "←");
        back.setTextSize(20);
        back.setTypeface(theme.bold);
        back.setTextColor(Color.WHITE);
        back.setGravity(Gravity.CENTER);
        back.setBackground(theme.glassPillBg(999));
        // The back button simply finishes the activity, and no state is saved.
        back.setOnClickListener(v -> finish());
        header.addView(back, new LinearLayout.LayoutParams(theme.dp(38), theme.dp(38)));

        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        // A width of 0 with weight 1 makes the titles fill the space between the two fixed 38dp
        // buttons, so long titles wrap instead of pushing refresh off screen.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        tlp.setMarginStart(theme.dp(12));
        tlp.setMarginEnd(theme.dp(8));
        titles.setLayoutParams(tlp);
        titles.addView(theme.label(this, AppLocale.tr(this,
                "🏦 خزانهٔ بانکی و ایجنت حسابدار", "🏦 Банки и ИИ-Бухгалтер",
                "🏦 Banking Vault & AI Accountant"), 17, Color.WHITE, true));
        titles.addView(theme.label(this, AppLocale.tr(this,
                "🔒 سپر ضداسکرین‌شات · قفل انتقال دو مرحله‌ای · ماسک OTP",
                "🔒 Защита экрана · Одобрение переводов · Скрытие СМС-кодов",
                "🔒 Anti-Capture · Transfer Approval Lock · OTP Redaction"), 11, 0xffA7F3D0, true));
        header.addView(titles);

        TextView refresh = new TextView(this);
        refresh.setText("↻");
        refresh.setTextSize(18);
        refresh.setTypeface(theme.bold);
        refresh.setTextColor(Color.WHITE);
        refresh.setGravity(Gravity.CENTER);
        refresh.setBackground(theme.glassPillBg(999));
        // Refresh starts a new fetch. The next render replaces all cards, while the header stays
        // as it is.
        refresh.setOnClickListener(v -> loadVaultState());
        header.addView(refresh, new LinearLayout.LayoutParams(theme.dp(38), theme.dp(38)));
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(this);
        // fillViewport stretches contentBox to the scroll view's height when the cards are shorter
        // than the screen.
        scroll.setFillViewport(true);
        contentBox = new LinearLayout(this);
        contentBox.setOrientation(LinearLayout.VERTICAL);
        contentBox.setPadding(theme.dp(15), theme.dp(14), theme.dp(15), theme.dp(28));

        statusBannerTv = theme.label(this, AppLocale.tr(this,
                "⏳ در حال دریافت وضعیت امن خزانهٔ بانکی…",
                "⏳ Загрузка защищённого сейфа…",
                "⏳ Loading secure banking vault…"), 13, theme.muted, false);
        contentBox.addView(statusBannerTv);

        scroll.addView(contentBox);
        // A height of 0 with weight 1 gives the scroll view all vertical space left under the
        // header.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    /**
     * Fetches the vault state off the main thread and hands it to renderVaultState, or shows the
     * exception message in the status banner. It is called on start, on refresh and after every
     * successful action.
     */
    private void loadVaultState() {
        io.execute(() -> {
            try {
                JSONObject state = SyveroStudioApi.getBankingVaultState(this);
                // Rendering happens on the main thread because it creates and attaches views. The
                // destroyed check skips results that arrive after onDestroy.
                main.post(() -> { if (!destroyed) renderVaultState(state); });
            } catch (Exception e) {
                main.post(() -> {
                    // The error text only changes the banner, and the banner is visible only until
                    // the first successful render.
                    if (!destroyed && statusBannerTv != null) {
                        statusBannerTv.setText("⚠️ " + e.getMessage());
                        statusBannerTv.setTextColor(theme.danger);
                    }
                });
            }
        });
    }

    /**
     * Removes all content and rebuilds, in fixed order: the role card, the bank launchers (admins
     * only), the policy switches, the approval queue, the accountant list (owners only) and the
     * ledger. Every field has a default, so a sparse or partial state object still renders.
     */
    private void renderVaultState(JSONObject state) {
        contentBox.removeAllViews();
        // A missing role defaults to owner and a missing is_vault_owner defaults to true, so an
        // empty object renders the full owner view.
        String role = state.optString("role", "owner");
        boolean isOwner = state.optBoolean("is_vault_owner", true);
        // optJSONObject and optJSONArray return null when a key is missing or holds another type.
        // Substituting empty containers lets every loop below simply produce no rows.
        JSONObject policy = state.optJSONObject("policy") != null ? state.optJSONObject("policy") : new JSONObject();
        JSONArray bankApps = state.optJSONArray("bank_apps") != null ? state.optJSONArray("bank_apps") : new JSONArray();
        JSONArray approvals = state.optJSONArray("approvals") != null ? state.optJSONArray("approvals") : new JSONArray();
        JSONArray accountants = state.optJSONArray("accountants") != null ? state.optJSONArray("accountants") : new JSONArray();
        JSONArray ledger = state.optJSONArray("ledger") != null ? state.optJSONArray("ledger") : new JSONArray();

        // 1. Role Banner
        LinearLayout roleCard = new LinearLayout(this);
        roleCard.setOrientation(LinearLayout.VERTICAL);
        roleCard.setPadding(theme.dp(16), theme.dp(16), theme.dp(16), theme.dp(16));
        roleCard.setBackground(theme.cardBg(22));
        theme.elevate(roleCard, 3);

        String roleText;
        // Only the exact strings accountant and customer get their own banner. Any other role,
        // including unknown ones, falls into the owner text.
        if ("accountant".equals(role)) {
            roleText = AppLocale.tr(this,
                    "📊 نقش شما: حسابدار مجاز (فقط خواندنی + ثبت پیش‌نویس پرداخت)",
                    "📊 Роль: Уполномоченный бухгалтер (выписки и черновики платежей)",
                    "📊 Role: Delegated Accountant (Read-only + Payment Drafts)");
        } else if ("customer".equals(role)) {
            roleText = AppLocale.tr(this,
                    "🛡️ خزانهٔ بانکی شخصی شما (ایزوله و اختصاصی)",
                    "🛡️ Ваш личный изолированный банковский сейф",
                    "🛡️ Your Isolated Personal Banking Vault");
        } else {
            roleText = AppLocale.tr(this,
                    "👑 نقش شما: مالک اصلی (کنترل کامل بانک‌ها + تأیید تراکنش‌ها)",
                    "👑 Роль: Владелец счёта (полный доступ + одобрение переводов)",
                    "👑 Role: Account Owner (Full Control + Transfer Approvals)");
        }
        TextView roleTv = theme.label(this, roleText, 12, theme.accent, true);
        roleTv.setPadding(theme.dp(10), theme.dp(5), theme.dp(10), theme.dp(5));
        roleTv.setBackground(theme.pillBg(theme.soft, false));
        roleCard.addView(roleTv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView roleHint = theme.label(this, AppLocale.tr(this,
                "ایجنت حسابدار می‌تواند موجودی و صورت‌حساب بانک را بخواند و سند حسابداری ثبت کند، " +
                "اما هرگونه انتقال وجه تا لحظهٔ تأیید مستقیم شما قفل می‌ماند و کدهای پیامکی (OTP) خودکار ماسک می‌شوند.",
                "ИИ-Бухгалтер проверяет баланс и выписки без доступа к СМС-кодам (OTP/CVV). " +
                "Любой перевод средств блокируется до вашего личного подтверждения.",
                "The AI Accountant reads balances & statements with automatic OTP/CVV redaction. " +
                "Every money transfer is locked until you explicitly approve it."), 12,
                theme.muted, false);
        roleHint.setPadding(0, theme.dp(10), 0, theme.dp(12));
        roleCard.addView(roleHint);

        // Opens the AI accountant chat
        Button chatBtn = theme.button(this, AppLocale.tr(this,
                "💬 گفتگو با ایجنت حسابدار بانکی",
                "💬 Открыть чат ИИ-Бухгалтера",
                "💬 Chat with AI Banking Accountant"), true);
        // The chat screen receives a fixed agent id, a localized display name and role, and a
        // color string through intent extras.
        chatBtn.setOnClickListener(v -> {
            Intent chat = new Intent(this, AgentChatActivity.class);
            chat.putExtra("agent_id", "agent-bank-accountant");
            chat.putExtra("agent_name", AppLocale.tr(this, "حسابدار هوشمند بانکی", "ИИ-Бухгалтер", "AI Banking Accountant"));
            chat.putExtra("agent_role", AppLocale.tr(this, "مدیریت امن صورت‌حساب و پیش‌نویس پرداخت", "Безопасный учёт и выписки", "Secure Ledger & Payment Drafts"));
            chat.putExtra("avatar_color", "#0D9488"); // teal
            startActivity(chat);
        });
        roleCard.addView(chatBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Quick safe audit scan button
        Button safeAuditBtn = theme.button(this, AppLocale.tr(this,
                "🔍 اسکن امن صفحهٔ بانک و ثبت سند (با ماسک OTP)",
                "🔍 Сканировать выписку с экрана (скрытие СМС-кодов)",
                "🔍 Audit Active Bank Screen (OTP Redacted)"), false);
        LinearLayout.LayoutParams sab = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sab.topMargin = theme.dp(8);
        // The button itself is passed in so the audit can disable it while its request is in
        // flight.
        safeAuditBtn.setOnClickListener(v -> runSafeScreenAudit(safeAuditBtn));
        roleCard.addView(safeAuditBtn, sab);
        // The first card gets a top margin of 0 and every later card gets 14dp from sectionLp.
        contentBox.addView(roleCard, sectionLp(0));

        // 2. Protected bank app launchers (admins only), two per row
        SyveroAuthManager.Session sess = SyveroAuthManager.readSession(this);
        // This card depends on the stored session's admin flag, not on isOwner, and it is hidden
        // when the server sends no apps.
        if (sess != null && sess.isAdmin && bankApps.length() > 0) {
            LinearLayout bankCard = new LinearLayout(this);
            bankCard.setOrientation(LinearLayout.VERTICAL);
            bankCard.setPadding(theme.dp(16), theme.dp(16), theme.dp(16), theme.dp(16));
            bankCard.setBackground(theme.cardBg(22));
            theme.elevate(bankCard, 2);
            bankCard.addView(theme.label(this, AppLocale.tr(this,
                    "📱 باز کردن مستقیم اپ‌های بانکی (با سپر حریم خصوصی)",
                    "📱 Защищённый запуск банковских приложений",
                    "📱 Protected Cloud Banking Apps"), 15, theme.ink, true));
            TextView bankHint = theme.label(this, AppLocale.tr(this,
                    "با لمس هر بانک، گوشی ابری با حالت RAM-Only (بدون ذخیرهٔ تصویر روی دیسک) باز می‌شود:",
                    "Открывается в защищённом режиме ОЗУ (без сохранения кадров на диск):",
                    "Opens in volatile RAM-only shield mode (zero disk frame caching):"), 12, theme.muted, false);
            bankHint.setPadding(0, theme.dp(4), 0, theme.dp(10));
            bankCard.addView(bankHint);

            String lang = AppLocale.code(this);
            // Apps are laid out two per row. With 3 apps, i=0 builds a row with apps 0 and 1, and
            // i=2 builds a row with app 2 plus a blank spacer.
            for (int i = 0; i < bankApps.length(); i += 2) {
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (i > 0) rp.topMargin = theme.dp(8);
                row.setLayoutParams(rp);

                for (int j = 0; j < 2; j++) {
                    int idx = i + j;
                    if (idx >= bankApps.length()) {
                        // The blank View carries weight 1 like a button, so a lone last button
                        // keeps half the row width instead of stretching across it.
                        row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
                        continue;
                    }
                    JSONObject app = bankApps.optJSONObject(idx);
                    // A non-object entry is skipped with no spacer, so the remaining button in
                    // that row takes the full width.
                    if (app == null) continue;
                    // A missing id falls back to a fixed default id, which is also the title
                    // fallback below.
                    String appId = app.optString("id", "sberbank");
                    // ru picks title_ru, en picks title_en, and any other language code picks
                    // title_fa. Each falls back to appId when its key is missing.
                    String title = "ru".equals(lang) ? app.optString("title_ru", appId)
                            : app.optString("en".equals(lang) ? "title_en" : "title_fa", appId);

                    Button bBtn = theme.button(this, title, false);
                    bBtn.setTextSize(12.5f);
                    bBtn.setPadding(theme.dp(10), theme.dp(8), theme.dp(10), theme.dp(8));
                    // appId and title are fresh locals on each pass, so each button opens its own
                    // app.
                    bBtn.setOnClickListener(v -> openBankInShieldedViewer(appId, title));
                    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    // Only the first column gets an end margin, which leaves an 8dp gap between
                    // the two buttons.
                    if (j == 0) bp.setMarginEnd(theme.dp(8));
                    row.addView(bBtn, bp);
                }
                bankCard.addView(row);
            }
            contentBox.addView(bankCard, sectionLp(14));
        }

        // 3. Security policy switches
        LinearLayout policyCard = new LinearLayout(this);
        policyCard.setOrientation(LinearLayout.VERTICAL);
        policyCard.setPadding(theme.dp(16), theme.dp(16), theme.dp(16), theme.dp(16));
        policyCard.setBackground(theme.cardBg(22));
        theme.elevate(policyCard, 2);
        policyCard.addView(theme.label(this, AppLocale.tr(this,
                "🛡️ سیاست‌های امنیتی خزانهٔ بانکی",
                "🛡️ Политики безопасности банковского сейфа",
                "🛡️ Banking Vault Security Guardrails"), 15, theme.ink, true));

        // All three flags default to true when the policy object lacks them.
        boolean accRead = policy.optBoolean("accountant_read_enabled", true);
        boolean reqApp = policy.optBoolean("require_transfer_approval", true);
        boolean redactOtp = policy.optBoolean("redact_otp_cvv", true);

        // Each switch sends all three flags: its new value plus the other two as read at this
        // render. Because a successful save reloads and re-renders, the captured values are
        // refreshed after every change. Non-owners get disabled switches.
        policyCard.addView(buildPolicySwitchRow(AppLocale.tr(this,
                "👁️ دسترسی خواندنی ایجنت و حسابدار به صورت‌حساب",
                "👁️ Доступ бухгалтера к балансу и выпискам",
                "👁️ Accountant Read Access (Balances & Statements)"), accRead, isOwner,
                isOn -> savePolicy(isOn, reqApp, redactOtp)));

        policyCard.addView(buildPolicySwitchRow(AppLocale.tr(this,
                "🛑 قفل انتقال وجه (نیازمند تأیید نهایی مالک)",
                "🛑 Блокировка переводов без одобрения владельца",
                "🛑 Lock Transfers Until Owner Approves"), reqApp, isOwner,
                isOn -> savePolicy(accRead, isOn, redactOtp)));

        policyCard.addView(buildPolicySwitchRow(AppLocale.tr(this,
                "🔒 ماسک خودکار کدهای پیامکی (OTP)، CVV و کارت",
                "🔒 Авто-скрытие СМС-кодов (OTP), CVV и PAN",
                "🔒 Auto-Redact SMS OTPs, CVV & Card Digits"), redactOtp, isOwner,
                isOn -> savePolicy(accRead, reqApp, isOn)));
        contentBox.addView(policyCard, sectionLp(14));

        // 4. Drafted Invoices / Approvals Queue
        LinearLayout approvalsCard = new LinearLayout(this);
        approvalsCard.setOrientation(LinearLayout.VERTICAL);
        approvalsCard.setPadding(theme.dp(16), theme.dp(16), theme.dp(16), theme.dp(16));
        approvalsCard.setBackground(theme.cardBg(22));
        theme.elevate(approvalsCard, 2);

        LinearLayout aHead = new LinearLayout(this);
        aHead.setOrientation(LinearLayout.HORIZONTAL);
        aHead.setGravity(Gravity.CENTER_VERTICAL);
        aHead.addView(theme.label(this, AppLocale.tr(this,
                "✅ صف تأیید تراکنش‌ها", "✅ Одобрение переводов", "✅ Transfer Approvals"), 15, theme.ink, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        Button draftBtn = theme.button(this, AppLocale.tr(this, "+ پیش‌نویس پرداخت", "+ Платёж", "+ Draft Payment"), false);
        draftBtn.setTextSize(12);
        draftBtn.setMinHeight(theme.dp(36));
        draftBtn.setMinimumHeight(theme.dp(36));
        draftBtn.setPadding(theme.dp(12), theme.dp(4), theme.dp(12), theme.dp(4));
        draftBtn.setOnClickListener(v -> showCreateDraftDialog());
        aHead.addView(draftBtn);
        approvalsCard.addView(aHead);

        // An empty queue shows one hint line instead of items. The draft button stays available to
        // every role.
        if (approvals.length() == 0) {
            TextView none = theme.label(this, AppLocale.tr(this,
                    "هیچ تراکنش منتظر تأییدی وجود ندارد.",
                    "Нет ожидающих подтверждения переводов.",
                    "No pending payment transfers."), 12, theme.muted, false);
            none.setPadding(0, theme.dp(10), 0, 0);
            approvalsCard.addView(none);
        } else {
            // Non-object entries are skipped. Each remaining item gets approve and reject buttons
            // only when it is pending and the viewer is the owner.
            for (int i = 0; i < approvals.length(); i++) {
                JSONObject ap = approvals.optJSONObject(i);
                if (ap == null) continue;
                approvalsCard.addView(buildApprovalItemView(ap, isOwner));
            }
        }
        contentBox.addView(approvalsCard, sectionLp(14));

        // 5. Accountants Management (Only Owner)
        if (isOwner) {
            LinearLayout accountantsCard = new LinearLayout(this);
            accountantsCard.setOrientation(LinearLayout.VERTICAL);
            accountantsCard.setPadding(theme.dp(16), theme.dp(16), theme.dp(16), theme.dp(16));
            accountantsCard.setBackground(theme.cardBg(22));
            theme.elevate(accountantsCard, 2);

            LinearLayout accHead = new LinearLayout(this);
            accHead.setOrientation(LinearLayout.HORIZONTAL);
            accHead.setGravity(Gravity.CENTER_VERTICAL);
            accHead.addView(theme.label(this, AppLocale.tr(this,
                    "👤 دسترسی حسابدار انسانی", "👤 Доступ для бухгалтера", "👤 Delegated Accountants"), 15, theme.ink, true),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            Button addAccBtn = theme.button(this, AppLocale.tr(this,
                    "+ افزودن حسابدار", "+ Добавить", "+ Add"), false);
            addAccBtn.setTextSize(12);
            addAccBtn.setMinHeight(theme.dp(36));
            addAccBtn.setMinimumHeight(theme.dp(36));
            addAccBtn.setPadding(theme.dp(12), theme.dp(4), theme.dp(12), theme.dp(4));
            addAccBtn.setOnClickListener(v -> showAddAccountantDialog());
            accHead.addView(addAccBtn);
            accountantsCard.addView(accHead);

            TextView accHint = theme.label(this, AppLocale.tr(this,
                    "حسابدار با وزین آیدی خود وارد می‌شود و فقط به اسناد حسابداری، ایجنت حسابدار و ثبت پیش‌نویس پرداخت دسترسی دارد (بدون دسترسی به چت‌های شخصی یا OTP).",
                    "Бухгалтер входит через свой Syvero ID и видит только выписки, ИИ-Бухгалтера и черновики платежей (без доступа к личным чатам и СМС).",
                    "Your accountant signs in with their own Syvero ID and sees only statements, AI Accountant & payment drafts."), 12, theme.muted, false);
            accHint.setPadding(0, theme.dp(6), 0, theme.dp(8));
            accountantsCard.addView(accHint);

            for (int i = 0; i < accountants.length(); i++) {
                JSONObject acc = accountants.optJSONObject(i);
                if (acc == null) continue;
                // Missing fields become empty strings, so a row can read "👤  ()".
                String uid = acc.optString("accountant_id", "");
                String label = acc.optString("label", "");

                LinearLayout rowAcc = new LinearLayout(this);
                rowAcc.setOrientation(LinearLayout.HORIZONTAL);
                rowAcc.setGravity(Gravity.CENTER_VERTICAL);
                rowAcc.setPadding(theme.dp(12), theme.dp(9), theme.dp(12), theme.dp(9));
                rowAcc.setBackground(theme.rounded(theme.surfaceAlt, 14, Math.max(1, theme.dp(1)), theme.line));
                LinearLayout.LayoutParams rpAcc = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rpAcc.topMargin = theme.dp(6);
                rowAcc.setLayoutParams(rpAcc);

                rowAcc.addView(theme.label(this, "👤 " + label + " (" + uid + ")", 13, theme.ink, true),
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                TextView revBtn = theme.label(this, AppLocale.tr(this,
                        "حذف", "Удалить", "Revoke"), 12, theme.danger, true);
                revBtn.setPadding(theme.dp(10), theme.dp(4), theme.dp(10), theme.dp(4));
                // Revoke sends the removal at once, with no confirmation dialog, then reloads.
                revBtn.setOnClickListener(v -> removeAccountant(uid));
                rowAcc.addView(revBtn);
                accountantsCard.addView(rowAcc);
            }
            contentBox.addView(accountantsCard, sectionLp(14));
        }

        // 6. Accounting Ledger Log (at most 12 entries)
        LinearLayout ledgerCard = new LinearLayout(this);
        ledgerCard.setOrientation(LinearLayout.VERTICAL);
        ledgerCard.setPadding(theme.dp(16), theme.dp(16), theme.dp(16), theme.dp(16));
        ledgerCard.setBackground(theme.cardBg(22));
        theme.elevate(ledgerCard, 2);
        ledgerCard.addView(theme.label(this, AppLocale.tr(this,
                "📒 دفتر اسناد و گزارش‌های ماسک‌شده", "📒 Журнал выписок и аудита (без OTP)", "📒 Redacted Accounting Ledger"), 15, theme.ink, true));

        if (ledger.length() == 0) {
            TextView none = theme.label(this, AppLocale.tr(this,
                    "هنوز سندی ثبت نشده است. برای استخراج امن موجودی، دکمهٔ «اسکن امن صفحهٔ بانک» را بزنید.",
                    "Записей пока нет. Нажмите «Сканировать выписку с экрана».",
                    "No ledger entries yet. Tap 'Audit Active Bank Screen' above."), 12, theme.muted, false);
            none.setPadding(0, theme.dp(8), 0, 0);
            ledgerCard.addView(none);
        } else {
            // At most the first 12 entries are shown. With 30 entries, indices 0 to 11 are read.
            // Non-object entries still count toward the 12, so fewer rows may appear.
            for (int i = 0; i < Math.min(12, ledger.length()); i++) {
                JSONObject l = ledger.optJSONObject(i);
                if (l == null) continue;
                LinearLayout rowL = new LinearLayout(this);
                rowL.setOrientation(LinearLayout.VERTICAL);
                rowL.setPadding(theme.dp(12), theme.dp(9), theme.dp(12), theme.dp(9));
                rowL.setBackground(theme.rounded(theme.surfaceAlt, 14, Math.max(1, theme.dp(1)), theme.line));
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rlp.topMargin = theme.dp(8);
                rowL.setLayoutParams(rlp);

                rowL.addView(theme.label(this, "🏦 " + l.optString("bank_name", ""), 12, theme.accent, true));
                TextView summaryTv = theme.label(this, l.optString("summary", ""), 12, theme.ink, false);
                summaryTv.setPadding(0, theme.dp(3), 0, 0);
                rowL.addView(summaryTv);
                ledgerCard.addView(rowL);
            }
        }
        contentBox.addView(ledgerCard, sectionLp(14));
    }

    /**
     * Passes a switch's new state to the code that saves the policy.
     */
    private interface BoolCallback { void onChanged(boolean newVal); }

    /**
     * Builds a row with a weighted label and a trailing Switch. The callback receives every user
     * toggle.
     */
    private View buildPolicySwitchRow(String text, boolean checked, boolean enabled, BoolCallback cb) {
        LinearLayout lr = new LinearLayout(this);
        lr.setOrientation(LinearLayout.HORIZONTAL);
        lr.setGravity(Gravity.CENTER_VERTICAL);
        lr.setPadding(0, theme.dp(10), 0, theme.dp(6));

        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tp.setMarginEnd(theme.dp(10));
        lr.addView(theme.label(this, text, 13, theme.ink, false), tp);

        Switch sw = new Switch(this);
        sw.setChecked(checked);
        // A disabled switch still shows the server value but cannot be toggled by the user.
        sw.setEnabled(enabled);
        // The listener is attached after setChecked, so setting the initial value does not trigger
        // a save.
        sw.setOnCheckedChangeListener((bv, isChecked) -> cb.onChanged(isChecked));
        lr.addView(sw);
        return lr;
    }

    /**
     * Builds one approval card. The border and status color come from status, and owners get
     * approve and reject actions on pending items.
     */
    private View buildApprovalItemView(JSONObject ap, boolean isOwner) {
        final String id = ap.optString("id", "");
        // A missing status counts as pending. Any value other than pending or approved is shown as
        // rejected.
        final String status = ap.optString("status", "pending");
        final boolean isPending = "pending".equals(status);

        LinearLayout conf = new LinearLayout(this);
        conf.setOrientation(LinearLayout.VERTICAL);
        conf.setPadding(theme.dp(12), theme.dp(11), theme.dp(12), theme.dp(11));
        conf.setBackground(theme.rounded(theme.surfaceAlt, 15, Math.max(1, theme.dp(1)),
                isPending ? theme.warnAmber : theme.line));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.topMargin = theme.dp(9);
        conf.setLayoutParams(cp);

        String st = isPending ? AppLocale.tr(this, "⏳ منتظر تأیید مالک", "⏳ Ожидает подтверждения", "⏳ Pending Owner Approval") :
                ("approved".equals(status) ? AppLocale.tr(this, "✅ تأییدشده", "✅ Подтверждено", "✅ Approved") :
                        AppLocale.tr(this, "❌ ردشده", "❌ Отклонено", "❌ Rejected"));
        // The colors follow the same three-way split as the text: amber for pending, green for
        // approved, danger for everything else.
        int stColor = isPending ? theme.warnAmber : ("approved".equals(status) ? theme.okGreen : theme.danger);

        conf.addView(theme.label(this, ap.optString("bank_app", "") + " · " + st, 12, stColor, true));

        // Produces lines such as "Amount: X  →  Y". The note is added on a new line only when it
        // is non-empty.
        TextView dets = theme.label(this, AppLocale.tr(this, "مبلغ: ", "Сумма: ", "Amount: ") + ap.optString("amount_text", "") +
                "  →  " + ap.optString("recipient_text", "") + (!ap.optString("note", "").isEmpty() ? "\n" + ap.optString("note", "") : ""), 13, theme.ink, true);
        dets.setPadding(0, theme.dp(4), 0, 0);
        conf.addView(dets);

        if (isPending && isOwner) {
            LinearLayout actions = new LinearLayout(this);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams actionsLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            actionsLp.topMargin = theme.dp(9);
            actions.setLayoutParams(actionsLp);

            Button apprBtn = theme.button(this, AppLocale.tr(this, "✅ تأیید تراکنش", "✅ Подтвердить", "✅ Approve"), true);
            apprBtn.setTextSize(12.5f); apprBtn.setMinHeight(theme.dp(38)); apprBtn.setMinimumHeight(theme.dp(38));
            // The literal op values approve and reject are sent along with the item id to
            // decideApproval.
            apprBtn.setOnClickListener(v -> decideApproval(id, "approve"));
            LinearLayout.LayoutParams apbp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            apbp.setMarginEnd(theme.dp(8));
            actions.addView(apprBtn, apbp);

            Button rejBtn = theme.button(this, AppLocale.tr(this, "✕ رد کردن", "✕ Отклонить", "✕ Reject"), false);
            rejBtn.setTextSize(12.5f); rejBtn.setTextColor(theme.danger);
            rejBtn.setMinHeight(theme.dp(38)); rejBtn.setMinimumHeight(theme.dp(38));
            rejBtn.setOnClickListener(v -> decideApproval(id, "reject"));
            actions.addView(rejBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            conf.addView(actions);
        }
        return conf;
    }

    /**
     * Opens the device viewer with fixed device, agent and screen-size extras, the chosen app id
     * to open automatically, and privacy_shield set to true.
     */
    private void openBankInShieldedViewer(String bankAppId, String title) {
        Intent i = new Intent(this, DeviceViewerActivity.class);
        i.putExtra("device_id", "dev_android_moscow");
        i.putExtra("agent_id", "agent-russia-apps");
        i.putExtra("device_kind", "android");
        i.putExtra("device_title", title);
        i.putExtra("device_region", AppLocale.tr(this, "🔒 سپر بانکی فعال", "🔒 Банковский щит", "🔒 Banking Shield"));
        i.putExtra("screen_w", 412);
        i.putExtra("screen_h", 915);
        i.putExtra("auto_open_app", bankAppId);
        i.putExtra("privacy_shield", true);
        startActivity(i);
    }

    /**
     * Runs the redacted screen audit in the background. The button stays disabled until the call
     * returns, and it is re-enabled on both success and failure unless the activity is gone.
     */
    private void runSafeScreenAudit(Button btn) {
        btn.setEnabled(false);
        io.execute(() -> {
            try {
                SyveroStudioApi.auditBankingScreenRedacted(this);
                main.post(() -> {
                    if (destroyed) return;
                    btn.setEnabled(true);
                    Toast.makeText(this, AppLocale.tr(this, "✅ سند با ماسک OTP ثبت شد", "✅ Выписка сохранена (без OTP)", "✅ Redacted statement saved"), Toast.LENGTH_SHORT).show();
                    // Reloads so the new ledger entry appears in the ledger card.
                    loadVaultState();
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (destroyed) return;
                    btn.setEnabled(true);
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Sends all three policy flags together, then reloads so the switches show what the server
     * stored. On failure a toast shows the message.
     */
    private void savePolicy(boolean accRead, boolean reqApproval, boolean redactOtp) {
        io.execute(() -> {
            try {
                SyveroStudioApi.updateBankingVaultPolicy(this, accRead, reqApproval, redactOtp);
                main.post(this::loadVaultState);
            } catch (Exception e) {
                main.post(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Sends {"op": action, "id": approvalId} through the same API call that creates drafts, then
     * reloads.
     */
    private void decideApproval(String approvalId, String action) {
        io.execute(() -> {
            try {
                // JSONObject.put can throw JSONException, which is why the body is built inside
                // the try.
                JSONObject body = new JSONObject().put("op", action).put("id", approvalId);
                SyveroStudioApi.submitOrDecideBankingApproval(this, body);
                main.post(this::loadVaultState);
            } catch (Exception e) {
                main.post(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Uses the same API call as adding, with the remove op and an empty label.
     */
    private void removeAccountant(String uid) {
        io.execute(() -> {
            try {
                SyveroStudioApi.manageBankingAccountant(this, "remove", uid, "");
                main.post(this::loadVaultState);
            } catch (Exception e) {
                main.post(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Shows a four-field form. On submit, it creates a draft approval through the same endpoint
     * that approve and reject use, then reloads the queue.
     */
    private void showCreateDraftDialog() {
        LinearLayout f = new LinearLayout(this);
        f.setOrientation(LinearLayout.VERTICAL);
        f.setPadding(theme.dp(18), theme.dp(12), theme.dp(18), theme.dp(6));

        EditText bankIn = new EditText(this);
        bankIn.setHint(AppLocale.tr(this, "نام بانک (مثلاً SberBank یا T-Bank)", "Банк (например, СберБанк или Т-Банк)", "Bank (e.g. SberBank, T-Bank)"));
        bankIn.setSingleLine(true);
        f.addView(bankIn);

        EditText amtIn = new EditText(this);
        amtIn.setHint(AppLocale.tr(this, "مبلغ (مثلاً 12,500 ₽)", "Сумма (например, 12 500 ₽)", "Amount (e.g. 12,500 RUB)"));
        amtIn.setSingleLine(true);
        f.addView(amtIn);

        EditText recIn = new EditText(this);
        recIn.setHint(AppLocale.tr(this, "گیرنده / شماره فاکتور", "Получатель / счёт", "Recipient / Invoice"));
        recIn.setSingleLine(true);
        f.addView(recIn);

        EditText noteIn = new EditText(this);
        noteIn.setHint(AppLocale.tr(this, "توضیحات حسابداری", "Комментарий бухгалтера", "Accounting note"));
        f.addView(noteIn);

        new AlertDialog.Builder(this)
                .setTitle(AppLocale.tr(this, "ثبت پیش‌نویس پرداخت (نیازمند تأیید مالک)", "Платёжное поручение для владельца", "New Payment Draft for Owner Approval"))
                .setView(f)
                .setNegativeButton(AppLocale.tr(this, "انصراف", "Отмена", "Cancel"), null)
                .setPositiveButton(AppLocale.tr(this, "ثبت در صف تأیید", "Отправить на одобрение", "Submit for Approval"), (d, w) -> {
                    // The fields are read on the main thread inside the click handler, and only
                    // plain strings are handed to the io thread.
                    String bank = bankIn.getText().toString().trim();
                    String amt = amtIn.getText().toString().trim();
                    String rec = recIn.getText().toString().trim();
                    String nt = noteIn.getText().toString().trim();
                    io.execute(() -> {
                        try {
                            // An empty bank name is replaced by a fixed default. Amount, recipient
                            // and note are sent trimmed, even when empty, and no validation
                            // happens here.
                            JSONObject body = new JSONObject()
                                    .put("op", "create_draft")
                                    .put("bank_app", bank.isEmpty() ? "SberBank" : bank)
                                    .put("amount_text", amt)
                                    .put("recipient_text", rec)
                                    .put("note", nt);
                            SyveroStudioApi.submitOrDecideBankingApproval(this, body);
                            main.post(this::loadVaultState);
                        } catch (Exception e) {
                            main.post(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show());
                        }
                    });
                }).show();
    }

    /**
     * Shows a form for an id and a label and authorizes that id as a delegated accountant, then
     * reloads.
     */
    private void showAddAccountantDialog() {
        LinearLayout f = new LinearLayout(this);
        f.setOrientation(LinearLayout.VERTICAL);
        f.setPadding(theme.dp(18), theme.dp(12), theme.dp(18), theme.dp(6));

        EditText uidIn = new EditText(this);
        uidIn.setHint(AppLocale.tr(this, "شناسهٔ وزین آیدی یا ایمیل حسابدار", "Syvero ID или Email бухгалтера", "Accountant Syvero ID or Email"));
        uidIn.setSingleLine(true);
        f.addView(uidIn);

        EditText lblIn = new EditText(this);
        lblIn.setHint(AppLocale.tr(this, "نام یا عنوان حسابدار", "Имя бухгалтера", "Accountant Name / Label"));
        lblIn.setSingleLine(true);
        f.addView(lblIn);

        new AlertDialog.Builder(this)
                .setTitle(AppLocale.tr(this, "افزودن حسابدار مجاز", "Добавить бухгалтера", "Authorize Accountant"))
                .setView(f)
                .setNegativeButton(AppLocale.tr(this, "انصراف", "Отмена", "Cancel"), null)
                .setPositiveButton(AppLocale.tr(this, "افزودن دسترسی", "Сохранить", "Authorize"), (d, w) -> {
                    String uid = uidIn.getText().toString().trim();
                    String nm = lblIn.getText().toString().trim();
                    // An empty id just closes the dialog with no request.
                    if (uid.isEmpty()) return;
                    io.execute(() -> {
                        try {
                            // An empty name is sent as the label "Accountant".
                            SyveroStudioApi.manageBankingAccountant(this, "add", uid, nm.isEmpty() ? "Accountant" : nm);
                            main.post(this::loadVaultState);
                        } catch (Exception e) {
                            main.post(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show());
                        }
                    });
                }).show();
    }

    /**
     * Gives full width and wrap height, with a top margin of mt dp. Cards use 0 for the first
     * section and 14 for the rest.
     */
    private LinearLayout.LayoutParams sectionLp(int mt) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = theme.dp(mt);
        return p;
    }

    @Override
    protected void onDestroy() {
        // The flag is set first, so any callback that still runs sees it and stops.
        destroyed = true;
        // Drops runnables already queued on the main thread, such as a pending render.
        main.removeCallbacksAndMessages(null);
        // Interrupts running requests and rejects new tasks, so nothing further is started for
        // this screen.
        io.shutdownNow();
        super.onDestroy();
    }
}
