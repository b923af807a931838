/*
 * Shows a web page under a title bar, both taken from the starting Intent, and catches one kind of
 * authorization redirect. When the WebView is about to open one of two fixed https host and path
 * pairs, it sends the full URL in a local broadcast with BIND_ALEXA_CODE_ACTION and closes the
 * page. Every other URL loads normally.
 */
package com.pridato.home.base;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridato.home.R;
import com.pridato.home.constants.Constants;

/**
 * 带标题栏的网页
 */
public class BaseWebActivity extends BaseActivity {

    private static final String URL_KEY = "url";
    private static final String TITLE_KEY = "title";

    public static void start(Context context, String url, String title, Bundle extras) {
        Intent intent = new Intent(context, BaseWebActivity.class);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(TITLE_KEY, title);
        context.startActivity(intent);
    }

    @Override
    protected int getNavigationViewId() {
        // Returning this id lets BaseActivity wire the back button to finish this page.
        return R.id.navigation_view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first so that findViewById can find the title bar and the WebView.
        setContentView(R.layout.activity_base_web);
        NavigationTitleView navigationView = findViewById(R.id.navigation_view);
        navigationView.setTitle(getIntent().getStringExtra(TITLE_KEY));

        WebView webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Alexa 授权回调地址交给 Main2Activity 绑定
                if (isAlexaRedirect(uri)) {
                    Intent intent = new Intent(Constants.BIND_ALEXA_CODE_ACTION);
                    intent.putExtra("url", uri.toString());
                    LocalBroadcastManager.getInstance(BaseWebActivity.this).sendBroadcast(intent);
                    finish();
                    // Returning true keeps the WebView from loading the redirect itself.
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(getIntent().getStringExtra(URL_KEY));
    }

    private static boolean isAlexaRedirect(Uri uri) {
        return "https".equals(uri.getScheme())
                && (("cdn.example".equals(uri.getHost()) && "/auth/amazon.html".equals(uri.getPath()))
                || ("portal.example".equals(uri.getHost()) && "/alexa".equals(uri.getPath())));
    }
}
