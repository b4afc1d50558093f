/*
 * Stand-in for Google Play services Tasks (com.google.android.gms.tasks.OnCompleteListener), which
 * comes with Google Play services and can't be had here: what a Task calls once it is complete.
 */
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnCompleteListener<TResult> {
    void onComplete(@NonNull Task<TResult> task);
}
