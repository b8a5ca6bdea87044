/*
 * Shows the page given by the url extra in an embedded WebView with JavaScript enabled, under a
 * title taken from the title extra. A progress bar is visible while each page loads and tracks its
 * 0 to 100 progress.
 */
package com.telrevan.bus.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrevan.bus.R;

/**
 * 显示web
 */

public class WebViewActivity extends BaseActivity {
    private WebView webView;
    private ProgressBar progressBar;
    private String url,title;
    private TextView textView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        initView();
    }

    private void initView() {
        url=getIntent().getStringExtra("url");
        title=getIntent().getStringExtra("title");
        textView=(TextView)findViewById(R.id.title);
        textView.setText(title);
        webView = (WebView)findViewById(R.id.webView);

        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//支持JavaScript
        webSettings.setAllowFileAccess(true);
        webSettings.setDisplayZoomControls(true);
        webView.setWebChromeClient(new MyWebChromeClint());
        webView.setWebViewClient(new MyWebViewClient());
        // An empty or missing url extra loads a fixed default page instead.
        if (TextUtils.isEmpty(url)) {
            webView.loadUrl("http://www.baidu.com");
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * newProgress runs from 0 to 100, which matches the bar's default maximum.
     */
    public class MyWebChromeClint extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }

    public class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Shown again at the start of each new page, since onPageFinished hid it.
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Loading the link in the same view and returning true keeps navigation inside this
         * WebView instead of handing it to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //使用WebView加载显示url
            view.loadUrl(url);
            //返回true
            return true;
        }

    }
    /**
     * 返回
     * @param v
     */
    public void back(View v){
        // Leaves the screen through the default back handling; it does not step back through the
        // WebView's page history.
        super.onBackPressed();
    }
}
