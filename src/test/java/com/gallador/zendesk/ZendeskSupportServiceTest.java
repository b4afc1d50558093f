/*
 * Starts the game activity and ZendeskSupportService with fixed account values, then checks what
 * the service puts in ZendeskConfig.INSTANCE and which screen each show call launches. The
 * launches are read from Robolectric's record of intents started by that activity. ShadowZendesk
 * replaces nativeIncrementNotificationCounter with a static counter, so checkNewComments is
 * measured by how often it increments.
 */
package com.gallador.zendesk;

import android.app.Activity;
import android.content.Intent;

import com.gallador.bubblegenius.Game;
import com.gallador.ogk.ServicesManager;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.requests.RequestActivity;
import com.zendesk.sdk.support.SupportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZendeskSupportServiceTest.ShadowZendesk.class)
public class ZendeskSupportServiceTest {
    @Implements(ZendeskSupportService.class)
    public static class ShadowZendesk {
        /**
         * Static and kept between tests, so the comment test zeroes it right before the call it
         * counts.
         */
        static int increments;

        @Implementation
        protected static void nativeIncrementNotificationCounter() {
            increments++;
        }
    }

    /**
     * Tests read started intents from the activity that Game.start returns, so they expect the
     * service's screens to be launched from it.
     */
    static Activity start() {
        Activity activity = Game.start();
        ZendeskSupportService.start("app-id", "https://help.example.com", "client-id");
        return activity;
    }

    static Intent started(Activity activity) {
        // Pops the next recorded intent, so two calls in a row read two launches in order; if none
        // was started, assertNotNull fails.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void startRegistersTheServiceWithTheAccountAndAnAnonymousIdentity() {
        start();
        assertNotNull(ServicesManager.getInstance().getService(ZendeskSupportService.class));
        assertEquals("https://help.example.com", ZendeskConfig.INSTANCE.getZendeskUrl());
        assertEquals("app-id", ZendeskConfig.INSTANCE.getApplicationId());
        assertEquals("client-id", ZendeskConfig.INSTANCE.getOauthClientId());
        assertTrue(ZendeskConfig.INSTANCE.getIdentity() instanceof AnonymousIdentity);
    }

    @Test
    public void showHelpCentreSetsTagsAndCustomFieldsAndOpensTheHelpCentre() {
        Activity activity = start();
        // Ids and values pair by position: field 12 must carry gold, the second value.
        ZendeskSupportService.showHelpCentre("en", new String[]{"android", "vip"}, new long[]{11, 12}, new String[]{"1.5", "gold"});

        Intent intent = started(activity);
        assertEquals(SupportActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Arrays.asList("android", "vip"), intent.getStringArrayListExtra(SupportActivity.EXTRA_TAGS));
        // Expects categories collapsed; the extra's default of false would fail the check if the
        // service left the extra out.
        assertTrue(intent.getBooleanExtra(SupportActivity.EXTRA_CATEGORIES_COLLAPSED, false));
        List<CustomField> fields = ZendeskConfig.INSTANCE.getCustomFields();
        assertEquals(2, fields.size());
        assertEquals(Long.valueOf(12), fields.get(1).getId());
        assertEquals("gold", fields.get(1).getValue());
    }

    @Test
    public void showRequestListAndShowContactUsOpenTheirScreens() {
        Activity activity = start();
        ZendeskSupportService.showRequestList();
        assertEquals(RequestActivity.class.getName(), started(activity).getComponent().getClassName());
        ZendeskSupportService.showContactUs();
        assertEquals(ContactZendeskActivity.class.getName(), started(activity).getComponent().getClassName());
    }

    @Test
    public void checkNewCommentsCountsOnlyStoredRequestsWithMoreComments() {
        start();
        // Worked case: grew goes from 2 stored comments to 5 and counts, same stays at 3 and does
        // not, and unknown has no stored entry and is skipped, so there is one increment.
        ZendeskConfig.INSTANCE.storage().requestStorage().storeRequest("grew", 2);
        ZendeskConfig.INSTANCE.storage().requestStorage().storeRequest("same", 3);
        ZendeskConfig.INSTANCE.provider().requestProvider().putRequest("grew", 5);
        ZendeskConfig.INSTANCE.provider().requestProvider().putRequest("same", 3);
        ZendeskConfig.INSTANCE.provider().requestProvider().putRequest("unknown", 4);
        ShadowZendesk.increments = 0;

        ZendeskSupportService.checkNewComments();
        // The counter is read only after Game.idle, which the test relies on to let
        // checkNewComments finish.
        Game.idle();
        assertEquals(1, ShadowZendesk.increments);
    }
}
