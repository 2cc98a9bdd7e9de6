/*
 * Resolves a light or dark palette once, from a saved appearance choice or the system night mode,
 * and builds themed Android views and drawables from it. The constructor fixes every color, the
 * display density and two font faces in final fields, so a preference change only shows up in a
 * new instance. Builders such as rounded, ripple, label, button and richAvatar read those fields
 * and convert dp sizes through dp(). formatMarkdown turns chat text into a styled
 * SpannableStringBuilder: it strips markers, handles code fences, headings and bullets line by
 * line, and passes each line to appendInlineMarkdown for bold and inline code.
 */
package online.syvero.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Light/dark palette plus builders for themed views and drawables.
 */
final class SyveroTheme {
    /**
     * True when the night palette was chosen; builders also read it for shadow, ripple, stroke and
     * text-color choices that are not plain palette fields.
     */
    final boolean dark;
    final int bg;
    final int surface;
    final int surfaceAlt;
    final int ink;
    final int muted;
    final int line;
    final int accent;
    final int accentDark;
    final int accent2;
    final int soft;
    final int userBubble;
    final int userBubbleEnd;

    final int userBubbleInk;
    final int userBubbleMuted;
    final int botBubble;
    final int heroStart;
    final int heroMid;
    final int heroEnd;
    final int buttonInk;
    final int danger;
    final int okGreen;
    final int warnAmber;

    /**
     * Pixels per dp, captured once in the constructor; dp() is the only reader.
     */
    private final float density;
    final Typeface regular;
    final Typeface bold;

