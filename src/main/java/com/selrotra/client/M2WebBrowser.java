/*
 * Shows a web page from native code in a popup over the game. show, move and hide post their work
 * to the UI thread, which owns mWebView and mPopup. showOnUiThread first tears down any previous
 * page, so at most one popup exists. Native rectangles in design units are scaled into the live
 * presentation rectangle by mapRect. Pages stay inside the popup only for web schemes; other
 * schemes, new windows and downloads go to external apps. A failed show is reported back through
 * nativeOnShowFailed with the caller's pointer.
 */
package com.selrotra.client;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Bridge for the native client's web browser window.
 *
 * The native side passes an ANSI-encoded URL with its code page and a
 * rectangle in the game's design coordinates; this class shows the page in a
 * WebView popup placed over the game. All geometry is scaled from the live
 * presentation rectangle on the UI thread.
 */
final class M2WebBrowser {
    private static final String TAG = "selrotra-web";

    private final Sancak2Activity mActivity;

    /**
     * Both fields are set and cleared together on the UI thread; null means nothing is shown.
     */
    private WebView mWebView;
    private GamePopup mPopup;

    M2WebBrowser(Sancak2Activity activity) {
        mActivity = activity;
    }

    void show(byte[] ansiUrl, int codePage, int left, int top, int right, int bottom,
              int designWidth, int designHeight, int cppPtr) {
        // The raw bytes are captured and decoded later on the UI thread.
        mActivity.runOnUiThread(() -> showOnUiThread(ansiUrl, codePage, left, top,
                right, bottom, designWidth, designHeight, cppPtr));
    }

    void move(int left, int top, int right, int bottom, int designWidth, int designHeight) {
        mActivity.runOnUiThread(() -> moveOnUiThread(left, top, right, bottom,
                designWidth, designHeight));
    }

    void hide() {
        mActivity.runOnUiThread(this::hideOnUiThread);
    }

    void destroy() {
        // Runs on the calling thread rather than posting, so it must be called from the UI thread.
        hideOnUiThread();
    }

    private int[] gameViewport() {
        // Read as {x, y, width, height}. When missing or empty, the whole decor view at the origin
        // is used instead.
        int[] viewport = mActivity.getGamePresentationRect();
        if (viewport != null && viewport[2] > 0 && viewport[3] > 0)
            return viewport;

        View root = mActivity.getWindow().getDecorView();
        return new int[]{0, 0, root.getWidth(), root.getHeight()};
    }

    private int[] mapRect(int left, int top, int right, int bottom,
                           int designWidth, int designHeight) {
        int[] vp = gameViewport();
        // Each axis is scaled separately, falling back to 1 for non-positive sizes. With design
        // 800x600 and viewport {100, 0, 1600, 1200}, sx = sy = 2.
        float sx = designWidth > 0 && vp[2] > 0 ? (float)vp[2] / designWidth : 1f;
        float sy = designHeight > 0 && vp[3] > 0 ? (float)vp[3] / designHeight : 1f;

        // Continuing that example, rect 10,20,310,220 maps to {120, 40, 600, 400}. Widths and
        // heights are clamped at zero when right < left or bottom < top.
        return new int[]{
                vp[0] + Math.round(left * sx),
                vp[1] + Math.round(top * sy),
                Math.max(0, Math.round((right - left) * sx)),
                Math.max(0, Math.round((bottom - top) * sy)),
        };
    }

    private static String decodeAnsi(byte[] bytes, int codePage) {
        // For code page 1254 this tries windows-1254, cp1254 and x-windows-1254, returning the
        // first supported one. Illegal names throw and are skipped.
        String[] names = {"windows-" + codePage, "cp" + codePage, "x-windows-" + codePage};
        for (String name : names) {
            try {
                if (Charset.isSupported(name))
                    return new String(bytes, Charset.forName(name));
            } catch (RuntimeException ignore) {
                // Try the next Android charset alias.
            }
        }

        // ISO-8859-1 maps every byte to one char, so decoding always produces a string.
        return new String(bytes, Charset.forName("ISO-8859-1"));
    }

