/*
 * Drives MainActivity under Robolectric and checks its FTFXwebView through ShadowWebView: start
 * URL and file-access settings, link routing, SSL handling, error-title fallback, image upload,
 * lifecycle scripts, the "ftfx" JavaScript bridge, activity stacking and the monitor timer. The
 * helpers open an activity with an optional url extra and fetch the view, its shadow and the
 * bridge. evaluated idles the main looper before reading the last script, so any work posted there
 * runs first.
 */
package cn.net.torrarex.putuo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.net.http.SslCertificate;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// 经由 MainActivity 与其 FTFXwebView 检查各项功能
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String LOADER = "file:///android_asset/loader.html";
    /**
     * A pay payload; bridgePaysLoadsToastsAndTurns renames its paySign key to check that wxPay
     * throws JSONException when that field is missing.
     */
    private static final String PAY = "{\"appId\":\"wx1\",\"partnerid\":\"p\",\"prepayid\":\"pp\",\"nonceStr\":\"n\","
            + "\"timeStamp\":\"1\",\"package\":\"Sign=WXPay\",\"paySign\":\"s\"}";

    /**
     * A null url leaves the extra out, so onCreate falls back to LOADER; setup runs create, start
     * and resume.
     */
    private ActivityController<MainActivity> open(String url) {
        Intent intent = new Intent();
        if (url != null) {
            intent.putExtra("url", url);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static FTFXwebView view(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static ShadowWebView web(Activity activity) {
        return shadowOf(view(activity));
    }

    private static FTFXwebView.JavaScriptInterface ftfx(Activity activity) {
        // Reads the bridge object registered on the view under the name "ftfx".
        return (FTFXwebView.JavaScriptInterface) web(activity).getJavascriptInterface("ftfx");
    }

    private static String evaluated(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return web(activity).getLastEvaluatedJavascript();
    }

    @Test
    public void startLoadsLoaderOrGivenUrl() {
        assertEquals(LOADER, web(open(null).get()).getLastLoadedUrl());
        assertEquals("https://h5.example/a", web(open("https://h5.example/a").get()).getLastLoadedUrl());
        WebSettings settings = view(open(null).get()).getSettings();
        // Both file-URL access settings must stay off, even though the default page is a file URL.
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void linksStayInViewTelDialsSslCancels() {
        MainActivity activity = open("https://h5.example/a").get();
        FTFXwebView view = view(activity);
        ShadowWebView web = shadowOf(view);
        // A same-host link returns true, loads inside the view and starts no activity.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "https://h5.example/b"));
        assertEquals("https://h5.example/b", web.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A tel: link is handed out as an ACTION_VIEW intent and the view stays on /b.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "tel:10086"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals(Uri.parse("tel:10086"), dial.getData());
        assertEquals("https://h5.example/b", web.getLastLoadedUrl());

        // A link to another host also goes out as an intent instead of loading in the view.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "https://other.example/"));
        assertEquals(Uri.parse("https://other.example/"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals("https://h5.example/b", web.getLastLoadedUrl());

        // A one-element array lets the anonymous handler record the call.
        final boolean[] cancelled = {false};
        web.getWebViewClient().onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://h5.example/"));
        // An SSL error must cancel the load rather than proceed.
        assertTrue(cancelled[0]);
        // Long clicks must be consumed, since the listener returns true.
        assertTrue(shadowOf(view).getOnLongClickListener().onLongClick(view));
    }

    @Test
    public void errorTitlesSwitchToLoader() {
        MainActivity activity = open("https://h5.example/").get();
        FTFXwebView view = view(activity);
        ShadowWebView web = shadowOf(view);
        // An ordinary title leaves the loaded URL unchanged.
        web.getWebChromeClient().onReceivedTitle(view, "首页");
        assertEquals("https://h5.example/", web.getLastLoadedUrl());
        // Each listed title, from HTTP codes to "Error" and two not-found texts, must switch the
        // view to LOADER; reloading first means each pass proves its own switch.
        for (String title : new String[]{"404 Not Found", "500", "Error", "找不到网页", "网页无法打开"}) {
            view.loadUrl("https://h5.example/");
            web.getWebChromeClient().onReceivedTitle(view, title);
            assertEquals(title, LOADER, web.getLastLoadedUrl());
        }
    }

    @Test
    public void imageUploadHandsPickToPage() {
        MainActivity activity = open(null).get();
        FTFXwebView view = view(activity);
        ShadowActivity shadow = shadowOf(activity);
        final Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                got[0] = value;
            }
        };
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, null));
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(FTFXwebView.FILE_CHOOSER_RESULT_CODE, started.requestCode);
        Intent pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", pick.getType());
        Uri image = Uri.parse("content://media/external/images/1");
        // receiveResult goes through MainActivity.onActivityResult, which gives the callback a
        // one-element array.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, got[0]);

        // A second, cancelled round with null data must overwrite the earlier array with null.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, null);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    @Test
    public void lifecycleCallsPage() {
        ActivityController<MainActivity> controller = open(null);
        MainActivity activity = controller.get();
        // Each lifecycle step must evaluate its matching javascript: call, for example pause gives
        // "javascript:activityPause()".
        controller.pause();
        assertEquals("javascript:activityPause()", evaluated(activity));
        controller.stop();
        assertEquals("javascript:activityStop()", evaluated(activity));
        controller.restart();
        assertEquals("javascript:activityRestart()", evaluated(activity));
        controller.destroy();
        assertEquals("javascript:activityDestroy()", evaluated(activity));
    }

    @Test
    public void bridgePaysLoadsToastsAndTurns() throws Exception {
        MainActivity activity = open(null).get();
        FTFXwebView.JavaScriptInterface ftfx = ftfx(activity);
        // Logs are cleared first so only lines written by this wxPay call can match "sendReq".
        ShadowLog.clear();
        ftfx.wxPay(PAY);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("sendReq")));
        try {
            ftfx.wxPay(PAY.replace("paySign", "sign"));
            fail();
        } catch (JSONException expected) {
        }

        // Data comes first and the base URL second; the load is checked only after the looper
        // runs.
        ftfx.loadDataWithBaseURL("<p>hi</p>", "https://h5.example/");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWebView.LoadDataWithBaseURL loaded = web(activity).getLastLoadDataWithBaseURL();
        assertEquals("https://h5.example/", loaded.baseUrl);
        assertEquals("<p>hi</p>", loaded.data);

        ftfx.toast("你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        ftfx.setScreenH();
        // setScreenH must switch the requested orientation to landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        ftfx.finish();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishCountClosesTopOpenPages() {
        MainActivity first = open(null).get();
        MainActivity second = open(null).get();
        MainActivity third = open(null).get();
        // The fourth activity is destroyed at once, so it leaves MyApplication's list and must not
        // be counted.
        ActivityController<MainActivity> closed = open(null);
        closed.destroy();
        // finish(2) from the first page closes the two newest open pages, second and third, and
        // leaves first running.
        ftfx(first).finish(2);
        assertFalse(first.isFinishing());
        assertTrue(second.isFinishing());
        assertTrue(third.isFinishing());
        // With those two gone, finish(1) reaches the first page itself.
        ftfx(first).finish(1);
        assertTrue(first.isFinishing());
        // A count far beyond the open pages must not throw.
        ftfx(first).finish(Integer.MAX_VALUE);
    }

    @Test
    public void openActivityStacksAndResetClears() {
        MainActivity activity = open(null).get();
        // openActivity stacks another MainActivity with the url extra and no flags.
        ftfx(activity).openActivity("https://h5.example/next");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://h5.example/next", next.getStringExtra("url"));
        assertEquals(0, next.getFlags());

        // openResetActivity adds NEW_TASK and CLEAR_TASK, so the new page replaces the whole task.
        ftfx(activity).openResetActivity("https://h5.example/home");
        Intent reset = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://h5.example/home", reset.getStringExtra("url"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, reset.getFlags());
    }

    @Test
    public void monitorSendsRandomRowsEverySecond() {
        MainActivity activity = open(null).get();
        view(activity).monitor();
        // One row is five one- or two-digit numbers, for example [3,17,0,42,9].
        String row = "\\[(\\d{1,2},){4}\\d{1,2}\\]";
        String previous = null;
        for (int tick = 0; tick < 2; tick++) {
            // After each second the view must evaluate "javascript:" followed by three such rows,
            // and consecutive ticks must differ.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            String script = evaluated(activity);
            assertTrue(script, script.matches("javascript:\\[" + row + "," + row + "," + row + "\\]"));
            assertNotEquals(previous, script);
            previous = script;
        }
    }
}
