/*
 * Tests UtilityDialogs and WebViewAndroid with their native entry points shadowed to append to the
 * shared natives list, so tests can assert the exact results and URLs that would reach native
 * code. Dialog tests click buttons on the latest AlertDialog. WebView tests build the overlay on
 * the GL thread and read its private webView. They then drive it through Robolectric's WebView
 * shadow, its chrome and view clients, and its key listener. start() clears natives before each
 * test.
 */
package com.gallador.cocoskit.nativeui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.gallador.bubblegenius.Game;
import com.gallador.ogk.ThreadHelper;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeUiTest.ShadowUtilityDialogs.class, NativeUiTest.ShadowWebViewAndroid.class})
public class NativeUiTest {
    // Static and shared by both shadows; start() clears it.
    static final List<String> natives = new ArrayList<>();

    @Implements(UtilityDialogs.class)
    public static class ShadowUtilityDialogs {
        @Implementation protected static void onResult(boolean result) { natives.add("result " + result); }
    }

    @Implements(WebViewAndroid.class)
    public static class ShadowWebViewAndroid {
        /**
         * Returning true reports the URL as handled natively.
         */
        @Implementation protected static boolean nativeHandleURL(String url) { natives.add(url); return true; }
        @Implementation protected static void webViewHasLoadedCallback() { natives.add("loaded"); }
    }

    private Activity activity;
    private ViewGroup content;
    private WebViewAndroid overlay;
    private WebView webView;

    @Before
    public void start() {
        activity = Game.start();
        content = activity.findViewById(android.R.id.content);
        natives.clear();
    }

    @Test
    public void confirmationDialogReportsEachButtonAndTheInfoDialogHasOneOk() {
        // The same dialog is shown twice; clicking positive and then negative gives "result true"
        // and then "result false".
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            UtilityDialogs.showConfirmationDialog("Quit?", "Progress is saved.", "Yes", "No");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Quit?", shadowOf(dialog).getTitle());
            assertEquals("Progress is saved.", shadowOf(dialog).getMessage());
            assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
            assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
            dialog.getButton(button).performClick();
        }
        Game.idle();
        assertEquals(List.of("result true", "result false"), natives);

        UtilityDialogs.showInfoDialog("Saved", "Your game was saved.");
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("OK", info.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        // The info dialog shows only the neutral OK button; the other two are hidden.
        assertEquals(View.GONE, info.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, info.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void confirmationDialogCancelledWithBackReportsTheDecline() {
        UtilityDialogs.showConfirmationDialog("Quit?", "Progress is saved.", "Yes", "No");
        // Back cancels the dialog, and that is reported as false.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        Game.idle();
        assertEquals(List.of("result false"), natives);
    }

    /** As the native game builds it: on the GL thread, then init. */
    private void buildWebView() {
        // Built inside callOnGLThread and followed by Game.idle, so the block has run before
        // webView is read.
        ThreadHelper.callOnGLThread(() -> {
            overlay = new WebViewAndroid();
            overlay.init();
        });
        Game.idle();
        webView = ReflectionHelpers.getField(overlay, "webView");
    }

    @Test
    public void webViewLoadsShowsOnceAndGoesAway() {
        int children = content.getChildCount();
        buildWebView();
        // The overlay's layout sits at the index just past the content's earlier children.
        RelativeLayout layout = (RelativeLayout) content.getChildAt(children);
        overlay.loadUrl("https://example.com/news");
        assertEquals("https://example.com/news", shadowOf(webView).getLastLoadedUrl());
        overlay.loadFile("help");
        // A bare name resolves to an HTML file in the app's assets; an absolute path is turned
        // into a file URL unchanged.
        assertEquals("file:///android_asset/help.html", shadowOf(webView).getLastLoadedUrl());
        overlay.loadFile("/data/pages/help.html");
        assertEquals("file:///data/pages/help.html", shadowOf(webView).getLastLoadedUrl());
        overlay.loadHtml("<p>Hi</p>");
        assertEquals("<p>Hi</p>", shadowOf(webView).getLastLoadData().data);

        // Loading alone does not attach the WebView.
        assertNull(webView.getParent());
        // Progress 100 arrives twice: each time loaded is reported, but the view is attached only
        // once, leaving one child.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(List.of("loaded", "loaded"), natives);
        assertSame(layout, webView.getParent());
        assertEquals(1, layout.getChildCount());

        // hide(0) detaches at once; cleanup then removes the layout, restoring the content's child
        // count.
        overlay.hide(0);
        assertNull(webView.getParent());
        overlay.cleanup();
        assertEquals(children, content.getChildCount());
    }

    @Test
    public void aViewFadedOutShowsAgainWithoutFadeAndReportsWhetherItIsShown() {
        buildWebView();
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertTrue(overlay.isShown());

        // A 100 ms fade; idling the main looper for 120 ms lets it finish and detach the view.
        overlay.hide(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        assertNull(webView.getParent());
        assertFalse(overlay.isShown());

        // show(0) after a fade restores full opacity instead of the faded alpha.
        overlay.show(0);
        assertTrue(overlay.isShown());
        assertEquals(1f, webView.getAlpha(), 0f);
    }

    @Test
    public void linksOpenOutsideOrGoToNativeAndBackGoesToTheEngine() {
        buildWebView();
        for (String link : new String[] {"https://example.com/more", "mailto:help@example.com"}) {
            // Web and mailto links are claimed and opened with ACTION_VIEW outside the app; the
            // game scheme below goes to nativeHandleURL instead.
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(link, opened.getDataString());
        }
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "game://level/3"));
        assertEquals(List.of("game://level/3"), natives);

        back();
        // With no page history, back reaches the engine as a KEYCODE_BACK key press.
        assertEquals(List.of(KeyEvent.KEYCODE_BACK), Cocos2dxGLSurfaceView.getInstance().getKeysDown());
        shadowOf(webView).setCanGoBack(true);
        back();
        // With history, back calls goBack, and the engine gets no second key.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(1, Cocos2dxGLSurfaceView.getInstance().getKeysDown().size());
    }

    /**
     * One press of the back key, down and up. Robolectric's WebView drops key events; Android's
     * hands them to the view's key listener.
     */
    private void back() {
        // getListenerInfo and mOnKeyListener are View internals, so the listener is fetched by
        // reflection and called directly.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(webView, "getListenerInfo"), "mOnKeyListener");
        assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        Game.idle();
    }

    @Test
    public void setOriginAfterSetSizePlacesTheViewByItsMargins() {
        buildWebView();
        View layout = content.getChildAt(content.getChildCount() - 1);
        overlay.setSize(200, 100);
        overlay.setOrigin(10, 20);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        // Right and bottom margins are the layout size minus origin plus size: width - (10+200)
        // and height - (20+100).
        assertEquals(layout.getWidth() - 210, params.rightMargin);
        assertEquals(layout.getHeight() - 120, params.bottomMargin);
    }
}