    private void openExternally(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Only ActivityNotFoundException is caught and logged; other exceptions propagate.
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "harici acilamadi: " + url, e);
        }
    }

    private static boolean isInBrowserScheme(Uri uri) {
        String scheme = uri.getScheme();
        // A scheme-less (relative) URL stays in the WebView.
        if (scheme == null)
            return true;

        // Locale.ROOT keeps the comparison independent of the device locale, which could otherwise
        // lowercase "FILE" with a dotless i.
        switch (scheme.toLowerCase(Locale.ROOT)) {
            case "http":
            case "https":
            case "file":
            case "about":
            case "data":
            case "javascript":
                return true;
            default:
                // Any other scheme is handed to openExternally by the client below.
                return false;
        }
    }

    private WebView createWebView() {
        WebView webView = new WebView(mActivity);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Multiple windows are enabled so window.open and target=_blank reach onCreateWindow
        // below.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        CookieManager.getInstance().setAcceptCookie(true);
        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(false);
        // Consuming long clicks suppresses the selection and context menu.
        webView.setOnLongClickListener(v -> true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (isInBrowserScheme(uri))
                    return false;

                openExternally(uri.toString());
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog,
                                          boolean userGesture, Message resultMsg) {
                // The temporary view is never shown. Its first navigation is sent to an external
                // app and the view is destroyed, so new-window links leave the game.
                WebView temporary = new WebView(mActivity);
                temporary.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view,
                                                            WebResourceRequest request) {
                        openExternally(request.getUrl().toString());
                        view.destroy();
                        return true;
                    }
                });

                WebView.WebViewTransport transport =
                        (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(temporary);
                // Hands the temporary view to the engine; this is required before returning true.
                resultMsg.sendToTarget();
                return true;
            }
        });

        webView.setDownloadListener((url, userAgent, contentDisposition,
                                      mimeType, contentLength) -> openExternally(url));
        return webView;
    }

    private void showOnUiThread(byte[] url, int codePage, int left, int top,
                                 int right, int bottom, int designWidth,
                                 int designHeight, int cppPtr) {
        // Disposes of any previous page so only one popup and WebView exist.
        hideOnUiThread();

        try {
            View root = mActivity.getWindow().getDecorView();
            int[] mapped = mapRect(left, top, right, bottom, designWidth, designHeight);
            mWebView = createWebView();

            int[] vp = gameViewport();
            float initialScale = designWidth > 0 && vp[2] > 0
                    ? (float)vp[2] / designWidth : 1f;
            // The scale is given as a percent: 1600/800 gives 200. It is clamped to at least 1,
            // because 0 would select the default.
            mWebView.setInitialScale(Math.max(1, Math.round(initialScale * 100f)));

            GamePopup popup = new GamePopup(mWebView, mapped[2], mapped[3]);
            mPopup = popup;
            // Disabled clipping lets the popup sit exactly at the mapped coordinates, even partly
            // off-screen.
            popup.setClippingEnabled(false);
            popup.setOutsideTouchable(false);
            popup.setTouchable(true);
            // The soft keyboard may appear for page text fields.
            popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            popup.setFocusable(false);

            mWebView.setSystemUiVisibility(root.getSystemUiVisibility());
            popup.showAtLocation(root, Gravity.START | Gravity.TOP,
                    mapped[0], mapped[1]);
            // The popup is shown while non-focusable, then made focusable through update() so the
            // page can take key input.
            popup.setFocusable(true);
            popup.update();

            String urlText = decodeAnsi(url, codePage);
            // A URL without a scheme gets one guessed by URLUtil.guessUrl.
            if (Uri.parse(urlText).getScheme() == null)
                urlText = URLUtil.guessUrl(urlText);
            mWebView.loadUrl(urlText);
            mWebView.requestFocus();
        } catch (Throwable e) {
            Log.e(TAG, "web tarayici olusturulamadi", e);
            hideOnUiThread();
            nativeOnShowFailed(cppPtr);
        }
    }

    private void moveOnUiThread(int left, int top, int right, int bottom,
                                 int designWidth, int designHeight) {
        // Ignored when nothing is shown, including after a failed show.
        if (mPopup == null)
            return;

        int[] mapped = mapRect(left, top, right, bottom, designWidth, designHeight);
        mPopup.update(mapped[0], mapped[1], mapped[2], mapped[3]);
    }

    private void hideOnUiThread() {
        if (mPopup != null) {
            // Plain dismiss() is ignored by GamePopup, so the game-side call is required.
            mPopup.dismissFromGame();
            mPopup = null;
        }
        if (mWebView != null) {
            // Loading is stopped before the view is destroyed.
            mWebView.stopLoading();
            mWebView.destroy();
            mWebView = null;
        }
    }

    /**
     * The only call passes back the pointer native code gave to show, on the failure path.
     */
    private static native void nativeOnShowFailed(int cppPtr);

    /**
     * Popup that only the game can dismiss: ordinary dismiss() calls are
     * ignored, and only dismissFromGame() actually closes it.
     */
    private static final class GamePopup extends PopupWindow {
        /**
         * Once set the flag stays true; each popup is dismissed once and never reused.
         */
        private boolean mDismissAllowed;

        GamePopup(View content, int width, int height) {
            super(content, width, height, false);
        }

        void dismissFromGame() {
            mDismissAllowed = true;
            super.dismiss();
        }

        /**
         * Dismiss requests from outside the game, such as back or outside touches, leave the popup
         * open.
         */
        @Override
        public void dismiss() {
            if (mDismissAllowed)
                super.dismiss();
        }
    }
}
