/*
 * Hosts a ptsWebView and acts as both its bridge delegate and its page listener. onCreate loads
 * the "url" extra sent by the view's win_open action, or else a fixed start page. Each finished
 * page makes the view visible after a delay. The back key walks the view's history first; once
 * that is empty, a second press within three seconds exits.
 */
package cn.eldero.happygo;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Map;

import brilavik.ptsWebView;

public class MainActivity extends AppCompatActivity implements ptsWebView.MyHttpListener, ptsWebView.ptsWebViewDelegate {
    ptsWebView webView ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView=findViewById(R.id.web_view);
        webView.delega = this;
        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url != null ? url : "http://www.shop.example/wap/");
        webView.setMyHttpListener(this);
    }
    @Override
    public void onPageFinished(WebView view, String url) {
        Handler handler = new Handler();
        // WebViewClient callbacks run on the UI thread, so this Handler posts back to it and the
        // view appears 1500 ms after each page finishes.
        handler.postDelayed(new Runnable() {
            public void run() {
                webView.setVisibility(View.VISIBLE);
            }
        }, 1500);
    }

    @Override
    public void ptsWebViewAction(Map<String,String> map) {
        // Bridge calls the view does not handle are only logged here.
        System.out.println("ptsWebViewAction: " + map);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    /**
     * Time of the last back press that showed the exit hint; starting at 0 means the first press
     * always shows it.
     */
    private long exitTime = 0;
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if(webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }else {
                        // Example: a press 2000 ms after the hint exits, while one 3500 ms after
                        // it shows the hint again and resets exitTime.
                        if (System.currentTimeMillis() - exitTime > 3000) {
                            Toast.makeText(getApplicationContext(), "再按一次后退键退出应用程序", Toast.LENGTH_SHORT).show();
                            exitTime = System.currentTimeMillis();
                        } else {
                            finish();
                            System.exit(0);
                        }
                        return true;
                    }
                }

        }
        return super.onKeyDown(keyCode, event);
    }
}
