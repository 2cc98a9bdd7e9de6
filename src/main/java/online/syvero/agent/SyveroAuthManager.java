/*
 * Keeps one signed-in session for the app. Sessions come from a browser sign-in with a PKCE-style
 * verifier or from device-code pairing. They are stored AES-GCM encrypted under an Android
 * Keystore key in a no-backup file and renewed before they lapse. readSession and saveSession
 * share an in-memory cache guarded by LOCK, so later reads return the cached Session without
 * touching disk. validOrRenewedSession is the entry point for callers that need a usable token; it
 * rotates tokens under RENEW_LOCK and writes the result back through saveSession. All network
 * calls go through helpers that refuse redirects, cap body size and raise HttpStatusException for
 * non-2xx replies.
 */
package online.syvero.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public final class SyveroAuthManager {
    /**
     * Every request URL is built by appending a path that starts with "/" to one of these origins,
     * so they must carry no trailing slash. The system properties syvero.issuer.origin and
     * syvero.agent.origin point them at another server, such as the stand-in in stubs/.
     */
    public static final String ISSUER_ORIGIN = System.getProperty("syvero.issuer.origin", "https://id.studio.example");
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String AGENT_ORIGIN = System.getProperty("syvero.agent.origin", "https://agent.studio.example");

    private SyveroAuthManager() {}

    /**
     * Immutable snapshot of one session. expiresAt and refreshExpiresAt are Unix seconds, compared
     * against nowSec(); refreshExpiresAt is 0 for kinds that have no refresh token.
     */
    public static final class Session {
        public final String kind;
        public final String subject;
        public final String name;
        public final boolean isAdmin;
        public final String role;
        public final String accessToken;
        public final long expiresAt;
        public final String refreshToken;
        public final long refreshExpiresAt;

        public Session(
                String kind,
                String subject,
                String name,
                boolean isAdmin,
                String accessToken,
                long expiresAt,
                String refreshToken,
                long refreshExpiresAt
        ) {
            // Role is derived from isAdmin here: true gives "owner", false gives "customer".
            this(kind, subject, name, isAdmin, isAdmin ? "owner" : "customer", accessToken, expiresAt, refreshToken, refreshExpiresAt);
        }

        public Session(
                String kind,
                String subject,
                String name,
                boolean isAdmin,
                String role,
                String accessToken,
                long expiresAt,
                String refreshToken,
                long refreshExpiresAt
        ) {
            this.kind = kind;
            this.subject = subject;
            this.name = name;
            this.isAdmin = isAdmin;
            // A null or empty role falls back the same way, so role is never null or empty after
            // construction.
            this.role = role == null || role.isEmpty() ? (isAdmin ? "owner" : "customer") : role;
            this.accessToken = accessToken;
            this.expiresAt = expiresAt;
            // refreshToken is never null, which lets validOrRenewedSession and signOut call
            // isEmpty() on it without a null check.
            this.refreshToken = refreshToken == null ? "" : refreshToken;
            this.refreshExpiresAt = refreshExpiresAt;
        }

        /**
         * The keys written here must match the keys fromJson reads; saveSession encrypts exactly
         * this JSON text.
         */
        public JSONObject toJson() throws Exception {
            return new JSONObject()
                    .put("kind", kind)
                    .put("subject", subject)
                    .put("name", name)
                    .put("is_admin", isAdmin)
                    .put("role", role)
                    .put("access_token", accessToken)
                    .put("expires_at", expiresAt)
                    .put("refresh_token", refreshToken)
                    .put("refresh_expires_at", refreshExpiresAt);
        }

        public static Session fromJson(JSONObject o) throws Exception {
            // A stored object needs a non-empty subject and access_token. Without them the result
            // is null, which readSession passes on as "no session".
            if (o == null || o.optString("subject").isEmpty() || o.optString("access_token").isEmpty()) {
                return null;
            }
            // A stored object without is_admin is read as an admin, and its role then defaults to
            // "owner".
            final boolean isAdmin = o.optBoolean("is_admin", true);
            return new Session(
                    o.optString("kind", "paired_session"),
                    o.getString("subject"),
                    o.optString("name", "Syvero User"),
                    isAdmin,
                    o.optString("role", isAdmin ? "owner" : "customer"),
                    o.getString("access_token"),
                    o.optLong("expires_at", 0L),
                    o.optString("refresh_token", ""),
                    o.optLong("refresh_expires_at", 0L)
            );
        }
    }

    /**
     * Unix seconds, the unit used by every expiry field in this class.
     */
    public static long nowSec() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * The alias names the Keystore key, and AAD is authenticated with every ciphertext. Encryption
     * and decryption must use the same AAD bytes, or doFinal fails and readSession returns null;
     * changing either value makes existing session files unreadable.
     */
    private static final String KS_ALIAS = "syvero-agent-studio-session-v2";
    private static final byte[] AAD = "online.syvero.agent:studio-session:2".getBytes(StandardCharsets.UTF_8);
    /**
     * Serialises file reads, file writes and updates to cachedSession.
     */
    private static final Object LOCK = new Object();
    /**
     * Written only while holding LOCK; volatile so a value set on one thread is visible to others.
     */
    private static volatile Session cachedSession;

    private static AtomicFile sessionFile(Context context) {
        // The no-backup directory keeps the encrypted session out of automatic backups.
        File dir = new File(context.getNoBackupFilesDir(), "syvero-studio-session-v2.enc");
        // AtomicFile writes to a side file and replaces the base file only on finishWrite, so an
        // interrupted write leaves the previous session in place.
        return new AtomicFile(dir);
    }

    /**
     * Reads pass create=false: with no key the file cannot be decrypted, so returning null is
     * better than generating a new key that could never match.
     */
    private static SecretKey getOrCreateKey(boolean create) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded, with a null parameter, before aliases can be
        // queried.
        ks.load(null);
        if (ks.containsAlias(KS_ALIAS)) {
            return (SecretKey) ks.getKey(KS_ALIAS, null);
        }
        if (!create) return null;
        KeyGenerator generator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec spec =
                new KeyGenParameterSpec.Builder(
                        KS_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build();
        generator.init(spec);
        return generator.generateKey();
    }

    public static Session readSession(Context context) {
        synchronized (LOCK) {
            // A cache hit is returned without checking expiry; callers such as
            // validOrRenewedSession decide whether it is still usable.
            if (cachedSession != null) return cachedSession;
            final AtomicFile atomicFile = sessionFile(context.getApplicationContext());
            // With no base file there is no session, and the Keystore is never touched.
            if (!atomicFile.getBaseFile().exists()) return null;
            try (InputStream in = atomicFile.openRead();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[2048];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    // Files larger than 32 KiB are treated as invalid. With 2048-byte chunks, 16
                    // full reads reach exactly 32768 bytes, and any further byte makes this return
                    // null.
                    if (buffer.size() + read > 32 * 1024) return null;
                    buffer.write(chunk, 0, read);
                }
                byte[] blob = buffer.toByteArray();
                // 28 is the smallest valid blob: 4 header bytes, a 12-byte IV and a 16-byte tag
                // around empty ciphertext. The header must be "VZS" followed by format byte 2.
                if (blob.length < 28 || blob[0] != 'V' || blob[1] != 'Z' || blob[2] != 'S' || blob[3] != 2) return null;
                SecretKey key = getOrCreateKey(false);
                if (key == null) return null;
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The IV is taken from bytes 4 to 15 and the tag length is 128 bits, matching the
                // layout saveSession writes.
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOfRange(blob, 4, 16)));
                cipher.updateAAD(AAD);
                // The ciphertext and tag start at offset 16. A modified file or a different key
                // makes doFinal throw, and the catch below turns that into null.
                byte[] plain = cipher.doFinal(blob, 16, blob.length - 16);
                try {
                    cachedSession = Session.fromJson(new JSONObject(new String(plain, StandardCharsets.UTF_8)));
                    return cachedSession;
                } finally {
                    // The decrypted JSON bytes are zeroed whether or not parsing succeeds.
                    Arrays.fill(plain, (byte) 0);
                }
            } catch (Exception ignored) {
                // Any I/O, Keystore, crypto or JSON failure reads as "no session". The cache stays
                // null, so the next call tries the disk again.
                return null;
            }
        }
    }

    /**
     * Passing null signs out locally: the cache is cleared and the file deleted. Failures before
     * startWrite, such as Keystore errors, propagate without touching the file.
     */
    public static void saveSession(Context context, Session session) throws Exception {
        synchronized (LOCK) {
            final AtomicFile atomicFile = sessionFile(context.getApplicationContext());
            if (session == null) {
                cachedSession = null;
                atomicFile.delete();
                return;
            }
            byte[] plain = session.toJson().toString().getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied; the cipher creates one, and getIV() below reads it after
            // encryption.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(true));
            cipher.updateAAD(AAD);
            byte[] encrypted;
            try {
                encrypted = cipher.doFinal(plain);
            } finally {
                // The plaintext copy is zeroed even when encryption throws.
                Arrays.fill(plain, (byte) 0);
            }
            byte[] iv = cipher.getIV();
            FileOutputStream out = null;
            try {
                out = atomicFile.startWrite();
                // Layout: magic "VZS", format version 2, 12-byte IV, ciphertext with tag.
                out.write(new byte[]{'V', 'Z', 'S', 2});
                out.write(iv);
                out.write(encrypted);
                atomicFile.finishWrite(out);
                // The cache changes only after finishWrite succeeds, so a failed write leaves the
                // previous cached session in place.
                cachedSession = session;
            } catch (Exception error) {
                // failWrite discards the partial side file and keeps the old base file; the error
                // is then rethrown to the caller.
                if (out != null) atomicFile.failWrite(out);
                throw error;
            }
        }
    }

    /**
     * Kept separate from LOCK so that renewal network calls do not block plain readSession calls.
     */
    private static final Object RENEW_LOCK = new Object();

    public static Session validOrRenewedSession(Context context, boolean forceRenew) {
        Session current = readSession(context);
        if (current == null) return null;
        long now = nowSec();
        // Fast path when more than 240 s remain. With now=1000, expiresAt=1300 returns the stored
        // session at once, while expiresAt=1200 goes on to renewal.
        if (!forceRenew && current.expiresAt > now + 240L) return current;

        // Serialise token rotation across threads.
        synchronized (RENEW_LOCK) {
            final Session renewed;
            // Reads again under the lock: another thread may have renewed while this one waited,
            // and this second check keeps the token from being rotated twice.
            current = readSession(context);
            if (current == null) return null;
            now = nowSec();
            boolean stillFresh = !forceRenew && current.expiresAt > now + 240L;
            if (stillFresh) return current;
            try {
                if ("oauth_pkce".equals(current.kind) && !current.refreshToken.isEmpty()) {
                    // An expired refresh token goes to the catch below, which still returns the
                    // current session if its access token has not expired.
                    if (current.refreshExpiresAt <= now) throw new IOException("refresh_expired");
                    String form = "grant_type=refresh_token&client_id=" + CLIENT_ID
                            + "&refresh_token=" + URLEncoder.encode(current.refreshToken, "UTF-8");
                    JSONObject token = httpFormPost(ISSUER_ORIGIN + "/oauth/token", form);
                    String at = token.getString("access_token");
                    // Missing lifetimes default to 3600 s for the access token and 604800 s (7
                    // days) for the refresh token. The eight-argument constructor then recomputes
                    // role from isAdmin.
                    long ttl = token.optInt("expires_in", 3600);
                    // If the issuer sends no new refresh token, the old one is kept.
                    String newRefresh = token.optString("refresh_token", current.refreshToken);
                    long refreshTtl = token.optInt("refresh_expires_in", 604800);
                    renewed = new Session(
                            "oauth_pkce", current.subject, current.name, current.isAdmin,
                            at, nowSec() + ttl, newRefresh, nowSec() + refreshTtl
                    );
                    saveSession(context, renewed);
                    return renewed;
                }
                // Paired and sheet sessions can be renewed only while their access token is
                // unexpired, because that token authenticates the request. An expired one falls
                // through to the final check and yields null.
                if (("paired_session".equals(current.kind) || "sheet_session".equals(current.kind)) && current.expiresAt > now) {
                    JSONObject response = httpJsonGet(
                            AGENT_ORIGIN + "/api/dot/session",
                            current.accessToken
                    );
                    // The reply must carry ok, authenticated and a non-empty token; anything else
                    // is treated as a failed renewal.
                    if (!response.optBoolean("ok") || !response.optBoolean("authenticated")
                            || response.optString("token").isEmpty()) {
                        throw new IOException("session_invalid");
                    }
                    String token = response.getString("token");
                    // Expiry choice: a positive expires_at from the server always wins. Otherwise
                    // a token starting with "vzs1." that splits into exactly three dot parts
                    // has its middle part parsed as the expiry, so "vzs1.5000.y" gives 5000. Every
                    // other case gets now plus 7 days. A non-numeric middle part throws and ends
                    // in the catch.
                    long expires = response.optLong("expires_at", 0);
                    if (expires <= 0 && token.startsWith("vzs1.")) {
                        String[] parts = token.split("\\.");
                        if (parts.length == 3) expires = Long.parseLong(parts[1]);
                        else expires = nowSec() + 7L * 24L * 3600L;
                    } else if (expires <= 0) expires = nowSec() + 7L * 24L * 3600L;
                    renewed = new Session(
                            current.kind,
                            current.subject,
                            current.name,
                            current.isAdmin,
                            current.role,
                            token,
                            expires,
                            "",
                            0L
                    );
                    saveSession(context, renewed);
                    return renewed;
                }
            } catch (Exception error) {
                // On failure, keep the local session while it has not expired, unless renewal was forced.
                if (!forceRenew && current.expiresAt > nowSec()) return current;
            }
        }
        // Reached after a failure that was forced or came after expiry, or when the kind matched
        // neither branch, for example an oauth_pkce session with no refresh token. Such a session
        // is returned only while unexpired and not forced.
        if (current.expiresAt <= nowSec() || forceRenew) return null;
        return current;
    }

    /**
     * Local state is cleared first, so sign-out takes effect even offline. The session is read
     * beforehand so the background request can still use its tokens.
     */
    public static void signOut(Context context) {
        final Context appContext = context.getApplicationContext();
        Session current = readSession(appContext);
        try {
            saveSession(appContext, null);
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // Deleting the key makes any leftover file unreadable; the next saveSession creates a
            // new key.
            if (ks.containsAlias(KS_ALIAS)) ks.deleteEntry(KS_ALIAS);
        } catch (Exception ignored) {}
        if (current != null) {
            // Runs in the background as fire-and-forget: the result is never checked and failures
            // are silently dropped.
            new Thread(() -> {
                try {
                    // OAuth sessions revoke their refresh token at the issuer; every other session
                    // posts an empty JSON logout authorised by its access token.
                    if ("oauth_pkce".equals(current.kind) && !current.refreshToken.isEmpty()) {
                        httpFormPost(ISSUER_ORIGIN + "/oauth/revoke",
                                "client_id=" + CLIENT_ID + "&token_type_hint=refresh_token&token="
                                        + URLEncoder.encode(current.refreshToken, "UTF-8"));
                    } else {
                        httpJsonPost(AGENT_ORIGIN + "/api/dot/logout", new JSONObject(), current.accessToken);
                    }
                } catch (Exception ignored) {}
            }, "syvero-logout").start();
        }
    }

    // ── FLOW A: system browser SSO ────────────────────────────────────────────

    public static String startSystemBrowserSso(Context context, String uiLanguage) throws Exception {
        // 32 random bytes encode to a 43-character unpadded base64url verifier. Its SHA-256
        // digest, also base64url, is the challenge; only the challenge leaves the device, in the
        // returned URL.
        byte[] raw = new byte[32];
        new SecureRandom().nextBytes(raw);
        String verifier = Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        String challenge = Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // The verifier and its creation time are kept for tryRedeemPendingBrowserSso; apply()
        // saves asynchronously, and a new call overwrites any earlier pending sign-in.
        context.getApplicationContext().getSharedPreferences("auth_pkce_pending", Context.MODE_PRIVATE)
                .edit()
                .putString("verifier", verifier)
                .putLong("created_at", nowSec())
                .apply();
        // Defaults to "ru" when no UI language is given.
        String language = uiLanguage == null || uiLanguage.isEmpty() ? "ru" : uiLanguage;
        return AGENT_ORIGIN + "/auth/syvero-id/login?mode=sheet&lang="
                + URLEncoder.encode(language, "UTF-8")
                + "&sheet_challenge=" + URLEncoder.encode(challenge, "UTF-8");
    }

    public static boolean hasPendingBrowserSso(Context context) {
        android.content.SharedPreferences pending = context.getApplicationContext()
                .getSharedPreferences("auth_pkce_pending", Context.MODE_PRIVATE);
        String verifier = pending.getString("verifier", "");
        long createdAt = pending.getLong("created_at", 0L);
        // A pending sign-in is valid for under 300 s. With created_at=1000, now=1299 gives true
        // and now=1300 gives false; a missing created_at of 0 is always stale.
        return verifier != null && !verifier.isEmpty() && nowSec() - createdAt < 300;
    }

    /**
     * Redeems the pending browser sign-in ticket with the stored PKCE verifier.
     * An empty ticket only polls the server.
     */
    public static Session tryRedeemPendingBrowserSso(Context context, String authCode) throws Exception {
        final Context appContext = context.getApplicationContext();
        android.content.SharedPreferences pending = appContext.getSharedPreferences("auth_pkce_pending", Context.MODE_PRIVATE);
        String verifier = pending.getString("verifier", "");
        long createdAt = pending.getLong("created_at", 0L);
        // Applies the same 300 s window as hasPendingBrowserSso and clears stale pending state so
        // later checks see nothing pending.
        if (verifier == null || verifier.isEmpty() || nowSec() - createdAt >= 300) {
            pending.edit().clear().apply();
            return null;
        }
        final String ticket = authCode == null ? "" : authCode.trim();
        // An empty ticket sets poll to true. The empty bearer means no Authorization header is
        // sent.
        JSONObject redeem = httpJsonPost(AGENT_ORIGIN + "/api/dot/native-sheet/redeem",
                new JSONObject().put("ticket", ticket).put("code_verifier", verifier).put("poll", ticket.isEmpty()), "");
        // Failure, a "pending" state or a missing token or subject returns null but keeps the
        // verifier, so the caller can retry until the 300 s window ends.
        if (!redeem.optBoolean("ok")) return null;
        if ("pending".equals(redeem.optString("state"))) return null;
        String token = redeem.optString("token", "");
        String subject = redeem.optString("subject", "");
        if (token.isEmpty() || subject.isEmpty()) return null;
        String name = redeem.optString("name", "Syvero User");
        boolean admin = redeem.optBoolean("is_admin", false);
        String role = redeem.optString("role", admin ? "owner" : "customer");
        // If the server omits the expiry, it defaults to 7 days from now.
        long expires = redeem.optLong("expires_at", nowSec() + 7L * 24L * 3600L);
        Session session = new Session("sheet_session", subject, name, admin, role, token, expires, "", 0L);
        saveSession(appContext, session);
        // Pending state is cleared only after saveSession succeeds; if saving throws, the verifier
        // stays for another attempt.
        pending.edit().clear().apply();
        return session;
    }

    // ── FLOW B: device-code pairing ───────────────────────────────────────────

    public static final class PairingTicket {
        public final String deviceCode;
        public final String userCode;
        public final String verificationUri;
        public final long expiresAtMs;
        public final int intervalSec;
        PairingTicket(String deviceCode, String userCode, String verificationUri, long expiresAtMs, int intervalSec) {
            this.deviceCode = deviceCode;
            this.userCode = userCode;
            this.verificationUri = verificationUri;
            this.expiresAtMs = expiresAtMs;
            this.intervalSec = intervalSec;
        }
        public boolean isActive() {
            // Compares against the device clock, so changing the clock moves the ticket's apparent
            // expiry.
            return System.currentTimeMillis() < expiresAtMs;
        }
    }

    public static PairingTicket startDevicePairing() throws Exception {
        // Unauthenticated: the empty bearer leaves out the Authorization header.
        JSONObject start = httpJsonPost(AGENT_ORIGIN + "/api/dot/native-pair/start",
                new JSONObject()
                        .put("platform", "android")
                        .put("device_label", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL),
                "");
        if (!start.optBoolean("ok")) throw new IOException("pairing_start_failed");
        // Defaults to 600 s. Multiplying by 1000L does the maths in long, so 600 gives now plus
        // 600000 ms with no int overflow.
        int expiresIn = start.optInt("expires_in", 600);
        return new PairingTicket(
                start.getString("device_code"),
                start.getString("user_code"),
                start.optString("verification_uri", AGENT_ORIGIN + "/pair/native"),
                System.currentTimeMillis() + expiresIn * 1000L,
                start.optInt("interval", 3)
        );
    }

    /**
     * Returns "expired" for a missing or stale ticket, the server's state if it is not "approved"
     * ("pending" when absent), "denied" if redeeming fails, and "authenticated" once the session
     * is saved.
     */
    public static String checkAndRedeemPairing(Context context, PairingTicket ticket) throws Exception {
        if (ticket == null || !ticket.isActive()) return "expired";
        JSONObject status = httpJsonPost(AGENT_ORIGIN + "/api/dot/native-pair/status",
                new JSONObject().put("device_code", ticket.deviceCode), "");
        String state = status.optString("state", "pending");
        if (!"approved".equals(state)) return state;
        JSONObject redeem = httpJsonPost(AGENT_ORIGIN + "/api/dot/native-pair/redeem",
                new JSONObject().put("device_code", ticket.deviceCode), "");
        if (!redeem.optBoolean("ok")) return "denied";
        // A missing token or subject makes getString throw, and the exception reaches the caller.
        String token = redeem.getString("token");
        String subject = redeem.getString("subject");
        String name = redeem.optString("name", "کاربر وزین");
        // Defaults differ from the browser flow: a missing is_admin counts as admin here. The
        // eight-argument constructor below derives role from it.
        boolean admin = redeem.optBoolean("is_admin", true);
        long expires = redeem.optLong("expires_at", nowSec() + 7L * 24L * 3600L);
        Session session = new Session("paired_session", subject, name, admin, token, expires, "", 0L);
        saveSession(context.getApplicationContext(), session);
        return "authenticated";
    }

    // ── HTTP helpers ───────────────────────────────────────────────────────────

    static JSONObject httpFormPost(String urlText, String form) throws Exception {
        byte[] body = form.getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(urlText).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setDoOutput(true);
            // The fixed length is the UTF-8 byte count of the form, not its character count.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            return readBoundedJson(connection, 65536);
        } catch (IOException error) {
            connection.disconnect();
            throw error;
        }
    }

    static JSONObject httpJsonGet(String urlText, String bearer) throws Exception {
        ConditionalJson response = httpJsonGetConditional(urlText, bearer, null);
        // json is null only for a 304 reply, so this gives callers an empty object instead of
        // null.
        return response.json != null ? response.json : new JSONObject();
    }

    /**
     * With an etag, sends If-None-Match; otherwise it asks to bypass caches. Non-304 replies are
     * read with a 4 MiB cap, and non-2xx replies raise HttpStatusException without disconnecting.
     */
    static ConditionalJson httpJsonGetConditional(String urlText, String bearer, String etag) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlText).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(18000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            if (etag != null && !etag.isEmpty()) connection.setRequestProperty("If-None-Match", etag);
            else connection.setRequestProperty("Cache-Control", "no-cache");
            if (bearer != null && !bearer.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            int code = connection.getResponseCode();
            String responseEtag = connection.getHeaderField("ETag");
            // A 304 has no body to parse: notModified is set, json is null, and the etag is the
            // server's or, if absent, the one sent.
            if (code == 304) {
                InputStream closeable = connection.getInputStream();
                if (closeable != null) {
                    try { closeable.close(); } catch (Exception ignored) {}
                }
                return new ConditionalJson(true, responseEtag != null ? responseEtag : etag, null);
            }
            return new ConditionalJson(
                    false,
                    responseEtag,
                    readBoundedJsonWithCode(connection, code, 4 * 1024 * 1024)
            );
        } catch (HttpStatusException error) {
            throw error;
        } catch (IOException error) {
            connection.disconnect();
            throw error;
        }
    }

    /**
     * A null body is sent as "{}". The 95 s read timeout is the longest of the three helpers.
     */
    static JSONObject httpJsonPost(String urlText, JSONObject body, String bearer) throws Exception {
        byte[] data = (body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(urlText).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(95000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("Cache-Control", "no-store");
            if (bearer != null && !bearer.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            return readBoundedJson(connection, 4 * 1024 * 1024);
        } catch (HttpStatusException error) {
            throw error;
        } catch (IOException error) {
            connection.disconnect();
            throw error;
        }
    }

    private static JSONObject readBoundedJson(
            HttpURLConnection connection,
            int maxBytes
    ) throws Exception {
        // getResponseCode sends the request if needed and waits for the status line before the
        // body is read.
        return readBoundedJsonWithCode(connection, connection.getResponseCode(), maxBytes);
    }

    private static JSONObject readBoundedJsonWithCode(
            HttpURLConnection connection,
            int code,
            int maxBytes
    ) throws Exception {
        // Status 400 and above is read from the error stream, which may be null and then leaves
        // raw empty; other codes use the normal input stream.
        InputStream source = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String raw = "";
        if (source != null) {
            InputStream stream = source;
            // Accept-Encoding is set by hand, so the body is decompressed here whenever the server
            // labels it gzip.
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                stream = new GZIPInputStream(stream);
            }
            try (InputStream in = stream; ByteArrayOutputStream out = new ByteArrayOutputStream(4096)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // The cap counts decompressed bytes. With maxBytes 65536, after 65000 bytes a
                    // further read of 1000 throws response_too_large.
                    if (out.size() + read > maxBytes) {
                        throw new IOException("response_too_large");
                    }
                    out.write(buffer, 0, read);
                }
                raw = out.toString(StandardCharsets.UTF_8.name());
            }
        }
        // Non-2xx replies carry their body text inside the exception.
        if (code < 200 || code >= 300) throw new HttpStatusException(code, raw);
        String contentType = connection.getContentType();
        // A 2xx reply must declare a JSON content type; an empty body with a JSON type still fails
        // when parsed.
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).contains("json")) {
            throw new IOException("expected_json");
        }
        return new JSONObject(raw);
    }

    /**
     * Lets callers branch on the HTTP status and read the error body, which is never null.
     */
    public static final class HttpStatusException extends IOException {
        public final int status;
        public final String body;

        HttpStatusException(int status, String body) {
            super("HTTP " + status);
            this.status = status;
            this.body = body == null ? "" : body;
        }
    }

    /**
     * Result of a conditional GET: etag is never null, and json is null exactly when notModified
     * is true.
     */
    public static final class ConditionalJson {
        public final boolean notModified;
        public final String etag;
        public final JSONObject json;

        ConditionalJson(boolean notModified, String etag, JSONObject json) {
            this.notModified = notModified;
            this.etag = etag == null ? "" : etag;
            this.json = json;
        }
    }
}
