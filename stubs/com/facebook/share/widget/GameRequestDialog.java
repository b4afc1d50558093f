/*
 * Stand-in for the Facebook SDK (com.facebook...), a sign-in service that can't be had here: the
 * game request dialog. show starts the stand-in's dialog screen (DialogActivity) for result with
 * CallbackManagerImpl.GAME_REQUEST_REQUEST_CODE and the content's bundle as extras. The result,
 * through the CallbackManager, answers the registered callback; a success carries the recipients
 * of the result intent's EXTRA_RECIPIENTS (a String list), or null when it has none.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.DialogActivity;
import com.facebook.share.model.GameRequestContent;

import java.util.List;

public final class GameRequestDialog {
    /** Result intent extra (String list): who the request went to. */
    public static final String EXTRA_RECIPIENTS = GameRequestContent.KEY_RECIPIENTS;

    public static final class Result {
        private final List<String> requestRecipients;

        Result(List<String> requestRecipients) {
            this.requestRecipients = requestRecipients;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        if (callbackManager == null) {
            return;
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.GAME_REQUEST_REQUEST_CODE,
                new FacebookCallback<Intent>() {
                    @Override
                    public void onSuccess(Intent data) {
                        List<String> recipients = (data != null) ? data.getStringArrayListExtra(EXTRA_RECIPIENTS) : null;
                        callback.onSuccess(new Result(recipients));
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

    public void show(GameRequestContent content) {
        Intent intent = new Intent(activity, DialogActivity.class);
        intent.putExtras(content.toBundle());
        intent.putExtra(DialogActivity.EXTRA_PROMPT, "Send a game request");
        activity.startActivityForResult(intent, CallbackManagerImpl.GAME_REQUEST_REQUEST_CODE);
    }
}
