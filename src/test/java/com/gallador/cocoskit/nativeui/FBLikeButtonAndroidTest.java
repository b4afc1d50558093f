/*
 * Tests FBLikeButtonAndroid, which puts a LikeView in a layout added as the last child of the
 * activity's content view. Placement is checked through RelativeLayout margins, with the right and
 * bottom margins derived from the layout's size. The shadow swaps internalViewSizeChanged for a
 * recorder of the calling thread's name, so size reports can be checked against the GL thread.
 * Removal is checked through view parents and the window's global layout listeners.
 */
package com.gallador.cocoskit.nativeui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.share.widget.LikeView;
import com.gallador.bubblegenius.Game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FBLikeButtonAndroidTest.ShadowFBLikeButtonAndroid.class)
public class FBLikeButtonAndroidTest {
    @Implements(FBLikeButtonAndroid.class)
    public static class ShadowFBLikeButtonAndroid {
        /**
         * Static, so startGame clears it before each test.
         */
        static final List<String> sizeChanges = new ArrayList<>();

        @Implementation
        protected void internalViewSizeChanged() { sizeChanges.add(Thread.currentThread().getName()); }
    }

    private Activity activity;

    @Before
    public void startGame() {
        ShadowFBLikeButtonAndroid.sizeChanges.clear();
        activity = Game.start();
        Game.idle();
    }

    /** The like view in the layout that the button added last to the content. */
    private LikeView likeView() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The button's layout is the content's last child, and the LikeView is its first child.
        return (LikeView) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
    }

    @Test
    public void showPlacesTheLikeViewByItsMarginsAndHideAndCleanupRemoveIt() {
        FBLikeButtonAndroid button = new FBLikeButtonAndroid();
        button.show();
        button.setOrigin(20, 30);
        button.setSize(200, 60);
        LikeView view = likeView();
        ViewGroup layout = (ViewGroup) view.getParent();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        Game.idle();

        // For origin (20,30) and size (200,60): right = width - (20+200) and bottom = height -
        // (30+60).
        assertArrayEquals(new int[] {20, 30, layout.getWidth() - 220, layout.getHeight() - 90},
                new int[] {params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin});
        assertEquals(View.VISIBLE, view.getVisibility());
        // Exactly one size change, reported from the GLThread.
        assertEquals(Arrays.asList("GLThread"), ShadowFBLikeButtonAndroid.sizeChanges);

        button.hide();
        button.cleanup();
        Game.idle();

        // hide and cleanup detach the like view from its layout and the layout from the content.
        assertNull(view.getParent());
        assertNull(layout.getParent());
    }

    @Test
    public void originAndSizeSetBeforeShowPlaceTheButtonAndHideHidesIt() {
        FBLikeButtonAndroid button = new FBLikeButtonAndroid();
        // Origin and size given before show are applied when the view appears.
        button.setOrigin(20, 30);
        button.setSize(200, 60);
        button.show();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) likeView().getLayoutParams();
        assertArrayEquals(new int[] {20, 30}, new int[] {params.leftMargin, params.topMargin});
        assertTrue(button.isShown());

        button.hide();
        assertFalse(button.isShown());
        button.show();
        assertTrue(button.isShown());
    }

    /** The global layout listeners of the activity's window. */
    private List<?> windowLayoutListeners() {
        // ViewTreeObserver has no public way to list listeners, so its private listener array and
        // that array's mData are read by reflection.
        Object listeners = ReflectionHelpers.getField(activity.getWindow().getDecorView().getViewTreeObserver(), "mOnGlobalLayoutListeners");
        return ReflectionHelpers.getField(listeners, "mData");
    }

    @Test
    public void cleanupWhileShownTakesTheButtonOffTheWindowsLayoutListeners() {
        FBLikeButtonAndroid button = new FBLikeButtonAndroid();
        button.show();
        // show registers the button itself as a global layout listener, which cleanup must remove.
        assertTrue(windowLayoutListeners().contains(button));

        button.cleanup();
        Game.idle();
        assertFalse(windowLayoutListeners().contains(button));
    }

    @Test
    public void styleAndAuxiliaryPositionMapTheGamesNumbers() {
        FBLikeButtonAndroid button = new FBLikeButtonAndroid();
        button.show();
        LikeView view = likeView();
        List<String> mapped = new ArrayList<>();
        for (int number = 0; number <= 3; number++) {
            button.setLikeControlStyle(number);
            button.setLikeControlAuxiliaryPosition(number);
            mapped.add(view.getLikeViewStyle() + " " + view.getAuxiliaryViewPosition());
        }

        // Style numbers 0 to 3 map to STANDARD, BOX_COUNT, BUTTON and STANDARD, and position
        // numbers 0 to 3 map to INLINE, TOP, BOTTOM and BOTTOM.
        assertEquals(Arrays.asList("STANDARD INLINE", "BOX_COUNT TOP", "BUTTON BOTTOM", "STANDARD BOTTOM"), mapped);
    }
}
