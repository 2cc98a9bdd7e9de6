/*
 * STAND-IN for the studio server that the app talks to (SyveroAuthManager.AGENT_ORIGIN and
 * ISSUER_ORIGIN) and for the update manifest host. It is not the real service: one small program
 * on 127.0.0.1 built on the JDK's HTTP server, keeping accounts, agents, devices, groups,
 * productions, vault state, chats and browser tabs in memory and computing every answer from what
 * the app sent. Sign-in is device pairing (approved on /pair/native as the pairing page would) and
 * the browser sheet (approved on the login page, redeemed with the PKCE verifier). Media are built
 * here: a production's cover is a PNG drawn from its title, its "video" is a short run of such
 * frames (no encoder is at hand, so it is not a playable MP4), and a device frame is drawn from the
 * app last opened on it. Start: java ... online.syvero.agent.stub.StandInServer [port].
 */
package online.syvero.agent.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer {
    private final HttpServer http;
    private final String origin;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, String[]> refreshTokens = new HashMap<>();
    /** device_code → {user_code, state, subject name}. */
    private final Map<String, String[]> pairings = new HashMap<>();
    /** sheet challenge → approving name. */
    private final Map<String, String> sheets = new HashMap<>();
    private String releaseVersion = "10.4.0";
    private long releaseCode = 35;

    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18787);
        System.out.println("stand-in server on " + s.origin);
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        origin = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", ex -> {
            try {
                synchronized (this) { handle(ex); }
            } catch (Exception e) {
                send(ex, 500, "application/json", ("{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        http.start();
    }

    /** What the pairing page does when the user enters the code; returns false for an unknown code. */
    private boolean approvePairing(String userCode, String name, boolean approve) {
        for (String[] p : pairings.values()) {
            if (p[0].equalsIgnoreCase(userCode.trim()) && "pending".equals(p[1])) {
                p[1] = approve ? "approved" : "denied";
                p[2] = name;
                return true;
            }
        }
        return false;
    }

    /** What the login page does when the user confirms: the sheet with this challenge is signed in. */
    private void approveSheet(String challenge, String name) {
        sheets.put(challenge, name);
    }

    // ── Accounts ─────────────────────────────────────────────────────────────

    private static final class Account {
        final String subject;
        final String name;
        final List<JSONObject> agents = new ArrayList<>();
        final Map<String, List<JSONObject>> memories = new HashMap<>();
        final Map<String, String> schedules = new HashMap<>();
        final JSONArray devices = new JSONArray();
        final Map<String, String> lastApp = new HashMap<>();
        final List<JSONObject> productions = new ArrayList<>();
        final JSONArray groups = new JSONArray();
        final JSONArray members = new JSONArray();
        final JSONObject policy = new JSONObject();
        final List<JSONObject> approvals = new ArrayList<>();
        final List<JSONObject> accountants = new ArrayList<>();
        final List<JSONObject> ledger = new ArrayList<>();
        /** agent → conversation → messages. */
        final Map<String, Map<String, List<JSONObject>>> chats = new HashMap<>();
        final Map<String, JSONObject> tabs = new HashMap<>();
        long seq = 0;

        Account(String subject, String name) throws Exception {
            this.subject = subject;
            this.name = name;
            agent("agent-main-debian", "Syvero Agent", "Main agent", "#0F766E", false);
            agent("agent-russia-apps", "Russia Apps", "Android apps operator", "#7C3AED", false).put("android_mode", "dedicated");
            agent("agent-programmer", "Programmer", "Code and servers", "#0284C7", false).put("model", "gpt-5.3-codex");
            agent("agent-bank-accountant", "AI Banking Accountant", "Secure ledger", "#0D9488", false);
            agent("agent-tom-jerry-abadan", "Tom & Jerry Abadan", "3D episodes", "#F59E0B", false);
            devices.put(new JSONObject().put("id", "dev_android_moscow").put("kind", "android").put("title", "Android Moscow")
                    .put("region", "Moscow").put("agent_id", "agent-russia-apps").put("screen_w", 412).put("screen_h", 915)
                    .put("quick_apps", new JSONArray()
                            .put(new JSONObject().put("id", "sberbank").put("label", "SberBank"))
                            .put(new JSONObject().put("id", "tbank").put("label", "T-Bank"))));
            groups.put(group("management", "👑 مدیریت", true, true)).put(group("standard_users", "کاربران", false, false));
            members.put(new JSONObject().put("subject", subject).put("display_name", name).put("group_id", "management"));
            policy.put("accountant_read_enabled", true).put("require_transfer_approval", true).put("redact_otp_cvv", true);
        }

        JSONObject agent(String id, String name, String role, String color, boolean group) throws Exception {
            JSONObject a = new JSONObject().put("id", id).put("name", name).put("role_title", role)
                    .put("avatar_color", color).put("is_group", group).put("last_activity_at", System.currentTimeMillis() / 1000);
            agents.add(a);
            return a;
        }

        JSONObject findAgent(String id) {
            for (JSONObject a : agents) if (a.optString("id").equals(id)) return a;
            return null;
        }
    }

    private static JSONObject group(String id, String title, boolean models, boolean manage) throws Exception {
        return new JSONObject().put("group_id", id).put("title_fa", title).put("can_select_model", models).put("can_manage_groups", manage);
    }

    private String newToken() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return "vzs1." + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private Account accountFor(String name) throws Exception {
        String subject = "VZ-" + Integer.toHexString(name.toLowerCase(Locale.ROOT).hashCode());
        Account a = accounts.get(subject);
        if (a == null) accounts.put(subject, a = new Account(subject, name));
        return a;
    }

    /** A session token carries its expiry as its middle part: vzs1.<expires_at>.<random>. */
    private JSONObject issue(Account a) throws Exception {
        long expiresAt = System.currentTimeMillis() / 1000 + 3600;
        String token = newToken().replace("vzs1.", "vzs1." + expiresAt + ".");
        tokens.put(token, a);
        return new JSONObject().put("ok", true).put("token", token).put("subject", a.subject).put("name", a.name)
                .put("is_admin", true).put("role", "owner").put("expires_at", expiresAt);
    }

    // ── Routing ──────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean isForm = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).contains("urlencoded");
        Map<String, String> f = isForm ? form(raw) : new HashMap<>();
        JSONObject body = !isForm && raw.trim().startsWith("{") ? new JSONObject(raw) : new JSONObject();

        switch (path) {
            case "/api/dot/native-pair/start": {
                String deviceCode = newToken();
                String userCode = String.format(Locale.ROOT, "%04d-%04d", random.nextInt(10000), random.nextInt(10000));
                pairings.put(deviceCode, new String[]{userCode, "pending", ""});
                json(ex, 200, new JSONObject().put("ok", true).put("device_code", deviceCode).put("user_code", userCode)
                        .put("verification_uri", origin + "/pair/native").put("expires_in", 600).put("interval", 1));
                return;
            }
            case "/pair/native":
                if ("POST".equals(ex.getRequestMethod())) {
                    boolean ok = approvePairing(f.getOrDefault("user_code", ""), f.getOrDefault("name", "Syvero User"), !"deny".equals(f.get("action")));
                    html(ex, ok ? "Device paired." : "Unknown or used code.");
                } else {
                    html(ex, "<form method=post>Code <input name=user_code> Name <input name=name> <button>Approve</button></form>");
                }
                return;
            case "/api/dot/native-pair/status": {
                String[] p = pairings.get(body.optString("device_code"));
                json(ex, 200, new JSONObject().put("ok", true).put("state", p == null ? "expired" : p[1]));
                return;
            }
            case "/api/dot/native-pair/redeem": {
                String[] p = pairings.remove(body.optString("device_code"));
                if (p == null || !"approved".equals(p[1])) json(ex, 200, new JSONObject().put("ok", false));
                else json(ex, 200, issue(accountFor(p[2])));
                return;
            }
            case "/auth/syvero-id/login":
                html(ex, "<form method=post action=/auth/syvero-id/approve><input type=hidden name=sheet_challenge value=\""
                        + q.getOrDefault("sheet_challenge", "").replace("\"", "") + "\">Name <input name=name> <button>Sign in</button></form>");
                return;
            case "/auth/syvero-id/approve":
                approveSheet(f.getOrDefault("sheet_challenge", ""), f.getOrDefault("name", "Syvero User"));
                html(ex, "Signed in. Return to the app.");
                return;
            case "/api/dot/native-sheet/redeem": {
                byte[] d = MessageDigest.getInstance("SHA-256").digest(body.optString("code_verifier").getBytes(StandardCharsets.US_ASCII));
                String name = sheets.remove(Base64.getUrlEncoder().withoutPadding().encodeToString(d));
                if (name == null) json(ex, 200, new JSONObject().put("ok", true).put("state", "pending"));
                else json(ex, 200, issue(accountFor(name)));
                return;
            }
            case "/oauth/token": {
                String[] r = refreshTokens.remove(f.getOrDefault("refresh_token", ""));
                if (r == null) { json(ex, 400, new JSONObject().put("error", "invalid_grant")); return; }
                JSONObject t = issue(accounts.get(r[0]));
                String refresh = newToken();
                refreshTokens.put(refresh, r);
                json(ex, 200, new JSONObject().put("access_token", t.getString("token")).put("expires_in", 3600).put("refresh_token", refresh));
                return;
            }
            case "/oauth/revoke":
                refreshTokens.remove(f.getOrDefault("token", ""));
                json(ex, 200, new JSONObject().put("ok", true));
                return;
            case "/download/agent-release.json":
                // a form post publishes the release it offers; a code of 34 or less makes it unavailable
                if (isForm) {
                    releaseVersion = f.getOrDefault("version", releaseVersion);
                    releaseCode = Long.parseLong(f.getOrDefault("version_code", String.valueOf(releaseCode)));
                }
                release(ex);
                return;
            default:
        }
        if (path.startsWith("/download/")) {
            send(ex, 200, "application/vnd.android.package-archive", releaseBytes());
            return;
        }
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        Account a = auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (a == null) { json(ex, 401, new JSONObject().put("ok", false).put("error", "unauthorized")); return; }
        if (path.startsWith("/media/")) { media(ex, a, path); return; }
        switch (path) {
            case "/api/dot/session": {
                tokens.remove(auth.substring(7));
                JSONObject t = issue(a);
                t.remove("expires_at"); // a renewed token tells its expiry only in itself
                json(ex, 200, t.put("authenticated", true));
                return;
            }
            case "/api/dot/logout":
                tokens.remove(auth.substring(7));
                json(ex, 200, new JSONObject().put("ok", true));
                return;
            case "/api/studio/overview": json(ex, 200, overview(a)); return;
            case "/api/studio/productions": json(ex, 200, launch(a, body)); return;
            case "/api/studio/agents": json(ex, 200, createAgent(a, body)); return;
            case "/api/studio/teach": teach(ex, a, body); return;
            case "/api/studio/brain": json(ex, 200, brain(a, q.getOrDefault("agent_id", ""), "")); return;
            case "/api/studio/roster":
                json(ex, 200, new JSONObject().put("ok", true).put("agents", new JSONArray(a.agents)).put("devices", a.devices));
                return;
            case "/api/studio/agent-model": {
                JSONObject ag = a.findAgent(body.optString("agent_id"));
                if (ag == null) { json(ex, 404, new JSONObject().put("ok", false).put("error", "no_agent")); return; }
                ag.put("model", body.optString("model"));
                json(ex, 200, new JSONObject().put("ok", true));
                return;
            }
            case "/api/studio/user-groups": userGroups(ex, a, body); return;
            case "/api/banking/vault": json(ex, 200, vault(a)); return;
            case "/api/banking/policy":
                for (String k : new String[]{"accountant_read_enabled", "require_transfer_approval", "redact_otp_cvv"}) {
                    a.policy.put(k, body.optBoolean(k, a.policy.optBoolean(k)));
                }
                json(ex, 200, vault(a));
                return;
            case "/api/banking/approvals": approval(ex, a, body); return;
            case "/api/banking/accountants": {
                String id = body.optString("accountant_id");
                a.accountants.removeIf(x -> x.optString("accountant_id").equals(id));
                if ("add".equals(body.optString("op"))) {
                    a.accountants.add(new JSONObject().put("accountant_id", id).put("label", body.optString("label")));
                }
                json(ex, 200, vault(a));
                return;
            }
            case "/api/banking/audit": {
                String bank = a.lastApp.getOrDefault("dev_android_moscow", "sberbank");
                String card = "Card 4276 1600 " + String.format(Locale.ROOT, "%04d", random.nextInt(10000));
                a.ledger.add(0, new JSONObject().put("bank_name", bank).put("summary", "Statement read from the " + bank + " screen · "
                        + (a.policy.optBoolean("redact_otp_cvv") ? card.replaceAll("\\d{4} \\d{4} (\\d{4})$", "•••• •••• $1") + " · OTP ••••••" : card)));
                json(ex, 200, vault(a));
                return;
            }
            case "/api/chat/send": chatSend(ex, a, body); return;
            case "/api/chat/messages": chatMessages(ex, a, q.getOrDefault("agent_id", ""), q.getOrDefault("conversation_id", ""), Long.parseLong(q.getOrDefault("after_id", "0"))); return;
            case "/api/browser/state": {
                JSONObject tab = a.tabs.get(q.getOrDefault("agent_id", ""));
                json(ex, 200, new JSONObject().put("ok", true).put("tabs", tab == null ? new JSONArray() : new JSONArray().put(tab)));
                return;
            }
            case "/api/browser/tab":
                a.tabs.put(body.optString("agent_id"), new JSONObject(body.toString()));
                json(ex, 200, new JSONObject().put("ok", true));
                return;
            case "/api/devices/open-app": {
                if (device(a, body.optString("device_id")) == null) { json(ex, 404, new JSONObject().put("ok", false).put("error", "no_device")); return; }
                a.lastApp.put(body.optString("device_id"), body.optString("app_id"));
                json(ex, 200, new JSONObject().put("ok", true).put("app_id", body.optString("app_id")));
                return;
            }
            case "/api/devices/frame": {
                String id = q.getOrDefault("device_id", "");
                JSONObject d = device(a, id);
                if (d == null) { json(ex, 404, new JSONObject().put("ok", false).put("error", "no_device")); return; }
                String app = a.lastApp.getOrDefault(id, "home");
                send(ex, 200, "image/png", png(d.optInt("screen_w", 412) / 4, d.optInt("screen_h", 915) / 4, app, d.optString("title")));
                return;
            }
            default:
                json(ex, 404, new JSONObject().put("ok", false).put("error", "not_found"));
        }
    }

    // ── Studio ───────────────────────────────────────────────────────────────

    private JSONObject overview(Account a) throws Exception {
        long dayStart = System.currentTimeMillis() / 1000 / 86400 * 86400;
        int today = 0, rules = 0;
        for (JSONObject p : a.productions) if (p.optLong("created_at") >= dayStart) today++;
        for (List<JSONObject> m : a.memories.values()) rules += m.size();
        Runtime rt = Runtime.getRuntime();
        JSONObject server = new JSONObject()
                .put("cpu_load_1m", Math.max(0, java.lang.management.ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage()))
                .put("ram_used_gb", Math.round((rt.totalMemory() - rt.freeMemory()) / 1e7) / 100.0)
                .put("ram_total_gb", Math.round(rt.maxMemory() / 1e7) / 100.0)
                .put("disk_free_gb", Math.round(new java.io.File("/").getUsableSpace() / 1e7) / 100.0);
        JSONArray prods = new JSONArray();
        for (int i = a.productions.size() - 1; i >= 0; i--) prods.put(a.productions.get(i));
        return new JSONObject().put("ok", true).put("productions", prods).put("kpis", new JSONObject()
                .put("published_reels_total", a.productions.size()).put("published_today", today)
                .put("learned_rules_count", rules).put("active_routines", a.schedules.size()).put("server", server));
    }

    private JSONObject launch(Account a, JSONObject b) throws Exception {
        String agentId = b.optString("agent_id", "agent-main-debian");
        JSONObject agent = a.findAgent(agentId);
        if (agent == null) return new JSONObject().put("ok", false).put("error", "no_agent");
        String id = "prod-" + (++a.seq);
        String title = b.optString("title").isEmpty() ? "Episode " + a.seq : b.optString("title");
        a.productions.add(new JSONObject().put("id", id).put("kind", b.optString("kind")).put("title", title)
                .put("subtitle", b.optString("subtitle")).put("agent_id", agentId).put("agent_name", agent.optString("name"))
                .put("thumb_url", "/media/" + id + "/cover.png").put("video_url", "/media/" + id + "/video.mp4")
                .put("created_at", System.currentTimeMillis() / 1000));
        String conv = b.optString("conversation_id", "main");
        message(a, agentId, conv.isEmpty() ? "main" : conv, "assistant", "🎬 " + b.optString("kind") + ": " + title, "");
        return new JSONObject().put("ok", true).put("id", id).put("agent_id", agentId);
    }

    private void media(HttpExchange ex, Account a, String path) throws Exception {
        for (JSONObject p : a.productions) {
            if (path.equals(p.optString("thumb_url"))) {
                send(ex, 200, "image/png", png(270, 480, p.optString("title"), p.optString("kind")));
                return;
            }
            if (path.equals(p.optString("video_url"))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int i = 0; i < 4; i++) out.write(png(135, 240, p.optString("title") + i, p.optString("kind")));
                send(ex, 200, "video/mp4", out.toByteArray());
                return;
            }
        }
        json(ex, 404, new JSONObject().put("ok", false).put("error", "no_media"));
    }

    private JSONObject createAgent(Account a, JSONObject b) throws Exception {
        String name = b.optString("name").trim();
        if (name.length() < 2) return new JSONObject().put("ok", false).put("error", "name");
        boolean group = b.has("member_ids");
        String id = (group ? "group-" : "agent-") + Integer.toHexString((name + a.seq++).hashCode());
        JSONObject ag = a.agent(id, name, b.optString("role_title"), group ? "#0284C7" : "#0F766E", group)
                .put("avatar_icon", b.optString("avatar_icon")).put("template_kind", b.optString("template_kind"));
        if (group) ag.put("group_members", b.getJSONArray("member_ids"));
        if (!b.optString("style_rules").isEmpty()) addMemory(a, id, b.optString("style_rules"));
        return new JSONObject().put("ok", true).put("id", id);
    }

    private void addMemory(Account a, String agentId, String value) throws Exception {
        a.memories.computeIfAbsent(agentId, k -> new ArrayList<>()).add(new JSONObject().put("id", "mem-" + (++a.seq)).put("value", value));
    }

    private JSONObject brain(Account a, String agentId, String notice) throws Exception {
        JSONArray routines = new JSONArray();
        if (a.schedules.containsKey(agentId)) routines.put(new JSONObject().put("schedule_spec", a.schedules.get(agentId)));
        JSONObject ag = a.findAgent(agentId);
        return new JSONObject().put("ok", true).put("notice", notice).put("routines", routines)
                .put("memories", new JSONArray(a.memories.getOrDefault(agentId, new ArrayList<>())))
                .put("brief_markdown", ag == null ? "" : ag.optString("brief_markdown"));
    }

    private void teach(HttpExchange ex, Account a, JSONObject b) throws Exception {
        String agentId = b.optString("agent_id");
        if (a.findAgent(agentId) == null) { json(ex, 404, new JSONObject().put("ok", false).put("error", "no_agent")); return; }
        String op = b.optString("op"), notice;
        switch (op) {
            case "add_rule":
                addMemory(a, agentId, b.optString("rule_text"));
                notice = "rule saved";
                break;
            case "delete_memory":
                List<JSONObject> list = a.memories.getOrDefault(agentId, new ArrayList<>());
                list.removeIf(m -> m.optString("id").equals(b.optString("memory_id")));
                notice = "rule deleted";
                break;
            case "clone_peer":
                int n = 0;
                for (JSONObject m : new ArrayList<>(a.memories.getOrDefault(b.optString("peer_agent_id"), new ArrayList<>()))) {
                    addMemory(a, agentId, m.optString("value"));
                    n++;
                }
                notice = n + " rules copied from " + b.optString("peer_agent_id");
                break;
            case "set_schedule":
                a.schedules.put(agentId, b.optString("schedule_spec"));
                notice = "schedule set";
                break;
            default:
                json(ex, 400, new JSONObject().put("ok", false).put("error", "unknown_op"));
                return;
        }
        json(ex, 200, brain(a, agentId, notice));
    }

    private void userGroups(HttpExchange ex, Account a, JSONObject b) throws Exception {
        String action = b.optString("action");
        String gid = b.optString("group_id");
        if ("upsert_group".equals(action)) {
            for (int i = 0; i < a.groups.length(); i++) {
                if (a.groups.getJSONObject(i).optString("group_id").equals(gid)) a.groups.remove(i--);
            }
            a.groups.put(group(gid, b.optString("title_fa"), b.optBoolean("can_select_model"), b.optBoolean("can_manage_groups")));
        } else if ("assign_member".equals(action)) {
            a.members.put(new JSONObject().put("subject", b.optString("subject")).put("display_name", b.optString("display_name")).put("group_id", gid));
        }
        JSONObject current = a.groups.getJSONObject(0);
        double spent = 0;
        for (JSONObject ag : a.agents) if (!ag.optString("model").isEmpty()) spent += 0.25;
        json(ex, 200, new JSONObject().put("ok", true).put("groups", a.groups).put("members", a.members)
                .put("current_user_group", current)
                .put("openai_credit", new JSONObject().put("total_grant_usd", 200.0).put("charged_usd", 200.0)
                        .put("total_spent_usd", spent).put("remaining_usd", 200.0 - spent).put("daily_cap_usd", 15.0)));
    }

    // ── Banking ──────────────────────────────────────────────────────────────

    private JSONObject vault(Account a) throws Exception {
        JSONArray apps = new JSONArray();
        JSONObject d = device(a, "dev_android_moscow");
        JSONArray quick = d == null ? new JSONArray() : d.getJSONArray("quick_apps");
        for (int i = 0; i < quick.length(); i++) {
            String label = quick.getJSONObject(i).optString("label");
            apps.put(new JSONObject().put("id", quick.getJSONObject(i).optString("id"))
                    .put("title_en", label).put("title_ru", label).put("title_fa", label));
        }
        return new JSONObject().put("ok", true).put("role", "owner").put("is_vault_owner", true)
                .put("policy", a.policy).put("bank_apps", apps).put("approvals", new JSONArray(a.approvals))
                .put("accountants", new JSONArray(a.accountants)).put("ledger", new JSONArray(a.ledger));
    }

    private void approval(HttpExchange ex, Account a, JSONObject b) throws Exception {
        String op = b.optString("op");
        if ("create_draft".equals(op)) {
            a.approvals.add(0, new JSONObject().put("id", "ap-" + (++a.seq)).put("bank_app", b.optString("bank_app"))
                    .put("amount_text", b.optString("amount_text")).put("recipient_text", b.optString("recipient_text"))
                    .put("note", b.optString("note"))
                    .put("status", a.policy.optBoolean("require_transfer_approval") ? "pending" : "approved"));
            json(ex, 200, vault(a));
            return;
        }
        for (JSONObject ap : a.approvals) {
            if (ap.optString("id").equals(b.optString("id")) && "pending".equals(ap.optString("status"))) {
                ap.put("status", "approve".equals(op) ? "approved" : "rejected");
                json(ex, 200, vault(a));
                return;
            }
        }
        json(ex, 404, new JSONObject().put("ok", false).put("error", "no_pending_approval"));
    }

    private static JSONObject device(Account a, String id) {
        for (int i = 0; i < a.devices.length(); i++) {
            if (a.devices.optJSONObject(i).optString("id").equals(id)) return a.devices.optJSONObject(i);
        }
        return null;
    }

    // ── Chat ─────────────────────────────────────────────────────────────────

    private JSONObject message(Account a, String agentId, String conv, String sender, String text, String requestId) throws Exception {
        JSONObject agent = a.findAgent(agentId);
        JSONObject m = new JSONObject().put("id", ++a.seq).put("sender", sender).put("message", text)
                .put("from_agent_name", "user".equals(sender) || agent == null ? "" : agent.optString("name"))
                .put("request_id", requestId).put("created_at", System.currentTimeMillis() / 1000);
        a.chats.computeIfAbsent(agentId, k -> new LinkedHashMap<>()).computeIfAbsent(conv, k -> new ArrayList<>()).add(m);
        return m;
    }

    private void chatSend(HttpExchange ex, Account a, JSONObject b) throws Exception {
        String agentId = b.optString("agent_id");
        String text = b.optString("message").trim();
        JSONObject agent = a.findAgent(agentId);
        if (agent == null || text.isEmpty()) { json(ex, 400, new JSONObject().put("ok", false).put("error", agent == null ? "no_agent" : "empty")); return; }
        String conv = b.optString("conversation_id").isEmpty() ? "main" : b.optString("conversation_id");
        for (JSONObject m : a.chats.getOrDefault(agentId, new HashMap<>()).getOrDefault(conv, new ArrayList<>())) {
            if (b.optString("request_id").equals(m.optString("request_id")) && "assistant".equals(m.optString("sender"))) {
                json(ex, 200, new JSONObject().put("ok", true).put("conversation_id", conv).put("result", new JSONObject().put("reply", m.optString("message"))));
                return;
            }
        }
        message(a, agentId, conv, "user", text, "");
        JSONObject tab = a.tabs.get(agentId);
        String reply = agent.optString("name") + ": «" + text + "» — " + text.split("\\s+").length + " words received"
                + (tab == null ? "." : ". On " + tab.optString("title") + " (" + tab.optString("current_url") + "): "
                + tab.optString("summary").substring(0, Math.min(120, tab.optString("summary").length())));
        message(a, agentId, conv, "assistant", reply, b.optString("request_id"));
        agent.put("last_activity_at", System.currentTimeMillis() / 1000);
        json(ex, 200, new JSONObject().put("ok", true).put("conversation_id", conv).put("result", new JSONObject().put("reply", reply)));
    }

    private void chatMessages(HttpExchange ex, Account a, String agentId, String conv, long after) throws Exception {
        JSONArray convs = new JSONArray();
        for (Map.Entry<String, List<JSONObject>> c : a.chats.getOrDefault(agentId, new HashMap<>()).entrySet()) {
            JSONObject last = c.getValue().get(c.getValue().size() - 1);
            convs.put(new JSONObject().put("id", c.getKey()).put("title", c.getKey())
                    .put("last_message_preview", last.optString("message")).put("last_message_at", last.optLong("created_at"))
                    .put("message_count", c.getValue().size()));
        }
        JSONArray msgs = new JSONArray();
        for (JSONObject m : a.chats.getOrDefault(agentId, new HashMap<>()).getOrDefault(conv, new ArrayList<>())) {
            if (m.optLong("id") > after) msgs.put(m);
        }
        json(ex, 200, new JSONObject().put("ok", true).put("conversations", convs).put("messages", msgs));
    }

    // ── Update manifest ──────────────────────────────────────────────────────

    private byte[] releaseBytes() {
        return ("online.syvero.agent " + releaseVersion + " (" + releaseCode + ")").getBytes(StandardCharsets.UTF_8);
    }

    private void release(HttpExchange ex) throws Exception {
        byte[] apk = releaseBytes();
        StringBuilder sha = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format(Locale.ROOT, "%02x", x));
        JSONObject android = new JSONObject().put("channel", "internal").put("available", releaseCode > 34);
        if (releaseCode > 34) {
            android.put("package_name", "online.syvero.agent").put("approved", true).put("version_code", releaseCode)
                    .put("version", releaseVersion).put("size", apk.length).put("sha256", sha.toString())
                    .put("url", "https://apps.store.example/download/agent-" + releaseVersion + ".apk");
        }
        json(ex, 200, new JSONObject().put("app_updates", new JSONObject().put("schema", "syvero-app-update.v1").put("android", android)));
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /** A picture of the text: colours from its hash, a band per word. */
    private static byte[] png(int w, int h, String text, String caption) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int hash = text.hashCode();
        g.setPaint(new java.awt.GradientPaint(0, 0, new Color(hash | 0xff000000), w, h, new Color(~hash | 0xff000000)));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        String[] words = (text + " " + caption).split("\\s+");
        for (int i = 0; i < words.length; i++) g.fillRect(8, 12 + i * 14, Math.min(w - 16, 8 + words[i].length() * 6), 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void json(HttpExchange ex, int code, JSONObject o) throws IOException {
        send(ex, code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", ("<!doctype html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(data); }
    }
}
