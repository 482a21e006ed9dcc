/*
 * Shows the page named by the "url" extra in an embedded WebView with JavaScript on, with a
 * progress bar and a title showing the page's host. The static start method is the entry point
 * that packs the URL into the intent. The view client keeps navigation inside the WebView and
 * refreshes the title after each page, and the chrome client drives the progress bar.
 */
package com.velnovex.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.velnovex.blueroots.R;

import java.net.MalformedURLException;
import java.net.URL;

public class WebViewActivity extends BaseActivity {

    @BindView(R.id.wbview)
    WebView  wbView;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.tv_title)
    TextView    tvTitle;

    public static void start(Context context, String url) {
        Intent starter = new Intent(context, WebViewActivity.class);
        starter.putExtra("url", url);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        ButterKnife.bind(this);
        // JavaScript is switched on before loadUrl so the first page already runs with it.
        wbView.getSettings().setJavaScriptEnabled(true);

        String url = getIntent().getStringExtra("url");
        // Both clients are set before loadUrl so that the first load's progress and page-finished
        // callbacks reach them.
        wbView.setWebViewClient(new MyWebViewClient());
        wbView.setWebChromeClient(new MyWebChromeClient());
        wbView.loadUrl(url);
        // The host is shown right away, before loading ends. A null or unparseable URL makes the
        // URL constructor throw MalformedURLException, which leaves the title unchanged.
        try {
            URL uri = new URL(url);
            tvTitle.setText(uri.getHost());
        } catch (MalformedURLException e) {

        }

    }

    /**
     * Keeps URL loading inside the WebView and shows the host of each finished page as the title
     */
    private class MyWebViewClient extends WebViewClient {

        public MyWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning false lets the WebView load each requested link itself instead of handing
            // it to another app.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Each finished page, including those reached by following links, replaces the title
            // with its own host; unparseable URLs keep the previous title.
            try {
                URL uri = new URL(url);
                tvTitle.setText(uri.getHost());
            } catch (MalformedURLException e) {

            }
        }
    }

    /**
     * Shows the page loading progress, resetting the bar once loading completes
     */
    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // A finished load resets the bar to empty: progress 40 shows 40, but 100 shows 0.
            if (newProgress == 100) {
                newProgress = 0;
            }
            progressBar.setProgress(newProgress);
        }
    }

    /**
     * The close button finishes the screen.
     */
    @OnClick(R.id.btn_close)
    void onClick() {
        finish();
    }

    @Override
    void onBluetoothEnabled() {
    }

    @Override
    void onBluetoothDisabled() {
    }

    @Override
    void onStatesUpdated() {
    }

    @Override
    void onConfigurationUpdated() {
    }

}
