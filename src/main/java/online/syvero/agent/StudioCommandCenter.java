/*
 * Builds the studio screen and its dialogs in code. These are a scrolling tab page with live
 * metrics, a production launcher and a gallery, plus dialogs for playing a video, creating an
 * agent or group, teaching an agent, starting a production from a conversation and managing user
 * groups. Every network call runs on the supplied ExecutorService, and every view change is posted
 * back through the supplied Handler, so the handler must be bound to the main thread. Most screens
 * keep their current selection in one-element arrays captured by lambdas, and a Runnable clears
 * and redraws the chip rows from that state after each tap. Server access goes through
 * SyveroStudioApi, while styledInput, pill and decodeThumb build inputs, chips and downscaled
 * thumbnails.
 */
package online.syvero.agent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * StudioCommandCenter — صفحه و دیالوگ‌های استودیو S17: گالری تولیدات، پخش ویدیو،
 * ساخت ایجنت و گروه، مغز خودآموز ایجنت و گروه‌های کاربری.
 */
public final class StudioCommandCenter {

    /**
     * Pairs the tab's root view with the action that reloads its gallery and metrics, so the host
     * attaches the view once and calls refresh whenever new data is wanted.
     */
    public static final class StudioTabHandle {
        public final View rootView;
        /**
         * May be null, and refresh then does nothing; buildStudioTabPage passes the gallery reload
         * runnable here.
         */
        private final Runnable refreshAction;
        /**
         * Package-private, so only code in this package, such as buildStudioTabPage, can create
         * handles.
         */
        StudioTabHandle(View rootView, Runnable refreshAction) {
            this.rootView = rootView;
            this.refreshAction = refreshAction;
        }
        /**
         * Runs the reload on the caller's thread. The reload itself only adds a placeholder and
         * hands the fetch to the executor, so calling it from the main thread does not block.
         */
        public void refresh() {
            if (refreshAction != null) refreshAction.run();
        }
    }

    private StudioCommandCenter() {
        // Static utility class
    }

    /**
     * Fired on the main thread after the create wizard has saved an agent or group and refreshed
     * the cached roster. The id is whatever the server returned and may be empty.
     */
    public interface AgentCreatedCallback {
        void onAgentCreated(String agentId, String agentName);
    }

    /**
     * Called by the tab page after a launch and by the gallery chat pills to open an agent's
     * conversation. The name passed is a display label chosen on the client side.
     */
    public interface OpenChatCallback {
        void onOpenAgentChat(String agentId, String agentName);
    }

