/**
 * Stand-in for CacheWebView (ren.yale.android.cachewebviewlib), not served here. Nothing in the
 * app initialises a cache, so every request passes through: interceptRequest returns null and
 * the WebView loads the resource itself.
 */
package ren.yale.android.cachewebviewlib;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

public class WebViewCacheInterceptorInst {
    private static final WebViewCacheInterceptorInst INSTANCE = new WebViewCacheInterceptorInst();

    public static WebViewCacheInterceptorInst getInstance() {
        return INSTANCE;
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        return null;
    }
}