    SyveroTheme(Context context) {
        // The "appearance"/"theme" preference decides the mode: "dark" forces night, "system"
        // follows the configuration's night bit, and any other stored value, or a missing one once
        // the default applies, selects light.
        SharedPreferences prefs = context.getSharedPreferences("appearance", Context.MODE_PRIVATE);
        String choice = prefs.getString("theme", "system");
        boolean night = "dark".equals(choice)
                || ("system".equals(choice)
                    && (context.getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        dark = night;

        density = context.getResources().getDisplayMetrics().density;
        // Both font faces are loaded here so that label, button and the avatar builders can reuse
        // them without touching resources again.
        regular = context.getResources().getFont(R.font.vazirmatn_regular);
        bold = context.getResources().getFont(R.font.vazirmatn_bold);

        if (night) {
            bg = Color.parseColor("#0A0C10");
            surface = Color.parseColor("#12151C");
            surfaceAlt = Color.parseColor("#1A1F29");
            ink = Color.parseColor("#F3F4F6");
            muted = Color.parseColor("#8B95A5");
            line = Color.parseColor("#212733");

            accent = Color.parseColor("#10B981");
            accentDark = Color.parseColor("#059669");
            accent2 = Color.parseColor("#38BDF8");
            soft = Color.parseColor("#132320");

            userBubble = Color.parseColor("#1D232F");
            userBubbleEnd = Color.parseColor("#1D232F");
            userBubbleInk = Color.parseColor("#F9FAFB");
            userBubbleMuted = Color.parseColor("#9CA3AF");
            botBubble = Color.parseColor("#0A0C10");

            heroStart = Color.parseColor("#0E1117");
            heroMid = Color.parseColor("#12151C");
            heroEnd = Color.parseColor("#12151C");

            buttonInk = Color.parseColor("#FFFFFF");
            danger = Color.parseColor("#F87171");
            okGreen = Color.parseColor("#34D399");
            warnAmber = Color.parseColor("#FBBF24");
        } else {
            bg = Color.parseColor("#F8FAFC");
            surface = Color.parseColor("#FFFFFF");
            surfaceAlt = Color.parseColor("#F1F5F9");
            ink = Color.parseColor("#0F172A");
            muted = Color.parseColor("#64748B");
            line = Color.parseColor("#E2E8F0");

            accent = Color.parseColor("#0D9488");
            accentDark = Color.parseColor("#0F766E");
            accent2 = Color.parseColor("#2563EB");
            soft = Color.parseColor("#ECFDF5");

            userBubble = Color.parseColor("#0F172A");
            userBubbleEnd = Color.parseColor("#1E293B");
            userBubbleInk = Color.parseColor("#FFFFFF");
            userBubbleMuted = Color.parseColor("#CBD5E1");
            botBubble = Color.parseColor("#F8FAFC");

            heroStart = Color.parseColor("#FFFFFF");
            heroMid = Color.parseColor("#FFFFFF");
            heroEnd = Color.parseColor("#FFFFFF");

            buttonInk = Color.parseColor("#FFFFFF");
            danger = Color.parseColor("#DC2626");
            okGreen = Color.parseColor("#059669");
            warnAmber = Color.parseColor("#D97706");
        }
    }

    /**
     * Rounds to the nearest pixel; for example, at density 2.75, dp(18) is round(49.5) = 50 px.
     */
    int dp(int value) {
        return Math.round(value * density);
    }

    /** Capped elevation; on API 28+ the shadow colors are tinted too. */
    void elevate(View view, int dp) {
        // The requested depth is capped at 2 dp in dark mode and 3 dp in light, so elevate(view,
        // 8) in dark mode gives the same result as elevate(view, 2).
        int dpSafe = Math.min(dp, dark ? 2 : 3);
        view.setElevation(dp(dpSafe));
        // Outline shadow colors exist only from API 28; older devices keep the default shadow
        // color at the capped elevation.
        if (Build.VERSION.SDK_INT >= 28) {
            int shadow = dark ? Color.argb(110, 0, 0, 0) : Color.argb(26, 15, 23, 42);
            view.setOutlineAmbientShadowColor(shadow);
            view.setOutlineSpotShadowColor(shadow);
        }
    }

    /** Wraps any drawable in a ripple with a rounded mask. */
    Drawable ripple(Drawable content) {
        return ripple(content, 16);
    }

    Drawable ripple(Drawable content, int cornerDp) {
        // The ripple mask is an opaque rounded rectangle, so the ripple is clipped to the same
        // corner radius as the content; callers pass the content's radius to keep them matched.
        int rippleColor = dark ? Color.argb(36, 255, 255, 255) : Color.argb(24, 15, 23, 42);
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(Color.WHITE);
        mask.setCornerRadius(dp(cornerDp));
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), content, mask);
    }

    /** Tinted icon image view of the given size. */
    ImageView iconView(Context context, int drawable, int sizeDp, int tint) {
        ImageView icon = new ImageView(context);
        icon.setImageResource(drawable);
        icon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        return icon;
    }

    /**
     * Icon button (rounded container + ripple + centered tinted icon).
     *
     * @param framed true for a filled, bordered container; false for a transparent one.
     */
    FrameLayout iconButton(Context context, int drawable, int tint, int buttonDp, int iconDp, boolean framed, View.OnClickListener listener) {
        FrameLayout frame = new FrameLayout(context);
        GradientDrawable bg;
        if (framed) {
            // Radius 999 dp is larger than any button side, so the shape becomes a full pill or
            // circle; the stroke is already in pixels and never drops below 1 px.
            bg = rounded(surfaceAlt, 999, Math.max(1, dp(1)), line);
        } else {
            bg = rounded(Color.TRANSPARENT, 999, 0, 0);
        }
        frame.setBackground(ripple(bg, 999));
        frame.setClickable(true);
        frame.setFocusable(true);
        // With a null listener the frame stays clickable and focusable, so it still shows the
        // ripple but does nothing on tap.
        if (listener != null) frame.setOnClickListener(listener);
        ImageView icon = new ImageView(context);
        icon.setImageResource(drawable);
        icon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(dp(iconDp), dp(iconDp), Gravity.CENTER);
        frame.addView(icon, ip);
        // The layout params are LinearLayout ones, so the button is sized as a square for a
        // LinearLayout parent.
        frame.setLayoutParams(new LinearLayout.LayoutParams(dp(buttonDp), dp(buttonDp)));
        return frame;
    }

