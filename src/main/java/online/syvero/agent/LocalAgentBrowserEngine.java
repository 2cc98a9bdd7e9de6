/*
 * Drives a WebView for an autonomous agent: it navigates, clicks, types and reads a page summary.
 * Work runs in the attached interactive WebView when there is one, otherwise in a lazily created
 * offscreen one shared by all agents. Worker threads call executeBrowserActions, which posts each
 * WebView operation to the main looper and blocks on a CountDownLatch until a result or a timeout.
 * After each action captureAndSyncBrowserContext turns the page into a text summary, caches it per
 * agent, saves the URL and pushes the result to SyveroStudioApi.
 */
package online.syvero.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Браузерный контур автономного агента на Android (Mobile Browser Control):
 * навигация, клики, ввод и снимок DOM через подключённый или фоновый WebView.
 */
public final class LocalAgentBrowserEngine {
  private LocalAgentBrowserEngine() {}

  /**
   * When non-null, actions for every agent id run in this view, whatever attachedAgentId holds.
   */
  private static volatile WebView attachedInteractiveWebView;
  /**
   * Read only by getCachedContextSummary, to decide whether a live capture is worth doing.
   */
  private static volatile String attachedAgentId = "";
  /**
   * Touched only inside runnables posted to MAIN.
   */
  private static WebView headlessWebView;
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  private static final Map<String, String> LAST_URL_BY_AGENT = new ConcurrentHashMap<>();
  /**
   * Last formatted summary per agent id, returned whenever a live capture is impossible or fails.
   */
  private static final Map<String, String> LAST_CTX_BY_AGENT = new ConcurrentHashMap<>();

  public static void attachInteractive(String agentId, WebView wv) {
    attachedAgentId = safeAgentId(agentId);
    attachedInteractiveWebView = wv;
  }

  public static void detachInteractive(WebView wv) {
    // Clears only for the same instance, so destroying an old view cannot detach a newer one.
    if (attachedInteractiveWebView == wv) {
      attachedInteractiveWebView = null;
      attachedAgentId = "";
    }
  }

  /**
   * Null or blank ids map to one fixed default, and other ids are trimmed, so cache and preference
   * keys stay consistent.
   */
  public static String safeAgentId(String raw) {
    return (raw == null || raw.trim().isEmpty()) ? "agent-main-debian" : raw.trim();
  }

  public static String getLastUrl(Context ctx, String agentId) {
    String id = safeAgentId(agentId);
    String mem = LAST_URL_BY_AGENT.get(id);
    if (mem != null && !mem.isEmpty()) return mem;
    SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("local_agent_browser", Context.MODE_PRIVATE);
    return prefs.getString("url_" + id, "https://www.google.com");
  }

  public static void saveLocalUrl(Context ctx, String agentId, String url) {
    // The "http" prefix check covers both http and https and keeps any other scheme out of
    // storage.
    if (url == null || !url.startsWith("http")) return;
    String id = safeAgentId(agentId);
    LAST_URL_BY_AGENT.put(id, url);
    SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("local_agent_browser", Context.MODE_PRIVATE);
    prefs.edit().putString("url_" + id, url).apply();
  }

  public static void configureAgentWebView(WebView wv) {
    WebSettings ws = wv.getSettings();
    ws.setJavaScriptEnabled(true);
    ws.setDomStorageEnabled(true);
    ws.setDatabaseEnabled(true);
    ws.setAllowFileAccess(false);
    ws.setAllowContentAccess(false);
    ws.setSupportMultipleWindows(false);
    ws.setJavaScriptCanOpenWindowsAutomatically(false);
    ws.setLoadsImagesAutomatically(true);
    ws.setUseWideViewPort(true);
    ws.setLoadWithOverviewMode(true);
    CookieManager cm = CookieManager.getInstance();
    cm.setAcceptCookie(true);
    // CookieManager is process-wide, so the attached and offscreen views share sessions.
    cm.setAcceptThirdPartyCookies(wv, true);
  }

  private static WebView getOrCreateActiveWebViewOnMain(Context app, String agentId) {
    WebView attached = attachedInteractiveWebView;
    if (attached != null) return attached;
    if (headlessWebView == null) {
      headlessWebView = new WebView(app);
      configureAgentWebView(headlessWebView);
      headlessWebView.setWebViewClient(new WebViewClient());
      // The offscreen view is never put in a window; a fixed 1080x1920 layout gives the page a
      // size to render at.
      headlessWebView.layout(0, 0, 1080, 1920);
    }
    return headlessWebView;
  }

  public static String getCachedContextSummary(Context ctx, String agentId) {
    String id = safeAgentId(agentId);
    // A live capture happens only when the attached view belongs to this agent.
    if (attachedInteractiveWebView != null && id.equals(attachedAgentId)) {
      return captureAndSyncBrowserContext(ctx, id);
    }
    String cached = LAST_CTX_BY_AGENT.get(id);
    return cached != null ? cached : "";
  }

