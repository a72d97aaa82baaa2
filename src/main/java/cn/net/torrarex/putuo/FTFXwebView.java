/*
 * Hosts the app's pages in a WebView subclass and connects them to native code in both directions.
 * The constructor requires the context to be a MainActivity, and initWebView then uses it for file
 * picking, outside links and new screens. Pages call native code through the object registered as
 * "ftfx" (payment, toasts, closing or opening screens, orientation). Native code pushes script
 * into the page through callback, which the activity* wrappers and the one-second monitor loop
 * both use. An error page, recognised by its title, is replaced with a bundled loader page.
 */
package cn.net.torrarex.putuo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.net.torrarex.putuo.wxapi.WxPay;

import org.json.JSONArray;

// 页面展示配置类，使用WebView
public class FTFXwebView extends WebView {

    /**
     * Request code passed with the image chooser intent, so the returned result can be matched to
     * this request.
     */
    public static final int FILE_CHOOSER_RESULT_CODE = 10000;

    public FTFXwebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast throws ClassCastException for any other context, and it must run before
        // initWebView, whose listeners use this field.
        mainActivity = (MainActivity)context;
        this.initWebView();
    }

    protected void initWebView() {
        // Pages reach the public @JavascriptInterface methods as window.ftfx, for example
        // ftfx.toast("hi"); these calls arrive off the UI thread.
        addJavascriptInterface(new JavaScriptInterface(), "ftfx");

        this.setHorizontalScrollBarEnabled(false);//横向滚动条设置不显示
        this.setVerticalScrollBarEnabled(false);//纵向滚动条设置不显示

        // 初始化WebView设置项
        WebSettings wbs = getSettings();
        wbs.setJavaScriptEnabled(true);// 启用JavaScript

        wbs.setDomStorageEnabled(true);
        wbs.setDatabaseEnabled(true);

        wbs.setCacheMode(WebSettings.LOAD_DEFAULT);

        wbs.setAllowFileAccess(true);
        wbs.setAllowFileAccessFromFileURLs(false);//禁止文件协议的js读写其他文件
        wbs.setAllowContentAccess(true);
        wbs.setAllowUniversalAccessFromFileURLs(false);//禁止文件协议的js跨域访问

        wbs.setSupportZoom(false);//设置WebView是否支持手势缩放，默认为true。
        wbs.setBuiltInZoomControls(false);//// 设置是否使用内置的放大缩小机制，当值为false时WebView不能放大缩小
        wbs.setDisplayZoomControls(false);

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // title may be a URL or any text the page sets, so the checks below are plain
                // substring matches.
                Log.e("onReceivedTitle:", title);

                // 标题表明页面出错时，改为加载本地页面
                if(title.contains("404") || title.contains("500") || title.contains("Error") || title.contains("找不到网页") || title.contains("网页无法打开")) {
                    // Blanking first clears the failed page before the local loader page is shown.
                    view.loadUrl("about:blank");
                    view.loadUrl("file:///android_asset/loader.html");
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.e("onConsoleMessage: ", consoleMessage.message());
                // Returning true marks the message as handled, so WebView does its own console
                // logging no more; it only appears in the log line above.
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // The callback is parked on the activity, which must later pass the chosen Uri[]
                // (or null) to it; the picker is always limited to images, whatever
                // fileChooserParams asks for.
                mainActivity.setUploadMessageAboveL(filePathCallback);
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                mainActivity.startActivityForResult(Intent.createChooser(i, "选择图片"), FILE_CHOOSER_RESULT_CODE);
                return true;
            }
        });

        // 本站链接不用系统浏览器打开,直接显示在当前 Webview; 电话与其他站点交给系统打开
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.e("onPageFinished: ", url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Hosts are compared against the page now shown: from a page on a.com, a link to
                // a.com/y stays here, while b.com/y and "tel:123" (which has no host) go to the
                // system. If the view has no URL yet, String.valueOf yields "null", whose host is
                // null, so any link with a host opens outside.
                if(url.startsWith("tel:") || !TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(String.valueOf(view.getUrl())).getHost())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mainActivity.startActivity(intent);
                } else {
                    view.loadUrl(url);
                }
                // Returning true in both branches means WebView never loads the URL by itself; the
                // else branch reloads it explicitly.
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load, so the page is not shown.
                handler.cancel();
                Log.e("onReceivedSslError: ", error.toString());
            }
        });

        //禁止长按
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Consuming the long press stops the default text selection or context menu.
                return true;
            }
        });
    }

    /*以下为利用定时回调的示例，自动任务，每秒返回随机数据*/
    private MainActivity mainActivity;

    /**
     * Bound to the looper of the thread that built the view (the UI thread when inflated), so
     * monitor's task runs there.
     */
    private Handler handler = new Handler();
    private boolean timer = true;
    public int random() {
        // Yields 0 to 99.
        return (int)Math.floor(Math.random()*100);
    }
    public void monitor() {
        // The first tick fires after one second and each run reposts itself every second with no
        // stop; every further monitor call starts an extra chain.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                JSONArray row1 = new JSONArray();
                row1.put(random());
                row1.put(random());
                row1.put(random());
                row1.put(random());
                row1.put(random());

                JSONArray row2 = new JSONArray();
                row2.put(random());
                row2.put(random());
                row2.put(random());
                row2.put(random());
                row2.put(random());

                JSONArray row3 = new JSONArray();
                row3.put(random());
                row3.put(random());
                row3.put(random());
                row3.put(random());
                row3.put(random());

                JSONArray rows = new JSONArray();
                rows.put(row1);
                rows.put(row2);
                rows.put(row3);

                // Three rows of five random numbers, such as [[3,71,0,99,12],[...],[...]],
                // serialised to JSON and evaluated as page script.
                FTFXwebView.this.callback(rows.toString());
                FTFXwebView.this.handler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /*以下为封装回调接口示例*/
    public void callback(String script, Object... args) {
        // Posting moves the evaluation onto the view's UI thread, so callers on other threads
        // (such as JavaScript interface calls) can use it.
        this.post(new Runnable() {
            @Override
            public void run() {
                // script is a format string: with args ("setValue(%d)", 5) it becomes
                // "setValue(5)", and a literal percent sign must be written as %%.
                FTFXwebView.this.evaluateJavascript("javascript:" + String.format(script, args), new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        //处理返回结果，这里不需要。
                    }
                });
            }
        });
    }

    /*以下为封装回调接口示例*/
    public void activityRestart() {
        // These wrappers assume the page defines global functions of these names; the result of
        // the evaluation is ignored.
        this.callback("activityRestart()");
    }

    public void activityDestroy() {
        this.callback("activityDestroy()");
    }

    public void activityStop() {
        this.callback("activityStop()");
    }

    public void activityPause() {
        this.callback("activityPause()");
    }
    /**
     * 演示给页面打开新页面的方法
     */
    private void openActivityBase(String url, int resetTop) {
        // Relaunches the same activity class with the target page in the "url" extra.
        Intent intent = new Intent(mainActivity, mainActivity.getClass());
        intent.putExtra("url", url);
        // Only 1 clears the task and starts a new one; any other value stacks the new screen on
        // top of the current one.
        if(resetTop==1) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        mainActivity.startActivity(intent);
    }

    final class JavaScriptInterface {
        JavaScriptInterface() {
        }

        /**
         * 这个接口给 H5 调起微信支付用的
         */
        @JavascriptInterface
        public void wxPay(String payData) throws Exception {
            // Any JSONException from a bad payload is thrown back to the JavaScript caller.
            WxPay.pay(mainActivity, payData);
        }

        /*刷新页面*/
        @JavascriptInterface
        public void loadDataWithBaseURL(final String data, final String baseUrl) {
            FTFXwebView.this.post(new Runnable() {
                @Override
                public void run() {
                    // The JavaScript argument order (data, baseUrl) is swapped into the native
                    // (baseUrl, data) order here, and posting is needed because this method runs
                    // off the UI thread.
                    FTFXwebView.this.loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", "http://webapp.example/my02.html");
                }
            });
        }

        @JavascriptInterface
        public void toast(String text) {
            Toast.makeText(mainActivity, text, Toast.LENGTH_SHORT).show();
        }

        // 关闭当前页面
        @JavascriptInterface
        public void finish() {
            mainActivity.finish();
        }

        // 关闭页面函数, count 为回退几层
        @JavascriptInterface
        public void finish(int count) {
            // Unwinds screens through the list that MyApplication keeps, unlike finish() above,
            // which only closes the activity hosting this view.
            MyApplication.getInstance().finish(count);
        }

        @JavascriptInterface
        public void setScreenH() {
            // Forces landscape on the hosting activity; no method here restores the earlier
            // orientation.
            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // 页面跳转，打开加载指定 URL 的新页面, 并作为当前页面上层
        @JavascriptInterface
        public void openActivity(String url) {
            openActivityBase(url, 0);
        }

        // 页面重置，在新任务中打开加载指定 URL 的页面，清除原有的所有页面
        @JavascriptInterface
        public void openResetActivity(String url) {
            openActivityBase(url, 1);
        }
    }
}
