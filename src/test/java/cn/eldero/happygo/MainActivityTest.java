/*
 * Robolectric tests for MainActivity and its ptsWebView. Each test starts the activity through its
 * intent and then works on the view from the outside. It calls the view's WebViewClient and
 * WebChromeClient directly, sends actions through ptsWebViewAction with base64-encoded JSON, and
 * checks what the view loaded, the files under root() and the dialogs, toasts and activities that
 * result. Several tests rely on start() having copied the bundled HTML under root() before they
 * run.
 */
package cn.eldero.happygo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import brilavik.ptsWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String SHOP = "http://www.shop.example/wap/";

    //the app as its launcher icon starts it
    static MainActivity start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the package's launch intent, so these tests also check that the manifest makes
        // MainActivity the launcher activity.
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    static MainActivity start(Intent intent) throws Exception {
        // The class comes from the intent's component, so any intent, such as the one win_open
        // starts, is run as the activity it names; the cast fails for any other activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume before it is returned.
        return (MainActivity) Robolectric.buildActivity(type, intent).setup().get();
    }

    static File root() {
        // The directory on external storage where the app keeps its copied HTML and cached images.
        return new File(Environment.getExternalStorageDirectory(), "happygo/.nomedia");
    }

    static ptsWebView view(Activity activity) {
        return activity.findViewById(R.id.web_view);
    }

    static String base64(String text) {
        // NO_WRAP keeps the encoding on one line; the actions below receive their data argument in
        // this encoded form.
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void startsWithTheViewHiddenLoadingTheShop() throws Exception {
        MainActivity activity = start();
        ptsWebView view = view(activity);
        ShadowWebView web = shadowOf(view);
        assertNotNull(activity.getSupportActionBar());
        // The view stays hidden until the delayed show that follows a page finishing.
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getUserAgentString().endsWith(" ptsWebView Android 1.0"));
        assertFalse(view.getSettings().getAllowUniversalAccessFromFileURLs());
        // The view registers itself as the JavaScript interface, so page scripts reach
        // ptsWebViewAction on it.
        assertSame(view, web.getJavascriptInterface("ptsWebViewAction"));
        assertEquals(SHOP, web.getLastLoadedUrl());
    }

    @Test
    public void copiesTheBundledHtmlUnderRoot() throws Exception {
        start();
        String body = new String(Files.readAllBytes(new File(root(), "body.html").toPath()));
        // The marker is the spot where loadHtmlString later puts its content.
        assertTrue(body.contains("<!--homeContent-->"));
    }

    @Test
    public void pageFinishedCallsTheHookAndShowsTheViewAfterOneAndAHalfSeconds() throws Exception {
        ptsWebView view = view(start());
        // Calls the client directly, as the WebView would when the page finishes.
        shadowOf(view).getWebViewClient().onPageFinished(view, SHOP);
        assertEquals("javascript:ptsWebViewLoad();", shadowOf(view).getLastLoadedUrl());
        // Still hidden after 1499 ms and shown after one more millisecond, which pins the delay at
        // exactly 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
        assertEquals(View.INVISIBLE, view.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void onlyHttpLinksAreLoadedByTheView() throws Exception {
        ptsWebView view = view(start());
        WebViewClient client = shadowOf(view).getWebViewClient();
        // True means the view does not load the tel: link itself; false for an http link leaves
        // the loading to the WebView.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:10086"));
        assertFalse(client.shouldOverrideUrlLoading(view, SHOP + "list"));
    }

    @Test
    public void alertConfirmsAndConfirmCancels() throws Exception {
        ptsWebView view = view(start());
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        boolean[] confirmed = {false};
        // Returning true means the page's own dialog is replaced; the listener stores the
        // JsResult's outcome so the click can be checked.
        assertTrue(chrome.onJsAlert(view, SHOP, "hi", new JsResult(result -> confirmed[0] = result.getResult())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);

        JsResult confirm = new JsResult(result -> {});
        assertTrue(chrome.onJsConfirm(view, SHOP, "sure?", confirm));
        // The negative button of the confirm dialog cancels the JsResult.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    @Test
    public void backKeyGoesBackThenAsksBeforeLeaving() throws Exception {
        MainActivity activity = start();
        ShadowWebView web = shadowOf(view(activity));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        web.setCanGoBack(true);
        // With history, back goes back one page and the key is consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web.getGoBackInvocations());
        //a second press within 3 s would call System.exit
        web.setCanGoBack(false);
        // Without history, the first press only shows a toast and the activity keeps running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次后退键退出应用程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bcImageCacheSavesInsideRootOnly() throws Exception {
        ptsWebView view = view(start());
        // These bytes are not a full image; the test expects them written back exactly as decoded
        // from the data URL.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        String data = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP);
        view.ptsWebViewAction("bcImageCache", base64(new JSONObject().put("path", "img/a.png").put("baseData", data).toString()));
        assertArrayEquals(png, Files.readAllBytes(new File(root(), "img/a.png").toPath()));

        // A path that leaves root through ".." must not write the file next to root.
        view.ptsWebViewAction("bcImageCache", base64(new JSONObject().put("path", "../b.png").put("baseData", data).toString()));
        assertFalse(new File(root().getParentFile(), "b.png").exists());
    }

    @Test
    public void loadHtmlStringFillsBodyOrShowsAWholePage() throws Exception {
        ptsWebView view = view(start());
        view.loadHtmlString("<p>hi</p>");
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf(view).getLastLoadDataWithBaseURL();
        assertEquals("file:///sdcard/happygo/.nomedia/", shown.baseUrl);
        // A fragment goes into the copied body.html in place of its marker, with the result loaded
        // against root as the base URL.
        assertTrue(shown.data.contains("<body>\n<p>hi</p>\n</body>"));

        String page = "<html><head></head><body>x</body></html>";
        view.loadHtmlString(page);
        // A string that is already a whole page is loaded unchanged.
        assertEquals(page, shadowOf(view).getLastLoadDataWithBaseURL().data);

        //a body longer than one read, with characters of several bytes
        String body = "<body><!--homeContent-->" + "汉".repeat(2000) + "</body>";
        // 2000 characters of three UTF-8 bytes each make 6000 bytes, so decoding has to span
        // several reads without splitting a character; this also shows body.html is read again on
        // each call.
        Files.write(new File(root(), "body.html").toPath(), body.getBytes("UTF-8"));
        view.loadHtmlString("<p>hi</p>");
        assertEquals(body.replace("<!--homeContent-->", "<p>hi</p>"), shadowOf(view).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void loadUrlOpensRelativePathsUnderRoot() throws Exception {
        ptsWebView view = view(start());
        view.loadUrl("goods/list.html");
        // A relative path is resolved under root as a file URL, while an http URL passes through
        // as given.
        assertEquals("file:///" + root().getPath() + "/goods/list.html", shadowOf(view).getLastLoadedUrl());
        view.loadUrl(SHOP);
        assertEquals(SHOP, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void canScrollHorizontallyUntilTheEdge() throws Exception {
        int[] offset = {0};
        int[] range = {0};
        // The overrides fix the scroll metrics, so the range that can be scrolled is range[0] and
        // the extent is always 100.
        ptsWebView view = new ptsWebView(start(), null) {
            @Override protected int computeHorizontalScrollOffset() { return offset[0]; }
            @Override protected int computeHorizontalScrollRange() { return range[0] + 100; }
            @Override protected int computeHorizontalScrollExtent() { return 100; }
        };
        // With range[0] at 0 there is nothing to scroll in either direction.
        assertFalse(view.canScrollHorizontally(1));
        range[0] = 50;
        assertTrue(view.canScrollHorizontally(1));
        assertFalse(view.canScrollHorizontally(-1));
        offset[0] = 49;
        // At offset 49 of a 50-pixel range the right check fails: scrolling right needs the offset
        // to be below 49.
        assertFalse(view.canScrollHorizontally(1));
        assertTrue(view.canScrollHorizontally(-1));
    }

    @Test
    public void winOpenStartsANewWindowOnTheUrl() throws Exception {
        MainActivity activity = start();
        view(activity).ptsWebViewAction("win_open", base64("{\"url\":\"" + SHOP + "goods\"}"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The started intent names MainActivity, and building it shows that the new window loads
        // the requested URL.
        assertEquals(SHOP + "goods", shadowOf(view(start(next))).getLastLoadedUrl());

        // Even without a delega, win_open still starts a new activity.
        view(activity).delega = null;
        view(activity).ptsWebViewAction("win_open", base64("{\"url\":\"" + SHOP + "\"}"));
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void winCloseFinishesTheWindow() throws Exception {
        MainActivity activity = start();
        view(activity).ptsWebViewAction("win_close", "");
        assertTrue(activity.isFinishing());

        MainActivity other = start();
        // A delega that does nothing still leaves win_close finishing the activity.
        view(other).delega = map -> {};
        view(other).ptsWebViewAction("win_close", "");
        assertTrue(other.isFinishing());
    }

    @Test
    public void otherActionsReachTheActivityDecoded() throws Exception {
        MainActivity activity = start();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is redirected to capture what the activity prints, and the finally block
        // restores it so later tests print normally.
        System.setOut(new PrintStream(printed, true));
        try {
            view(activity).ptsWebViewAction("share", base64("{\"id\":7}"));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("funName=share"));
        // The data arrives decoded from base64 as the original JSON text.
        assertTrue(printed.toString().contains("data={\"id\":7}"));
    }
}
