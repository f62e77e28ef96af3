/*
 * Shows a full-screen in-app browser: it loads the "url" extra into a WebView, keeps link
 * navigation inside it, passes mailto links to a mail app, and tries to start the first video
 * element each time a page finishes. Back steps through WebView history and finishes the activity
 * only when no history is left, while the back-button layout finishes at once. destroyWebView
 * tears down and nulls csWebView, so later callbacks check it for null.
 */
package com.norlarel.brandcreator.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.norlarel.brandcreator.R;
import com.norlarel.brandcreator.Singleton.Mprint;

public class WebActivity extends AppCompatActivity{

    WebView csWebView = null;
    LinearLayout csBackButton = null;
    ProgressBar csProgress = null;

    boolean bIsFacebookLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_web);

        csWebView = (WebView)findViewById(R.id.webView);
        csBackButton = (LinearLayout)findViewById(R.id.webView_buttonLay);
        csProgress = (ProgressBar) findViewById(R.id.webView_progress);


        // Lets the scripted play() call in onPageFinished start media without a tap.
        csWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        csWebView.getSettings().setJavaScriptEnabled(true);
        csWebView.setWebViewClient(new MyWebClient());
        csWebView.setWebChromeClient(new MyWebChromeClient());

        // ------ always allow mixed http/https content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            csWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }


        csWebView.setHorizontalScrollBarEnabled(false);
        csWebView.setVerticalScrollBarEnabled(false);
        csWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        csProgress.setVisibility(View.VISIBLE);

        Bundle bundle = getIntent().getExtras();

        // With no extras nothing is loaded and the progress spinner stays visible; the default
        // address only applies when the "url" key is absent.
        if(bundle != null) {

            bIsFacebookLogin = bundle.getBoolean("isFacebook", false);

            String url = bundle.getString("url", "http://videobook.example");

            if(url != null) {

                doPrint("web view loading in url : " + url);
                csWebView.loadUrl(url);

            }

        }

        csBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                destroyWebView();
                finish();

            }
        });

    }


    @Override
    public void onBackPressed() {

        goBack();

    }


    /**
     * When csWebView has already been destroyed or has no history, the activity closes instead of
     * navigating.
     */
    private void goBack() {

        if(csWebView == null || !csWebView.canGoBack()) {

            destroyWebView();
            finish();

        } else {

            csWebView.goBack();

        }

    }


    public void doPrint(String msg) {
        System.out.println("---> " + (msg == null ? "Empty print" : msg));
    }


    /**
     * The null check makes repeat calls harmless; it runs from the back paths and again from
     * onDestroy.
     */
    public void destroyWebView() {

        if (csWebView != null) {

            csWebView.stopLoading();
            csWebView.clearHistory();
            csWebView.clearCache(true);
            csWebView.loadUrl("about:blank");
            csWebView.destroy();

            csWebView = null;

        }

    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        destroyWebView();

        super.onDestroy();
    }


    private class MyWebClient extends WebViewClient {


        /**
         * Returning true stops the WebView from loading on its own, so the else branch loads the
         * URL itself to keep links in this view; mailto links open a mail app and reload the
         * current page, and URLs with the fixed host prefix are only logged, not loaded.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            doPrint("webview loading url : " + url);

            if (url.startsWith("mailto:")) {

                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                try {
                    startActivity(i);
                } catch (Exception ex) {
                    Mprint.showAlert("Oops! We are unable to send email now. Please check the email settings and try again.", WebActivity.this);
                }
                view.reload();

            } else if(url.startsWith("http://vhost.studio.example")) {

                doPrint("--- facebook coming");

            } else {

                view.loadUrl(url);

            }

            return true;

        }


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // csWebView can already be null if a page finishes after destroyWebView; the script
            // targets only the first video element on the page.
            if(csWebView != null) {
                csWebView.loadUrl("javascript:(function() { document.getElementsByTagName('video')[0].play(); })()");
            }

            csProgress.setVisibility(View.GONE);
        }


    }


    private class MyWebChromeClient extends WebChromeClient {


        /**
         * Returns a 10x10 bitmap, which starts fully transparent, so the video placeholder shows
         * no poster image.
         */
        @Override
        public Bitmap getDefaultVideoPoster() {
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }


    }


}
