/*
 * The app's calls to the studio server at SyveroAuthManager.AGENT_ORIGIN. Every call runs on a
 * worker thread, takes the bearer from SyveroAuthManager.validOrRenewedSession and goes through
 * SyveroAuthManager's JSON helpers; the signed-in subject is the LocalReplicaDb scope. Media and
 * device frames are binary and read here with the same redirect and size rules. The one exception
 * is getCachedRbacSummary, which reads the last user-groups document from preferences on the main
 * thread without any network.
 */
package online.syvero.agent;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public final class SyveroStudioApi {
    private SyveroStudioApi() {}

    /** Receives the bytes copied so far and the announced length (-1 when unknown). */
    public interface DownloadProgress {
        void onProgress(long current, long total);
    }

    private static SyveroAuthManager.Session session(Context ctx) throws IOException {
        SyveroAuthManager.Session s = SyveroAuthManager.validOrRenewedSession(ctx, false);
        if (s == null) throw new IOException("not_signed_in");
        return s;
    }

    private static JSONObject get(Context ctx, String path) throws Exception {
        return SyveroAuthManager.httpJsonGet(SyveroAuthManager.AGENT_ORIGIN + path, session(ctx).accessToken);
    }

    private static JSONObject post(Context ctx, String path, JSONObject body) throws Exception {
        JSONObject res = SyveroAuthManager.httpJsonPost(SyveroAuthManager.AGENT_ORIGIN + path, body, session(ctx).accessToken);
        if (res.has("ok") && !res.optBoolean("ok")) throw new IOException(res.optString("error", "request_failed"));
        return res;
    }

    private static String q(String v) throws Exception {
        return URLEncoder.encode(v == null ? "" : v, "UTF-8");
    }

    // ── Studio ───────────────────────────────────────────────────────────────

    public static JSONObject fetchStudioOverview(Context ctx) throws Exception {
        return get(ctx, "/api/studio/overview");
    }

    public static JSONObject launchStudioProduction(Context ctx, JSONObject body) throws Exception {
        return post(ctx, "/api/studio/productions", body);
    }

    /** Returns the new agent's or group's id, or "" when the server gives none. */
    public static String createAgentOrGroup(Context ctx, JSONObject body) throws Exception {
        return post(ctx, "/api/studio/agents", body).optString("id", "");
    }

    public static JSONObject applyStudioTeach(Context ctx, JSONObject body) throws Exception {
        return post(ctx, "/api/studio/teach", body);
    }

    public static JSONObject fetchAgentBrain(Context ctx, String agentId) throws Exception {
        return get(ctx, "/api/studio/brain?agent_id=" + q(agentId));
    }

    /** Saves the roster, and the devices when the answer carries them, in the account's replica. */
    public static JSONObject fetchAndCacheRoster(Context ctx) throws Exception {
        String scope = session(ctx).subject;
        JSONObject res = get(ctx, "/api/studio/roster");
        LocalReplicaDb db = LocalReplicaDb.get(ctx);
        db.saveRoster(scope, res.optJSONArray("agents"));
        db.saveDevices(scope, res.optJSONArray("devices"));
        return res;
    }

    public static JSONObject updateAgentModel(Context ctx, String agentId, String model) throws Exception {
        JSONObject res = post(ctx, "/api/studio/agent-model", new JSONObject().put("agent_id", agentId).put("model", model));
        LocalReplicaDb.get(ctx).updateAgentModelLocal(session(ctx).subject, agentId, model);
        return res;
    }

    // ── User groups ──────────────────────────────────────────────────────────

    public static JSONObject fetchUserGroups(Context ctx) throws Exception {
        return cacheGroups(ctx, get(ctx, "/api/studio/user-groups"));
    }

    public static JSONObject mutateUserGroups(Context ctx, JSONObject body) throws Exception {
        return cacheGroups(ctx, post(ctx, "/api/studio/user-groups", body));
    }

    private static JSONObject cacheGroups(Context ctx, JSONObject doc) {
        ctx.getApplicationContext().getSharedPreferences("studio_cache", Context.MODE_PRIVATE)
                .edit().putString("user_groups", doc.toString()).apply();
        return doc;
    }

    /** Main thread, no network: a summary of the last user-groups document, which sits under "cached_doc". */
    public static JSONObject getCachedRbacSummary(Context ctx) {
        JSONObject out = new JSONObject();
        try {
            String raw = ctx.getApplicationContext().getSharedPreferences("studio_cache", Context.MODE_PRIVATE)
                    .getString("user_groups", "");
            if (raw.isEmpty()) return out;
            JSONObject doc = new JSONObject(raw);
            JSONObject ug = doc.optJSONObject("current_user_group");
            JSONObject credit = doc.optJSONObject("openai_credit");
            if (ug != null) out.put("ug_name", ug.optString("title_fa", ug.optString("name", "")));
            if (credit != null) {
                out.put("remaining_usd", String.format(java.util.Locale.US, "%.2f", credit.optDouble("remaining_usd", 0)));
                out.put("total_grant_usd", String.format(java.util.Locale.US, "%.2f", credit.optDouble("total_grant_usd", 0)));
                out.put("spent_usd", String.format(java.util.Locale.US, "%.2f", credit.optDouble("total_spent_usd", 0)));
            }
            out.put("cached_doc", doc);
        } catch (Exception ignored) {
        }
        return out;
    }

    // ── Banking vault ────────────────────────────────────────────────────────

    public static JSONObject getBankingVaultState(Context ctx) throws Exception {
        return get(ctx, "/api/banking/vault");
    }

    public static JSONObject updateBankingVaultPolicy(Context ctx, boolean accountantRead, boolean requireApproval, boolean redactOtp) throws Exception {
        return post(ctx, "/api/banking/policy", new JSONObject()
                .put("accountant_read_enabled", accountantRead)
                .put("require_transfer_approval", requireApproval)
                .put("redact_otp_cvv", redactOtp));
    }

    public static JSONObject submitOrDecideBankingApproval(Context ctx, JSONObject body) throws Exception {
        return post(ctx, "/api/banking/approvals", body);
    }

    public static JSONObject manageBankingAccountant(Context ctx, String op, String accountantId, String label) throws Exception {
        return post(ctx, "/api/banking/accountants", new JSONObject()
                .put("op", op).put("accountant_id", accountantId).put("label", label));
    }

    public static JSONObject auditBankingScreenRedacted(Context ctx) throws Exception {
        return post(ctx, "/api/banking/audit", new JSONObject());
    }

    // ── Chat and browser ─────────────────────────────────────────────────────

    public static JSONObject sendChatMessage(Context ctx, String agentId, String convId, String text, String requestId) throws Exception {
        return post(ctx, "/api/chat/send", new JSONObject()
                .put("agent_id", agentId).put("conversation_id", convId)
                .put("message", text).put("request_id", requestId));
    }

    /** The agent's conversations and the messages of convId after afterId. */
    public static JSONObject fetchChat(Context ctx, String agentId, String convId, long afterId) throws Exception {
        return get(ctx, "/api/chat/messages?agent_id=" + q(agentId) + "&conversation_id=" + q(convId) + "&after_id=" + afterId);
    }

    public static JSONObject getLocalBrowserState(Context ctx, String agentId) throws Exception {
        return get(ctx, "/api/browser/state?agent_id=" + q(agentId));
    }

    public static JSONObject syncLocalBrowserTab(Context ctx, String agentId, String url, String title, String summary) throws Exception {
        return post(ctx, "/api/browser/tab", new JSONObject()
                .put("agent_id", agentId).put("current_url", url).put("title", title)
                .put("summary", summary).put("source_device", "android"));
    }

    // ── Devices ──────────────────────────────────────────────────────────────

    /** The device's current screen as image bytes. */
    public static byte[] fetchDeviceFrame(Context ctx, String deviceId) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(ctx, "/api/devices/frame?device_id=" + q(deviceId), out, 8 * 1024 * 1024, null);
        return out.toByteArray();
    }

    public static JSONObject openDeviceApp(Context ctx, String deviceId, String appId) throws Exception {
        return post(ctx, "/api/devices/open-app", new JSONObject().put("device_id", deviceId).put("app_id", appId));
    }

    // ── Media ────────────────────────────────────────────────────────────────

    public static File downloadMediaCached(Context ctx, String url) throws Exception {
        return downloadMediaCached(ctx, url, null);
    }

    /**
     * Keeps the file under LocalMediaStore.targetFileForMedia; a relative media path is fetched
     * from AGENT_ORIGIN into a .part file that replaces the target only once complete.
     */
    public static File downloadMediaCached(Context ctx, String url, DownloadProgress progress) throws Exception {
        File target = LocalMediaStore.targetFileForMedia(ctx, url);
        if (target.isFile() && target.length() > 0) return target;
        File part = new File(target.getPath() + ".part");
        try (OutputStream out = new FileOutputStream(part)) {
            copy(ctx, LocalMediaStore.normalizeMediaPath(url), out, 256L * 1024 * 1024, progress);
        }
        if (!part.renameTo(target)) throw new IOException("media_save_failed");
        return target;
    }

    private static void copy(Context ctx, String path, OutputStream out, long maxBytes, DownloadProgress progress) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SyveroAuthManager.AGENT_ORIGIN + path).openConnection();
        try {
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            c.setRequestProperty("Authorization", "Bearer " + session(ctx).accessToken);
            int code = c.getResponseCode();
            if (code != 200) throw new SyveroAuthManager.HttpStatusException(code, "");
            long total = c.getContentLengthLong();
            long done = 0;
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) != -1) {
                    done += n;
                    if (done > maxBytes) throw new IOException("response_too_large");
                    out.write(buf, 0, n);
                    if (progress != null) progress.onProgress(done, total);
                }
            }
        } finally {
            c.disconnect();
        }
    }
}