    ImageView vectorIcon(Context context, int drawable, int tint, int sizeDp, int paddingDp) {
        ImageView icon = new ImageView(context);
        icon.setImageResource(drawable);
        icon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int pad = dp(paddingDp);
        icon.setPadding(pad, pad, pad, pad);
        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        return icon;
    }

    /** Safely parses a hex color ('#' optional); returns the fallback for blank or invalid values. */
    static int parseHexOrDefault(String hex, int fallback) {
        // Null, empty and whitespace-only input returns the fallback without trying to parse.
        if (hex == null || hex.trim().isEmpty()) return fallback;
        try {
            String value = hex.trim();
            // A value with no leading '#' gets one before parsing, so both prefixed and bare hex
            // strings are accepted; anything Color.parseColor rejects falls to the catch.
            if (!value.startsWith("#")) value = "#" + value;
            return Color.parseColor(value);
        } catch (Exception invalid) {
            return fallback;
        }
    }

    /**
     * Linear mix per RGB channel, with ratio as the share of the second color; for example,
     * channels 0 and 200 at ratio 0.16 give round(32) = 32. Alpha is dropped and the result is
     * always opaque.
     */
    private static int blend(int first, int second, float ratio) {
        float keep = 1f - ratio;
        int red = Math.round(Color.red(first) * keep + Color.red(second) * ratio);
        int green = Math.round(Color.green(first) * keep + Color.green(second) * ratio);
        int blue = Math.round(Color.blue(first) * keep + Color.blue(second) * ratio);
        return Color.rgb(Math.min(255, Math.max(0, red)),
                Math.min(255, Math.max(0, green)),
                Math.min(255, Math.max(0, blue)));
    }

    /**
     * The radius is in dp and converted here, but the stroke width is taken as pixels, which is
     * why callers pass Math.max(1, dp(1)); a stroke of 0 or less adds no border.
     */
    GradientDrawable rounded(int color, int radius, int stroke, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        if (stroke > 0) drawable.setStroke(stroke, strokeColor);
        return drawable;
    }

    GradientDrawable gradientRounded(int start, int end, int radius, int stroke, int strokeColor) {
        // The two colors run diagonally from the top-left to the bottom-right corner.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{start, end});
        drawable.setCornerRadius(dp(radius));
        if (stroke > 0) drawable.setStroke(stroke, strokeColor);
        return drawable;
    }

    GradientDrawable heroBannerBg(int radius) {
        // A radius of 0 or less gives a flat, square surface with no border; any positive radius
        // also gets a 1 dp hairline in the line color.
        if (radius <= 0) {
            return rounded(surface, 0, 0, 0);
        }
        return rounded(surface, radius, Math.max(1, dp(1)), line);
    }

    GradientDrawable glassPillBg(int radius) {
        return rounded(surfaceAlt, radius, Math.max(1, dp(1)), line);
    }

    GradientDrawable cinemaCardBg(int radius) {
        // These card colors are fixed and do not follow the light or dark palette.
        int cardStart = Color.parseColor("#0D1117");
        int cardEnd = Color.parseColor("#161B22");
        int cardStroke = Color.parseColor("#21262D");
        return gradientRounded(cardStart, cardEnd, radius, Math.max(1, dp(1)), cardStroke);
    }

