/*
 * Resolves which of three UI languages is active and picks text and digits for it. The stored
 * preference is read again on every call to code, so isRtl, tr, digits and cycleNext see each
 * setPref at once, with nothing cached. Any stored value other than the three codes, including the
 * default "system", falls back to the device language.
 */
package online.syvero.agent;

import android.content.Context;

import java.util.Locale;

/**
 * Три языка: fa (فارسی), ru (Русский), en (English). Хранение: SharedPreferences "appearance" ключ "lang"
 * (system — авто по системе: ru/uk/be/kk → ru, fa/ar/ps/ckb → fa, иначе en).
 * Циклический переключатель: fa → en → ru → fa.
 * RTL включается только для fa.
 */
public final class AppLocale {
  private AppLocale() {}

  public static String pref(Context ctx) {
    return ctx.getSharedPreferences("appearance", Context.MODE_PRIVATE).getString("lang", "system");
  }

  /**
   * A null code is stored as "system", which makes code() follow the device language again.
   */
  public static void setPref(Context ctx, String code) {
    ctx.getSharedPreferences("appearance", Context.MODE_PRIVATE)
        .edit().putString("lang", code == null ? "system" : code).apply();
  }

  /** Возвращает активный код: "fa" | "ru" | "en". */
  public static String code(Context ctx) {
    String p = pref(ctx);
    // Only an explicit choice returns here; e.g. stored "system" with device language "uk" reaches
    // the prefix checks and yields "ru".
    if ("ru".equals(p) || "fa".equals(p) || "en".equals(p)) return p;
    String sys = Locale.getDefault().getLanguage();
    if (sys == null) return "en";
    String s = sys.toLowerCase(Locale.ROOT);
    if (s.startsWith("ru") || s.startsWith("uk") || s.startsWith("be") || s.startsWith("kk")) return "ru";
    if (s.startsWith("fa") || s.startsWith("ar") || s.startsWith("ps") || s.startsWith("ckb")) return "fa";
    return "en";
  }

  public static boolean isRtl(Context ctx) { return "fa".equals(code(ctx)); }

  /** Циклически: fa → en → ru → fa. Возвращает новый код. */
  public static String cycleNext(Context ctx) {
    String cur = code(ctx);
    String next;
    // Steps from the resolved code, not the raw preference, so "system" on an English device first
    // stores "ru".
    if ("ru".equals(cur)) next = "fa";
    else if ("fa".equals(cur)) next = "en";
    else next = "ru";
    setPref(ctx, next);
    return next;
  }

  /** Выбор строки по активному языку: ru → ru, en → en, иначе fa. */
  public static String tr(Context ctx, String fa, String ru, String en) {
    String c = code(ctx);
    if ("ru".equals(c)) return ru;
    if ("en".equals(c)) return en;
    return fa;
  }

  /** Цифры под локаль текущего языка (fa → ۰..۹, иначе латиница). */
  public static String digits(Context ctx, long n) {
    return isRtl(ctx) ? SyveroTheme.faDigits(n) : Long.toString(n);
  }
}
