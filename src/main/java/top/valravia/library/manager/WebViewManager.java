package top.valravia.library.manager;

import android.widget.FrameLayout;

import com.tencent.smtt.sdk.WebView;

import top.valravia.library.BaseApplication;

/**
 * Hands out X5 WebViews and tears them down. Each WebView is built on the application context,
 * so it holds no activity after its screen is gone.
 */
public class WebViewManager {

    private static final WebViewManager ourInstance = new WebViewManager();

    public static WebViewManager getInstance() {
        return ourInstance;
    }

    private WebViewManager() {
    }

    /**
     * A new WebView on every call.
     */
    public WebView getWebView() {
        return new WebView(BaseApplication.getContext());
    }

    /**
     * Takes webView out of container, stops it and destroys it; it cannot be used afterwards.
     */
    public void removeWebView(FrameLayout container, WebView webView) {
        container.removeView(webView);
        webView.stopLoading();
        webView.removeAllViews();
        webView.destroy();
    }
}