    /** Per-corner speech shape: one bottom corner is tightened. */
    GradientDrawable bubbleBg(boolean user) {
        float bigRadius = dp(18);
        float smallRadius = dp(6);
        GradientDrawable drawable = new GradientDrawable();
        if (user) {
            drawable.setColor(userBubble);
            if (dark) {
                // User bubbles get a border only in dark mode; in light mode the fill alone
                // separates them from the background.
                drawable.setStroke(Math.max(1, dp(1)), line);
            }
            // Radii go in the order top-left, top-right, bottom-right, bottom-left as x/y pairs,
            // so user bubbles tighten the bottom-right corner. These are physical corners and do
            // not flip for right-to-left layouts.
            drawable.setCornerRadii(new float[]{bigRadius, bigRadius, bigRadius, bigRadius,
                    smallRadius, smallRadius, bigRadius, bigRadius});
        } else {
            drawable.setColor(surface);
            drawable.setStroke(Math.max(1, dp(1)), line);
            // Other bubbles use the surface color with a permanent border and tighten the
            // bottom-left corner instead.
            drawable.setCornerRadii(new float[]{bigRadius, bigRadius, bigRadius, bigRadius,
                    bigRadius, bigRadius, smallRadius, smallRadius});
        }
        return drawable;
    }

    GradientDrawable cardBg(int radius) {
        return rounded(surface, radius, Math.max(1, dp(1)), line);
    }

    GradientDrawable pillBg(int color, boolean outlined) {
        return rounded(color, 999, outlined ? Math.max(1, dp(1)) : 0, line);
    }

    TextView label(Context context, CharSequence text, int sp, int color, boolean weightBold) {
        TextView value = new TextView(context);
        value.setText(text);
        // TextView.setTextSize(float) reads the value as sp, so text follows the user's font
        // scale.
        value.setTextSize(sp);
        value.setTextColor(color);
        value.setTypeface(weightBold ? bold : regular);
        boolean rtl = AppLocale.isRtl(context);
        // START gravity together with an explicit text direction from AppLocale.isRtl aligns the
        // text to the app language's reading side, not to the first strong character of the text.
        value.setGravity(Gravity.START);
        value.setTextDirection(rtl ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        // Adds a fixed 3 dp of extra leading on top of a 1.18 line-height multiplier.
        value.setLineSpacing(dp(3), 1.18f);
        return value;
    }

    Button button(Context context, String text, boolean primary) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTypeface(bold);
        button.setTextSize(14);
        button.setMinHeight(dp(46));
        // Both the TextView minimum and the View minimum are set, so neither can bring the height
        // under 46 dp.
        button.setMinimumHeight(dp(46));
        button.setPadding(dp(18), dp(9), dp(18), dp(9));
        // Removing the state-list animator stops the default press elevation animation, so only
        // the ripple shows feedback.
        button.setStateListAnimator(null);
        if (primary) {
            button.setTextColor(dark ? Color.parseColor("#0A0C10") : Color.WHITE);
            // Primary buttons use fixed inverse colors for each mode, not the accent; the ripple
            // mask radius matches the 14 dp background.
            button.setBackground(ripple(rounded(Color.parseColor(dark ? "#F3F4F6" : "#0F172A"), 14, 0, 0), 14));
        } else {
            button.setTextColor(ink);
            button.setBackground(ripple(rounded(surfaceAlt, 14, Math.max(1, dp(1)), line), 14));
        }
        return button;
    }

    // ---- Per-agent avatars ----------------------------------------------------

    /** Bespoke avatar drawable for a known agent, or 0 to use the letter avatar. */
    private static int bespokeDrawableForAgent(String agentId) {
        // Maps known agent ids to drawable resources; null or any unlisted id returns 0, which
        // richAvatar treats as a signal to draw a letter avatar.
        if (agentId == null) return 0;
        switch (agentId) {
            case "agent-main-debian":
            case "agent-agent":
                return R.drawable.avatar_syvero;
            case "agent-cinema":
            case "agent-video-editor":
                return R.drawable.avatar_editor;
            case "agent-tom-jerry-siberia":
            case "agent-tom-jerry-abadan":
                return R.drawable.avatar_tomjerry;
            case "agent-russia-apps":
                return R.drawable.avatar_russia_apps;
            case "agent-russia-farsi":
                return R.drawable.avatar_russiafa;
            default:
                return 0;
        }
    }

