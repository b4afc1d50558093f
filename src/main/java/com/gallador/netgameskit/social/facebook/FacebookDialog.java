package com.gallador.netgameskit.social.facebook;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.ThreadHelper;

import java.util.Arrays;
import java.util.List;

/*
 * Dialog implementation for accessing Facebook via the popup dialogs.
 */
public class FacebookDialog {

    /**
     * Native completion callback. id is the value returned by showGameRequest or showShare, error
     * is one of the codes below, and recipients is null except on a game request success that
     * named recipients.
     */
    public static native void onDialogCompletes(int id, int error, String[] recipients);

    /**
     * These values reach native code by value through onDialogCompletes, so changing them changes
     * what native code receives.
     */
    private static final int Error_None        = 0;
    private static final int Error_UserCancel  = 1;
    private static final int Error_Generic     = -1;

    // Join helper.
    public static String join(String[] list, String separator){
        // The separator goes only between items. For example {"a","b","c"} with "," gives "a,b,c",
        // and an empty array gives "".
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String item : list) {
            if (first)
                first = false;
            else
                sb.append(separator);
            sb.append(item);
        }
        return sb.toString();
    }

    static class ShareResultHandler implements FacebookCallback<Sharer.Result>
    {
        public int id;
        ShareResultHandler(int id)
        {
            this.id = id;
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            onDialogCompletes(id, Error_None, null);
        }

        @Override
        public void onCancel() {
            onDialogCompletes(id, Error_UserCancel, null);
        }

        @Override
        public void onError(FacebookException error) {
            onDialogCompletes(id, Error_Generic, null);
        }
    }

    static class GameRequestResultHandler implements FacebookCallback<GameRequestDialog.Result>
    {
        public int id;
        GameRequestResultHandler(int id)
        {
            this.id = id;
        }

        /**
         * Returns null rather than an empty array when there is no result or no recipients, so
         * native code sees a single "none" value.
         */
        private String[] getResultRecipients(GameRequestDialog.Result result) {
            if (result == null) {
                return null;
            }

            final List<String> requestRecipients = result.getRequestRecipients();
            if (requestRecipients == null || requestRecipients.size() == 0) {
                return null;
            }

            return requestRecipients.toArray(new String[requestRecipients.size()]);
        }

        @Override
        public void onSuccess(GameRequestDialog.Result result) {
            final String[] recipients = getResultRecipients(result);
            onDialogCompletes(id, Error_None, recipients);
        }

        @Override
        public void onCancel() {
            onDialogCompletes(id, Error_UserCancel, null);
        }

        @Override
        public void onError(FacebookException error) {
            onDialogCompletes(id, Error_Generic, null);
        }
    }

    private static final String LOG_TAG = "FacebookDialog_java";

    // Id of the dialog to identify the dialog once it completes
    private static int dialogId = 1;

    /**
     * Calls Facebook dialog for game requests and registers callback for result.
     *
     * @param title       Title of the dialog.
     * @param message     The message shown in the dialog/requested on Facebook.
     * @param data        Optional data for the receiving app supplied by the sending app.
     * @param toPlayers   Optional recipients of the gift request.
     * @param filterBy    Filter type.
     * @param actionType  Action type.
     * @return The id of the dialog.
     */
    public static int showGameRequest(final String title, final String message, final String data, final String[] toPlayers, final int filterBy, final int actionType)
    {
        // dialogId starts at 1, so the first dialog gets id 2. The id is returned at once, before
        // the posted runnable builds and shows the dialog.
        final int id = ++dialogId;
        ThreadHelper.callOnGLThread(new Runnable() {
            @Override
            public void run() {
                GameRequestContent.Builder parameterBuilder = new GameRequestContent.Builder();

                parameterBuilder.setTitle(title);
                parameterBuilder.setMessage(message);
                parameterBuilder.setData(data);

                // 1 limits the list to app users and 2 to non-users. Any other value leaves the
                // filter unset.
                switch (filterBy) {
                    case 1:
                        parameterBuilder.setFilters(GameRequestContent.Filters.APP_USERS);
                        break;
                    case 2:
                        parameterBuilder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
                        break;
                }

                GameRequestContent.ActionType requestContentActionType = null;
                // 1 maps to SEND and 2 to ASKFOR. Any other value leaves the action type unset.
                switch (actionType) {
                    case 1:
                        requestContentActionType = GameRequestContent.ActionType.SEND;
                        break;
                    case 2:
                        requestContentActionType = GameRequestContent.ActionType.ASKFOR;
                        break;
                }

                if (requestContentActionType != null) {
                    parameterBuilder.setActionType(requestContentActionType);
                }

                // With null toPlayers no recipients are preset, and the user picks them in the
                // dialog.
                if (toPlayers != null) {
                    parameterBuilder.setRecipients(Arrays.asList(toPlayers));
                }

                GameRequestContent content = parameterBuilder.build();

                GameRequestDialog gameRequestDialog = new GameRequestDialog(ActivityLocator.getActivity());
                // Results arrive through FacebookService.callbackManager, which is created in
                // onCreate and fed by onActivityResult. Without those, the handler never fires.
                gameRequestDialog.registerCallback(FacebookService.callbackManager, new GameRequestResultHandler(id));
                gameRequestDialog.show(content);
            }
        });

        return id;
    }

    /**
     * Calls Facebook dialog for sharing and registers callback for result.
     *
     * @param contentTitle The original title
     * @param contentDescription The original description
     * @param contentUrl The original URL
     * @param imageUrl The image to render
     * @param action The open graph action
     * @param previewPropertyName The open graph object
     * @param type The open graph type
     * @return The id of the dialog.
     *
     */
    public static int showShare(final String contentTitle, final String contentDescription, final String contentUrl, final String imageUrl, final String action, final String previewPropertyName, final String type)
    {
        final int id = ++dialogId;
        ThreadHelper.callOnUIThread(new Runnable() {
            @Override
            public void run() {

                ShareOpenGraphObject.Builder objectBuilder = new ShareOpenGraphObject.Builder();

                objectBuilder.putString("og:title", contentTitle);
                objectBuilder.putString("og:description", contentDescription);
                objectBuilder.putString("og:url", contentUrl);
                objectBuilder.putString("og:image", imageUrl);
                // type is the Open Graph object type, and action below is the action type.
                objectBuilder.putString("og:type", type); //has to match the name of the OG object.

                ShareOpenGraphObject object = objectBuilder.build();

                ShareOpenGraphAction.Builder builder = new ShareOpenGraphAction.Builder();
                builder.putString("og:type", action); //has to match the name of the action in OG
                // previewPropertyName is used both as the action's property key and as the
                // content's preview property, so the two always match.
                builder.putObject(previewPropertyName, object);

                ShareOpenGraphAction actionObject = builder.build();

                ShareOpenGraphContent.Builder contentBuilder = new ShareOpenGraphContent.Builder();
                contentBuilder.setPreviewPropertyName(previewPropertyName);
                contentBuilder.setAction(actionObject);

                ShareOpenGraphContent actionContent = contentBuilder.build();

                ShareDialog shareDialog = new ShareDialog(ActivityLocator.getActivity());
                shareDialog.registerCallback(FacebookService.callbackManager, new ShareResultHandler(id));
                // WEB mode always opens the web share dialog rather than letting the SDK choose.
                shareDialog.show(actionContent, ShareDialog.Mode.WEB);
            }
        });

        return id;
    }
}
