/*
 * The value rules that UpdateActivity.manifest() applies to an offered release. Each check returns
 * nothing and throws an IOException whose message names the broken rule, so manifest() refuses
 * the whole entry.
 */
package online.syvero.agent;

import java.io.IOException;

final class UpdateRules {
    /** Largest download accepted: 512 MiB. */
    private static final long MAX_SIZE = 512L * 1024 * 1024;

    private UpdateRules() {}

    /** The offered version code must be above the installed one. */
    static void newer(long versionCode, long current) throws IOException {
        if (versionCode <= current) throw new IOException("not_newer");
    }

    static void size(long bytes) throws IOException {
        if (bytes <= 0 || bytes > MAX_SIZE) throw new IOException("size");
    }

    /** A sha256 digest as 64 hex digits. */
    static void hash(String sha256) throws IOException {
        if (sha256 == null || !sha256.matches("[0-9a-fA-F]{64}")) throw new IOException("sha256");
    }

    static void url(String url) throws IOException {
        if (url == null || !url.startsWith("https://") || url.length() <= "https://".length()) throw new IOException("url");
    }

    /** A dotted version such as 10.4.0. */
    static void version(String version) throws IOException {
        if (version == null || !version.matches("\\d+(\\.\\d+)+")) throw new IOException("version");
    }
}
