/*
 * Shows the points mall as a web page in a WebView built in code, passing the current access token
 * as a token query parameter and reloading only when that token differs from the one last loaded.
 * Navigations to the mall's own scheme, host and port stay in the WebView; other top-level links
 * go to the system as ACTION_VIEW. The page calls back through NativeBridge, whose methods move to
 * the main thread to update cached points, go back, or send MainActivity home. MainActivity calls
 * onBackPressed first, so back steps through the page's history before closing the mall.
 */
package com.bratelio.sleep_detective;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bratelio.sleep_detective.mall.PointsManager;
import com.bratelio.sleep_detective.network.TokenManager;

import java.lang.ref.WeakReference;

/**
 * 积分商城 Fragment — WebView 壳加载 H5 商城页面。
 * 通过 URL 参数传递 Token，通过 JavascriptInterface 接收 H5 回调。
 */
public class MallFragment extends Fragment {

    /**
     * Taken from the sleep.mall_url system property when set, otherwise the default given;
     * isMallPage compares links against this same value.
     */
    private static final String MALL_URL = System.getProperty("sleep.mall_url", "https://sleep.example/mall/index.html");

    private WebView webView;
    private ProgressBar progressBar;
    /** 上次加载时使用的 token，用于判断页面是否需要重新加载 */
    private String lastToken = "";

    /**
     * 预热 WebView：创建并立即销毁一个 WebView，
     * 让之后打开「积分商城」时的 WebView 创建更快。
     *
     * @param context 上下文
     */
    public static void preWarm(Context context) {
        // 延迟 500ms 再预热
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                // The application context keeps the throwaway WebView from holding the calling
                // activity; any failure, even an Error, is swallowed.
                new WebView(context.getApplicationContext()).destroy();
            } catch (Throwable ignored) {
                // 预热失败时忽略
            }
        }, 500);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // 不使用 XML 布局，直接以 WebView 作为根视图
        webView = new WebView(requireContext());
        // JavaScript must be on both for the page itself and for its NativeBridge calls.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // 注册 JavaScript 桥
        webView.addJavascriptInterface(new NativeBridge(this), "NativeBridge");

        // 进度条占位
        progressBar = new ProgressBar(requireContext());
        progressBar.setVisibility(View.GONE);
        // The progress bar is a child of the WebView itself, since the WebView is the root view.
        webView.addView(progressBar);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Shown while progress is below 100 and hidden at 100.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Sub-frame requests always load in place; only top-level navigations are checked.
                if (!request.isForMainFrame()) {
                    return false;
                }
                Uri uri = request.getUrl();
                if (isMallPage(uri)) {
                    return false;
                }
                // 商城以外的页面交给系统浏览器打开
                try {
                    // The link opens outside the app and the WebView stays on its page; returning
                    // true cancels the in-view load even when no app could take the intent.
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException ignored) {
                    // 没有可处理的应用时忽略
                }
                return true;
            }
        });

        // 首次加载
        loadMallWithToken();

        return webView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // token 可能已变（登录/刷新），重新加载
        loadMallWithToken();
    }

    /**
     * 加载商城页面。如果 token 未变化则跳过重载（避免不必要的页面刷新）。
     */
    private void loadMallWithToken() {
        if (webView == null) return;
        String token = TokenManager.getInstance(requireContext()).getAccessToken();
        if (token == null) token = "";

        // Example: the first view loads with token t1; onResume then sees t1 again and skips;
        // after a login changes it to t2, the next resume reloads with t2.
        if (token.equals(lastToken)) {
            // token 没变，不需要重新加载 WebView（保留页面状态）
            return;
        }
        lastToken = token;

        // With no token the URL ends in ?token= and the page loads without a value.
        String url = MALL_URL + "?token=" + token;
        webView.loadUrl(url);
    }

    private static boolean isMallPage(Uri uri) {
        // Two URIs match only when scheme and host agree ignoring case and ports are equal; a port
        // left out reads as -1, so it matches only a link that also leaves it out.
        Uri mall = Uri.parse(MALL_URL);
        return uri != null
                && mall.getScheme().equalsIgnoreCase(uri.getScheme())
                && mall.getHost().equalsIgnoreCase(uri.getHost())
                && mall.getPort() == uri.getPort();
    }

    /**
     * 处理返回键。
     * @return true=已处理（WebView 内部后退了），false=WebView 无法后退
     */
    public boolean onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // The bridge is removed before destroy so the page can no longer call into it.
            webView.removeJavascriptInterface("NativeBridge");
            webView.destroy();
            webView = null;
        }
        // The next view's WebView starts empty, so it loads the page whatever the token.
        lastToken = null;
        super.onDestroyView();
    }

    /**
     * 原生 ↔ H5 通信桥。
     * H5 商城页调用 NativeBridge.xxx() 与原生交互。
     */
    private static class NativeBridge {
        /**
         * Held weakly so the bridge, which the WebView keeps, does not by itself keep the fragment
         * reachable.
         */
        private final WeakReference<MallFragment> fragmentRef;

        NativeBridge(MallFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * H5 兑换成功后通知原生更新本地积分。
         */
        @JavascriptInterface
        public void onPointsChanged(int balance) {
            // JavascriptInterface methods run on a WebView background thread, so each one checks
            // that the fragment is alive and attached, then posts its work to the main thread.
            MallFragment f = fragmentRef.get();
            if (f == null || f.getActivity() == null) return;
            f.getActivity().runOnUiThread(() -> {
                // Checked again inside the runnable because the fragment can detach between
                // posting and running.
                if (f.getActivity() != null) {
                    new PointsManager(f.getActivity()).updateCache(balance);
                    Toast.makeText(f.getActivity(), "积分已更新", Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * H5 调用此方法关闭商城返回原生。
         */
        @JavascriptInterface
        public void closePage() {
            MallFragment f = fragmentRef.get();
            if (f == null || f.getActivity() == null) return;
            // onBackPressed goes through MainActivity's back callback, so if the WebView has
            // history this steps back in the page instead of closing the mall.
            f.getActivity().runOnUiThread(() -> {
                if (f.getActivity() != null) f.getActivity().onBackPressed();
            });
        }

        /**
         * H5 调用此方法返回主界面。
         * 与 closePage 的区别：closePage 只返回上一个页面（可能是个人中心），
         * goHome 直接跳转到首页 Tab。
         */
        @JavascriptInterface
        public void goHome() {
            MallFragment f = fragmentRef.get();
            if (f == null || f.getActivity() == null) return;
            f.getActivity().runOnUiThread(() -> {
                // Only MainActivity can hide the overlay; under any other host the call does
                // nothing.
                if (f.getActivity() instanceof MainActivity) {
                    ((MainActivity) f.getActivity()).hideOverlayAndGoHome();
                }
            });
        }

        /**
         * H5 下单成功后通知原生（暂未处理）。
         */
        @JavascriptInterface
        public void onOrderCreated(long orderId) {
        }
    }
}