    /**
     * ساخت و مونتاژ صفحه تب استودیو به صورت مستقل و لوکس.
     */
    public static StudioTabHandle buildStudioTabPage(Activity act, SyveroTheme theme, ExecutorService service, Handler handler, OpenChatCallback openChatCallback) {
        // Assembles the tab as a scroll view around one vertical RTL column holding the hero, the
        // launch wizard and the gallery. fillViewport lets the column stretch to the screen height
        // when its content is shorter.
        ScrollView scroll = new ScrollView(act);
        scroll.setFillViewport(true);
        LinearLayout page = new LinearLayout(act);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Turning off clipping lets the elevated cards' shadows draw into the padding, and the
        // larger bottom padding keeps the last gallery card away from the screen edge.
        page.setClipToPadding(false);
        page.setPadding(theme.dp(14), theme.dp(14), theme.dp(14), theme.dp(28));

        // 1) Cinema Red-Carpet Header with live S17 metrics & 4 KPI mini pills
        LinearLayout hero = new LinearLayout(act);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setPadding(theme.dp(16), theme.dp(16), theme.dp(16), theme.dp(16));
        hero.setBackground(theme.heroBannerBg(22));
        theme.elevate(hero, 4);

        LinearLayout heroTop = new LinearLayout(act);
        heroTop.setOrientation(LinearLayout.HORIZONTAL);
        heroTop.setGravity(Gravity.CENTER_VERTICAL);
        heroTop.addView(theme.label(act, "🎬 استودیو ویدیو، موشن‌گرافیک و گالری ریلزها", 16, Color.WHITE, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Tapping this label runs the same gallery reload that the handle's refresh exposes. Its
        // listener is attached further down, once that runnable exists.
        TextView refreshLbl = new TextView(act);
        refreshLbl.setText("↻ بروزرسانی");
        refreshLbl.setTextSize(11.5f);
        refreshLbl.setTypeface(theme.bold);
        refreshLbl.setTextColor(Color.WHITE);
        refreshLbl.setPadding(theme.dp(11), theme.dp(6), theme.dp(11), theme.dp(6));
        refreshLbl.setBackground(theme.glassPillBg(999));
        heroTop.addView(refreshLbl);
        hero.addView(heroTop);

        // Holds fixed text until an overview reply carries a server object; the reload then
        // overwrites it with load, memory and disk figures.
        TextView serverStatusLbl = theme.label(act, "● سرور S17 آماده · Remotion 4 + Blender 5.0 3D Previs + Whisper STT + SeeCut QC", 12, Color.parseColor("#A7F3D0"), false);
        serverStatusLbl.setPadding(0, theme.dp(6), 0, theme.dp(12));
        hero.addView(serverStatusLbl);

        // Mini KPI strip row
        LinearLayout kpiRow = new LinearLayout(act);
        kpiRow.setOrientation(LinearLayout.HORIZONTAL);
        // The two arrays are parallel: index i gives the caption and initial value of KPI cell i.
        // kpis[i] keeps the value view so the reload can update it in place, and the initial
        // values show only until the first successful fetch.
        String[] kpi1Ts = {"ریلز منتشرشده", "قوانین خودآموز", "روتین فعال", "گیت کیفیت"};
        String[] kpi1Vs = {"۴۶", "۶۳", "۱۸", "۱۰۰٪"};
        TextView[] kpis = new TextView[4];
        
        for (int i = 0; i < 4; i++) {
            LinearLayout cell = new LinearLayout(act);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(theme.dp(6), theme.dp(8), theme.dp(6), theme.dp(8));
            cell.setBackground(theme.glassPillBg(14));
            
            kpis[i] = theme.label(act, kpi1Vs[i], 15, Color.WHITE, true);
            kpis[i].setGravity(Gravity.CENTER);
            TextView kT = theme.label(act, kpi1Ts[i], 10, Color.parseColor("#D1FAF0"), false);
            kT.setGravity(Gravity.CENTER);
            kT.setSingleLine(true);
            
            cell.addView(kpis[i]);
            cell.addView(kT);
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // Only the first three cells get an end margin, so the four equal-weight cells leave
            // no trailing gap. Because the page is RTL, each margin falls on the left of its cell.
            if (i < 3) clp.setMarginEnd(theme.dp(6));
            kpiRow.addView(cell, clp);
        }
        hero.addView(kpiRow);
        page.addView(hero, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 2) Luxury Hyper-Wizard card
        LinearLayout wizard = new LinearLayout(act);
        wizard.setOrientation(LinearLayout.VERTICAL);
        wizard.setPadding(theme.dp(16), theme.dp(16), theme.dp(16), theme.dp(16));
        wizard.setBackground(theme.cardBg(22));
        theme.elevate(wizard, 3);
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wlp.topMargin = theme.dp(13);
        wizard.setLayoutParams(wlp);

        wizard.addView(theme.label(act, "🚀 ساخت فوری ویدیو و موشن‌گرافیک بدون کدنویسی", 15, theme.ink, true));

        // Single-element arrays hold the wizard's choices so the chip click lambdas can change
        // them, and the launch button reads all three when it builds the request. The starting
        // values match the first chip of each row.
        String[] selKind = {"motion_reel"};
        String[] selStyle = {"app_promo"};
        String[] selTheme = {"teal"};

        // 2a. Content Template Kind selection chips (Motion Studio vs 3D Previs vs 3D Episode vs Evidence B-Roll)
        HorizontalScrollView hsKinds = new HorizontalScrollView(act);
        hsKinds.setHorizontalScrollBarEnabled(false);
        LinearLayout rowKinds = new LinearLayout(act);
        rowKinds.setOrientation(LinearLayout.HORIZONTAL);
        hsKinds.addView(rowKinds);
        LinearLayout.LayoutParams hsp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hsp.topMargin = theme.dp(10);
        hsKinds.setLayoutParams(hsp);
        wizard.addView(hsKinds);

        // 2b. Style and theme options
        HorizontalScrollView hsStyle = new HorizontalScrollView(act);
        hsStyle.setHorizontalScrollBarEnabled(false);
        LinearLayout rowStyle = new LinearLayout(act);
        rowStyle.setOrientation(LinearLayout.HORIZONTAL);
        hsStyle.addView(rowStyle);
        LinearLayout.LayoutParams hsp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hsp2.topMargin = theme.dp(8);
        hsStyle.setLayoutParams(hsp2);
        wizard.addView(hsStyle);

        // 2c. Editor highlight fields
        EditText etTitle = styledInput(act, theme, "تیتر اصلی ویدیو یا موضوع اپیزود…", false);
        // The inputs start with sample text. Picking a kind chip later overwrites the title and
        // subtitle, so anything typed before switching kind is lost.
        etTitle.setText("وزین ایجنت ۱۰ — فرماندهی هوشمند");
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ep.topMargin = theme.dp(10);
        wizard.addView(etTitle, ep);

        EditText etSubOrUrl = styledInput(act, theme, "زیرتیتر یا لینک سایت/کانال زنده…", false);
        etSubOrUrl.setText("نسل جدید ایجنت‌های خودآموز، موشن‌گرافیک و داور بصری");
        LinearLayout.LayoutParams psp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        psp.topMargin = theme.dp(8);
        wizard.addView(etSubOrUrl, psp);

        EditText etBullets = styledInput(act, theme, "نکات کلیدی (هر خط یک مورد)…", true);
        etBullets.setText("ایجنت‌های خودآموز با قوانین دائمی فارسی\nداور بصری و صوتی خودکار SeeCut + Whisper\nانتشار هماهنگ یوتیوب، اینستاگرام و تلگرام");
        LinearLayout.LayoutParams bP2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bP2.topMargin = theme.dp(8);
        wizard.addView(etBullets, bP2);

        // Redraws both chip rows from selKind, selStyle and selTheme. Each chip click updates the
        // state, adjusts the inputs, then calls run() again so the highlight follows the
        // selection. Rows are cleared first so repeated runs do not stack duplicate chips.
        Runnable styleRefresher = new Runnable() {
            @Override public void run() {
                rowKinds.removeAllViews();
                String[][] kinds = {
                    {"motion_reel", "🎞️ موشن‌گرافیک ۶۰fps"},
                    {"previs_3d", "🧊 پیش‌تولید سه‌بعدی Blender 5"},
                    {"3d_episode", "🐱 اپیزود سه‌بعدی وایرال"},
                    {"evidence_broll", "📸 کلیپ مستند وب"}
                };
                for (String[] k : kinds) {
                    boolean sel = k[0].equals(selKind[0]);
                    TextView p = pill(act, theme, k[1], sel);
                    // Every kind other than motion_reel hides the style row and the bullet list.
                    // The hidden fields keep their text, and the launch body still sends them.
                    p.setOnClickListener(v -> {
                        selKind[0] = k[0];
                        if ("motion_reel".equals(k[0])) {
                            hsStyle.setVisibility(View.VISIBLE);
                            etBullets.setVisibility(View.VISIBLE);
                            etTitle.setHint("تیتر موشن‌گرافیک…");
                            etTitle.setText("وزین ایجنت ۱۰.۱ — فرماندهی هوشمند");
                            etSubOrUrl.setText("نسل جدید ایجنت‌های خودآموز و ویدیوساز");
                        } else if ("previs_3d".equals(k[0])) {
                            hsStyle.setVisibility(View.GONE);
                            etBullets.setVisibility(View.GONE);
                            etTitle.setHint("سوژهٔ صحنهٔ سه‌بعدی Blender 5.0…");
                            etTitle.setText("سکانس تعقیب سینمایی روی پل معلق نئونی");
                            etSubOrUrl.setText("نمای دوربین Drone Orbit به Low-Angle — رندر هم‌زمان مستند پیش‌تولید + خروجی وایرال");
                        } else if ("3d_episode".equals(k[0])) {
                            hsStyle.setVisibility(View.GONE);
                            etBullets.setVisibility(View.GONE);
                            // The title is cleared for the episode kind and sent empty as is; the
                            // hint says the server then chooses a subject itself.
                            etTitle.setText("");
                            etTitle.setHint("موضوع اپیزود تام و جری (خالی = سوژهٔ خودکار ضدتکرار)…");
                            etSubOrUrl.setText("استودیو تام و جری آبادانی");
                        } else {
                            hsStyle.setVisibility(View.GONE);
                            etBullets.setVisibility(View.GONE);
                            etTitle.setText("گزارش مستند زنده از فروشگاه رسمی وزین اپس");
                            etSubOrUrl.setText("https://apps.example");
                        }
                        run();
                    });
                    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    clp.setMarginEnd(theme.dp(7));
                    rowKinds.addView(p, clp);
                }

                // Style chips and theme-accent chips share rowStyle, so the row is cleared once
                // here and both loops append to it. Hiding hsStyle therefore hides both groups at
                // once.
                rowStyle.removeAllViews();
                String[][] sts = {
                    {"app_promo", "📱 تیزر محصول"},
                    {"news_radar", "📡 رادار خبری"},
                    {"kpi_chart", "📊 نمودار شاخص"}
                };
                for (String[] st : sts) {
                    boolean sel = st[0].equals(selStyle[0]);
                    TextView p = pill(act, theme, st[1], sel);
                    p.setOnClickListener(v -> {
                        selStyle[0] = st[0];
                        run();
                    });
                    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    clp.setMarginEnd(theme.dp(6));
                    rowStyle.addView(p, clp);
                }

                // Render theme accent options
                String[][] tms = {
                    {"teal", "🟢 زمردی"}, {"gold", "🟡 طلایی"},
                    {"royal", "🔵 سلطنتی"}, {"crimson", "🔴 یاقوتی"}
                };
                for (String[] tm : tms) {
                    boolean sel = tm[0].equals(selTheme[0]);
                    TextView p = pill(act, theme, tm[1], sel);
                    p.setOnClickListener(v -> {
                        selTheme[0] = tm[0];
                        run();
                    });
                    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    clp.setMarginEnd(theme.dp(6));
                    rowStyle.addView(p, clp);
                }
            }
        };
        // First draw, run before the launch button is added, so the chip rows show the default
        // selection as soon as the page appears.
        styleRefresher.run();

        Button btnLaunch = theme.button(act, "✨ شروع رندر ۱۰۸۰×۱۹۲۰ در سرور S17", true);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.topMargin = theme.dp(12);
        wizard.addView(btnLaunch, blp);

        page.addView(wizard);

        // 3) Immersive Gallery of Produced Videos
        TextView galleryHdr = theme.label(act, "🎞️ ویترین تولیدات و ریلزهای منتشرشده (پخش زنده)", 16, theme.ink, true);
        galleryHdr.setPadding(theme.dp(4), theme.dp(18), theme.dp(4), theme.dp(8));
        page.addView(galleryHdr);
        // The gallery reload fills this container. It starts empty, and the reload treats an empty
        // box as the cue to show a waiting label.
        LinearLayout galleryBox = new LinearLayout(act);
        galleryBox.setOrientation(LinearLayout.VERTICAL);
        page.addView(galleryBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The reload adds a waiting label only when the box is empty, then fetches the overview on
        // the executor. Back on the main thread it updates the KPIs and server text and rebuilds
        // the cards. Each post first checks that the activity is still alive, so no view of a
        // finishing activity is touched.
        Runnable gReload = () -> {
            if (galleryBox.getChildCount() == 0) {
                TextView wait = theme.label(act, "⏳ در حال دریافت آخرین ریلزها و آمار زنده از سرور S17…", 13, theme.muted, false);
                galleryBox.addView(wait);
            }
            service.execute(() -> {
                try {
                    // Blocking fetch on the worker thread. The result reaches the main thread only
                    // through the captured studioOve in the posted lambda.
                    JSONObject studioOve = SyveroStudioApi.fetchStudioOverview(act);
                    handler.post(() -> {
                        if (act.isFinishing() || act.isDestroyed()) return;
                        // Update KPI pills
                        JSONObject kpS = studioOve.optJSONObject("kpis");
                        if (kpS != null) {
                            int totalR = kpS.optInt("published_reels_total", 46);
                            int todayR = kpS.optInt("published_today", 0);
                            // For example, published_reels_total 52 and published_today 3 show the
                            // Persian digits of 52 followed by (+3). When today is 0 the suffix is
                            // dropped. The fallback numbers apply only when a key is missing.
                            kpis[0].setText(SyveroTheme.faDigits(totalR) + (todayR > 0 ? " (+" + SyveroTheme.faDigits(todayR) + ")" : ""));
                            kpis[1].setText(SyveroTheme.faDigits(kpS.optInt("learned_rules_count", 63)));
                            kpis[2].setText(SyveroTheme.faDigits(kpS.optInt("active_routines", 18)));
                            // The quality cell is reset to the same fixed text on every successful
                            // reload.
                            kpis[3].setText("۱۰۰٪");
                            
                            JSONObject srv = kpS.optJSONObject("server");
                            if (srv != null) {
                                // Each optDouble fallback covers a missing field, so a partial
                                // server object still yields a full status line. The numbers are
                                // printed with Java's default double formatting.
                                serverStatusLbl.setText("● S17 آنلاین · CPU " + srv.optDouble("cpu_load_1m", 1.0) 
                                    + " · RAM " + srv.optDouble("ram_used_gb", 3.0) + "/" + srv.optDouble("ram_total_gb", 7.2)
                                    + "GB · دیسک آزاد " + srv.optDouble("disk_free_gb", 3.2) + "GB");
                            }
                        }
                        // renderGalleryCards clears the box itself, which removes the waiting
                        // label. A missing productions array leads to the empty-gallery message.
                        renderGalleryCards(act, theme, service, handler, galleryBox, studioOve.optJSONArray("productions"), openChatCallback);
                    });
                } catch (Exception e) {
                    handler.post(() -> {
                        if (act.isFinishing() || act.isDestroyed()) return;
                        // The box is replaced only when it holds at most one view, that is the
                        // waiting label or an earlier message. Cards from a previous successful
                        // load stay on screen when a later reload fails.
                        if (galleryBox.getChildCount() <= 1) {
                            galleryBox.removeAllViews();
                            TextView err = theme.label(act, "⚠️ خطا در ارتباط با استودیو: " + e.getMessage(), 13, theme.danger, false);
                            galleryBox.addView(err);
                        }
                    });
                }
            });
        };
        // This method never loads the gallery itself. The first load happens when the host calls
        // refresh on the returned handle or the user taps this label.
        refreshLbl.setOnClickListener(v -> gReload.run());

        // The button is disabled while a request is in flight, so a double tap cannot start two
        // productions. The success and failure posts both re-enable it and restore its label.
        btnLaunch.setOnClickListener(v -> {
            btnLaunch.setEnabled(false);
            btnLaunch.setText("⏳ در حال ارسال به موتور استودیو S17…");
            // Inputs are read on the main thread before the worker starts, because EditText should
            // only be touched from the UI thread. selStyle and selTheme are read inside the task
            // instead.
            String k = selKind[0];
            String t = etTitle.getText() == null ? "" : etTitle.getText().toString().trim();
            String u = etSubOrUrl.getText() == null ? "" : etSubOrUrl.getText().toString().trim();
            String sRules = etBullets.getText() != null ? etBullets.getText().toString().trim() : "";

            service.execute(() -> {
                try {
                    // agent_id follows the kind: the episode kind goes to its own agent and every
                    // other kind to the main agent. url is filled only for evidence_broll, while
                    // subtitle always carries the second input.
                    JSONObject body = new JSONObject()
                        .put("kind", k)
                        .put("agent_id", "3d_episode".equals(k) ? "agent-tom-jerry-abadan" : "agent-main-debian")
                        .put("title", t)
                        .put("subtitle", u)
                        .put("url", "evidence_broll".equals(k) ? u : "")
                        .put("bullets", sRules)
                        .put("style", selStyle[0])
                        .put("theme", selTheme[0]);
                    // Blocking call on the worker thread. Any exception, including a JSON error
                    // raised while building the body, lands in the catch below.
                    JSONObject res = SyveroStudioApi.launchStudioProduction(act, body);
                    // The server's agent id takes priority over the client's choice and falls back
                    // to the main agent when missing. It decides which chat is opened next.
                    String targetAId = res.optString("agent_id", "agent-main-debian");

                    handler.post(() -> {
                        if (act.isFinishing() || act.isDestroyed()) return;
                        // The button is re-enabled and relabeled before the toast and the
                        // callback, so the wizard is ready again even if opening the chat switches
                        // screens.
                        btnLaunch.setEnabled(true);
                        btnLaunch.setText("✨ شروع رندر ۱۰۸۰×۱۹۲۰ در سرور S17");
                        Toast.makeText(act, "✅ تولید در سرور S17 آغاز شد! در چت ایجنت قابل پیگیری است.", Toast.LENGTH_LONG).show();
                        if (openChatCallback != null) {
                            // The display name is chosen on the client by id: the episode agent
                            // gets its own label, and any other id gets the generic agent label.
                            String targetName = "agent-tom-jerry-abadan".equals(targetAId) ? "تام و جری آبادانی" : "وزین ایجنت";
                            openChatCallback.onOpenAgentChat(targetAId, targetName);
                        }
                    });
                } catch (Exception e) {
                    handler.post(() -> {
                        if (act.isFinishing() || act.isDestroyed()) return;
                        btnLaunch.setEnabled(true);
                        btnLaunch.setText("✨ شروع رندر ۱۰۸۰×۱۹۲۰ در سرور S17");
                        Toast.makeText(act, "خطا در شروع تولید: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    });
                }
            });
        });

        scroll.addView(page);
        // The handle exposes the scroll view as its root and gReload as its refresh action.
        return new StudioTabHandle(scroll, gReload);
    }

    /**
     * Rebuilds the gallery from scratch. It clears box, shows an empty message for a null or empty
     * array, and otherwise adds one card for each of the first 20 entries. Entries that are not
     * JSON objects are skipped but still count toward the 20.
     */
    private static void renderGalleryCards(Activity act, SyveroTheme theme, ExecutorService service, Handler handler, LinearLayout box, JSONArray prods, OpenChatCallback openChatCallback) {
        box.removeAllViews();
        if (prods == null || prods.length() == 0) {
            box.addView(theme.label(act, "هنوز ویدیویی در ویترین ثبت نشده است.", 13, theme.muted, false));
            return;
        }
        // For example, 35 productions give maxP 20 and 7 productions give 7.
        int maxP = Math.min(20, prods.length());
        for (int i = 0; i < maxP; i++) {
            JSONObject p = prods.optJSONObject(i);
            if (p == null) continue;
            // Every field has a fallback, so a card can be built from a sparse object. An empty
            // URL hides the matching thumbnail or button.
            String kind = p.optString("kind", "");
            String pTitle = p.optString("title", "ویدیو");
            String pSub = p.optString("subtitle", "");
            String agentId = p.optString("agent_id", "");
            String agentName = p.optString("agent_name", "");
            
            String videoUrl = p.optString("video_url", "");
            String thumbUrl = p.optString("thumb_url", "");
            String ytUrl = p.optString("youtube_url", "");
            String igUrl = p.optString("instagram_url", "");
            String qcBadge = p.optString("qc_badge", "✓ تاییدشده");
            
            LinearLayout card = new LinearLayout(act);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(theme.dp(15), theme.dp(14), theme.dp(15), theme.dp(14));
            card.setBackground(theme.cardBg(20));
            theme.elevate(card, 3);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.bottomMargin = theme.dp(11);
            card.setLayoutParams(cp);

            LinearLayout top = new LinearLayout(act);
            top.setOrientation(LinearLayout.HORIZONTAL);
            top.setGravity(Gravity.CENTER_VERTICAL);
            // The icon follows the kind. The episode, russia_news and motion_reel kinds each have
            // their own, and anything else, including evidence_broll and an empty kind, gets the
            // camera icon.
            String icon = "3d_episode".equals(kind) ? "🐱 " : ("russia_news".equals(kind) ? "🇷🇺 " : ("motion_reel".equals(kind) ? "🎞️ " : "📸 "));
            top.addView(theme.label(act, icon + pTitle, 15, theme.ink, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            TextView badge = theme.label(act, qcBadge, 11, theme.okGreen, true);
            badge.setPadding(theme.dp(8), theme.dp(3), theme.dp(8), theme.dp(3));
            badge.setBackground(theme.pillBg(theme.soft, false));
            top.addView(badge);
            card.addView(top);

            // An empty subtitle drops the separator. If agent_name is empty too, the line is blank
            // apart from its padding.
            TextView metaInfo = theme.label(act, agentName + (pSub.isEmpty() ? "" : " · " + pSub), 12, theme.muted, false);
            metaInfo.setPadding(0, theme.dp(4), 0, theme.dp(10));
            card.addView(metaInfo);

            // Load thumbnail (local copy first, otherwise download in background)
            if (!thumbUrl.isEmpty()) {
                ImageView thumb = new ImageView(act);
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumb.setBackground(theme.cinemaCardBg(14));
                LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, theme.dp(150));
                tp.bottomMargin = theme.dp(10);
                thumb.setLayoutParams(tp);
                card.addView(thumb);

                // A copy already on disk is decoded at once on the main thread. Otherwise the
                // download and the decode both run on the executor, and only setting the bitmap is
                // posted back.
                File cachedImg = LocalMediaStore.getLocalMediaIfPresent(act, thumbUrl);
                if (cachedImg != null) {
                    Bitmap b = decodeThumb(cachedImg, 640);
                    if (b != null) thumb.setImageBitmap(b);
                } else {
                    // Download and decode failures are swallowed, leaving the themed empty
                    // background where the image would be. The post checks that the activity is
                    // alive before touching the view.
                    service.execute(() -> {
                        try {
                            File f = SyveroStudioApi.downloadMediaCached(act, thumbUrl);
                            Bitmap b = decodeThumb(f, 640);
                            if (b != null) {
                                handler.post(() -> {
                                    if (!act.isFinishing() && !act.isDestroyed()) thumb.setImageBitmap(b);
                                });
                            }
                        } catch (Exception ignored) {}
                    });
                }
            }

            LinearLayout actsR = new LinearLayout(act);
            actsR.setOrientation(LinearLayout.HORIZONTAL);
            actsR.setGravity(Gravity.CENTER_VERTICAL);
            
            if (!videoUrl.isEmpty()) {
                // The in-app play pill is drawn as active so it stands out from the external link
                // pills. Tapping it opens the full-screen player for this production.
                TextView watch = pill(act, theme, "▶ پخش در اپ", true);
                watch.setOnClickListener(v -> StudioCommandCenter.playStudioVideoDialog(act, theme, service, handler, pTitle, videoUrl));
                LinearLayout.LayoutParams l1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                l1.setMarginEnd(theme.dp(7));
                actsR.addView(watch, l1);
            }
            
            if (!ytUrl.isEmpty()) {
                TextView yt = pill(act, theme, "▶ یوتیوب", false);
                // The link is handed to whichever installed app handles ACTION_VIEW for that URL.
                yt.setOnClickListener(v -> act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ytUrl))));
                LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                l2.setMarginEnd(theme.dp(7));
                actsR.addView(yt, l2);
            }
            
            if (!igUrl.isEmpty()) {
                TextView ig = pill(act, theme, "📸 اینستاگرام", false);
                ig.setOnClickListener(v -> act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(igUrl))));
                LinearLayout.LayoutParams l3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                l3.setMarginEnd(theme.dp(7));
                actsR.addView(ig, l3);
            }

            // The chat pill needs both an agent id and a callback. agentName may be empty and is
            // passed on unchanged.
            if (!agentId.isEmpty() && openChatCallback != null) {
                TextView chatLbl = pill(act, theme, "💬 چت", false);
                chatLbl.setOnClickListener(v -> openChatCallback.onOpenAgentChat(agentId, agentName));
                actsR.addView(chatLbl);
            }

            card.addView(actsR);
            box.addView(card);
        }
    }

    /**
     * پلیر ویدیویی سینمایی درون‌برنامه‌ای.
     */
    public static void playStudioVideoDialog(Activity act, SyveroTheme theme, ExecutorService service, Handler handler, String title, String videoUrl) {
        // A full-screen black dialog with a close pill, a title, a progress label and a VideoView.
        // It is shown at once, and the video is downloaded into a local cache file before playback
        // starts from that file.
        Dialog d = new Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Requested before setContentView, because Android needs window features set before
        // content is added.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout lay = new LinearLayout(act);
        lay.setOrientation(LinearLayout.VERTICAL);
        lay.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        lay.setBackgroundColor(Color.parseColor("#070B12"));
        lay.setPadding(theme.dp(14), theme.dp(18), theme.dp(14), theme.dp(18));

        LinearLayout head = new LinearLayout(act);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView close = pill(act, theme, "✕ بستن", false);
        close.setOnClickListener(v -> d.dismiss());
        head.addView(close);
        // Kept to one line with an end ellipsis, so a long title cannot push the close pill out of
        // the header.
        TextView lbl = theme.label(act, "🎬 " + title, 14, Color.WHITE, true);
        lbl.setSingleLine(true);
        lbl.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams hl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        hl.setMarginStart(theme.dp(10));
        head.addView(lbl, hl);
        lay.addView(head);

        TextView buffering = theme.label(act, "⏳ در حال آماده‌سازی ویدیو در حافظهٔ گوشی…", 13, Color.parseColor("#A7F3D0"), true);
        buffering.setGravity(Gravity.CENTER);
        buffering.setPadding(0, theme.dp(18), 0, theme.dp(10));
        lay.addView(buffering);

        FrameLayout wrap = new FrameLayout(act);
        VideoView vv = new VideoView(act);
        FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        vlp.gravity = Gravity.CENTER;
        wrap.addView(vv, vlp);
        // Zero height with weight 1 makes the video area take all the space left below the header
        // and progress label.
        lay.addView(wrap, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        d.setContentView(lay);
        // Shown before the download starts, so the progress label is visible from the first
        // callback.
        d.show();

        service.execute(() -> {
            try {
                // The progress callback may fire many times, and each update is posted to the main
                // thread. For example, cur 3 MB of total 12 MB gives pct 25. When total is 0 or
                // less, pct is -1 and a text without a percentage is shown.
                File local = SyveroStudioApi.downloadMediaCached(act, videoUrl, (cur, total) -> {
                    int pct = total > 0 ? (int) (cur * 100 / total) : -1;
                    handler.post(() -> {
                        // Every post checks that the dialog is still showing, so closing the
                        // player mid-download just drops the later updates.
                        if (!d.isShowing()) return;
                        buffering.setText(pct >= 0 ? "⏳ دریافت ویدیو: " + SyveroTheme.faDigits(pct) + "٪" : "⏳ در حال دریافت ویدیو…");
                    });
                });
                // Runs once the whole file is on disk. The prepared listener turns on looping and
                // starts playback, so the clip repeats until the dialog is closed.
                handler.post(() -> {
                    if (!d.isShowing()) return;
                    buffering.setVisibility(View.GONE);
                    MediaController mc = new MediaController(act);
                    // The controller is anchored to the VideoView, so its play and seek bar
                    // appears over the video when tapped.
                    mc.setAnchorView(vv);
                    vv.setMediaController(mc);
                    vv.setVideoPath(local.getAbsolutePath());
                    vv.setOnPreparedListener(mp -> {
                        mp.setLooping(true);
                        vv.start();
                    });
                });
            } catch (Exception e) {
                // On failure the progress label stays visible and shows the exception message
                // instead of the progress.
                handler.post(() -> {
                    if (!d.isShowing()) return;
                    buffering.setText("⚠️ خطا در پخش ویدیو: " + e.getMessage());
                });
            }
        });
    }

    /**
     * ویزارد ساخت لوکس ایجنت‌ها و چت‌روم‌های گروهی.
     */
    public static void showLuxuryCreateWizard(Activity act, SyveroTheme theme, ExecutorService service, Handler handler, List<LocalReplicaDb.AgentRow> agents, boolean openGroups, AgentCreatedCallback callback) {
        // Builds the creation dialog for a single agent or a multi-agent group. openGroups picks
        // the starting template. refreshWiz redraws the template, avatar icon, peer-template and
        // schedule chips from the one-element state arrays.
        ScrollView sc = new ScrollView(act);
        LinearLayout ly = new LinearLayout(act);
        ly.setOrientation(LinearLayout.VERTICAL);
        ly.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        ly.setPadding(theme.dp(18), theme.dp(16), theme.dp(18), theme.dp(14));
        ly.setBackgroundColor(theme.surface);

        ly.addView(theme.label(act, "✨ ساخت ربات خودآموز یا گروه چندرباته", 17, theme.ink, true));
        TextView introLbl = theme.label(act, "با قابلیت الگوبرداری از ایجنت‌های موفق، زمان‌بندی اسلات تهران و ۳۸ ابزار اجرایی", 12, theme.muted, false);
        introLbl.setPadding(0, theme.dp(4), 0, theme.dp(12));
        ly.addView(introLbl);

        // Selection state
        String[] wKind = {openGroups ? "group_chat" : "content_channel"};
        String[] wIcon = {openGroups ? "👥" : "📡"};
        String[] wPeer = {""}; // clone peer id
        String[] wSched = {""}; // schedule slots

        // 1. Template Kind chips
        HorizontalScrollView hs = new HorizontalScrollView(act);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(act);
        row.setOrientation(LinearLayout.HORIZONTAL);
        hs.addView(row);
        ly.addView(hs);

        // 2. Avatar Icons
        HorizontalScrollView chosenHs = new HorizontalScrollView(act);
        chosenHs.setHorizontalScrollBarEnabled(false);
        LinearLayout chosenRow = new LinearLayout(act);
        chosenRow.setOrientation(LinearLayout.HORIZONTAL);
        chosenHs.addView(chosenRow);
        LinearLayout.LayoutParams chp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chp.topMargin = theme.dp(10);
        chosenHs.setLayoutParams(chp);
        ly.addView(chosenHs);

        // 3. Inputs
        EditText etName = styledInput(act, theme, "نام ایجنت یا گروه (مثلاً: رادار اخبار مسکو) *", false);
        LinearLayout.LayoutParams inP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inP.topMargin = theme.dp(10);
        ly.addView(etName, inP);

        EditText etRole = styledInput(act, theme, "عنوان کوتاه نقش و تخصص", false);
        // The role text is prefilled for the starting template. It is replaced by the template's
        // default role every time a kind chip is tapped.
        etRole.setText(openGroups ? "گروه کاری چندرباته با هماهنگی @mention" : "رصد هوشمند، نویسندگی و تولید محتوای کانال");
        LinearLayout.LayoutParams inP2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inP2.topMargin = theme.dp(8);
        ly.addView(etRole, inP2);

        // 4. Clone Peer Agent & Automated Schedule selection
        LinearLayout cSelCard = new LinearLayout(act);
        cSelCard.setOrientation(LinearLayout.VERTICAL);
        cSelCard.setPadding(0, theme.dp(10), 0, 0);
        cSelCard.addView(theme.label(act, "🧬 الگوبرداری تجربه از ایجنت همکار (اختیاری):", 13, theme.accent, true));
        HorizontalScrollView phs = new HorizontalScrollView(act);
        phs.setHorizontalScrollBarEnabled(false);
        LinearLayout prow = new LinearLayout(act);
        prow.setOrientation(LinearLayout.HORIZONTAL);
        prow.setPadding(0, theme.dp(6), 0, 0);
        phs.addView(prow);
        cSelCard.addView(phs);

        cSelCard.addView(theme.label(act, "⏰ ساعت‌های اجرای خودکار به وقت تهران:", 13, theme.ink, true));
        HorizontalScrollView shs = new HorizontalScrollView(act);
        shs.setHorizontalScrollBarEnabled(false);
        LinearLayout srow = new LinearLayout(act);
        srow.setOrientation(LinearLayout.HORIZONTAL);
        srow.setPadding(0, theme.dp(6), 0, 0);
        shs.addView(srow);
        cSelCard.addView(shs);
        ly.addView(cSelCard);

        // 5. Group selection settings (when group_chat template is picked)
        LinearLayout grCard = new LinearLayout(act);
        grCard.setOrientation(LinearLayout.VERTICAL);
        grCard.setPadding(0, theme.dp(10), 0, 0);
        grCard.addView(theme.label(act, "👥 انتخاب ربات‌های عضو این گروه (حداقل ۲ مورد):", 13, theme.ink, true));
        // Adds one checkbox per non-group agent, tagged with the agent id that is later sent as a
        // member id. Group rows are skipped, so a group cannot contain a group.
        List<CheckBox> grCheckboxes = new ArrayList<>();
        if (agents != null) {
            for (LocalReplicaDb.AgentRow ag : agents) {
                if (ag.isGroup) continue;
                CheckBox cb = new CheckBox(act);
                cb.setText(ag.icon + " " + ag.name);
                cb.setTextColor(theme.ink);
                cb.setTag(ag.id);
                // The main and ops agents start ticked, which already meets the two-member minimum
                // when both are in the list.
                if ("agent-main-debian".equals(ag.id) || "agent-ops".equals(ag.id)) {
                    cb.setChecked(true);
                }
                grCheckboxes.add(cb);
                grCard.addView(cb);
            }
        }
        ly.addView(grCard);

        // 6. Immutable Rules brain instruction
        EditText etRules = styledInput(act, theme, "قوانین دائمی، کانال‌های منبع (@...)، لحن و خروجی…", true);
        LinearLayout.LayoutParams rP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rP.topMargin = theme.dp(10);
        ly.addView(etRules, rP);

        // Redraws the chip rows and section visibility from the current selection
        Runnable refreshWiz = new Runnable() {
            @Override public void run() {
                boolean isG = "group_chat".equals(wKind[0]);
                cSelCard.setVisibility(isG ? View.GONE : View.VISIBLE);
                grCard.setVisibility(isG ? View.VISIBLE : View.GONE);

                // Draw Kind Chips
                row.removeAllViews();
                // Each row holds the template id sent to the server, the chip label, the default
                // avatar icon and the default role text.
                String[][] kinds = {
                    {"content_channel", "📡 خبرنگار کانال", "📡", "رصد هوشمند، نویسندگی و تولید محتوای کانال"},
                    {"flow_3d_video", "🎬 استودیو سه‌بعدی", "🎬", "کارگردان انیمیشن سه‌بعدی و ریلز"},
                    {"motion_studio", "🎞️ موشن‌گرافیک", "🎨", "کارگردان موشن‌گرافیک Remotion و تیزر"},
                    {"specialist_chat", "🤖 دستیار خودآموز", "🤖", "متخصص هوشمند اختصاصی با حافظهٔ دائمی"},
                    {"group_chat", "👥 گروه چندرباته", "👥", "گروه کاری چندرباته با هماهنگی @mention"}
                };
                for (String[] k : kinds) {
                    boolean sel = k[0].equals(wKind[0]);
                    TextView p = pill(act, theme, k[1], sel);
                    // Choosing a template also resets the icon and role to that template's
                    // defaults, overwriting any icon picked or role typed before.
                    p.setOnClickListener(v -> {
                        wKind[0] = k[0];
                        wIcon[0] = k[2];
                        etRole.setText(k[3]);
                        run();
                    });
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMarginEnd(theme.dp(6));
                    row.addView(p, lp);
                }

                // Draw Icons
                chosenRow.removeAllViews();
                String[] icons = {"📡", "🎬", "🎨", "🐱", "🇷🇺", "🤖", "👥", "🚀", "🏦", "👑"};
                for (String ic : icons) {
                    boolean sel = ic.equals(wIcon[0]);
                    TextView p = pill(act, theme, ic, sel);
                    p.setOnClickListener(v -> {
                        wIcon[0] = ic;
                        run();
                    });
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMarginEnd(theme.dp(6));
                    chosenRow.addView(p, lp);
                }

                // Draw Clone Peers
                prow.removeAllViews();
                // The empty id means no peer template. While it stays selected, no clone_peer
                // request is sent after creation.
                String[][] peers = {
                    {"", "بدون الگو"},
                    {"agent-russia-farsi", "🇷🇺 روسیه فارسی"},
                    {"agent-tom-jerry-abadan", "🐱 تام و جری آبادانی"},
                    {"agent-main-debian", "👑 مدیر کل S17"}
                };
                for (String[] pr : peers) {
                    boolean sel = pr[0].equals(wPeer[0]);
                    TextView p = pill(act, theme, pr[1], sel);
                    p.setOnClickListener(v -> {
                        wPeer[0] = pr[0];
                        run();
                    });
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMarginEnd(theme.dp(6));
                    prow.addView(p, lp);
                }

                // Draw Tehran Schedules
                srow.removeAllViews();
                // The first column is the schedule spec sent to the server. The empty spec means
                // manual, which sends autopilot_enabled as false and skips set_schedule.
                String[][] sch = {
                    {"", "دستی"},
                    {"Slots 08:00,14:00,20:00", "⏰ ۰۸، ۱۴، ۲۰ تهران"},
                    {"Slots 00:01,04:01,08:01,12:01,16:01,20:01", "🔥 ۶ نوبت شبانه‌روز"},
                    {"Every 2h", "⚡ هر ۲ ساعت"}
                };
                for (String[] s : sch) {
                    boolean sel = s[0].equals(wSched[0]);
                    TextView p = pill(act, theme, s[1], sel);
                    p.setOnClickListener(v -> {
                        wSched[0] = s[0];
                        run();
                    });
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMarginEnd(theme.dp(6));
                    srow.addView(p, lp);
                }
            }
        };
        // First draw, so the dialog opens with the starting selection already highlighted.
        refreshWiz.run();

        sc.addView(ly);
        // The positive button gets a null listener so the builder still creates it. The real
        // handler is attached in onShow.
        AlertDialog wDialog = new AlertDialog.Builder(act)
            .setView(sc)
            .setNegativeButton("انصراف", null)
            .setPositiveButton("✨ ساخت و ورود به چت", null) // listener is replaced in onShow so the dialog stays open on validation errors
            .create();

        // getButton returns the button only after the dialog is shown, so the click handler is set
        // here. Replacing it this way stops the automatic dismiss, so a failed check keeps the
        // form open.
        wDialog.setOnShowListener(di -> {
            Button posBtn = wDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            posBtn.setOnClickListener(v -> {
                String nameInp = etName.getText() == null ? "" : etName.getText().toString().trim();
                // A name shorter than two characters after trimming is rejected before any request
                // is sent.
                if (nameInp.length() < 2) {
                    Toast.makeText(act, "لطفاً یک نام معتبر (حداقل ۲ حرف) وارد کنید.", Toast.LENGTH_SHORT).show();
                    return;
                }
                String kindInp = wKind[0];
                boolean isG = "group_chat".equals(kindInp);
                JSONArray memberArr = new JSONArray();
                // For a group, the ticked checkbox tags become member ids. Fewer than two ticked
                // boxes stop with a toast, and the dialog stays open.
                if (isG) {
                    for (CheckBox cb : grCheckboxes) {
                        if (cb.isChecked()) {
                            memberArr.put(String.valueOf(cb.getTag()));
                        }
                    }
                    if (memberArr.length() < 2) {
                        Toast.makeText(act, "برای گروه چندرباته حداقل ۲ عضو را تیک بزنید.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                String inpRules = etRules.getText() == null ? "" : etRules.getText().toString().trim();
                // The motion template gets a default rule text when the box is empty and is then
                // sent as specialist_chat, so the request never carries motion_studio. wKind
                // itself keeps the motion id.
                if ("motion_studio".equals(wKind[0]) && inpRules.isEmpty()) {
                    inpRules = "ساخت ریلزهای موشن‌گرافیک ۱۰۸۰×۱۹۲۰ با Remotion + GSAP، فونت وزیرمتن، صدای فارسی و کنترل کیفیت SeeCut.";
                }
                if ("motion_studio".equals(wKind[0])) kindInp = "specialist_chat";

                // Final copies are needed because inpRules and kindInp are reassigned above, and
                // the lambda can capture only effectively final locals.
                String fInpRules = inpRules;
                String fKindInp = kindInp;
                
                // The button stays disabled until the request ends, which blocks a second create
                // from a double tap. Success dismisses the dialog and failure re-enables the
                // button.
                posBtn.setEnabled(false);
                posBtn.setText("⏳ در حال ساخت…");

                service.execute(() -> {
                    try {
                        // The same text goes into style_rules and system_prompt. autopilot_enabled
                        // is true only for a single agent with a schedule chosen.
                        JSONObject postBody = new JSONObject()
                            .put("name", nameInp)
                            .put("role_title", etRole.getText() == null ? "" : etRole.getText().toString().trim())
                            .put("template_kind", fKindInp)
                            .put("avatar_icon", wIcon[0])
                            .put("style_rules", fInpRules)
                            .put("system_prompt", fInpRules)
                            .put("autopilot_enabled", !isG && !wSched[0].isEmpty());
                        if (isG) postBody.put("member_ids", memberArr);

                        // The follow-up steps run in order on the same worker thread after this
                        // call returns: optional peer clone, optional schedule, then a roster
                        // refresh.
                        String createdId = SyveroStudioApi.createAgentOrGroup(act, postBody);
                        
                        // If not a group, apply post-creation brain clone/schedule features
                        if (!isG && !createdId.isEmpty()) {
                            // Each follow-up has its own try block that swallows errors, so a
                            // failed clone or schedule still lets creation finish and the dialog
                            // close.
                            if (!wPeer[0].isEmpty()) {
                                try {
                                    JSONObject peerB = new JSONObject()
                                        .put("agent_id", createdId)
                                        .put("op", "clone_peer")
                                        .put("peer_agent_id", wPeer[0]);
                                    SyveroStudioApi.applyStudioTeach(act, peerB);
                                } catch (Exception ignored) {}
                            }
                            if (!wSched[0].isEmpty()) {
                                try {
                                    JSONObject sB = new JSONObject()
                                        .put("agent_id", createdId)
                                        .put("op", "set_schedule")
                                        .put("schedule_spec", wSched[0]);
                                    SyveroStudioApi.applyStudioTeach(act, sB);
                                } catch (Exception ignored) {}
                            }
                        }

                        // The cached roster is refreshed before the caller is notified, so a host
                        // that redraws its agent list in the callback already sees the new entry.
                        SyveroStudioApi.fetchAndCacheRoster(act);
                        handler.post(() -> {
                            wDialog.dismiss();
                            if (callback != null) {
                                callback.onAgentCreated(createdId, nameInp);
                            }
                        });
                    } catch (Exception e) {
                        // On failure the button is re-enabled with its original text, and the form
                        // stays open for another try.
                        handler.post(() -> {
                            posBtn.setEnabled(true);
                            posBtn.setText("✨ ساخت و ورود به چت");
                            Toast.makeText(act, "خطا در ساخت: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        });
                    }
                });
            });
        });
        wDialog.show();
    }

    /**
     * دیالوگ مغز ایجنت: قوانین دائمی، کپی تجربه از ایجنت همکار و زمان‌بندی اسلات‌ها.
     */
    public static void showAgentBrainDialog(Activity act, SyveroTheme theme, ExecutorService service, Handler handler, String agentId, String agentName) {
        // Builds the teaching dialog for one agent: one-tap peer-template clone, quick schedule
        // chips, a box for adding a permanent rule, and the current rules with delete buttons.
        // Most actions send one teach request and redraw from the returned document; deletes
        // reload instead, and the first load fetches the brain document.
        ScrollView sc = new ScrollView(act);
        LinearLayout ly = new LinearLayout(act);
        ly.setOrientation(LinearLayout.VERTICAL);
        ly.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        ly.setPadding(theme.dp(18), theme.dp(16), theme.dp(18), theme.dp(14));
        ly.setBackgroundColor(theme.surface);
        ly.addView(theme.label(act, "🧠 مغز خودآموز و قوانین «" + agentName + "»", 16, theme.ink, true));

        TextView statusLbl = theme.label(act, "⏳ در حال دریافت قوانین و اسلات‌های زمانی از سرور S17…", 12, theme.accent, false);
        statusLbl.setPadding(0, theme.dp(4), 0, theme.dp(10));
        ly.addView(statusLbl);

        // 1. Accelerated Clone Peer learning
        ly.addView(theme.label(act, "🧬 کپی ۱کلیکی تجربه از ایجنت همکار:", 13, theme.ink, true));
        HorizontalScrollView phs = new HorizontalScrollView(act);
        phs.setHorizontalScrollBarEnabled(false);
        LinearLayout prow = new LinearLayout(act);
        prow.setOrientation(LinearLayout.HORIZONTAL);
        prow.setPadding(0, theme.dp(6), 0, theme.dp(10));
        phs.addView(prow);
        ly.addView(phs);

        // 2. Schedule Slots configuration
        ly.addView(theme.label(act, "⏰ تنظیم سریع زمان‌بندی تهران:", 13, theme.ink, true));
        HorizontalScrollView shs = new HorizontalScrollView(act);
        shs.setHorizontalScrollBarEnabled(false);
        LinearLayout srow = new LinearLayout(act);
        srow.setOrientation(LinearLayout.HORIZONTAL);
        srow.setPadding(0, theme.dp(6), 0, theme.dp(10));
        shs.addView(srow);
        ly.addView(shs);

        // 3. Direct Rule injection text box
        EditText etRuleInject = styledInput(act, theme, "قانون جدید، منبع (@channel یا سایت) یا سبک گزارش را بنویسید…", true);
        ly.addView(etRuleInject, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button btnInjectRule = theme.button(act, "+ ثبت دائمی در مغز ایجنت", true);
        LinearLayout.LayoutParams bi = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bi.topMargin = theme.dp(8);
        bi.bottomMargin = theme.dp(12);
        ly.addView(btnInjectRule, bi);

        // 4. Active rules listing
        ly.addView(theme.label(act, "📌 قوانین و آموخته‌های فعال:", 13, theme.ink, true));
        LinearLayout memoriesContainer = new LinearLayout(act);
        memoriesContainer.setOrientation(LinearLayout.VERTICAL);
        memoriesContainer.setPadding(0, theme.dp(6), 0, 0);
        ly.addView(memoriesContainer);

        // A one-slot array lets the delete handlers, which are built inside renderBrain before
        // loadBrainTask exists, still call the reload. It is filled right after loadBrainTask is
        // defined.
        Runnable[] reloadBrain = new Runnable[1];
        // Render retrieved JSONObject
        Consumer<JSONObject> renderBrain = new StudioCommandCenterAgentBrainConsumer(
                statusLbl, memoriesContainer, act, theme, service, agentId, handler, reloadBrain);

        // Fetches the brain document on the executor and renders it. On failure only the status
        // line changes, so any list already drawn stays on screen.
        Runnable loadBrainTask = () -> {
            service.execute(() -> {
                try {
                    JSONObject doc = SyveroStudioApi.fetchAgentBrain(act, agentId);
                    handler.post(() -> {
                        if (act.isFinishing() || act.isDestroyed()) return;
                        renderBrain.accept(doc);
                    });
                } catch (Exception e) {
                    handler.post(() -> statusLbl.setText("⚠️ خطا در بارگذاری حافظه: " + e.getMessage()));
                }
            });
        };
        reloadBrain[0] = loadBrainTask;

        // These peer chips are never highlighted because the dialog keeps no selection; each tap
        // sends one clone_peer request at once.
        String[][] peers = {
            {"agent-russia-farsi", "🇷🇺 الگوی روسیه فارسی"},
            {"agent-tom-jerry-abadan", "🐱 الگوی تام و جری"},
            {"agent-main-debian", "👑 الگوی مدیر کل"}
        };
        for (String[] pr : peers) {
            TextView p = pill(act, theme, pr[1], false);
            p.setOnClickListener(v -> {
                statusLbl.setText("⏳ در حال استخراج و کپی پلی‌بوک همکار…");
                service.execute(() -> {
                    try {
                        JSONObject postBody = new JSONObject()
                            .put("agent_id", agentId)
                            .put("op", "clone_peer")
                            .put("peer_agent_id", pr[0]);
                        JSONObject resp = SyveroStudioApi.applyStudioTeach(act, postBody);
                        // The teach reply replaces the whole view, so a reply without memories
                        // switches the list to the brief or the placeholder.
                        handler.post(() -> renderBrain.accept(resp));
                    } catch (Exception e) {
                        handler.post(() -> statusLbl.setText("⚠️ " + e.getMessage()));
                    }
                });
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(theme.dp(6));
            prow.addView(p, lp);
        }

        // This list has one more option than the create wizard and no manual entry, so a schedule
        // can be changed here but not turned back to manual.
        String[][] schedArr = {
            {"Slots 08:00,14:00,20:00", "⏰ ۰۸، ۱۴، ۲۰ تهران"},
            {"Slots 00:01,04:01,08:01,12:01,16:01,20:01", "🔥 ۶ نوبت شبانه‌روز"},
            {"Every 2h", "⚡ هر ۲ ساعت"},
            {"Every 6h", "🔄 هر ۶ ساعت"}
        };
        for (String[] s : schedArr) {
            TextView p = pill(act, theme, s[1], false);
            p.setOnClickListener(v -> {
                statusLbl.setText("⏳ در حال ثبت زمان‌بندی تهران روی S17…");
                service.execute(() -> {
                    try {
                        JSONObject postBody = new JSONObject()
                            .put("agent_id", agentId)
                            .put("op", "set_schedule")
                            .put("schedule_spec", s[0]);
                        JSONObject resp = SyveroStudioApi.applyStudioTeach(act, postBody);
                        handler.post(() -> renderBrain.accept(resp));
                    } catch (Exception e) {
                        handler.post(() -> statusLbl.setText("⚠️ " + e.getMessage()));
                    }
                });
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(theme.dp(6));
            srow.addView(p, lp);
        }

        // Action button listener
        btnInjectRule.setOnClickListener(bi2 -> {
            String rTxt = etRuleInject.getText() == null ? "" : etRuleInject.getText().toString().trim();
            // Inputs shorter than two characters are ignored without a message. The box is cleared
            // before the request is sent.
            if (rTxt.length() < 2) return;
            etRuleInject.setText("");
            statusLbl.setText("⏳ در حال ذخیرهٔ قانون جدید در حافظهٔ دائمی…");
            service.execute(() -> {
                try {
                    JSONObject postBody = new JSONObject()
                        .put("agent_id", agentId)
                        .put("op", "add_rule")
                        .put("rule_text", rTxt);
                    JSONObject resp = SyveroStudioApi.applyStudioTeach(act, postBody);
                    handler.post(() -> renderBrain.accept(resp));
                } catch (Exception e) {
                    handler.post(() -> statusLbl.setText("⚠️ " + e.getMessage()));
                }
            });
        });

        sc.addView(ly);
        new AlertDialog.Builder(act).setView(sc).setNegativeButton("بستن", null).show();
        // Started after the dialog is shown, so the waiting text in statusLbl stays visible until
        // the document arrives.
        loadBrainTask.run();
    }

    /**
     * برگهٔ ابزارهای سریع تولید ویدیو درون یک گفتگو.
     */
    public static void showQuickStudioLaunchSheet(Activity act, SyveroTheme theme, ExecutorService service, Handler handler, String agentId, String convId, Runnable onLaunched) {
        // Builds a small sheet for starting a production inside one conversation: one button per
        // kind, each sending the typed title with the agent and conversation ids. The sheet closes
        // at once, and onLaunched runs only after the server accepts the request.
        LinearLayout ly = new LinearLayout(act);
        ly.setOrientation(LinearLayout.VERTICAL);
        ly.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        ly.setPadding(theme.dp(18), theme.dp(16), theme.dp(18), theme.dp(12));
        ly.setBackgroundColor(theme.surface);

        ly.addView(theme.label(act, "🎬 ابزارهای سریع تولید ویدیو در این گفتگو", 16, theme.ink, true));

        EditText etTitle = styledInput(act, theme, "تیتر موشن‌گرافیک، موضوع اپیزود یا لینک سایت…", false);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.topMargin = theme.dp(10);
        tp.bottomMargin = theme.dp(10);
        ly.addView(etTitle, tp);

        // Created before the buttons so their listeners can dismiss it. It is shown only after
        // every button has been added.
        AlertDialog qDlg = new AlertDialog.Builder(act).setView(ly).setNegativeButton("بستن", null).create();

        String[][] ops = {
            {"motion_reel", "🎞️ ساخت ریلز موشن‌گرافیک ۶۰fps (Remotion + GSAP)"},
            {"previs_3d", "🧊 پیش‌تولید سه‌بعدی Blender 5.0 + دو ریلز هم‌زمان (یک تیر و دو نشان)"},
            {"evidence_broll", "📸 ساخت کلیپ مستند واقعی وب (Evidence B-Roll)"},
            {"3d_episode", "🐱 ساخت اپیزود سه‌بعدی وایرال با تایید صدای Whisper"}
        };

        for (String[] op : ops) {
            // Only the motion_reel button uses the primary style.
            Button b = theme.button(act, op[1], "motion_reel".equals(op[0]));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bp.bottomMargin = theme.dp(8);
            b.setOnClickListener(v -> {
                // The text is read before the sheet is dismissed, on the main thread.
                String typed = etTitle.getText() == null ? "" : etTitle.getText().toString().trim();
                qDlg.dismiss();
                Toast.makeText(act, "⏳ دستور تولید ویدیو به استودیو S17 ارسال شد…", Toast.LENGTH_SHORT).show();
                service.execute(() -> {
                    try {
                        // An empty title is replaced by a fixed default. Text starting with http
                        // is also sent as url; otherwise a fixed site address is sent.
                        JSONObject body = new JSONObject()
                            .put("kind", op[0])
                            .put("agent_id", agentId)
                            .put("conversation_id", convId)
                            .put("title", typed.isEmpty() ? "تولید اختصاصی استودیو وزین" : typed)
                            .put("url", typed.startsWith("http") ? typed : "https://apps.example");
                        // The reply is not used; success only runs onLaunched on the main thread.
                        SyveroStudioApi.launchStudioProduction(act, body);
                        handler.post(() -> {
                            if (onLaunched != null) onLaunched.run();
                        });
                    } catch (Exception e) {
                        handler.post(() -> Toast.makeText(act, "خطا: " + e.getMessage(), Toast.LENGTH_LONG).show());
                    }
                });
            });
            ly.addView(b, bp);
        }
        qDlg.show();
    }

    /**
     * برگهٔ گروه‌های کاربری (RBAC)، مدل پیش‌فرض ایجنت برنامه‌نویس و اعتبار OpenAI.
     */
    public static void showUserGroupsAndCreditDialog(Activity act, SyveroTheme theme, ExecutorService service, Handler handler, Runnable onChanged) {
        // Builds a bottom-sheet dialog for user groups and credit. It draws first from the cached
        // RBAC summary, then fetches the live groups document and redraws. Save and assign send
        // changes whose replies go through the same renderer, and onChanged runs after each
        // successful fetch or change.
        ScrollView sc = new ScrollView(act);
        LinearLayout ly = new LinearLayout(act);
        ly.setOrientation(LinearLayout.VERTICAL);
        ly.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        ly.setPadding(theme.dp(18), theme.dp(16), theme.dp(18), theme.dp(18));
        ly.setBackgroundColor(theme.surface);

        // The cached summary fills the banner at once. Every optString has a fallback, so a
        // summary with missing fields still gives a full text.
        JSONObject rbac = SyveroStudioApi.getCachedRbacSummary(act);

        // 1. Credit & active group summary banner
        LinearLayout hero = new LinearLayout(act);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setPadding(theme.dp(14), theme.dp(14), theme.dp(14), theme.dp(14));
        hero.setBackground(theme.heroBannerBg(18));
        hero.addView(theme.label(act, "👑 گروه مدیریت، انتخاب مدل و اعتبار ۲۰۰ دلاری OpenAI", 15, Color.WHITE, true));
        TextView summaryLbl = theme.label(act, "• گروه فعال: " + rbac.optString("ug_name", "👑 گروه مدیریت")
                + "\n• اعتبار باقی‌مانده OpenAI: $" + rbac.optString("remaining_usd", "198.63")
                + " از $" + rbac.optString("total_grant_usd", "200.00")
                + " (مصرف کل: $" + rbac.optString("spent_usd", "1.37")
                + ")\n• روتین‌های ۲۴/۷ خودکار: $0.00 (محافظت کامل از اعتبار)\n• سیاست انتشار تلگرام: انحصاری از @example_publisher_bot (ویدیو در تلگرام مسدود)",
                12, Color.parseColor("#D1FAF0"), false);
        summaryLbl.setPadding(0, theme.dp(6), 0, 0);
        hero.addView(summaryLbl);
        ly.addView(hero, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 2. Default model of the programmer agent
        TextView modelHdr = theme.label(act, "💻 مدل پیش‌فرض ایجنت برنامه‌نویس (Programmer):", 14, theme.ink, true);
        modelHdr.setPadding(0, theme.dp(14), 0, theme.dp(6));
        ly.addView(modelHdr);
        HorizontalScrollView mhs = new HorizontalScrollView(act);
        mhs.setHorizontalScrollBarEnabled(false);
        LinearLayout mrow = new LinearLayout(act);
        mrow.setOrientation(LinearLayout.HORIZONTAL);
        mhs.addView(mrow);
        ly.addView(mhs);
        // The first column is the model id sent to the server and the second the label. The first
        // id is highlighted and the highlight never moves, because taps do not redraw the row.
        String[][] models = {
            {"gpt-5.3-codex", "🧠 GPT-5.3 Codex"},
            {"gpt-5.4", "🚀 GPT-5.4"},
            {"gpt-5.2-pro", "💎 GPT-5.2 Pro"},
            {"o3", "🔬 OpenAI o3"},
            {"syvero-free-council", "🆓 Free Council ($0)"}
        };
        for (String[] m : models) {
            TextView p = pill(act, theme, m[1], "gpt-5.3-codex".equals(m[0]));
            p.setOnClickListener(v -> {
                Toast.makeText(act, "⏳ در حال تنظیم " + m[1] + " برای ایجنت برنامه‌نویس…", Toast.LENGTH_SHORT).show();
                service.execute(() -> {
                    try {
                        // The target agent id is fixed, so these chips only change the programmer
                        // agent's model.
                        SyveroStudioApi.updateAgentModel(act, "agent-programmer", m[0]);
                        handler.post(() -> {
                            Toast.makeText(act, "✅ مدل ایجنت برنامه‌نویس روی " + m[1] + " تنظیم شد", Toast.LENGTH_SHORT).show();
                            if (onChanged != null) onChanged.run();
                        });
                    } catch (Exception e) {
                        handler.post(() -> Toast.makeText(act, "خطا: " + e.getMessage(), Toast.LENGTH_LONG).show());
                    }
                });
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(theme.dp(6));
            mrow.addView(p, lp);
        }

        // 3. Defined user groups list
        TextView groupsHdr = theme.label(act, "👥 گروه‌های کاربری تعریف‌شده (RBAC):", 14, theme.ink, true);
        groupsHdr.setPadding(0, theme.dp(14), 0, theme.dp(6));
        ly.addView(groupsHdr);
        LinearLayout groupsBox = new LinearLayout(act);
        groupsBox.setOrientation(LinearLayout.VERTICAL);
        groupsBox.addView(theme.label(act, "⏳ در حال دریافت فهرست گروه‌ها و اعضا از S17…", 12, theme.muted, false));
        ly.addView(groupsBox);

        // 4. Create or edit a user group
        TextView editHdr = theme.label(act, "➕ ساخت یا ویرایش گروه کاربری:", 14, theme.ink, true);
        editHdr.setPadding(0, theme.dp(14), 0, theme.dp(6));
        ly.addView(editHdr);
        // Filled by tapping a group card, or typed for a new group. The id is lowercased before it
        // is sent.
        EditText etGroupId = styledInput(act, theme, "شناسه انگلیسی گروه (مثلاً dev_team)", false);
        ly.addView(etGroupId);
        EditText etGroupTitle = styledInput(act, theme, "نام فارسی گروه (مثلاً تیم برنامه‌نویسان)", false);
        LinearLayout.LayoutParams gtp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gtp.topMargin = theme.dp(7);
        ly.addView(etGroupTitle, gtp);
        CheckBox cbModels = new CheckBox(act);
        cbModels.setText("مجوز انتخاب مدل‌های پیشرفته OpenAI (Codex / GPT-5.4 / o3)");
        cbModels.setTextColor(theme.ink);
        cbModels.setChecked(true);
        ly.addView(cbModels);
        CheckBox cbManage = new CheckBox(act);
        cbManage.setText("مجوز مدیریت گروه‌های کاربری و سقف بودجه (ویژه مدیران)");
        cbManage.setTextColor(theme.ink);
        cbManage.setChecked(false);
        ly.addView(cbManage);
        Button btnSaveGroup = theme.button(act, "💾 ذخیرهٔ گروه کاربری در S17", true);
        LinearLayout.LayoutParams sgp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sgp.topMargin = theme.dp(6);
        ly.addView(btnSaveGroup, sgp);

        // 5. Assign a member to a user group
        TextView assignHdr = theme.label(act, "🔑 اختصاص وزین‌آیدی به گروه کاربری:", 14, theme.ink, true);
        assignHdr.setPadding(0, theme.dp(14), 0, theme.dp(6));
        ly.addView(assignHdr);
        EditText etMember = styledInput(act, theme, "وزین آیدی عضو (VZ-...)", false);
        ly.addView(etMember);
        // Starts with the management id, and tapping a group card replaces it with that group's
        // id.
        EditText etTargetGroup = styledInput(act, theme, "شناسه گروه مقصد (management / pro_operators / standard_users)", false);
        etTargetGroup.setText("management");
        LinearLayout.LayoutParams tgp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tgp.topMargin = theme.dp(7);
        ly.addView(etTargetGroup, tgp);
        Button btnAssign = theme.button(act, "👤 ثبت عضو در گروه کاربری", false);
        LinearLayout.LayoutParams asp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        asp.topMargin = theme.dp(6);
        ly.addView(btnAssign, asp);

        // Render retrieved groups document
        Consumer<JSONObject> renderGroups = new StudioCommandCenterUserGroupsCreditConsumer(
                summaryLbl, groupsBox, act, theme, etGroupId, etGroupTitle, cbModels, cbManage, etTargetGroup);

        // If the cache holds a groups document, it is rendered first so the list appears before
        // the live fetch finishes.
        if (rbac.has("cached_doc")) {
            renderGroups.accept(rbac.optJSONObject("cached_doc"));
        }

        // A successful load also runs onChanged, so the host is told even when the data was only
        // reloaded.
        Runnable loadGroups = () -> service.execute(() -> {
            try {
                JSONObject doc = SyveroStudioApi.fetchUserGroups(act);
                handler.post(() -> {
                    if (act.isFinishing() || act.isDestroyed()) return;
                    renderGroups.accept(doc);
                    if (onChanged != null) onChanged.run();
                });
            } catch (Exception e) {
                handler.post(() -> Toast.makeText(act, "خطا در دریافت گروه‌های کاربری: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        });

        btnSaveGroup.setOnClickListener(new StudioCommandCenterUserGroupsClickListener(
                etGroupId, etGroupTitle, act, cbModels, cbManage, service, handler, renderGroups, onChanged));

        btnAssign.setOnClickListener(v -> {
            String member = etMember.getText() == null ? "" : etMember.getText().toString().trim();
            String target = etTargetGroup.getText() != null ? etTargetGroup.getText().toString().trim() : "";
            if (member.isEmpty() || target.isEmpty()) {
                Toast.makeText(act, "وزین آیدی و شناسه گروه مقصد را وارد کنید", Toast.LENGTH_SHORT).show();
                return;
            }
            service.execute(() -> {
                try {
                    // The member id is sent as both subject and display name. The target group id
                    // is lowercased the same way as on save.
                    JSONObject resp = SyveroStudioApi.mutateUserGroups(act, new JSONObject()
                        .put("action", "assign_member")
                        .put("subject", member)
                        .put("display_name", member)
                        .put("group_id", target.toLowerCase(Locale.ROOT)));
                    handler.post(() -> {
                        etMember.setText("");
                        Toast.makeText(act, "✅ عضو به گروه «" + target + "» اختصاص یافت", Toast.LENGTH_SHORT).show();
                        renderGroups.accept(resp);
                        if (onChanged != null) onChanged.run();
                    });
                } catch (Exception e) {
                    handler.post(() -> Toast.makeText(act, "خطا در ثبت عضو: " + e.getMessage(), Toast.LENGTH_LONG).show());
                }
            });
        });

        // A plain dialog without a title. Its close button is added to the scroll content, so it
        // scrolls with the form.
        Dialog dlg = new Dialog(act);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Button btnClose = theme.button(act, "بستن پنجره", false);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.topMargin = theme.dp(12);
        btnClose.setOnClickListener(v -> dlg.dismiss());
        ly.addView(btnClose, clp);
        sc.addView(ly);

        // Bottom sheet container, 84% of screen height
        LinearLayout sheet = new LinearLayout(act);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackground(theme.rounded(theme.surface, 24, Math.max(1, theme.dp(1)), theme.line));
        // The sheet has a fixed height of 84% of the screen; for example, a 2400-pixel-tall
        // display gives a 2016-pixel sheet. The scroll view inside handles any overflow.
        int sheetH = (int) (act.getResources().getDisplayMetrics().heightPixels * 0.84f);
        sheet.addView(sc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sheetH));
        dlg.setContentView(sheet);
        Window w = dlg.getWindow();
        if (w != null) {
            // The transparent window background lets the sheet's rounded corners show, and gravity
            // BOTTOM pins it to the lower edge at full width.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            w.setGravity(Gravity.BOTTOM);
        }
        dlg.show();
        // The live fetch starts after the dialog is shown and replaces the cached view when it
        // returns.
        loadGroups.run();
    }

    /**
     * Renders a brain document into the status line and the memories list; called by
     * StudioCommandCenterAgentBrainConsumer.
     */
    static void renderAgentBrain(TextView statusLbl, LinearLayout memoriesContainer, Activity act, SyveroTheme theme,
            ExecutorService service, String agentId, Handler handler, Runnable[] reloadBrain, JSONObject doc) {
        String ntc = doc.optString("notice", "");
        JSONArray rts = doc.optJSONArray("routines");
        String routInfo = "⏰ بدون روتین خودکار";
        // Only the first routine is shown. An empty array, or a first entry that is not an
        // object, shows the no-routine text.
        if (rts != null && rts.length() > 0 && rts.optJSONObject(0) != null) {
            routInfo = "⏰ زمان‌بندی فعال: " + rts.optJSONObject(0).optString("schedule_spec", "");
        }
        statusLbl.setText((ntc.isEmpty() ? "" : "✅ " + ntc + "\n") + routInfo);

        memoriesContainer.removeAllViews();
        JSONArray mems = doc.optJSONArray("memories");
        // With no memories, the markdown brief is shown instead, or a placeholder when the
        // brief is empty too.
        if (mems != null && mems.length() > 0) {
            for (int i = 0; i < mems.length(); i++) {
                JSONObject mm = mems.optJSONObject(i);
                if (mm == null) continue;
                String mid = mm.optString("id", "");
                String mval = mm.optString("value", "");

                LinearLayout mrow = new LinearLayout(act);
                mrow.setOrientation(LinearLayout.HORIZONTAL);
                mrow.setGravity(Gravity.CENTER_VERTICAL);
                mrow.setPadding(theme.dp(10), theme.dp(8), theme.dp(10), theme.dp(8));
                // Math.max keeps the border at least one pixel even where 1dp rounds down to
                // zero.
                mrow.setBackground(theme.rounded(theme.surfaceAlt, 12, Math.max(1, theme.dp(1)), theme.line));
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rp.bottomMargin = theme.dp(6);
                mrow.setLayoutParams(rp);

                TextView mText = theme.label(act, "• " + mval, 13, theme.ink, false);
                mrow.addView(mText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                TextView dLbl = theme.label(act, "✕", 13, theme.danger, true);
                dLbl.setPadding(theme.dp(8), theme.dp(4), theme.dp(4), theme.dp(4));
                // Delete sends delete_memory with this row's id, then reloads the whole
                // document instead of rendering the reply. Failures are silent and the row
                // stays.
                dLbl.setOnClickListener(dv -> {
                    service.execute(() -> {
                        try {
                            JSONObject postBody = new JSONObject()
                                .put("agent_id", agentId)
                                .put("op", "delete_memory")
                                .put("memory_id", mid);
                            SyveroStudioApi.applyStudioTeach(act, postBody);
                            handler.post(() -> {
                                if (reloadBrain[0] != null) reloadBrain[0].run();
                            });
                        } catch (Exception ignored) {}
                    });
                });
                mrow.addView(dLbl);
                memoriesContainer.addView(mrow);
            }
        } else {
            String md = doc.optString("brief_markdown", "").trim();
            memoriesContainer.addView(theme.label(act, md.isEmpty() ? "هنوز قانون اختصاصی ثبت نشده است." : md, 13, theme.muted, false));
        }
    }

    /**
     * Renders a user-groups document into the summary and the group cards; called by
     * StudioCommandCenterUserGroupsCreditConsumer.
     */
    static void renderUserGroups(TextView summaryLbl, LinearLayout groupsBox, Activity act, SyveroTheme theme,
            EditText etGroupId, EditText etGroupTitle, CheckBox cbModels, CheckBox cbManage, EditText etTargetGroup, JSONObject doc) {
        if (doc == null) return;
        JSONObject ug = doc.optJSONObject("current_user_group");
        JSONObject credit = doc.optJSONObject("openai_credit");
        JSONObject tg = doc.optJSONObject("telegram_channel_policy");
        // Two key names are accepted for the channel policy object, and likewise two for the
        // bot name, with a fixed default last.
        if (tg == null) tg = doc.optJSONObject("telegram_policy");
        summaryLbl.setText("• گروه فعال: "
                + (ug != null
                    ? (ug.optString("badge_icon", "👑") + " " + ug.optString("title_fa", ug.optString("name", "گروه مدیریت"))).trim()
                    : "👑 گروه مدیریت")
                + "\n• اعتبار باقی‌مانده OpenAI: $"
                + (credit != null ? String.format(Locale.US, "%.2f", credit.optDouble("remaining_usd", 198.63)) : "198.63")
                + " از $"
                + (credit != null ? String.format(Locale.US, "%.2f", credit.optDouble("charged_usd", credit.optDouble("total_grant_usd", 200.0))) : "200.00")
                + " (مصرف کل: $"
                + (credit != null ? String.format(Locale.US, "%.4f", credit.optDouble("total_spent_usd", 1.3738)) : "1.3738")
                + " · سقف روزانه: $"
                + (credit != null ? String.format(Locale.US, "%.2f", credit.optDouble("daily_cap_usd", 15.0)) : "15.00")
                + ")\n• روتین‌های ۲۴/۷ خودکار: $0.00 · تلگرام انحصاری: "
                + (tg != null ? tg.optString("exclusive_bot", tg.optString("exclusive_bot_username", "@example_publisher_bot")) : "@example_publisher_bot"));

        groupsBox.removeAllViews();
        JSONArray groups = doc.optJSONArray("groups");
        JSONArray members = doc.optJSONArray("members");
        // Without a groups array the list stays empty after the clear above, even if a list
        // was showing before.
        if (groups == null) return;
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.optJSONObject(i);
            if (g == null) continue;
            LinearLayout gCard = new LinearLayout(act);
            gCard.setOrientation(LinearLayout.VERTICAL);
            gCard.setPadding(theme.dp(12), theme.dp(10), theme.dp(12), theme.dp(10));
            gCard.setBackground(theme.rounded(theme.surfaceAlt, 12, Math.max(1, theme.dp(1)), theme.line));
            LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            gp.bottomMargin = theme.dp(7);
            gCard.setLayoutParams(gp);

            // The group id and the title each try two keys, and the title falls back to the
            // id, so every card gets some label.
            String gid = g.optString("group_id", g.optString("id", ""));
            String gTitle = g.optString("title_fa", g.optString("name", gid));
            String gIcon = g.optString("badge_icon", "👥");
            boolean canSelect = g.optBoolean("can_select_model", false);
            boolean canManage = g.optBoolean("can_manage_groups", false);
            // The members array is scanned once per group, counting entries whose group_id
            // equals this group's id.
            int memberCount = 0;
            if (members != null) {
                for (int j = 0; j < members.length(); j++) {
                    JSONObject mb = members.optJSONObject(j);
                    if (mb != null && gid.equals(mb.optString("group_id", ""))) memberCount++;
                }
            }

            gCard.addView(theme.label(act, gIcon + " " + gTitle + " (" + gid + ")", 14, theme.ink, true));
            gCard.addView(theme.label(act,
                    (canSelect ? "✅ انتخاب مدل باز" : "🔒 مدل قفل روی Free Council")
                    + " · " + (canManage ? "👑 مدیر سیستم" : "کاربر")
                    + " · اعضا: " + SyveroTheme.faDigits(memberCount), 12, theme.muted, false));
            // Tapping a group fills the edit and assign fields
            gCard.setOnClickListener(v -> {
                etGroupId.setText(gid);
                etGroupTitle.setText(gTitle);
                cbModels.setChecked(canSelect);
                cbManage.setChecked(canManage);
                etTargetGroup.setText(gid);
            });
            groupsBox.addView(gCard);
        }
    }

    /**
     * Saves the group typed in the form; called by StudioCommandCenterUserGroupsClickListener.
     */
    static void saveUserGroup(EditText etGroupId, EditText etGroupTitle, Activity act, CheckBox cbModels,
            CheckBox cbManage, ExecutorService service, Handler handler, Consumer<JSONObject> renderGroups, Runnable onChanged, View v) {
        String gid = etGroupId.getText() == null ? "" : etGroupId.getText().toString().trim();
        String gTitle = etGroupTitle.getText() != null ? etGroupTitle.getText().toString().trim() : "";
        if (gid.isEmpty() || gTitle.isEmpty()) {
            Toast.makeText(act, "شناسه و نام فارسی گروه را وارد کنید", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean canSelect = cbModels.isChecked();
        boolean canManage = cbManage.isChecked();
        // The checkbox states were read on the main thread before the worker starts.
        service.execute(() -> {
            try {
                // The id is lowercased with Locale.ROOT so the result does not depend on the
                // device language. can_use_frontier_openai is sent with the same value as
                // can_select_model.
                JSONObject resp = SyveroStudioApi.mutateUserGroups(act, new JSONObject()
                    .put("action", "upsert_group")
                    .put("group_id", gid.toLowerCase(Locale.ROOT))
                    .put("title_fa", gTitle)
                    .put("can_select_model", canSelect)
                    .put("can_use_frontier_openai", canSelect)
                    .put("can_manage_groups", canManage));
                handler.post(() -> {
                    Toast.makeText(act, "✅ گروه کاربری «" + gTitle + "» ذخیره شد", Toast.LENGTH_SHORT).show();
                    renderGroups.accept(resp);
                    if (onChanged != null) onChanged.run();
                });
            } catch (Exception e) {
                handler.post(() -> Toast.makeText(act, "خطا در ذخیرهٔ گروه: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Shared input builder. Multiline inputs show three to five lines and then scroll, while
     * single-line inputs stay on one line. FIRST_STRONG_RTL takes the direction from the first
     * strong character and falls back to right-to-left.
     */
    private static EditText styledInput(Activity act, SyveroTheme theme, String hint, boolean multiline) {
        EditText e = new EditText(act);
        e.setHint(hint);
        e.setHintTextColor(theme.muted);
        e.setTextColor(theme.ink);
        e.setTypeface(theme.regular);
        e.setTextSize(13.5f);
        e.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL);
        
        if (multiline) {
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            e.setMinLines(3);
            e.setMaxLines(5);
        } else {
            e.setSingleLine(true);
        }
        e.setPadding(theme.dp(13), theme.dp(10), theme.dp(13), theme.dp(10));
        e.setBackground(theme.rounded(theme.bg, 14, Math.max(1, theme.dp(1)), theme.line));
        return e;
    }

    /**
     * Decodes a file into a bitmap whose larger side is at most maxDim, using a power-of-two
     * sample size. Returns null for a missing file or on any exception.
     */
    private static Bitmap decodeThumb(File f, int maxDim) {
        if (f == null || !f.isFile()) return null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the image size and allocates no pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            // sample doubles until the larger side fits. For 1080×1920 with maxDim 640, 1920/1 and
            // 1920/2 are over 640 but 1920/4 is 480, so sample is 4 and the bitmap is about
            // 270×480. If the size could not be read, both sides stay -1 and sample stays 1.
            int sample = 1;
            int largest = Math.max(o.outWidth, o.outHeight);
            while (largest / sample > maxDim) sample *= 2;
            
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // The second pass decodes the pixels at the chosen sample size; decodeFile returns
            // null for a file it cannot decode.
            o2.inSampleSize = sample;
            return BitmapFactory.decodeFile(f.getAbsolutePath(), o2);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Chip builder used by every selection row. Active chips get bold text, button ink and an
     * accent gradient, and inactive ones get regular text on the alternate surface. Callers
     * rebuild a row to move the active state.
     */
    private static TextView pill(Activity a, SyveroTheme theme, String text, boolean active) {
        TextView tv = new TextView(a);
        tv.setText(text);
        tv.setTextSize(12f);
        tv.setTypeface(active ? theme.bold : theme.regular);
        tv.setTextColor(active ? theme.buttonInk : theme.ink);
        tv.setPadding(theme.dp(12), theme.dp(7), theme.dp(12), theme.dp(7));
        if (active) {
            tv.setBackground(theme.gradientRounded(theme.accentDark, theme.accent, 999, 0, 0));
        } else {
            tv.setBackground(theme.pillBg(theme.surfaceAlt, true));
        }
        return tv;
    }
}
