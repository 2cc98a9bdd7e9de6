/*
 * One agent's chat. onCreate needs a stored session; it reads agent_id, agent_name, agent_role and
 * avatar_color, builds the header (brief, brain, quick studio launch, browser, device) and shows
 * the conversation from LocalReplicaDb at once, then pulls newer server messages on the io pool
 * and merges them. A send is queued in the replica before the network call and marked sent or
 * failed after it; the unsent text is kept as the conversation's draft.
 */
package online.syvero.agent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AgentChatActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    private volatile boolean destroyed = false;
    private SyveroTheme theme;
    private LocalReplicaDb db;
    private String scope;
    private String agentId;
    private String agentName;
    /** The newest conversation in the replica, or "main" for an agent without one. */
    private String convId = "main";
    private LinearLayout messagesBox;
    private ScrollView scroll;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SyveroAuthManager.Session session = SyveroAuthManager.readSession(this);
        if (session == null) {
            finish();
            return;
        }
        scope = session.subject;
        db = LocalReplicaDb.get(this);
        theme = new SyveroTheme(this);
        Intent in = getIntent();
        agentId = LocalAgentBrowserEngine.safeAgentId(in.getStringExtra("agent_id"));
        agentName = in.getStringExtra("agent_name") == null ? agentId : in.getStringExtra("agent_name");
        String role = in.getStringExtra("agent_role") == null ? "" : in.getStringExtra("agent_role");
        String color = in.getStringExtra("avatar_color") == null ? "#0F766E" : in.getStringExtra("avatar_color");
        List<LocalReplicaDb.ConvRow> convs = db.getConversations(scope, agentId);
        if (!convs.isEmpty()) convId = convs.get(0).id;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(AppLocale.isRtl(this) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        root.setBackgroundColor(theme.bg);
        root.setFitsSystemWindows(true);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setBackground(theme.heroBannerBg(0));
        header.setPadding(theme.dp(12), theme.dp(10), theme.dp(12), theme.dp(10));
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(theme.iconButton(this, R.drawable.ic_arrow_back, Color.WHITE, 38, 20, false, v -> finish()));
        top.addView(theme.richAvatar(this, agentId, agentName, color, 40, true, false));
        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.setPadding(theme.dp(10), 0, theme.dp(10), 0);
        titles.addView(theme.label(this, agentName, 16, Color.WHITE, true));
        titles.addView(theme.label(this, role, 11, Color.parseColor("#A7F3D0"), false));
        top.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(top);
        String brief = db.getBrief(scope, agentId);
        if (!brief.isEmpty()) header.addView(theme.label(this, theme.formatMarkdown(brief, true), 11, Color.WHITE, false));

        LinearLayout tools = new LinearLayout(this);
        tools.setPadding(0, theme.dp(8), 0, 0);
        tools.addView(headerPill(AppLocale.tr(this, "🧠 مغز", "🧠 Мозг", "🧠 Brain"), v ->
                StudioCommandCenter.showAgentBrainDialog(this, theme, io, main, agentId, agentName)));
        tools.addView(headerPill(AppLocale.tr(this, "🎬 استودیو", "🎬 Студия", "🎬 Studio"), v ->
                StudioCommandCenter.showQuickStudioLaunchSheet(this, theme, io, main, agentId, convId, this::syncFromServer)));
        tools.addView(headerPill(AppLocale.tr(this, "🌐 مرورگر", "🌐 Браузер", "🌐 Browser"), v -> {
            Intent b = new Intent(this, AgentBrowserActivity.class);
            b.putExtra("agent_id", agentId);
            b.putExtra("agent_name", agentName);
            startActivity(b);
        }));
        LocalReplicaDb.DeviceRow device = db.findDeviceForAgent(scope, agentId);
        if (device != null) {
            tools.addView(headerPill("📱 " + device.title, v -> {
                Intent d = new Intent(this, DeviceViewerActivity.class);
                d.putExtra("device_id", device.id);
                d.putExtra("agent_id", agentId);
                d.putExtra("device_kind", device.kind);
                d.putExtra("device_title", device.title);
                d.putExtra("device_region", device.region);
                d.putExtra("screen_w", device.screenW);
                d.putExtra("screen_h", device.screenH);
                startActivity(d);
            }));
        }
        header.addView(tools);
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        scroll = new ScrollView(this);
        messagesBox = new LinearLayout(this);
        messagesBox.setOrientation(LinearLayout.VERTICAL);
        messagesBox.setPadding(theme.dp(12), theme.dp(10), theme.dp(12), theme.dp(10));
        scroll.addView(messagesBox);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(theme.surface);
        bar.setPadding(theme.dp(10), theme.dp(8), theme.dp(10), theme.dp(8));
        input = new EditText(this);
        input.setHint(AppLocale.tr(this, "پیام به ایجنت…", "Сообщение агенту…", "Message the agent…"));
        input.setTextColor(theme.ink);
        input.setHintTextColor(theme.muted);
        input.setText(db.getDraft(scope, agentId, convId));
        bar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(theme.iconButton(this, R.drawable.ic_send, theme.accent, 44, 22, true, v -> send()));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        renderMessages();
        syncFromServer();
    }

    private TextView headerPill(String text, View.OnClickListener l) {
        TextView p = theme.label(this, text, 12, Color.WHITE, true);
        p.setPadding(theme.dp(10), theme.dp(5), theme.dp(10), theme.dp(5));
        p.setBackground(theme.glassPillBg(999));
        p.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginEnd(theme.dp(6));
        p.setLayoutParams(lp);
        return p;
    }

    private void renderMessages() {
        messagesBox.removeAllViews();
        for (LocalReplicaDb.MsgRow m : db.getMessages(scope, agentId, convId)) {
            boolean user = "user".equals(m.sender);
            LinearLayout bubble = new LinearLayout(this);
            bubble.setOrientation(LinearLayout.VERTICAL);
            bubble.setPadding(theme.dp(12), theme.dp(8), theme.dp(12), theme.dp(8));
            bubble.setBackground(theme.bubbleBg(user));
            bubble.addView(theme.label(this, m.speakerName, 11, user ? theme.userBubbleMuted : theme.accent, true));
            bubble.addView(theme.label(this, theme.formatMarkdown(m.text), 14, user ? theme.userBubbleInk : theme.ink, false));
            if ("sending".equals(m.deliveryState)) {
                bubble.addView(theme.label(this, "⏳", 10, theme.muted, false));
            } else if ("failed".equals(m.deliveryState)) {
                bubble.addView(theme.label(this, AppLocale.tr(this, "⚠️ ارسال نشد", "⚠️ Не отправлено", "⚠️ Not sent"), 11, theme.danger, true));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = user ? Gravity.END : Gravity.START;
            lp.bottomMargin = theme.dp(8);
            messagesBox.addView(bubble, lp);
        }
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    /** Pulls the agent's conversations and the messages after the newest one held, then redraws. */
    private void syncFromServer() {
        io.execute(() -> {
            try {
                JSONObject res = SyveroStudioApi.fetchChat(this, agentId, convId, db.getMaxServerMessageId(scope, agentId, convId));
                db.saveConversations(scope, agentId, res.optJSONArray("conversations"));
                db.mergeServerMessages(scope, agentId, convId, agentName, res.optJSONArray("messages"));
                main.post(() -> { if (!destroyed) renderMessages(); });
            } catch (Exception ignored) {
                // Offline: the replica already shows what was held.
            }
        });
    }

    private void send() {
        String text = input.getText().toString().trim();
        if (text.isEmpty()) return;
        String requestId = UUID.randomUUID().toString();
        db.enqueueOptimisticMessage(scope, agentId, convId, requestId, text);
        db.saveDraft(scope, agentId, convId, "");
        input.setText("");
        renderMessages();
        io.execute(() -> {
            try {
                SyveroStudioApi.sendChatMessage(this, agentId, convId, text, requestId);
                db.updateOptimisticStatus(scope, agentId, convId, requestId, "sent");
                syncFromServer();
            } catch (Exception e) {
                db.updateOptimisticStatus(scope, agentId, convId, requestId, "failed");
                main.post(() -> { if (!destroyed) renderMessages(); });
            }
        });
    }

    @Override
    protected void onPause() {
        if (input != null) db.saveDraft(scope, agentId, convId, input.getText().toString());
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        main.removeCallbacksAndMessages(null);
        io.shutdownNow();
        super.onDestroy();
    }
}
