package com.gallador.ogk;

/**
 * Runs work on the game's GL thread or on the UI thread, through the implementation that the
 * activity sets.
 */
public abstract class ThreadHelper {
    private static ThreadHelper impl;

    public static void setImpl(ThreadHelper helper) {
        impl = helper;
    }

    public static void callOnGLThread(Runnable runnable) {
        impl.runOnGLThread(runnable);
    }

    public static void callOnUIThread(Runnable runnable) {
        impl.runOnUIThread(runnable);
    }

    protected abstract void runOnGLThread(Runnable runnable);

    protected abstract void runOnUIThread(Runnable runnable);
}
