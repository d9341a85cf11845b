package com.selrotra.client;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

/**
 * Launcher activity. Shows the game's surface full screen, loads the native
 * game client and creates the web browser bridge that the native side drives.
 * While the game is in the background, KeepAliveService keeps it connected.
 */
public class Sancak2Activity extends Activity {

    static {
        System.loadLibrary("sancak2");
    }

    /** Web browser bridge; the native side reaches it over JNI. */
    M2WebBrowser mWebBrowser;

    private SurfaceView mGameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGameView = new SurfaceView(this);
        setContentView(mGameView);
        mWebBrowser = new M2WebBrowser(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        KeepAliveService.stop(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        KeepAliveService.start(this);
    }

    @Override
    protected void onDestroy() {
        mWebBrowser.destroy();
        KeepAliveService.stop(this);
        super.onDestroy();
    }

    /** Returns {x, y, width, height} of the game's surface in the window. */
    int[] getGamePresentationRect() {
        int[] location = new int[2];
        mGameView.getLocationInWindow(location);
        return new int[]{location[0], location[1], mGameView.getWidth(), mGameView.getHeight()};
    }
}
