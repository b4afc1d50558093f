/*
 * Stand-in for the cocos2d-x engine's activity (org.cocos2dx.lib), which comes with the game's
 * native engine and is not in this repository. It sets one plain view, the engine's
 * Cocos2dxGLSurfaceView, as its content and calls onFirstFrameDrawn once that view has drawn.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new Cocos2dxGLSurfaceView(this));
    }

    /**
     * Called on the UI thread once, after the engine's view has drawn its first frame.
     */
    public void onFirstFrameDrawn() {
    }
}
