/*
 * Stand-in for the Facebook SDK (com.facebook...), a sign-in service that can't be had here: the
 * share dialog. show starts the stand-in's dialog screen (DialogActivity) for result with
 * CallbackManagerImpl.SHARE_REQUEST_CODE, the content's bundle as extras and the mode's name in
 * EXTRA_MODE. The result, through the CallbackManager, answers the registered callback.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.DialogActivity;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareOpenGraphContent;

public final class ShareDialog {
    /** Intent extra (String): the name of the Mode that the dialog was shown in. */
    public static final String EXTRA_MODE = "com.facebook.share.mode";

    public enum Mode {
        WEB,
    }

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        if (callbackManager == null) {
            return;
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.SHARE_REQUEST_CODE,
                new FacebookCallback<Intent>() {
                    @Override
                    public void onSuccess(Intent data) {
                        callback.onSuccess(new Sharer.Result());
                    }

                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        callback.onError(error);
                    }
                });
    }

    public void show(ShareOpenGraphContent content, Mode mode) {
        Intent intent = new Intent(activity, DialogActivity.class);
        intent.putExtras(content.toBundle());
        intent.putExtra(EXTRA_MODE, mode.name());
        intent.putExtra(DialogActivity.EXTRA_PROMPT, "Share on Facebook");
        activity.startActivityForResult(intent, CallbackManagerImpl.SHARE_REQUEST_CODE);
    }
}
