/*
 * Stand-in for Google Play services Tasks (com.google.android.gms.tasks.Task), which comes with
 * Google Play services and can't be had here: a task that has already completed with its result.
 * As with a real completed task, a listener added to it is called on the main thread, posted to
 * the main looper rather than from inside addOnCompleteListener.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;

    /** Makes a task that has completed successfully with this result. */
    public Task(TResult result) {
        this.result = result;
    }

    /** Every task made here has completed without a failure. */
    public boolean isSuccessful() {
        return true;
    }

    public TResult getResult() {
        return result;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
