/*
 * Shows one cloud device's screen. Frames are fetched from the server as image bytes on the io
 * pool every FRAME_MS while the screen is resumed and shown scaled to screen_w x screen_h. Without
 * privacy_shield a frame goes through LocalMediaStore (disk and memory cache), the cached frame
 * shows at once and a fresh one is not fetched again. With privacy_shield the window is secure and
 * frames are decoded in memory only. auto_open_app is asked of the server once; the device's quick
 * apps from LocalReplicaDb open the same way.
 */
package online.syvero.agent;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DeviceViewerActivity extends Activity {
    private static final long FRAME_MS = 1500;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private volatile boolean destroyed = false;
    private boolean polling = false;
    private SyveroTheme theme;
    private String deviceId;
    private boolean shield;
    private int maxDim;
    private ImageView screen;
    private TextView status;

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!polling) return;
            fetchFrame();
            main.postDelayed(this, FRAME_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shield = getIntent().getBooleanExtra("privacy_shield", false);
        if (shield) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (SyveroAuthManager.readSession(this) == null) {
            finish();
            return;
        }
        theme = new SyveroTheme(this);
        deviceId = getIntent().getStringExtra("device_id") == null ? "" : getIntent().getStringExtra("device_id");
        int w = getIntent().getIntExtra("screen_w", 412);
        int h = getIntent().getIntExtra("screen_h", 915);
        maxDim = Math.max(w, h);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(AppLocale.isRtl(this) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        root.setBackgroundColor(Color.parseColor("#070B12"));
        root.setFitsSystemWindows(true);
        root.setPadding(theme.dp(12), theme.dp(10), theme.dp(12), theme.dp(10));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(theme.iconButton(this, R.drawable.ic_arrow_back, Color.WHITE, 38, 20, false, v -> finish()));
        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.addView(theme.label(this, String.valueOf(getIntent().getStringExtra("device_title")), 15, Color.WHITE, true));
        titles.addView(theme.label(this, String.valueOf(getIntent().getStringExtra("device_region")), 11, Color.parseColor("#A7F3D0"), false));
        header.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(header);

        status = theme.label(this, AppLocale.tr(this, "⏳ در حال اتصال به صفحهٔ دستگاه…", "⏳ Подключение к экрану…", "⏳ Connecting to the device screen…"), 12, Color.parseColor("#A7F3D0"), false);
        root.addView(status);

        LinearLayout apps = new LinearLayout(this);
        String scope = SyveroAuthManager.readSession(this).subject;
        for (LocalReplicaDb.DeviceRow d : LocalReplicaDb.get(this).getDevices(scope)) {
            if (!d.id.equals(deviceId)) continue;
            for (LocalReplicaDb.QuickAppItem app : d.quickApps) {
                TextView p = theme.label(this, app.label, 12, Color.WHITE, true);
                p.setPadding(theme.dp(10), theme.dp(5), theme.dp(10), theme.dp(5));
                p.setBackground(theme.glassPillBg(999));
                p.setOnClickListener(v -> openApp(app.id));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMarginEnd(theme.dp(6));
                apps.addView(p, lp);
            }
        }
        HorizontalScrollView appsScroll = new HorizontalScrollView(this);
        appsScroll.addView(apps);
        root.addView(appsScroll);

        screen = new ImageView(this);
        screen.setScaleType(ImageView.ScaleType.FIT_CENTER);
        screen.setAdjustViewBounds(true);
        screen.setMaxWidth(w);
        screen.setMaxHeight(h);
        root.addView(screen, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        if (!shield) {
            Bitmap cached = LocalMediaStore.getCachedDeviceFrame(this, deviceId, maxDim);
            if (cached != null) screen.setImageBitmap(cached);
        }
        String autoOpen = getIntent().getStringExtra("auto_open_app");
        if (savedInstanceState == null && autoOpen != null && !autoOpen.isEmpty()) openApp(autoOpen);
    }

    private void openApp(String appId) {
        io.execute(() -> {
            try {
                SyveroStudioApi.openDeviceApp(this, deviceId, appId);
                main.post(() -> { if (!destroyed) status.setText("▶ " + appId); });
            } catch (Exception e) {
                main.post(() -> { if (!destroyed) status.setText("⚠️ " + e.getMessage()); });
            }
        });
        fetchFrame();
    }

    private void fetchFrame() {
        if (!shield && LocalMediaStore.isDeviceFrameFresh(deviceId, FRAME_MS)) return;
        io.execute(() -> {
            try {
                byte[] bytes = SyveroStudioApi.fetchDeviceFrame(this, deviceId);
                Bitmap b = shield ? decodeInMemory(bytes) : LocalMediaStore.decodeBytesAndPersistDeviceFrame(this, deviceId, bytes, maxDim);
                main.post(() -> { if (!destroyed && b != null) screen.setImageBitmap(b); });
            } catch (Exception e) {
                main.post(() -> { if (!destroyed) status.setText("⚠️ " + e.getMessage()); });
            }
        });
    }

    /** Shield mode: the frame lives in RAM only. */
    private Bitmap decodeInMemory(byte[] bytes) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        while (bounds.outWidth / opts.inSampleSize > maxDim || bounds.outHeight / opts.inSampleSize > maxDim) opts.inSampleSize *= 2;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
    }

    @Override
    protected void onResume() {
        super.onResume();
        polling = true;
        main.post(poll);
    }

    @Override
    protected void onPause() {
        polling = false;
        main.removeCallbacks(poll);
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