    private static String cleanInitialForTitle(String title, String agentId) {
        if (title != null) {
            String cleaned = title.trim();
            // Walks by code point, not by char, so a leading surrogate-pair character is read
            // whole; emoji, punctuation and spaces are skipped until the first letter or digit, so
            // " *hello" gives "H".
            for (int i = 0; i < cleaned.length(); ) {
                int cp = cleaned.codePointAt(i);
                if (Character.isLetterOrDigit(cp)) {
                    return new String(Character.toChars(cp)).toUpperCase();
                }
                i += Character.charCount(cp);
            }
        }
        // With no usable title character, the first character after the "agent-" prefix is used,
        // so "agent-cinema" gives "C"; if that also fails, the result is "V".
        if (agentId != null && agentId.startsWith("agent-") && agentId.length() > 6) {
            return agentId.substring(6, 7).toUpperCase();
        }
        return "V";
    }

    /**
     * Avatar: bespoke drawable for known agents, otherwise a rounded, softly
     * tinted badge with the agent's colored initial. Optional status dot.
     */
    FrameLayout richAvatar(Context context, String agentId, String title, String color, int sizeDp, boolean online, boolean active) {
        FrameLayout frame = new FrameLayout(context);
        frame.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        int bespoke = bespokeDrawableForAgent(agentId);
        if (bespoke != 0) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(bespoke);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            frame.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            TextView initial = new TextView(context);
            String letter = cleanInitialForTitle(title, agentId);
            // An invalid or missing agent color falls back to the palette accent. The badge fill
            // is tinted 24% toward it in dark mode and 16% in light, and the border 35%.
            int accentColour = parseHexOrDefault(color, accent);
            int fill = blend(surfaceAlt, accentColour, dark ? 0.24f : 0.16f);
            int stroke = blend(line, accentColour, 0.35f);
            initial.setText(letter);
            initial.setTypeface(bold);
            // For example, sizeDp 40 gives 15.2 sp text and a corner radius of max(12,
            // round(12.8)) = 13 dp; small avatars never go below 13 sp or 12 dp.
            initial.setTextSize(Math.max(13, sizeDp * 0.38f));
            initial.setGravity(Gravity.CENTER);
            // In light mode the initial is the agent color darkened 35% toward black, for contrast
            // on the pale fill.
            initial.setTextColor(dark ? Color.WHITE : blend(accentColour, Color.BLACK, 0.35f));
            initial.setBackground(rounded(fill, Math.max(12, Math.round(sizeDp * 0.32f)), Math.max(1, dp(1)), stroke));
            frame.addView(initial, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (online) {
            View dot = new View(context);
            // Integer division means sizeDp 40 gives 10 dp and 56 gives 14 dp; the dot is never
            // smaller than 10 dp.
            int dotSize = Math.max(dp(10), dp(sizeDp / 4));
            // The thick border in the surface color sets the dot apart from the avatar edge. Amber
            // marks active, green marks online and idle.
            dot.setBackground(rounded(active ? warnAmber : okGreen, 999, Math.max(2, dp(2)), surface));
            FrameLayout.LayoutParams dp = new FrameLayout.LayoutParams(dotSize, dotSize, Gravity.BOTTOM | Gravity.START);
            frame.addView(dot, dp);
        }
        return frame;
    }

    TextView avatarBadge(Context context, String title, String color, int sizeDp) {
        TextView badge = new TextView(context);
        // A null agent id means a title with no letter or digit always gives "V". Unlike the
        // letter branch of richAvatar, the border here stays the plain line color.
        String initial = cleanInitialForTitle(title, null);
        // This local accent hides the field; this.accent is the palette fallback.
        int accent = parseHexOrDefault(color, this.accent);
        int fill = blend(surfaceAlt, accent, dark ? 0.24f : 0.16f);
        badge.setText(initial);
        badge.setTypeface(bold);
        badge.setTextSize(Math.max(13, sizeDp * 0.38f));
        badge.setGravity(Gravity.CENTER);
        badge.setTextColor(dark ? Color.WHITE : blend(accent, Color.BLACK, 0.35f));
        badge.setBackground(rounded(fill, Math.max(12, Math.round(sizeDp * 0.32f)), Math.max(1, dp(1)), line));
        badge.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        return badge;
    }

    /**
     * Each ASCII digit is replaced by the character at the same offset from '۰', and the '-' sign
     * of negative values is kept, so -42 keeps its '-' and gets the characters at offsets 4 and 2.
     */
    static String faDigits(long value) {
        String digits = Long.toString(value);
        StringBuilder out = new StringBuilder(digits.length());
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            if (c >= '0' && c <= '9') {
                out.append((char) ('۰' + (c - '0')));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Matches **text** without asterisks inside; nested or unclosed markers stay literal.
     */
    private static final Pattern BOLD_RE = Pattern.compile("\\*\\*([^*]+)\\*\\*");

    private static final Pattern CODE_RE = Pattern.compile("`([^`]+)`");

    SpannableStringBuilder formatMarkdown(String markdown) {
        return formatMarkdown(markdown, false);
    }

    /**
     * Any character in these Arabic-script Unicode blocks marks a line for right-to-left handling.
     */
    private static final Pattern PERSIAN_CHAR_RE = Pattern.compile(
            "[\\u0600-\\u06FF\\uFB50-\\uFDFF\\uFE70-\\uFEFF]");

    /**
     * A Latin word, which may contain _ . / : - and may have a parenthesized argument list or
     * enclosing parentheses, or a clock-like d:d run. The lookbehind rejects a match that follows
     * a left-to-right isolate or a word character, so a token is never wrapped twice or split
     * mid-word.
     */
    private static final Pattern INLINE_LTR_TOKEN_RE = Pattern.compile(
            "(?<![\\u2066A-Za-z0-9_])(\\(?[A-Za-z][A-Za-z0-9_./:-]*(?:\\s*\\([A-Za-z0-9_,./\\s-]+\\))?\\)?|\\d+:\\d+)(?![A-Za-z0-9_])");

    SpannableStringBuilder formatMarkdown(String markdown, boolean onAccentBubble) {
        if (markdown == null || markdown.isEmpty()) return new SpannableStringBuilder("");
        // Removes bracketed generated-media markers and collapses runs of three or more newlines
        // into one blank line before the text is split into lines.
        String cleaned = markdown
                .replaceAll("\\[GENERATED_(?:VIDEO|IMAGE|FILE):[^\\]]+\\]", "")
                .replaceAll("\n{3,}", "\n\n")
                .trim();
        // On an accent bubble in light mode, headings and code backgrounds use light tints so they
        // stay readable on the dark bubble fill.
        int primaryInk = (onAccentBubble && !dark) ? Color.parseColor("#E2E8F0") : ink;
        int codeTint = onAccentBubble && !dark ? Color.argb(45, 255, 255, 255) : surfaceAlt;
        String[] lines = cleaned.split("\n");
        SpannableStringBuilder out = new SpannableStringBuilder();
        boolean inCodeBlock = false;
        for (int i = 0; i < lines.length; i++) {
            String raw = lines[i];
            // Fence lines toggle code mode and are never output themselves; an unclosed fence
            // makes every remaining line code.
            if (raw.trim().startsWith("```")) {
                inCodeBlock = !inCodeBlock;
                continue;
            }
            if (inCodeBlock) {
                int codeStart = out.length();
                // Each code line is wrapped in left-to-right isolate and pop-directional-isolate
                // marks, with two spaces of padding on each side, so right-to-left text nearby
                // cannot reorder it.
                out.append("\u2066  " + raw + "  \u2069");
                int codeEnd = out.length();
                out.setSpan(new TypefaceSpan("monospace"), codeStart, codeEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new BackgroundColorSpan(codeTint), codeStart, codeEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (i < lines.length - 1) out.append("\n");
                continue;
            }
            boolean isHeading;
            String line;
            // Prefixes are tested from longest to shortest so "### " is not read as "# "; they are
            // matched on the untrimmed line, so indented hashes stay plain text.
            if (raw.startsWith("### ")) {
                line = raw.substring(4);
                isHeading = true;
            } else if (raw.startsWith("## ")) {
                line = raw.substring(3);
                isHeading = true;
            } else if (raw.startsWith("# ")) {
                line = raw.substring(2);
                isHeading = true;
            } else {
                line = raw.startsWith("- ") ? "• " + raw.substring(2) : raw;
                isHeading = false;
            }
            // Lines with Arabic-script text get a leading right-to-left mark, and their Latin
            // tokens are isolated, so a line such as a Persian sentence containing Python 10:30
            // keeps both Python and 10:30 in left-to-right order.
            if (PERSIAN_CHAR_RE.matcher(line).find()) {
                line = "\u200F" + isolateInlineLtrRuns(line);
            }
            int lineStart = out.length();
            appendInlineMarkdown(out, line, codeTint);
            int lineEnd = out.length();
            // Heading spans are added only when the line produced text, so empty headings do not
            // get a zero-length span.
            if (isHeading && lineEnd > lineStart) {
                out.setSpan(new StyleSpan(Typeface.BOLD), lineStart, lineEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new ForegroundColorSpan(primaryInk), lineStart, lineEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // A newline goes between lines but not after the last, so the output has no trailing
            // blank line.
            if (i < lines.length - 1) out.append("\n");
        }
        return out;
    }

    static String isolateInlineLtrRuns(String line) {
        if (line == null || line.isEmpty()) return "";
        Matcher tokens = INLINE_LTR_TOKEN_RE.matcher(line);
        StringBuffer out = new StringBuffer(line.length() + 16);
        while (tokens.find()) {
            // quoteReplacement makes the token text go in literally, not read as group references.
            tokens.appendReplacement(out, Matcher.quoteReplacement("\u2066" + tokens.group(1) + "\u2069"));
        }
        tokens.appendTail(out);
        return out.toString();
    }

    private void appendInlineMarkdown(SpannableStringBuilder out, String line, int codeTint) {
        Matcher bold = BOLD_RE.matcher(line);
        SpannableStringBuilder withBold = new SpannableStringBuilder();
        int last = 0;
        while (bold.find()) {
            // The first pass removes the bold asterisks and adds bold spans; the code pass below
            // then searches the asterisk-free text, so backticks inside bold text are still found.
            withBold.append(line.substring(last, bold.start()));
            int s = withBold.length();
            withBold.append(bold.group(1));
            withBold.setSpan(new StyleSpan(Typeface.BOLD), s, withBold.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            last = bold.end();
        }
        withBold.append(line.substring(last));

        String body = withBold.toString();
        Matcher code = CODE_RE.matcher(body);
        int base = out.length();
        out.append(withBold);
        // Each replacement gets longer: "`ab`" (4 chars) becomes an isolate, a space, ab, a space
        // and a pop mark (6 chars), so shift falls by 2. A later match at body index 10 then lands
        // at out index base + 12.
        int shift = 0;
        while (code.find()) {
            int start = base + code.start() - shift;
            int end = base + code.end() - shift;
            String isolatedCode = "\u2066 " + code.group(1) + " \u2069";
            // Replacing inside the builder keeps the bold spans already copied from withBold and
            // adjusts them around the longer text.
            out.replace(start, end, isolatedCode);
            int codeEnd = start + isolatedCode.length();
            out.setSpan(new TypefaceSpan("monospace"), start, codeEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            out.setSpan(new BackgroundColorSpan(codeTint), start, codeEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            shift += code.group(0).length() - isolatedCode.length();
        }
    }
}
