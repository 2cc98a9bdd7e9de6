/*
 * Keeps an on-device SQLite copy of server data, partitioned by a scope string that leads every
 * primary key: agents, devices, conversations, messages, drafts, briefs and a cached routines
 * list. Callers reach one shared helper through get(). The save methods take server JSON, fill in
 * defaults and write rows, and the get methods read those rows back into plain row objects. Writes
 * take writeLock and most bulk saves run in one transaction, while reads take no lock. Messages
 * written locally (uid "loc_") and messages from the server (uid "srv_") share one table, and
 * mergeServerMessages removes local copies once the server echoes them back.
 */
package online.syvero.agent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local SQLite mirror of roster, device fleet, conversations, messages, drafts, briefs and routines,
 * kept per scope.
 */
public final class LocalReplicaDb extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old number on existing installs,
     * so onCreate and the chain of steps in onUpgrade must end with the same schema.
     */
    private static final int DB_VERSION = 3;
    /**
     * Created lazily by get() under the class lock and never released, so every caller in the
     * process shares one helper and one connection pool.
     */
    private static LocalReplicaDb instance;

    /**
     * Serializes all writes made through this instance; because get() hands out a single instance,
     * this covers every write in the process, while reads never wait on it.
     */
    private final Object writeLock = new Object();

    private LocalReplicaDb(Context context, String path) {
        super(context, path, null, DB_VERSION);
        // With write-ahead logging, readers can query while another thread holds writeLock inside
        // a transaction.
        setWriteAheadLoggingEnabled(true);
    }

    /**
     * Callers must obtain the helper here, since the constructor is private; the method is
     * synchronized so two threads on first use cannot build two helpers.
     */
    public static synchronized LocalReplicaDb get(Context context) {
        if (instance == null) {
            // The file sits in the app's no-backup directory, so the platform's automatic backup
            // leaves this data out.
            File path = new File(
                    context.getApplicationContext().getNoBackupFilesDir(),
                    "syvero_studio_replica_v1.db"
            );
            // The application context is passed instead of the caller's context so the long-lived
            // singleton does not keep a short-lived component alive.
            instance = new LocalReplicaDb(context.getApplicationContext(), path.getAbsolutePath());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only for a new database and builds the current schema directly, including the model
        // column that older installs get through onUpgrade.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS agents (" +
                        "scope TEXT NOT NULL, id TEXT NOT NULL, name TEXT NOT NULL, role_title TEXT, " +
                        "icon TEXT, color TEXT, category TEXT, template_kind TEXT, " +
                        "is_working INTEGER, working_stage TEXT, brief_md TEXT, " +
                        "is_group INTEGER, group_members TEXT, sort_rank INTEGER, last_at INTEGER, " +
                        "computer_mode TEXT DEFAULT '', android_mode TEXT DEFAULT '', " +
                        "node_ip TEXT DEFAULT '', model TEXT DEFAULT '', " +
                        "PRIMARY KEY(scope, id))"
        );
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS conversations (" +
                        "scope TEXT NOT NULL, agent_id TEXT NOT NULL, id TEXT NOT NULL, " +
                        "title TEXT, preview TEXT, last_at INTEGER, msg_count INTEGER, " +
                        "PRIMARY KEY(scope, agent_id, id))"
        );
        // uid is the row key within a conversation: "loc_" plus the request id for local sends and
        // "srv_" plus the server id for server messages, so each source overwrites only its own
        // rows.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS messages (" +
                        "scope TEXT NOT NULL, agent_id TEXT NOT NULL, conv_id TEXT NOT NULL, uid TEXT NOT NULL, " +
                        "server_id INTEGER, request_id TEXT, sender TEXT, speaker TEXT, body TEXT, action TEXT, " +
                        "delivery_state TEXT, created_at INTEGER, PRIMARY KEY(scope, agent_id, conv_id, uid))"
        );
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS drafts (" +
                        "scope TEXT NOT NULL, agent_id TEXT NOT NULL, conv_id TEXT NOT NULL, draft_text TEXT, " +
                        "PRIMARY KEY(scope, agent_id, conv_id))"
        );
        // Shared with onUpgrade so the version 2 tables have one definition.
        createV2Tables(db);
    }

    /**
     * Every statement uses IF NOT EXISTS, so running this again on a database that already has
     * these tables does nothing.
     */
    private static void createV2Tables(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS devices (" +
                        "scope TEXT NOT NULL, id TEXT NOT NULL, kind TEXT NOT NULL, title TEXT NOT NULL, " +
                        "subtitle TEXT, node_ip TEXT, region TEXT, specs TEXT, " +
                        "agent_id TEXT, agent_name TEXT, mode TEXT, state TEXT, " +
                        "screen_w INTEGER, screen_h INTEGER, sort_rank INTEGER, " +
                        "quick_apps_json TEXT, linked_agents_json TEXT, updated_at INTEGER, " +
                        "PRIMARY KEY(scope, id))"
        );
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS briefs (" +
                        "scope TEXT NOT NULL, agent_id TEXT NOT NULL, markdown TEXT, updated_at INTEGER, " +
                        "PRIMARY KEY(scope, agent_id))"
        );
        // Holds one row per scope, the whole routines array stored as JSON text.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS routines_cache (" +
                        "scope TEXT NOT NULL PRIMARY KEY, routines_json TEXT, updated_at INTEGER)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps run in order and are not exclusive, so a version 1 database goes through both
        // blocks and ends at version 3.
        if (oldVersion < 2) {
            // Any failure, such as the column already being present, is ignored so the remaining
            // columns and tables still get created.
            try { db.execSQL("ALTER TABLE agents ADD COLUMN computer_mode TEXT DEFAULT ''"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE agents ADD COLUMN android_mode TEXT DEFAULT ''"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE agents ADD COLUMN node_ip TEXT DEFAULT ''"); } catch (Exception ignored) {}
            createV2Tables(db);
        }
        if (oldVersion < 3) {
            try { db.execSQL("ALTER TABLE agents ADD COLUMN model TEXT DEFAULT ''"); } catch (Exception ignored) {}
        }
    }

    /**
     * Removes every table's rows for one scope and leaves other scopes in place; the deletes are
     * not wrapped in a transaction, so each one commits on its own.
     */
    public void clearScope(String scope) {
        synchronized (writeLock) {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("agents", "scope=?", new String[]{scope});
            db.delete("conversations", "scope=?", new String[]{scope});
            db.delete("messages", "scope=?", new String[]{scope});
            db.delete("drafts", "scope=?", new String[]{scope});
            db.delete("devices", "scope=?", new String[]{scope});
            db.delete("briefs", "scope=?", new String[]{scope});
            db.delete("routines_cache", "scope=?", new String[]{scope});
        }
    }

    /** Replaces the roster of a scope; non-empty briefs are stored in the briefs table too. */
    public void saveRoster(String scope, JSONArray roster) {
        // A null roster does nothing, while an empty array still runs the delete below and leaves
        // the scope with no agents.
        if (roster == null) return;
        synchronized (writeLock) {
            SQLiteDatabase db = getWritableDatabase();
            // Holding the delete and all inserts in one transaction means readers see either the
            // old roster or the new one, never a half-filled table.
            db.beginTransactionNonExclusive();
            try {
                // The delete removes agents missing from the new list; rows in briefs are not
                // deleted here, so a brief written earlier stays in that table.
                db.delete("agents", "scope=?", new String[]{scope});
                for (int i = 0; i < roster.length(); i++) {
                    JSONObject a = roster.optJSONObject(i);
                    if (a == null) continue;
                    // Entries that are not objects, or that lack a non-blank id or name, are
                    // skipped rather than stored.
                    String id = a.optString("id", "").trim();
                    String name = a.optString("name", "").trim();
                    if (id.isEmpty() || name.isEmpty()) continue;
                    // An id starting with "group-" marks a group even when is_group is absent or
                    // false.
                    boolean isGroup = id.startsWith("group-") || a.optBoolean("is_group", false);
                    // Members arrive either as objects with a name field or as plain strings, and
                    // are flattened into a JSON array of names.
                    JSONArray members = a.optJSONArray("group_members");
                    JSONArray membersClean = new JSONArray();
                    if (members != null) {
                        for (int k = 0; k < members.length(); k++) {
                            Object item = members.opt(k);
                            if (item instanceof org.json.JSONObject) {
                                // For objects the star character is stripped and the text trimmed,
                                // and names left empty are dropped; plain strings are stored as
                                // given.
                                String m = ((org.json.JSONObject) item).optString("name", "")
                                        .replace("⭐", "").trim();
                                if (!m.isEmpty()) membersClean.put(m);
                            } else if (item instanceof String) {
                                membersClean.put(item);
                            }
                        }
                    }
                    int sortRank = a.optInt("sort_rank", 0);
                    // A missing, zero or negative rank becomes the default, 115 for groups and 50
                    // otherwise; for example a non-group with no rank gets 50, and if its id is
                    // "agent-gemini" the floor below raises it to max(50, 185) = 185.
                    if (sortRank <= 0) {
                        sortRank = isGroup ? 115 : 50;
                    }
                    // Known template agents get a minimum rank so they keep a fixed order.
                    if ("agent-main-debian".equals(id)) sortRank = Math.max(sortRank, 200);
                    else if ("agent-russia-apps".equals(id)) sortRank = Math.max(sortRank, 198);
                    else if ("agent-russia-farsi".equals(id)) sortRank = Math.max(sortRank, 195);
                    else if ("agent-programmer".equals(id)) sortRank = Math.max(sortRank, 193);
                    else if ("agent-win-programmer".equals(id)) sortRank = Math.max(sortRank, 192);
                    else if ("agent-tom-jerry-abadan".equals(id)) sortRank = Math.max(sortRank, 190);
                    else if ("agent-tom-jerry-siberia".equals(id)) sortRank = Math.max(sortRank, 188);
                    else if ("agent-gemini".equals(id)) sortRank = Math.max(sortRank, 185);
                    else if ("agent-video-editor".equals(id)) sortRank = Math.max(sortRank, 182);
                    else if ("agent-meta".equals(id)) sortRank = Math.max(sortRank, 180);
                    else if ("agent-eabd838d".equals(id)) sortRank = Math.max(sortRank, 178);
                    else if ("agent-telegram".equals(id)) sortRank = Math.max(sortRank, 176);
                    else if ("agent-server-manager".equals(id)) sortRank = Math.max(sortRank, 174);
                    ContentValues cv = new ContentValues();
                    cv.put("scope", scope);
                    cv.put("id", id);
                    cv.put("name", name);
                    cv.put("role_title", a.optString("role_title", ""));
                    // The server icon wins when it is not blank; otherwise defaultIcon picks one
                    // from the id.
                    cv.put("icon", defaultIcon(id, a.optString("avatar_icon", "")));
                    cv.put("color", a.optString("avatar_color", isGroup ? "#0284C7" : "#0F766E"));
                    cv.put("category", a.optString("category", isGroup ? "گروه‌های کاری" : "تخصصی"));
                    cv.put("template_kind", a.optString("template_kind", ""));
                    // Accepts either a JSON boolean true or the number 1; the ternary applies to
                    // the whole OR, so any other value stores 0.
                    cv.put("is_working", a.optBoolean("is_working", false) || a.optInt("is_working", 0) == 1 ? 1 : 0);
                    cv.put("working_stage", a.optString("working_stage", ""));
                    String briefMd = a.optString("brief_markdown", "");
                    cv.put("brief_md", briefMd);
                    cv.put("is_group", isGroup ? 1 : 0);
                    cv.put("group_members", membersClean.toString());
                    cv.put("sort_rank", sortRank);
                    // Uses last_activity_at when present, falls back to last_at, then to 0.
                    cv.put("last_at", a.optLong("last_activity_at", a.optLong("last_at", 0)));
                    cv.put("computer_mode", a.optString("computer_mode", ""));
                    cv.put("android_mode", a.optString("android_mode", ""));
                    // The node_ip column is filled from the container_name field of the server
                    // object.
                    cv.put("node_ip", a.optString("container_name", ""));
                    cv.put("model", a.optString("model", ""));
                    // Replace on conflict lets a duplicate id later in the same array overwrite
                    // the earlier entry, so the last one wins.
                    db.insertWithOnConflict("agents", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    // Only non-blank briefs are copied into briefs, so an empty brief from the
                    // server never overwrites one already stored there.
                    if (briefMd != null && !briefMd.trim().isEmpty()) {
                        ContentValues b = new ContentValues();
                        b.put("scope", scope);
                        b.put("agent_id", id);
                        b.put("markdown", briefMd);
                        // Timestamps in this class are Unix seconds, not milliseconds.
                        b.put("updated_at", System.currentTimeMillis() / 1000L);
                        db.insertWithOnConflict("briefs", null, b, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
                // Without this mark endTransaction rolls everything back, including the delete, so
                // an exception while parsing leaves the previous roster intact.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Checks the server value first, then the group prefix, then exact ids, and only after those
     * the substring test, so an exact id match always beats the "programmer" rule.
     */
    private static String defaultIcon(String id, String fromServer) {
        if (fromServer != null && !fromServer.trim().isEmpty()) return fromServer.trim();
        if (id.startsWith("group-")) return "👥";
        if ("agent-main-debian".equals(id)) return "👑";
        if ("agent-russia-apps".equals(id)) return "📱";
        if ("agent-russia-farsi".equals(id)) return "🇷🇺";
        if ("agent-tom-jerry-abadan".equals(id)) return "🐱";
        if ("agent-tom-jerry-siberia".equals(id)) return "❄️";
        if ("agent-gemini".equals(id)) return "🎬";
        if ("agent-video-editor".equals(id)) return "🎞️";
        if ("agent-meta".equals(id)) return "📸";
        if ("agent-eabd838d".equals(id)) return "📺";
        if ("agent-telegram".equals(id)) return "✈️";
        if ("agent-server-manager".equals(id)) return "🖥️";
        if ("agent-backup".equals(id)) return "🛡️";
        // Any id containing "programmer" that was not matched above gets the same icon.
        if (id != null && id.contains("programmer")) return "💻";
        return "🤖";
    }

    /** Updates the locally stored model of one agent. */
    public void updateAgentModelLocal(String scope, String agentId, String model) {
        // A null scope or agent id returns before touching the database; a null model is stored as
        // an empty string.
        if (scope == null || agentId == null) return;
        synchronized (writeLock) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("model", model == null ? "" : model.trim());
            // Updates only an existing row, so an agent missing from this scope is left missing
            // and no row is created.
            db.update("agents", cv, "scope=? AND id=?", new String[]{scope, agentId});
        }
    }

    /**
     * Turns a model id into a short display label: the id is trimmed and lowercased only for the
     * exact comparisons, so an id with no entry comes back trimmed but with its original case, and
     * null or blank input gives "".
     */
    public static String shortModelBadge(String model) {
        if (model == null) return "";
        String m = model.trim().toLowerCase(Locale.ROOT);
        if (m.isEmpty()) return "";
        if ("gpt-5.3-codex".equals(m)) return "Codex 5.3";
        if ("gpt-5.4".equals(m)) return "GPT-5.4";
        if ("gpt-5.2-pro".equals(m)) return "GPT-5.2 Pro";
        if ("o3".equals(m)) return "OpenAI o3";
        if ("gpt-5.2".equals(m)) return "GPT-5.2";
        if ("gpt-5.4-mini".equals(m)) return "GPT-5.4 Mini";
        if ("gpt-4.1".equals(m)) return "GPT-4.1";
        if ("syvero-free-council".equals(m)) return "Free Council";
        if ("gemini-4-argon".equals(m)) return "Gemini 4";
        if ("grok-4.7".equals(m)) return "Grok 4.7";
        if ("claude-sonnet-5".equals(m)) return "Claude 5";
        if ("deepseek-v4-pro".equals(m)) return "DeepSeek V4";
        return model.trim();
    }

    /**
     * Returns the scope's agents in display order: working agents first, then higher sort_rank,
     * then most recent activity, then name A to Z.
     */
    public List<AgentRow> getAgents(String scope) {
        List<AgentRow> out = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor c = db.query(
                "agents", null, "scope=?", new String[]{scope},
                null, null, "is_working DESC, sort_rank DESC, last_at DESC, name ASC"
        )) {
            while (c.moveToNext()) {
                out.add(readAgentCursor(c));
            }
        }
        return out;
    }

    /**
     * Returns null when the scope has no agent with that id.
     */
    public AgentRow getAgent(String scope, String agentId) {
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor c = db.query("agents", null, "scope=? AND id=?", new String[]{scope, agentId}, null, null, null)) {
            if (!c.moveToFirst()) return null;
            return readAgentCursor(c);
        }
    }

    /**
     * Reads one row into an AgentRow; the caller must already have positioned the cursor.
     */
    private static AgentRow readAgentCursor(Cursor c) {
        AgentRow a = new AgentRow();
        a.id = c.getString(c.getColumnIndexOrThrow("id"));
        a.name = c.getString(c.getColumnIndexOrThrow("name"));
        a.roleTitle = c.getString(c.getColumnIndexOrThrow("role_title"));
        a.icon = c.getString(c.getColumnIndexOrThrow("icon"));
        a.color = c.getString(c.getColumnIndexOrThrow("color"));
        a.category = c.getString(c.getColumnIndexOrThrow("category"));
        a.templateKind = c.getString(c.getColumnIndexOrThrow("template_kind"));
        a.isWorking = c.getInt(c.getColumnIndexOrThrow("is_working")) == 1;
        a.workingStage = c.getString(c.getColumnIndexOrThrow("working_stage"));
        a.briefMarkdown = c.getString(c.getColumnIndexOrThrow("brief_md"));
        a.isGroup = c.getInt(c.getColumnIndexOrThrow("is_group")) == 1;
        a.sortRank = c.getInt(c.getColumnIndexOrThrow("sort_rank"));
        a.lastActivityAt = c.getLong(c.getColumnIndexOrThrow("last_at"));
        // getColumnIndex returns -1 instead of throwing, so a cursor without these later-added
        // columns keeps the AgentRow defaults.
        int ci = c.getColumnIndex("computer_mode");
        if (ci >= 0) a.computerMode = c.getString(ci);
        ci = c.getColumnIndex("android_mode");
        if (ci >= 0) a.androidMode = c.getString(ci);
        ci = c.getColumnIndex("node_ip");
        if (ci >= 0) a.nodeIp = c.getString(ci);
        ci = c.getColumnIndex("model");
        // A NULL model is skipped so the field keeps its empty-string default.
        if (ci >= 0 && !c.isNull(ci)) a.model = c.getString(ci);
        // Unparseable or NULL member text is ignored and leaves groupMembers empty, so one bad row
        // does not fail the whole list.
        try {
            JSONArray gm = new JSONArray(c.getString(c.getColumnIndexOrThrow("group_members")));
            for (int i = 0; i < gm.length(); i++) a.groupMembers.add(gm.optString(i));
        } catch (Exception ignored) {}
        return a;
    }

    /**
     * Plain holder for one agent row; the field defaults apply only to values readAgentCursor does
     * not overwrite.
     */
    public static final class AgentRow {
        public String id = "";
        public String name = "";
        public String roleTitle = "";
        public String icon = "🤖";
        public String color = "#0F766E";
        public String category = "سایر";
        public String templateKind = "";
        public boolean isWorking = false;
        public String workingStage = "";
        public String briefMarkdown = "";
        public String computerMode = "";
        public String androidMode = "";
        public String nodeIp = "";
        public String model = "";
        public boolean isGroup = false;
        public int sortRank = 50;
        public long lastActivityAt = 0L;
        public final List<String> groupMembers = new ArrayList<>();

        /**
         * True when the agent has an Android mode other than empty or "none", or when its id is
         * one of the fixed ids listed here.
         */
        public boolean hasAssignedAndroid() {
            return (androidMode != null && !androidMode.isEmpty() && !"none".equals(androidMode))
                    || "agent-russia-apps".equals(id)
                    || "agent-content-studio".equals(id);
        }

        /**
         * Same rule as hasAssignedAndroid for the computer mode, with its own list of fixed ids.
         */
        public boolean hasAssignedLinux() {
            return (computerMode != null && !computerMode.isEmpty() && !"none".equals(computerMode))
                    || "agent-main-debian".equals(id)
                    || "agent-russia-apps".equals(id)
                    || "agent-eabd838d".equals(id);
        }
    }

    /**
     * Field defaults match the values saveDevices stores for an Android device whose server object
     * leaves those fields out.
     */
    public static final class DeviceRow {
        public String id = "";
        public String kind = "android";
        public String title = "";
        public String subtitle = "";
        public String nodeIp = "";
        public String region = "";
        public String specs = "";
        public String agentId = "";
        public String agentName = "";
        public String mode = "dedicated";
        public String state = "assigned";
        public int screenW = 412;
        public int screenH = 915;
        public int sortRank = 100;
        public final List<QuickAppItem> quickApps = new ArrayList<>();
        public final List<String> linkedAgents = new ArrayList<>();
    }

    /**
     * One quick-launch entry read from a device's quick_apps JSON, with the id and label given as
     * the server sent them.
     */
    public static final class QuickAppItem {
        public final String id;
        public final String label;
        public QuickAppItem(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    /** Replaces the device fleet of a scope; an empty or missing list leaves it untouched. */
    public void saveDevices(String scope, JSONArray devices) {
        // Unlike saveRoster, an empty array returns early here, so an empty server response never
        // wipes the cached fleet.
        if (devices == null || devices.length() == 0) return;
        synchronized (writeLock) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                db.delete("devices", "scope=?", new String[]{scope});
                // All rows in one save share a single timestamp.
                long now = System.currentTimeMillis() / 1000L;
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject d = devices.optJSONObject(i);
                    if (d == null) continue;
                    String id = d.optString("id", "").trim();
                    String title = d.optString("title", "").trim();
                    if (id.isEmpty() || title.isEmpty()) continue;
                    JSONArray quickApps = d.optJSONArray("quick_apps");
                    JSONArray linkedAgents = d.optJSONArray("linked_agents");
                    // The kind string picks the screen size defaults below: 412x915 for Android
                    // (also a missing kind, which is stored as android), 1280x720 for every other kind.
                    boolean isAndroid = "android".equals(d.optString("kind", "android"));
                    ContentValues cv = new ContentValues();
                    cv.put("scope", scope);
                    cv.put("id", id);
                    cv.put("kind", d.optString("kind", "android"));
                    cv.put("title", title);
                    cv.put("subtitle", d.optString("subtitle", ""));
                    cv.put("node_ip", d.optString("node_ip", ""));
                    cv.put("region", d.optString("region", ""));
                    cv.put("specs", d.optString("specs", ""));
                    cv.put("agent_id", d.optString("agent_id", ""));
                    cv.put("agent_name", d.optString("agent_name", ""));
                    cv.put("mode", d.optString("mode", "dedicated"));
                    cv.put("state", d.optString("state", "assigned"));
                    cv.put("screen_w", d.optInt("screen_w", isAndroid ? 412 : 1280));
                    cv.put("screen_h", d.optInt("screen_h", isAndroid ? 915 : 720));
                    cv.put("sort_rank", d.optInt("sort_rank", 100));
                    // The arrays are stored as JSON text and parsed again in getDevices; a missing
                    // array is stored as "[]".
                    cv.put("quick_apps_json", quickApps != null ? quickApps.toString() : "[]");
                    cv.put("linked_agents_json", linkedAgents != null ? linkedAgents.toString() : "[]");
                    cv.put("updated_at", now);
                    db.insertWithOnConflict("devices", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns devices ordered by rank from high to low, then by id, with quick apps and linked
     * agents parsed back from their JSON columns.
     */
    public List<DeviceRow> getDevices(String scope) {
        List<DeviceRow> out = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor c = db.query(
                "devices", null, "scope=?", new String[]{scope},
                null, null, "sort_rank DESC, id ASC"
        )) {
            while (c.moveToNext()) {
                DeviceRow d = new DeviceRow();
                d.id = c.getString(c.getColumnIndexOrThrow("id"));
                d.kind = c.getString(c.getColumnIndexOrThrow("kind"));
                d.title = c.getString(c.getColumnIndexOrThrow("title"));
                d.subtitle = c.getString(c.getColumnIndexOrThrow("subtitle"));
                d.nodeIp = c.getString(c.getColumnIndexOrThrow("node_ip"));
                d.region = c.getString(c.getColumnIndexOrThrow("region"));
                d.specs = c.getString(c.getColumnIndexOrThrow("specs"));
                d.agentId = c.getString(c.getColumnIndexOrThrow("agent_id"));
                d.agentName = c.getString(c.getColumnIndexOrThrow("agent_name"));
                d.mode = c.getString(c.getColumnIndexOrThrow("mode"));
                d.state = c.getString(c.getColumnIndexOrThrow("state"));
                d.screenW = c.getInt(c.getColumnIndexOrThrow("screen_w"));
                d.screenH = c.getInt(c.getColumnIndexOrThrow("screen_h"));
                d.sortRank = c.getInt(c.getColumnIndexOrThrow("sort_rank"));
                // Bad quick-app JSON is ignored and leaves the list empty; entries that are not
                // objects are skipped.
                try {
                    JSONArray qa = new JSONArray(c.getString(c.getColumnIndexOrThrow("quick_apps_json")));
                    for (int j = 0; j < qa.length(); j++) {
                        JSONObject o = qa.optJSONObject(j);
                        if (o != null) {
                            d.quickApps.add(new QuickAppItem(o.optString("id", ""), o.optString("label", "")));
                        }
                    }
                } catch (Exception ignored) {}
                try {
                    JSONArray la = new JSONArray(c.getString(c.getColumnIndexOrThrow("linked_agents_json")));
                    for (int j = 0; j < la.length(); j++) d.linkedAgents.add(la.optString(j));
                } catch (Exception ignored) {}
                out.add(d);
            }
        }
        // When the scope has no device rows, the result comes from builtInDefaultFleet.
        if (out.isEmpty()) {
            return builtInDefaultFleet();
        }
        return out;
    }

    /**
     * agentId must not be null, because it is dereferenced in the loop; returns null when nothing
     * matches.
     */
    public DeviceRow findDeviceForAgent(String scope, String agentId) {
        List<DeviceRow> all = getDevices(scope);
        // A device whose agent_id equals the agent is preferred over any match by kind, and the
        // first one in getDevices order wins.
        for (DeviceRow d : all) {
            if (agentId.equals(d.agentId)) return d;
        }
        // Fallback: first device of the agent's assigned kind on the agent's node (any node if none is set)
        AgentRow agent = getAgent(scope, agentId);
        // && binds tighter than ||, so a device matches when it is Android and either sits on the
        // agent's node, or the agent has no node at all; for example an agent with nodeIp "" takes
        // the first Android device listed.
        if (agent != null && agent.hasAssignedAndroid()) {
            for (DeviceRow d : all) {
                if ("android".equals(d.kind) && (agent.nodeIp != null && !agent.nodeIp.isEmpty()
                        && agent.nodeIp.equals(d.nodeIp) || agent.nodeIp == null || agent.nodeIp.isEmpty())) {
                    return d;
                }
            }
        }
        // Checked only after the Android search finds nothing, so an agent with both kinds
        // assigned gets an Android device when one qualifies.
        if (agent != null && agent.hasAssignedLinux()) {
            for (DeviceRow d : all) {
                if ("linux".equals(d.kind) && (agent.nodeIp != null && !agent.nodeIp.isEmpty()
                        && agent.nodeIp.equals(d.nodeIp) || agent.nodeIp == null || agent.nodeIp.isEmpty())) {
                    return d;
                }
            }
        }
        return null;
    }

    /** Empty fallback fleet. */
    public static List<DeviceRow> builtInDefaultFleet() {
        // Returns a new empty list on every call, so callers may change the result without
        // affecting anyone else.
        return new ArrayList<>();
    }

    /**
     * Upserts by (scope, agent id), so saving again replaces the earlier text; a null agent id or
     * markdown is stored as "".
     */
    public void saveBrief(String scope, String agentId, String markdown) {
        synchronized (writeLock) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put("scope", scope);
            v.put("agent_id", agentId == null ? "" : agentId);
            v.put("markdown", markdown == null ? "" : markdown);
            v.put("updated_at", System.currentTimeMillis() / 1000L);
            db.insertWithOnConflict("briefs", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public String getBrief(String scope, String agentId) {
        SQLiteDatabase db = getReadableDatabase();
        // Maps null to "" in the same way as saveBrief, so a brief saved with a null id can be
        // read back with a null id.
        String aid = agentId == null ? "" : agentId;
        try (Cursor c = db.query("briefs", new String[]{"markdown"}, "scope=? AND agent_id=?", new String[]{scope, aid}, null, null, null)) {
            // Returns "" when no row exists.
            if (c.moveToFirst()) return c.getString(0);
        }
        return "";
    }

    public void saveRoutines(String scope, JSONArray routines) {
        // A null array is ignored, but an empty one is stored as "[]" and replaces the cached
        // list.
        if (routines == null) return;
        synchronized (writeLock) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put("scope", scope);
            v.put("routines_json", routines.toString());
            v.put("updated_at", System.currentTimeMillis() / 1000L);
            db.insertWithOnConflict("routines_cache", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Returns null when nothing is cached, when the stored text is empty, or when it fails to
     * parse, which is distinct from a cached empty array.
     */
    public JSONArray getRoutines(String scope) {
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor c = db.query("routines_cache", new String[]{"routines_json"}, "scope=?", new String[]{scope}, null, null, null)) {
            if (c.moveToFirst()) {
                String raw = c.getString(0);
                if (raw != null && !raw.isEmpty()) {
                    return new JSONArray(raw);
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Row counts for one scope; the constructor is package-private, so only this package creates
     * instances.
     */
    public static final class DbStats {
        public final int agentCount;
        public final int deviceCount;
        public final int messageCount;
        public final int briefCount;
        DbStats(int a, int d, int m, int b) {
            agentCount = a;
            deviceCount = d;
            messageCount = m;
            briefCount = b;
        }
    }

    public DbStats getStats(String scope) {
        SQLiteDatabase db = getReadableDatabase();
        int agents = queryCount(db, "agents", scope);
        int devices = queryCount(db, "devices", scope);
        int messages = queryCount(db, "messages", scope);
        int briefs = queryCount(db, "briefs", scope);
        // Raises the device count to at least the size of builtInDefaultFleet, matching the way
        // getDevices falls back to that list when the table is empty.
        if (devices < builtInDefaultFleet().size()) {
            devices = builtInDefaultFleet().size();
        }
        return new DbStats(agents, devices, messages, briefs);
    }

    /**
     * The table name is joined into the SQL text, so callers pass only the fixed table names
     * above; the scope is bound as an argument, and any error counts as 0.
     */
    private static int queryCount(SQLiteDatabase db, String table, String scope) {
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE scope=?", new String[]{scope})) {
            if (c.moveToFirst()) return c.getInt(0);
        } catch (Exception ignored) {}
        return 0;
    }

    /**
     * Replaces one agent's conversation list within the scope in one transaction; an empty array
     * clears it and null changes nothing.
     */
    public void saveConversations(String scope, String agentId, JSONArray conversations) {
        if (conversations == null) return;
        synchronized (writeLock) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                db.delete("conversations", "scope=? AND agent_id=?", new String[]{scope, agentId});
                for (int i = 0; i < conversations.length(); i++) {
                    JSONObject c = conversations.optJSONObject(i);
                    if (c == null) continue;
                    String id = c.optString("id", "").trim();
                    // Entries without a non-blank id are skipped because id is part of the key.
                    if (id.isEmpty()) continue;
                    ContentValues cv = new ContentValues();
                    cv.put("scope", scope);
                    cv.put("agent_id", agentId);
                    cv.put("id", id);
                    // A missing title falls back to a fixed default label.
                    cv.put("title", c.optString("title", "گفتگو"));
                    cv.put("preview", c.optString("last_message_preview", ""));
                    cv.put("last_at", c.optLong("last_message_at", 0));
                    cv.put("msg_count", c.optInt("message_count", 0));
                    db.insertWithOnConflict("conversations", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Newest conversation first by last_at; agentId is copied from the argument since each row
     * already matched it.
     */
    public List<ConvRow> getConversations(String scope, String agentId) {
        List<ConvRow> out = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor c = db.query("conversations", null, "scope=? AND agent_id=?", new String[]{scope, agentId},
                null, null, "last_at DESC")) {
            while (c.moveToNext()) {
                ConvRow row = new ConvRow();
                row.id = c.getString(c.getColumnIndexOrThrow("id"));
                row.agentId = agentId;
                row.title = c.getString(c.getColumnIndexOrThrow("title"));
                row.preview = c.getString(c.getColumnIndexOrThrow("preview"));
                row.lastMessageAt = c.getLong(c.getColumnIndexOrThrow("last_at"));
                row.messageCount = c.getInt(c.getColumnIndexOrThrow("msg_count"));
                out.add(row);
            }
        }
        return out;
    }

    public static final class ConvRow {
        public String id = "";
        public String agentId = "";
        public String title = "";
        public String preview = "";
        public long lastMessageAt = 0;
        public int messageCount = 0;
    }

    /**
     * Writes a user message before the server confirms it, in state "sending"; calling again with
     * the same request id replaces the row because the uid is built from it.
     */
    public void enqueueOptimisticMessage(String scope, String agentId, String convId, String requestId, String body) {
        synchronized (writeLock) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("scope", scope);
            cv.put("agent_id", agentId);
            cv.put("conv_id", convId);
            cv.put("uid", "loc_" + requestId);
            // Adds a large constant to a value below 100,000,000 taken from the clock, so in
            // getMessages, which sorts by server_id, the pending row comes after server messages
            // with ids below that constant.
            cv.put("server_id", System.currentTimeMillis() % 100000000L + 4611686018427387903L);
            cv.put("request_id", requestId);
            cv.put("sender", "user");
            cv.put("speaker", "شما");
            cv.put("body", body);
            cv.put("action", "");
            cv.put("delivery_state", "sending");
            // created_at is in seconds, so it breaks ties between equal server_id values at
            // one-second precision.
            cv.put("created_at", System.currentTimeMillis() / 1000L);
            db.insertWithOnConflict("messages", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Finds the pending row by the same "loc_" uid enqueueOptimisticMessage wrote; when that row
     * is already gone, nothing changes.
     */
    public void updateOptimisticStatus(String scope, String agentId, String convId, String requestId, String state) {
        synchronized (writeLock) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("delivery_state", state);
            db.update("messages", cv, "scope=? AND agent_id=? AND conv_id=? AND uid=?",
                    new String[]{scope, agentId, convId, "loc_" + requestId});
        }
    }

    /**
     * Gives the highest id among "srv_" rows only, so the large values on pending rows never
     * count; COALESCE yields 0 for a conversation with no server messages.
     */
    public long getMaxServerMessageId(String scope, String agentId, String convId) {
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor c = db.rawQuery(
                "SELECT COALESCE(MAX(server_id), 0) FROM messages WHERE scope=? AND agent_id=? AND conv_id=? AND uid LIKE 'srv_%'",
                new String[]{scope, agentId, convId}
        )) {
            if (c.moveToFirst()) return c.getLong(0);
        } catch (Exception ignored) {}
        return 0;
    }

    /**
     * Stores the last 120 server messages (keyed by server id) and removes local pending messages
     * whose text matches one of the recent user messages from the server.
     */
    public void mergeServerMessages(String scope, String agentId, String convId, String agentName, JSONArray messages) {
        // A null or empty batch returns before anything is written or deleted.
        if (messages == null || messages.length() == 0) return;
        synchronized (writeLock) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                // Collects the trimmed text of user messages near the end of the batch; these are
                // matched against pending local rows further down.
                Set<String> serverUserBodies = new HashSet<>();
                int n = messages.length();
                // Only the last 120 entries are stored; for n = 200 the loop covers indexes 80 to
                // 199, and earlier entries are never written.
                for (int i = Math.max(0, n - 120); i < n; i++) {
                    JSONObject m = messages.optJSONObject(i);
                    if (m == null) continue;
                    // Without an id the position in the batch, i + 1, becomes the server id, so
                    // the uid can change when the batch shifts.
                    long sid = m.optLong("id", i + 1L);
                    // Sender comes from sender, then role, then "assistant"; body from message,
                    // then content.
                    String sender = m.optString("sender", m.optString("role", "assistant"));
                    String body = m.optString("message", m.optString("content", ""));
                    // Only user messages among the last 16 entries count; with n = 200 that means
                    // indexes 184 to 199.
                    if ("user".equals(sender) && i >= n - 16) {
                        serverUserBodies.add(body.trim());
                    }
                    // User rows get the fixed user label; other rows use from_agent_name and fall
                    // back to the agent name passed in.
                    String speaker = m.optString("from_agent_name", "");
                    if ("user".equals(sender)) speaker = "شما";
                    else if (speaker.isEmpty()) speaker = agentName;
                    ContentValues cv = new ContentValues();
                    cv.put("scope", scope);
                    cv.put("agent_id", agentId);
                    cv.put("conv_id", convId);
                    // Rows are keyed by server id, so merging the same message again overwrites
                    // its row; rows missing from this batch are kept.
                    cv.put("uid", "srv_" + sid);
                    cv.put("server_id", sid);
                    cv.put("request_id", "");
                    cv.put("sender", sender);
                    cv.put("speaker", speaker);
                    cv.put("body", body);
                    cv.put("action", m.optString("desktop_action", ""));
                    cv.put("delivery_state", "sent");
                    cv.put("created_at", m.optLong("created_at", 0));
                    db.insertWithOnConflict("messages", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
                // Runs inside the same transaction as the inserts, so readers never see the server
                // copy and the pending copy of a message at once.
                try (Cursor c = db.query("messages", new String[]{"uid", "body", "delivery_state"},
                        "scope=? AND agent_id=? AND conv_id=? AND uid LIKE 'loc_%'",
                        new String[]{scope, agentId, convId}, null, null, null)) {
                    while (c.moveToNext()) {
                        String uid = c.getString(0);
                        String body = c.getString(1);
                        String ds = c.getString(2);
                        // Failed rows are always kept so they stay visible even when text with the
                        // same content arrives from the server.
                        if ("failed".equals(ds)) continue;
                        // Matching is on trimmed text alone; a pending "hi " is removed when a
                        // recent server user message reads "hi".
                        if (body != null && serverUserBodies.contains(body.trim())) {
                            db.delete("messages", "scope=? AND agent_id=? AND conv_id=? AND uid=?",
                                    new String[]{scope, agentId, convId, uid});
                        }
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Orders by server_id and then created_at, which puts pending local rows, with their large
     * server_id values, after server messages.
     */
    public List<MsgRow> getMessages(String scope, String agentId, String convId) {
        List<MsgRow> out = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor c = db.query("messages", null,
                "scope=? AND agent_id=? AND conv_id=?",
                new String[]{scope, agentId, convId},
                null, null, "server_id ASC, created_at ASC")) {
            while (c.moveToNext()) {
                MsgRow m = new MsgRow();
                m.uid = c.getString(c.getColumnIndexOrThrow("uid"));
                m.serverId = c.getLong(c.getColumnIndexOrThrow("server_id"));
                m.requestId = c.getString(c.getColumnIndexOrThrow("request_id"));
                m.sender = c.getString(c.getColumnIndexOrThrow("sender"));
                m.speakerName = c.getString(c.getColumnIndexOrThrow("speaker"));
                m.text = c.getString(c.getColumnIndexOrThrow("body"));
                m.action = c.getString(c.getColumnIndexOrThrow("action"));
                m.deliveryState = c.getString(c.getColumnIndexOrThrow("delivery_state"));
                m.createdAt = c.getLong(c.getColumnIndexOrThrow("created_at"));
                out.add(m);
            }
        }
        return out;
    }

    public static final class MsgRow {
        public String uid = "";
        public long serverId = 0;
        public String requestId = "";
        public String sender = "";
        public String speakerName = "";
        public String text = "";
        public String action = "";
        public String deliveryState = "sent";
        public long createdAt = 0;
    }

    /**
     * A null or empty text deletes the draft instead of storing it, though text made only of
     * spaces is still saved.
     */
    public void saveDraft(String scope, String agentId, String convId, String text) {
        synchronized (writeLock) {
            SQLiteDatabase db = getWritableDatabase();
            if (text == null || text.isEmpty()) {
                db.delete("drafts", "scope=? AND agent_id=? AND conv_id=?", new String[]{scope, agentId, convId});
                return;
            }
            ContentValues cv = new ContentValues();
            cv.put("scope", scope);
            cv.put("agent_id", agentId);
            cv.put("conv_id", convId);
            cv.put("draft_text", text);
            db.insertWithOnConflict("drafts", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public String getDraft(String scope, String agentId, String convId) {
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor c = db.query("drafts", new String[]{"draft_text"},
                "scope=? AND agent_id=? AND conv_id=?",
                new String[]{scope, agentId, convId}, null, null, null)) {
            // Returns "" when there is no draft, so callers cannot tell a cleared draft from one
            // never saved.
            if (c.moveToFirst()) return c.getString(0);
        }
        return "";
    }
}
