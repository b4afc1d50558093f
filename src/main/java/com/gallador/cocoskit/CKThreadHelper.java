package com.gallador.cocoskit;

import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.ThreadHelper;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * GL work goes to the engine's view queue; UI work to the located activity's UI thread.
 */
public class CKThreadHelper extends ThreadHelper {
    @Override
    protected void runOnGLThread(Runnable runnable) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(runnable);
    }

    @Override
    protected void runOnUIThread(Runnable runnable) {
        ActivityLocator.getActivity().runOnUiThread(runnable);
    }
}
