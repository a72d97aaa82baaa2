/*
 * Opens MainActivity under Robolectric with the package's own launcher intent, as a home-screen
 * launch would, and prints the URL its view loaded.
 */
package cn.net.torrarex.putuo;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

// 启动入口：以桌面的方式在 Robolectric 中打开 MainActivity，打印 WebView 加载的地址。
// mvn -q test -Dtest=Start [-Durl=...]
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("cn.net.torrarex.putuo");
        // Without -Durl no extra is added, so onCreate loads the bundled loader page.
        if (System.getProperty("url") != null) {
            intent.putExtra("url", System.getProperty("url"));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println("loaded: " + shadowOf((FTFXwebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
