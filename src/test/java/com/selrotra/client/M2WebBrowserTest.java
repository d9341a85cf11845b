/*
 * Exercises M2WebBrowser through a real Sancak2Activity, whose surface rectangle is the area pages
 * are placed over. show and move take a page rectangle as left, top, right and bottom in design
 * units, plus the design's width and height, and the bridge scales these to the surface and
 * offsets them by its position. The tests read the placement from the popup window's layout params
 * and the loaded URL from the WebView shadow, and also check URL decoding, link handling and how
 * the popup can close.
 */
package com.selrotra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class M2WebBrowserTest {

    private Sancak2Activity game;
    private int[] vp;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(Sancak2Activity.class).setup().get();
        // Read once after setup, so every expected placement is derived from the same surface
        // rectangle.
        vp = game.getGamePresentationRect();
    }

    /** Shows url in a design a half of the game's width and a fifth of its height. */
    private PopupWindow show(byte[] url, int codePage) {
        // The design is half the surface wide and a fifth of it high, so x scales by 2 and y by 5:
        // the rectangle 100,50 to 300,250 lands at 200,250 from the surface origin with size 400
        // by 1000. The last argument, 7, is the value the failure report prints as web window 0x7.
        game.mWebBrowser.show(url, codePage, 100, 50, 300, 250, vp[2] / 2, vp[3] / 5, 7);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static String loadedUrl(PopupWindow popup) {
        return shadowOf((WebView) popup.getContentView()).getLastLoadedUrl();
    }

    private static void assertPlaced(PopupWindow popup, int x, int y, int width, int height) {
        // The popup's position and size live in the window layout params of its root view.
        WindowManager.LayoutParams lp =
                (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
        assertEquals(x + "," + y + " " + width + "x" + height,
                lp.x + "," + lp.y + " " + lp.width + "x" + lp.height);
    }

    @Test
    public void showMoveHidePlacesThePageOverTheGame() {
        // The URL is encoded in windows-1254 and passed with code page 1254, so the loaded string
        // matches only if the bridge decodes with that charset.
        PopupWindow popup = show("http://oyun.test/?ad=\u015fehir".getBytes(Charset.forName("windows-1254")), 1254);
        assertTrue(popup.isShowing());
        assertPlaced(popup, vp[0] + 200, vp[1] + 250, 400, 1000);
        assertEquals("http://oyun.test/?ad=\u015fehir", loadedUrl(popup));

        // The same scale factors apply: 0,0 to 50,25 becomes 100 by 125 at the surface origin, and
        // the popup already showing is moved rather than replaced.
        game.mWebBrowser.move(0, 0, 50, 25, vp[2] / 2, vp[3] / 5);
        assertPlaced(popup, vp[0], vp[1], 100, 125);

        game.mWebBrowser.hide();
        assertFalse(popup.isShowing());
    }

    @Test
    public void urlIsDecodedAndCompleted() {
        assertEquals("http://oyun.test/sayfa", loadedUrl(show("oyun.test/sayfa".getBytes(), 1254)));
        // An unknown code page falls back to ISO-8859-1: 0xFE is a thorn there, not windows-1254's s-cedilla.
        byte[] url = {'h', 't', 't', 'p', ':', '/', '/', 'a', '/', (byte) 0xFE};
        assertEquals("http://a/\u00fe", loadedUrl(show(url, 99999)));
    }

    @Test
    public void linksOfOtherSchemesGoToTheSystem() {
        WebView web = (WebView) show("http://oyun.test/".getBytes(), 1254).getContentView();
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Returning false keeps the https link inside the WebView, and no activity is started for
        // it.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://oyun.test/b")));
        assertNull(shadowOf(game).getNextStartedActivity());
        // Another scheme is handed to the system as an ACTION_VIEW intent carrying the same URL,
        // and the WebView is told the load was handled.
        assertTrue(client.shouldOverrideUrlLoading(web, request("market://details?id=x")));
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=x", view.getDataString());
    }

    @Test
    public void onlyTheGameClosesThePopup() {
        PopupWindow popup = show("http://oyun.test/".getBytes(), 1254);
        // The popup must stay showing after dismiss, so the page can only go away through the
        // bridge.
        popup.dismiss(); // as the back key does
        assertTrue(popup.isShowing());

        // A null URL makes the show fail: the popup is hidden and the native side is told.
        PrintStream stderr = System.err;
        ByteArrayOutputStream told = new ByteArrayOutputStream();
        // The failure report is captured from standard error, and the original stream is restored
        // in finally so later output is not swallowed.
        System.setErr(new PrintStream(told, true));
        PopupWindow failed;
        try {
            failed = show(null, 1254);
        } finally {
            System.setErr(stderr);
        }
        // A failed show hides the page that was already showing as well as the new popup.
        assertFalse(popup.isShowing());
        assertFalse(failed.isShowing());
        assertTrue(told.toString().contains("nativeOnShowFailed: web window 0x7"));
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
