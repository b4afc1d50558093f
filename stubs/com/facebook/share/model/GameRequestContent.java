/*
 * Stand-in for the Facebook SDK (com.facebook...), a sign-in service that can't be had here: the
 * content of a game request dialog. Fields left unset stay out of toBundle.
 */
package com.facebook.share.model;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class GameRequestContent {
    /** Keys of toBundle; KEY_RECIPIENTS is a String list. */
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_DATA = "data";
    public static final String KEY_FILTERS = "filters";
    public static final String KEY_ACTION_TYPE = "action_type";
    public static final String KEY_RECIPIENTS = "recipients";

    public enum Filters {
        APP_USERS,
        APP_NON_USERS,
    }

    public enum ActionType {
        SEND,
        ASKFOR,
    }

    private final Bundle fields;

    private GameRequestContent(Bundle fields) {
        this.fields = fields;
    }

    /** The stand-in's own: the content, as the game request dialog puts it into its intent. */
    public Bundle toBundle() {
        return new Bundle(fields);
    }

    public static final class Builder {
        private final Bundle fields = new Bundle();

        public Builder setTitle(String title) {
            fields.putString(KEY_TITLE, title);
            return this;
        }

        public Builder setMessage(String message) {
            fields.putString(KEY_MESSAGE, message);
            return this;
        }

        public Builder setData(String data) {
            fields.putString(KEY_DATA, data);
            return this;
        }

        public Builder setFilters(Filters filters) {
            fields.putString(KEY_FILTERS, filters.name());
            return this;
        }

        public Builder setActionType(ActionType actionType) {
            fields.putString(KEY_ACTION_TYPE, actionType.name());
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            fields.putStringArrayList(KEY_RECIPIENTS, new ArrayList<>(recipients));
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(new Bundle(fields));
        }
    }
}
