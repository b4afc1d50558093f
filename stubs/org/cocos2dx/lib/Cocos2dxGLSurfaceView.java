/*
 * Stand-in for the cocos2d-x engine's GL view (org.cocos2dx.lib), which renders the native game
 * and is not in this repository. It is a plain view that fills itself with one colour and names the
 * engine; its GL thread is a thread of its own that runs the queued events in order. Once the view
 * is in a window, the GL thread draws the first frame and then tells the activity on the UI thread.
 */
package org.cocos2dx.lib;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxGLSurfaceView extends View {
    private static Cocos2dxGLSurfaceView instance;
    private static Handler glHandler;

    private final Cocos2dxActivity activity;
    private final List<Integer> keysDown = new ArrayList<>();

    public Cocos2dxGLSurfaceView(Cocos2dxActivity activity) {
        super(activity);
        this.activity = activity;
        setWillNotDraw(false);
        setFocusableInTouchMode(true);
        instance = this;
    }

    public static Cocos2dxGLSurfaceView getInstance() {
        return instance;
    }

    /**
     * Runs the event on the GL thread, after the events queued before it.
     */
    public void queueEvent(Runnable event) {
        synchronized (Cocos2dxGLSurfaceView.class) {
            if (glHandler == null) {
                HandlerThread glThread = new HandlerThread("GLThread");
                glThread.start();
                glHandler = new Handler(glThread.getLooper());
            }
        }
        glHandler.post(event);
    }

    /**
     * The engine takes the key; the game reads it on the GL thread.
     */
    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                synchronized (keysDown) {
                    keysDown.add(keyCode);
                }
            }
        });
        return true;
    }

    /**
     * Test hook: the key codes the game has read on the GL thread, in order.
     */
    public List<Integer> getKeysDown() {
        synchronized (keysDown) {
            return new ArrayList<>(keysDown);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.onFirstFrameDrawn();
                    }
                });
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(16, 24, 48));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 20);
        canvas.drawText("cocos2d-x game", getWidth() / 2f, getHeight() / 2f, paint);
    }
}