  /** Синхронный захват контекста страницы (DOM Parsing) на Android; на главном потоке отдаёт кэш. */
  public static String captureAndSyncBrowserContext(Context ctx, String agentId) {
    String id = safeAgentId(agentId);
    // On the main thread, evalJsBlocking would post work behind the current message and then wait
    // for it, so the cache is returned instead.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      return LAST_CTX_BY_AGENT.getOrDefault(id, "");
    }
    String js = DOM_SNAPSHOT_JS;
    // The script's JSON arrives already unwrapped by evalJsBlocking; an empty result after a
    // timeout makes the JSONObject constructor throw, so the cached text is returned.
    String res = evalJsBlocking(ctx.getApplicationContext(), id, js, 4000);
    try {
      JSONObject obj = new JSONObject(res);
      String u = obj.optString("url", "");
      String t = obj.optString("title", "");
      String st = obj.optString("status", "PAGE_LOADED");
      String sum = obj.optString("summary", "");
      // Keeps getLastUrl current for pages reached through clicks or form submits too.
      if (u.startsWith("http")) saveLocalUrl(ctx, id, u);

      StringBuilder sb = new StringBuilder();
      sb.append("IsolatedBrowserProfile: ").append(id).append(" (device=android)\n");
      sb.append("URL: ").append(u).append("\n");
      sb.append("Title: ").append(t).append("\n");
      sb.append("LoginStatus: ").append(st).append("\n");
      sb.append("PageSummary: ").append(sum);
      String ctxStr = sb.toString();
      LAST_CTX_BY_AGENT.put(id, ctxStr);

      if (u.startsWith("http")) {
        try {
          SyveroStudioApi.syncLocalBrowserTab(ctx, id, u, t, sum);
        } catch (Exception ignore) {}
      }
      return ctxStr;
    } catch (Exception ignore) {
      return LAST_CTX_BY_AGENT.getOrDefault(id, "");
    }
  }

  /**
   * A button or link whose text or label equals one of four fixed login labels gives
   * NOT_LOGGED_IN. An input area found without such a link gives LOGGED_IN_ACTIVE, and anything
   * else gives PAGE_LOADED. The summary is the main element's text with whitespace collapsed, cut
   * to 1800 characters.
   */
  private static final String DOM_SNAPSHOT_JS =
      "(function(){"
          + "try{"
          + "var u=location.href||'';var t=document.title||'';"
          + "var hasLogin=!!Array.from(document.querySelectorAll('button,a')).find(function(el){var s=(el.textContent||el.getAttribute('aria-label')||'').trim().toLowerCase();return s==='log in'||s==='sign in'||s==='\u0648\u0631\u0648\u062f'||s==='\u0432\u043e\u0439\u0442\u0438';});"
          + "var hasComp=!!document.querySelector('#prompt-textarea,textarea,div[contenteditable=\"true\"]');"
          + "var st=(hasComp&&!hasLogin)?'LOGGED_IN_ACTIVE':(hasLogin?'NOT_LOGGED_IN':'PAGE_LOADED');"
          + "var m=document.querySelector('main')||document.body;var txt=(m&&m.innerText)?m.innerText.replace(/\\s+/g,' ').trim().substring(0,1800):'';"
          + "return JSON.stringify({url:u,title:t,status:st,summary:txt});"
          + "}catch(e){return JSON.stringify({url:location.href||'',title:document.title||'',status:'ERR',summary:''});}"
          + "})();";

  public static List<String> executeBrowserActions(Context ctx, String agentId, JSONArray steps) {
    List<String> out = new ArrayList<>();
    if (steps == null || steps.length() == 0) return out;
    Context app = ctx.getApplicationContext();
    String id = safeAgentId(agentId);
    for (int i = 0; i < steps.length(); i++) {
      JSONObject step = steps.optJSONObject(i);
      if (step == null) continue;
      // "type" wins over "kind"; trimming and lower-casing let "Navigate" or " goto " match.
      String kind = step.optString("type", step.optString("kind", "")).trim().toLowerCase();
      try {
        if ("navigate".equals(kind) || "open_url".equals(kind) || "goto".equals(kind)) {
          String u = step.optString("url", step.optString("target", ""));
          if (!u.isEmpty()) {
            if (!u.startsWith("http://") && !u.startsWith("https://")) u = "https://" + u;
            saveLocalUrl(app, id, u);
            // Returns after the fixed 4.5 s settle delay, not when loading ends; the capture reads
            // whatever has rendered by then.
            navigateBlocking(app, id, u, 4500);
            String ctxSum = captureAndSyncBrowserContext(app, id);
            out.add("MobileBrowserNavigate(" + id + " -> " + u + ")\n" + ctxSum);
          }
        } else if ("click".equals(kind)) {
          // The same string is first tried as a CSS selector. If that finds nothing or is invalid,
          // it is matched case-insensitively as a substring of button, link or submit labels.
          String sel = step.optString("text", step.optString("selector", ""));
          String js = "(function(q){"
              + "try{var el=document.querySelector(q);if(el){el.click();return 'CLICKED_SEL';}}catch(e){}"
              + "var all=document.querySelectorAll('button,a,[role=\"button\"],input[type=\"submit\"]');"
              + "for(var i=0;i<all.length;i++){var t=(all[i].innerText||all[i].value||all[i].getAttribute('aria-label')||'').trim();"
              + "if(t&&t.toLowerCase().indexOf(q.toLowerCase())!==-1){all[i].click();return 'CLICKED:'+t.substring(0,30);}}"
              + "return 'NOT_FOUND';"
              + "})(" + JSONObject.quote(sel) + ");";
          String res = evalJsBlocking(app, id, js, 4000);
          // A fixed pause so that effects of the click, such as a navigation, begin before the
          // page is captured again.
          Thread.sleep(1400);
          captureAndSyncBrowserContext(app, id);
          out.add("MobileBrowserClick(" + id + "): " + res);
        } else if ("type".equals(kind) || "fill".equals(kind)) {
          // If this selector list matches nothing, the script falls back to any textarea, input or
          // editable div.
          String sel = step.optString("selector", "#prompt-textarea,textarea,input[type='text'],input[type='search'],div[contenteditable='true']");
          String txt = step.optString("text", "");
          // By default the first button in the enclosing form is clicked after filling, or the
          // form is submitted if it has no button; an input outside any form is not submitted.
          boolean submit = step.optBoolean("submit", true);
          String js = "(function(s,t,sub){"
              + "var el=document.querySelector(s)||document.querySelector('textarea,input,div[contenteditable=\"true\"]');"
              + "if(!el)return 'NO_INPUT';el.focus();"
              + "if(el.tagName==='TEXTAREA'||el.tagName==='INPUT'){el.value=t;el.dispatchEvent(new Event('input',{bubbles:true}));}else{el.innerText=t;el.dispatchEvent(new Event('input',{bubbles:true}));}"
              + "if(sub){var f=el.closest('form');if(f){var b=f.querySelector('button[type=\"submit\"],button');if(b)b.click();else f.submit();}}"
              + "return 'TYPED_OK';"
              + "})(" + JSONObject.quote(sel) + "," + JSONObject.quote(txt) + "," + (submit ? "true" : "false") + ");";
          String res = evalJsBlocking(app, id, js, 4000);
          Thread.sleep(2000);
          captureAndSyncBrowserContext(app, id);
          out.add("MobileBrowserType(" + id + "): " + res);
        } else if ("eval_js".equals(kind) || "read_dom".equals(kind)) {
          String ctxSum = captureAndSyncBrowserContext(app, id);
          out.add("MobileBrowserReadDom(" + id + "):\n" + ctxSum);
        }
      } catch (Exception e) {
        // A failing step, including an interrupted sleep, becomes one error line and the loop
        // moves on.
        out.add("MobileBrowserErr(" + kind + ":" + e.getMessage() + ")");
      }
    }
    // Null steps, unknown kinds and navigate steps without a URL add no entry.
    return out;
  }

  private static void navigateBlocking(Context ctx, String agentId, String url, long settleMs) {
    // The main looper releases the latch settleMs after loadUrl; the await allows 1.5 s extra in
    // case the posted work starts late.
    CountDownLatch latch = new CountDownLatch(1);
    MAIN.post(() -> {
      try {
        WebView wv = getOrCreateActiveWebViewOnMain(ctx, agentId);
        wv.loadUrl(url);
      } finally {
        // Placed in finally, so the latch is still released if creating the view or loadUrl
        // throws.
        MAIN.postDelayed(() -> latch.countDown(), settleMs);
      }
    });
    try {
      latch.await(settleMs + 1500, TimeUnit.MILLISECONDS);
    } catch (InterruptedException ie) {
      // Restores the flag, so the caller's next Thread.sleep throws and that step is reported as
      // an error.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Returns "" for a null result, a timeout or a failure to get the view; e.g. a script returning
   * 'CLICKED_SEL' yields CLICKED_SEL, without quotes.
   */
  private static String evalJsBlocking(Context ctx, String agentId, String js, long timeoutMs) {
    CountDownLatch latch = new CountDownLatch(1);
    final AtomicReference<String> out = new AtomicReference<>("");
    MAIN.post(() -> {
      try {
        WebView wv = getOrCreateActiveWebViewOnMain(ctx, agentId);
        wv.evaluateJavascript(js, v -> {
          try {
            if (v != null && !"null".equals(v)) {
              // WebView delivers the result JSON-encoded; parsing unwraps strings, and toString
              // re-serializes objects, arrays and numbers.
              Object parsed = new JSONTokener(v).nextValue();
              out.set(parsed != null ? parsed.toString() : "");
            }
          } catch (Exception ignore) {
            out.set(v != null ? v : "");
          } finally {
            latch.countDown();
          }
        });
      } catch (Exception ex) {
        // Releases at once when the view could not be obtained or evaluateJavascript threw.
        latch.countDown();
      }
    });
    try {
      latch.await(timeoutMs, TimeUnit.MILLISECONDS);
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
    }
    return out.get();
  }
}
