/*
 * Static segmentation setters called from native code. setGDPRConsent passes the consent flag to
 * FairBid's UserInfo using the application context. The other setters accept their values and
 * return without using them.
 */
package com.gallador.fairbid;

import android.content.Context;

import com.fyber.fairbid.user.UserInfo;
import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.Service;

public class FairBidSegmentationService extends Service {

    public static void setLastSessionEndTime( int value ) {
    }

    public static void setNumberOfSessions( int value ) {
    }
    public static void setFirstSessionStartTime( int value ) {
    }

    public static void setCustomIntParameter( String key, int value )
    {

    }
    public static void setCustomFloatParameter( String key, float value )
    {

    }
    public static void setCustomBoolParameter( String key, boolean value )
    {

    }
    public static void setCustomStringParameter( String key, String value )
    {

    }

    public static void updateDevice() {

    }

    public static void setIAPTotal(float total) {

    }

    public static void setPurchaser(boolean is_purchaser) {

    }

    public static void setGDPRConsent(boolean gdpr_consent) {
        Context context = ActivityLocator.getAppContext();

        // With no application context, the consent flag is dropped rather than stored. Callers
        // must call again once a context exists.
        if( context == null )
        {
            return;
        }

        UserInfo.setGdprConsent(gdpr_consent, context);
    }

    public static void updateAppVersion(String app_version) {
    }

    public static void updateConnectionStatus(String connection_status)
    {
    }
}
