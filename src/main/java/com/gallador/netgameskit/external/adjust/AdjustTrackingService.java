/*
 * Connects the Adjust SDK to native code. setTokenEnvironmentAndSecret finds the instance
 * registered with ServicesManager, configures and starts Adjust, and replays any attribution saved
 * in private SharedPreferences. Later changes arrive through onAttributionChanged, which saves
 * them and reports them. Both paths end in reportAttributionData, which packs six fields into an
 * array and calls the native reportTrackingResult through ThreadHelper.callOnGLThread. The event
 * and push-token methods throw until init has run, and the pause and resume hooks forward to
 * Adjust only after init.
 */
package com.gallador.netgameskit.external.adjust;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.Service;
import com.gallador.ogk.ServicesManager;
import com.gallador.ogk.ThreadHelper;

public class AdjustTrackingService extends Service implements OnAttributionChangedListener  {

    static final int ADJUST_ENVIRONMENT_SANDBOX = 0;
    static final int ADJUST_ENVIRONMENT_PRODUCTION = 1;

    private static final String LOG_TAG = "AdjustTrackingService";

    /**
     * Set by init and never cleared. It gates the lifecycle hooks and the static tracking methods.
     */
    private boolean initialized = false;

    final String PREFS_FILE = "AdjustInfo";

    /**
     * The five longs are passed unchanged to AdjustConfig.setAppSecret, in field order.
     */
    public static class AppSecret {
        public long secretId;
        public long info1;
        public long info2;
        public long info3;
        public long info4;
    }

    static AppSecret createAppSecret( long secretId, long info1, long info2, long info3, long info4 ) {

        AppSecret appSecret = new AppSecret();
        appSecret.secretId = secretId;
        appSecret.info1 = info1;
        appSecret.info2 = info2;
        appSecret.info3 = info3;
        appSecret.info4 = info4;

        return appSecret;
    }

    /**
     * Only 0 (sandbox) and 1 (production) are accepted. Any other value throws before the service
     * is looked up or Adjust is started.
     */
    public static void setTokenEnvironmentAndSecret( String appToken, int environment, AppSecret secret  )
    {
        String environmentString;
        if( environment == ADJUST_ENVIRONMENT_SANDBOX ) {
            environmentString = "sandbox";
        }
        else if( environment == ADJUST_ENVIRONMENT_PRODUCTION ) {
            environmentString = "production";
        }
        else
        {
            throw new IllegalArgumentException( "environment is invalid" );
        }

        AdjustTrackingService service = ServicesManager.getInstance().getService( AdjustTrackingService.class );

        service.init( appToken, environmentString, secret );

        AdjustAttribution attribution = new AdjustAttribution();
        // Each field stays null when nothing was saved, because every lookup defaults to null.
        service.loadAttributionData( attribution );

        // if something in there
        if( attribution.trackerToken != null ) {
            // A saved trackerToken counts as a previous save. The report is flagged as restored,
            // so native code can tell it from a fresh attribution.
            service.reportAttributionData( attribution, true );
        }
    }

    public static void trackEvent( String eventToken ) {

        AdjustTrackingService service = ServicesManager.getInstance().getService(AdjustTrackingService.class);

        // Throws instead of dropping the event, so a call made before setTokenEnvironmentAndSecret
        // fails loudly.
        if( service == null || !service.isInitialized() ) {
            throw new IllegalStateException( "AdjustTrackingService has not been initialized yet." );
        }

        AdjustEvent event = new AdjustEvent( eventToken );
        Adjust.trackEvent( event );
    }

    public static void trackPushNoteToken( String token ) {
        AdjustTrackingService service = ServicesManager.getInstance().getService(AdjustTrackingService.class);

        if( service == null || !service.isInitialized() ) {
            throw new IllegalStateException( "AdjustTrackingService has not been initialized yet." );
        }

        // The token goes to Adjust with the application context, not the activity.
        Adjust.setPushToken( token, ActivityLocator.getAppContext() );
    }

