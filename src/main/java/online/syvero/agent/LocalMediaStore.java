/*
 * Keeps downloaded media and per-device screen frames in the app's no-backup storage, with a
 * shared in-memory bitmap cache in front of them. Media paths are normalized and hashed into
 * stable file names under local_store/media. Device frames are written under
 * local_store/device_frames, named by a sanitized device id. Decoders downsample by powers of two
 * to a caller-given bound and store the result in the LRU cache. Frame fetch times live only in
 * memory, so freshness resets with the process, and all state is static.
 */
package online.syvero.agent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/** Device-side cache for Agent Studio media (video, cover, start frame, screen frames). */
public final class LocalMediaStore {

    /**
     * Totals from computeStats: totalBytes adds media files and frame files together.
     */
    public static final class StorageStats {
        public final int mediaCount;
        public final int frameCount;
        public final long totalBytes;

        StorageStats(int mediaCount, int frameCount, long totalBytes) {
            this.mediaCount = mediaCount;
            this.frameCount = frameCount;
            this.totalBytes = totalBytes;
        }
    }

    /**
     * The capacity and the sizes are both counted in KiB, so the cache holds about 24 MiB; a
     * bitmap allocating 8,294,400 bytes counts as 8100, so about three of those fit.
     */
    private static final LruCache<String, Bitmap> MEM_BITMAPS =
            new LruCache<String, Bitmap>(24 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Rounds down to whole KiB, with a floor of 1 so that tiny bitmaps still take
                    // up room.
                    return Math.max(1, value.getAllocationByteCount() / 1024);
                }
            };

    /**
     * Keyed by the raw device id, not the sanitized file name; only set after a frame is decoded
     * successfully.
     */
    private static final ConcurrentHashMap<String, Long> LAST_FRAME_FETCH_MS = new ConcurrentHashMap<>();

    /**
     * Read and set only inside the synchronized migration, so the legacy scan runs at most once
     * per process.
     */
    private static volatile boolean migratedLegacyCache = false;

    private LocalMediaStore() {}

    /**
     * Every call can trigger the one-time move of files from the old cache directory, so callers
     * such as computeStats and clearHeavyVideosOnly may also cause it.
     */
    public static File mediaDir(Context context) throws IOException {
        File d = new File(context.getApplicationContext().getNoBackupFilesDir(), "local_store/media");
        if (!d.isDirectory() && !d.mkdirs()) throw new IOException("local_media_dir_failed");
        migrateLegacyCacheOnce(context, d);
        return d;
    }

    public static File framesDir(Context context) throws IOException {
        File d = new File(context.getApplicationContext().getNoBackupFilesDir(), "local_store/device_frames");
        if (!d.isDirectory() && !d.mkdirs()) throw new IOException("local_frames_dir_failed");
        return d;
    }

    /**
     * The flag is set before the scan, so a failure part way through is not retried; .part files
     * and files of 512 bytes or less stay behind, and a name that already exists at the
     * destination causes the legacy copy to be deleted.
     */
    private static synchronized void migrateLegacyCacheOnce(Context context, File dest) {
        if (migratedLegacyCache) return;
        migratedLegacyCache = true;
        try {
            File legacy = new File(context.getApplicationContext().getCacheDir(), "media");
            File[] files = legacy.listFiles();
            if (files == null) return;
            for (File f : files) {
                if (!f.isFile() || f.getName().endsWith(".part") || f.length() <= 512) continue;
                File out = new File(dest, f.getName());
                if (!out.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    f.renameTo(out);
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Null becomes "", which fails the slash check and throws invalid_media_path.
     */
    public static String normalizeMediaPath(String rawPath) throws IOException {
        String path = rawPath == null ? "" : rawPath.trim();
        int pipe = path.indexOf('|');
        // Only a pipe after the first character cuts the text, so "/a/v|x" becomes "/a/v", while
        // "|x" is left whole and then rejected.
        if (pipe > 0) path = path.substring(0, pipe).trim();
        if (path.startsWith("https://app.host.example")) {
            path = path.substring("https://app.host.example".length());
        }
        // After the host prefix is stripped, only an absolute path is accepted.
        if (!path.startsWith("/")) throw new IOException("invalid_media_path");
        return path;
    }

    /**
     * The file name is "vz_", then 32 hex characters, then an extension, so every raw form that
     * normalizes to the same path maps to the same file.
     */
    public static File targetFileForMedia(Context context, String rawPath) throws Exception {
        String path = normalizeMediaPath(rawPath);
        int dot = path.lastIndexOf('.');
        String ext;
        // The dot must follow the last slash, and the extension with its dot can be at most 6
        // characters: "/a/clip.MP4" gives ".mp4", "/a/b.c/video" gives ".mp4", and "/a/cover"
        // gives ".jpg".
        if (dot > path.lastIndexOf('/') && path.length() - dot <= 6) {
            ext = path.substring(dot).toLowerCase(Locale.ROOT);
        } else if (path.endsWith("/video")) {
            ext = ".mp4";
        } else if (path.endsWith("/cover") || path.endsWith("/startframe")) {
            ext = ".jpg";
        } else {
            ext = ".bin";
        }
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] h = md.digest(path.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(32);
        // Only the first 16 of the 32 digest bytes are used.
        for (int i = 0; i < 16; i++) hex.append(String.format(Locale.ROOT, "%02x", h[i] & 0xff));
        return new File(mediaDir(context), "vz_" + hex + ext);
    }

    /**
     * Uses the same 512-byte floor as the migration; a bad path or a directory failure gives null
     * instead of throwing.
     */
    public static File getLocalMediaIfPresent(Context context, String rawPath) {
        try {
            File f = targetFileForMedia(context, rawPath);
            if (f.isFile() && f.length() > 512) return f;
        } catch (Exception ignored) {
        }
        return null;
    }

    public static Bitmap getMemoryBitmap(String key) {
        if (key == null) return null;
        Bitmap b = MEM_BITMAPS.get(key);
        // A recycled bitmap is reported as a miss but stays in the cache until it is evicted.
        return b != null && !b.isRecycled() ? b : null;
    }

    public static void putMemoryBitmap(String key, Bitmap bitmap) {
        if (key == null || bitmap == null || bitmap.isRecycled()) return;
        MEM_BITMAPS.put(key, bitmap);
    }

    public static Bitmap decodeAndCache(String key, File file, int maxDim) {
        // The file check comes before the cache lookup, so a cached bitmap is not returned once
        // its file is gone; a null key still decodes, but the result is not cached.
        if (file == null || !file.isFile() || file.length() <= 64) return null;
        Bitmap hit = getMemoryBitmap(key);
        if (hit != null) return hit;
        Bitmap b = decodeDownsampled(file, maxDim);
        if (b != null) putMemoryBitmap(key, b);
        return b;
    }

    /**
     * The frame is written to a .tmp file and then renamed over the .jpg, but the bitmap is
     * decoded from the bytes in memory, not from the file.
     */
    public static Bitmap decodeBytesAndPersistDeviceFrame(Context context, String deviceId, byte[] bytes, int maxDim) {
        if (bytes == null || bytes.length < 64) return null;
        try {
            File dir = framesDir(context);
            // Any character other than a letter, digit, underscore or hyphen becomes an
            // underscore, so "dev:1/a" is stored as "dev_1_a.jpg"; a null id throws and gives
            // null.
            String safe = deviceId.replaceAll("[^A-Za-z0-9_-]", "_");
            File tmp = new File(dir, safe + ".tmp");
            File out = new File(dir, safe + ".jpg");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(bytes);
                fos.flush();
            }
            if (out.exists()) //noinspection ResultOfMethodCallIgnored
                out.delete();
            //noinspection ResultOfMethodCallIgnored
            tmp.renameTo(out);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            int sample = 1;
            while ((bounds.outWidth / sample) > maxDim || (bounds.outHeight / sample) > maxDim) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            if (b != null) {
                // Caching and timestamping happen only for a decoded bitmap, so unreadable bytes
                // are still saved to disk but never counted as fresh.
                putMemoryBitmap("frame:" + deviceId, b);
                LAST_FRAME_FETCH_MS.put(deviceId, System.currentTimeMillis());
            }
            return b;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The age check is strict: a fetch at 10,000 ms checked at 14,000 ms with maxAgeMs 5000 is
     * fresh, and one checked at 15,000 ms is not.
     */
    public static boolean isDeviceFrameFresh(String deviceId, long maxAgeMs) {
        if (deviceId == null || deviceId.isEmpty()) return false;
        Long at = LAST_FRAME_FETCH_MS.get(deviceId);
        return at != null && (System.currentTimeMillis() - at) < maxAgeMs;
    }

    /**
     * Checks memory first, then the file on disk; loading from disk does not record a fetch time,
     * so isDeviceFrameFresh stays false for it.
     */
    public static Bitmap getCachedDeviceFrame(Context context, String deviceId, int maxDim) {
        if (deviceId == null || deviceId.isEmpty()) return null;
        String memKey = "frame:" + deviceId;
        Bitmap hit = getMemoryBitmap(memKey);
        if (hit != null) return hit;
        try {
            String safe = deviceId.replaceAll("[^A-Za-z0-9_-]", "_");
            File out = new File(framesDir(context), safe + ".jpg");
            // Frame files of 64 bytes or less are treated as missing.
            if (out.isFile() && out.length() > 64) {
                Bitmap b = decodeDownsampled(out, maxDim);
                if (b != null) putMemoryBitmap(memKey, b);
                return b;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * The first pass reads only the dimensions; the second decodes with the power-of-two sample
     * size found by the loop, as in the worked example above.
     */
    public static Bitmap decodeDownsampled(File file, int maxDim) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        int sample = 1;
        while ((bounds.outWidth / sample) > maxDim || (bounds.outHeight / sample) > maxDim) sample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
    }

    /**
     * Media files skip in-progress .part downloads and frame files skip .tmp writes.
     */
    public static StorageStats computeStats(Context context) {
        int mediaCount = 0;
        long bytes = 0;
        try {
            File dir = mediaDir(context);
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile() && !f.getName().endsWith(".part")) {
                        mediaCount++;
                        bytes += f.length();
                    }
                }
            }
        } catch (Exception ignored) {
            // A failure while scanning media skips the frame scan entirely.
            return new StorageStats(mediaCount, 0, bytes);
        }
        int frameCount = 0;
        try {
            File dir = framesDir(context);
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile() && !f.getName().endsWith(".tmp")) {
                        frameCount++;
                        bytes += f.length();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return new StorageStats(mediaCount, frameCount, bytes);
    }

    /** Deletes cached .mp4, .part and oversized media files only. Preserves screen frames and thumbnails. */
    public static long clearHeavyVideosOnly(Context context) {
        long freed = 0;
        try {
            File dir = mediaDir(context);
            File[] files = dir.listFiles();
            if (files == null) return 0;
            for (File f : files) {
                if (!f.isFile()) continue;
                String name = f.getName();
                // A file counts as heavy by its name or by its size above 3,145,728 bytes,
                // whatever its extension.
                boolean video = name.endsWith(".mp4") || name.endsWith(".part") || f.length() > 3L * 1024 * 1024;
                if (!video) continue;
                long len = f.length();
                // The length is read before deleting and added only when the delete succeeds, so
                // the total reflects bytes actually removed.
                if (f.delete()) freed += len;
            }
        } catch (Exception ignored) {
        }
        return freed;
    }

}
