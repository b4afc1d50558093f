/*
 * Stand-in for the Facebook SDK (com.facebook...), a sign-in service that can't be had here: the
 * Like button, a plain button with the word "Like" on it. It keeps the object id and type, style
 * and auxiliary position that it is given. A click with no object id set reports an error to the
 * error listener; with one, it turns the button's selected (liked) state on or off.
 */
package com.facebook.share.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.facebook.FacebookException;

public class LikeView extends Button {
    public interface OnErrorListener {
        void onError(FacebookException error);
    }

    public enum ObjectType {
        UNKNOWN,
    }

    public enum Style {
        STANDARD,
        BOX_COUNT,
        BUTTON,
    }

    public enum AuxiliaryViewPosition {
        INLINE,
        TOP,
        BOTTOM,
    }

    private OnErrorListener onErrorListener;
    private String objectId;
    private ObjectType objectType;
    private Style likeViewStyle = Style.STANDARD;
    private AuxiliaryViewPosition auxiliaryViewPosition = AuxiliaryViewPosition.BOTTOM;

    public LikeView(Context context) {
        super(context);
        setText("Like");
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (objectId == null || objectId.isEmpty()) {
                    if (onErrorListener != null) {
                        onErrorListener.onError(new FacebookException("No object to like"));
                    }
                } else {
                    setSelected(!isSelected());
                }
            }
        });
    }

    public void setOnErrorListener(OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
    }

    public void setObjectIdAndType(String objectId, ObjectType objectType) {
        this.objectId = objectId;
        this.objectType = objectType;
    }

    public void setLikeViewStyle(Style likeViewStyle) {
        this.likeViewStyle = likeViewStyle;
    }

    public void setAuxiliaryViewPosition(AuxiliaryViewPosition auxiliaryViewPosition) {
        this.auxiliaryViewPosition = auxiliaryViewPosition;
    }

    /** Test hook: the style that it was given. */
    public Style getLikeViewStyle() {
        return likeViewStyle;
    }

    /** Test hook: the auxiliary position that it was given. */
    public AuxiliaryViewPosition getAuxiliaryViewPosition() {
        return auxiliaryViewPosition;
    }
}
