/*
 * Hosts one FTFXwebView: onCreate registers the activity with MyApplication and loads the "url"
 * extra or, without it, the bundled loader page, and onDestroy deregisters it. Each lifecycle
 * callback is passed on to the view. A page's file-chooser callback is stored through
 * setUploadMessageAboveL and answered once in onActivityResult.
 */
package cn.net.torrarex.putuo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;

// 启动页面，承载 FTFXwebView
public class MainActivity extends Activity {
    private FTFXwebView webView;
    /**
     * Set before a chooser is shown and cleared after one delivery, so only the first matching
     * result reaches the page.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);

        // 由 openActivityBase 传入的 URL，从桌面启动时加载本地页面
        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url != null ? url : "file:///android_asset/loader.html");
    }

    public void setUploadMessageAboveL(ValueCallback<Uri[]> uploadMessageAboveL) {
        this.uploadMessageAboveL = uploadMessageAboveL;
    }

    // 把选中的图片交给页面的文件选择回调，取消时交回 null
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FTFXwebView.FILE_CHOOSER_RESULT_CODE && uploadMessageAboveL != null) {
            // A cancelled pick, or an OK result with no data, gives a null uri.
            Uri uri = (resultCode == RESULT_OK && data != null) ? data.getData() : null;
            // The page gets null rather than an empty array when nothing was picked.
            uploadMessageAboveL.onReceiveValue(uri != null ? new Uri[]{uri} : null);
            // Later results with the same request code are ignored until a new callback is set.
            uploadMessageAboveL = null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        webView.activityRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.activityPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        webView.activityStop();
    }

    @Override
    protected void onDestroy() {
        // The view is told first, while the activity is still registered and not yet destroyed.
        webView.activityDestroy();
        MyApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