    public static void trackRevenueEvent( String eventToken, String currency, double amount, String receipt ) {

        AdjustTrackingService service = ServicesManager.getInstance().getService(AdjustTrackingService.class);

        if( service == null || !service.isInitialized() ) {
            throw new IllegalStateException( "AdjustTrackingService has not been initialized yet." );
        }

        AdjustEvent event = new AdjustEvent( eventToken );

        // The amount is passed as given together with the currency string; no conversion is done
        // here.
        event.setRevenue( amount, currency );
        Adjust.trackEvent( event );
    }

    /**
     * The instance registers itself as the attribution listener. Changes reported by Adjust
     * therefore reach onAttributionChanged on this object.
     */
    public void init( String appToken, String environment, AppSecret secret)
    {
        AdjustConfig config = new AdjustConfig( ActivityLocator.getAppContext(), appToken, environment);
        config.setOnAttributionChangedListener( this );
        config.setLogLevel( LogLevel.VERBOSE );

        if( secret != null ) {
            config.setAppSecret( secret.secretId, secret.info1, secret.info2, secret.info3, secret.info4 );
        }
        Adjust.onCreate( config );

        // The onResume hook below forwards only once initialized is true. A resume that happened
        // before init would never reach Adjust, so it is sent here directly.
        Adjust.onResume();
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }


    @Override
    public void onAttributionChanged(AdjustAttribution attribution) {

        Log.d(LOG_TAG, "Adjust attribution received" );

        Activity activity = ActivityLocator.getActivity();

        // Both helpers open preferences through ActivityLocator.getActivity(). With no activity,
        // the change is neither saved nor reported.
        if( activity != null )
        {
            saveAttributionData( attribution );
            reportAttributionData( attribution, false );
        }
    }

    @Override
    public void onPause() {
        if(initialized)
        {
            Adjust.onPause();
        }
    }

    @Override
    public void onResume() {
        if(initialized)
        {
            Adjust.onResume();
        }
    }

    void loadAttributionData( AdjustAttribution attribution )
    {
        // Needs a current activity. setTokenEnvironmentAndSecret reaches this right after init.
        SharedPreferences preferences = ActivityLocator.getActivity().getSharedPreferences( PREFS_FILE, Activity.MODE_PRIVATE );

        attribution.trackerToken = preferences.getString( "trackerToken", null );
        attribution.trackerName = preferences.getString( "trackerName", null );
        attribution.network = preferences.getString( "network", null );
        attribution.campaign = preferences.getString( "campaign", null );
        attribution.adgroup = preferences.getString( "adgroup", null );
        attribution.creative = preferences.getString( "creative", null );
    }

    void saveAttributionData( final AdjustAttribution attribution ) {

        SharedPreferences preferences = ActivityLocator.getActivity().getSharedPreferences( PREFS_FILE, Activity.MODE_PRIVATE );

        SharedPreferences.Editor editor = preferences.edit();

        // Null fields are written as null, which Android treats as removing the key. A later load
        // then returns null for them again.
        editor.putString( "trackerToken", attribution.trackerToken );
        editor.putString( "trackerName", attribution.trackerName );
        editor.putString( "network", attribution.network );
        editor.putString( "campaign", attribution.campaign );
        editor.putString( "adgroup", attribution.adgroup );
        editor.putString( "creative", attribution.creative );

        editor.apply();
    }

    void reportAttributionData( final AdjustAttribution attribution, final boolean restoredData ) {
        // Fixed positions: 0 tracker token, 1 tracker name, 2 network, 3 campaign, 4 adgroup, 5
        // creative. The native side must read the fields by this order.
        final String[] trackingData = new String[6];

        trackingData[0] = attribution.trackerToken;
        trackingData[1] = attribution.trackerName;
        trackingData[2] = attribution.network;
        trackingData[3] = attribution.campaign;
        trackingData[4] = attribution.adgroup;
        trackingData[5] = attribution.creative;

        // The fields are copied before posting, so the runnable uses the values as they were at
        // this call even if attribution changes later.
        ThreadHelper.callOnGLThread( new Runnable() {
                @Override
                public void run()
                {
                    AdjustTrackingService.this.reportTrackingResult( trackingData, restoredData );
                }
            }
        );
    }

    private native void reportTrackingResult( String[] trackingData, boolean restoredData );
}
