/*
 * Wraps FairBid rewarded ads for native code. initialise configures and starts the SDK, then
 * installs one listener that turns each SDK event into a native call. requestAd records the id in
 * a shared set before asking the SDK, and the listener removes it on onAvailable or onUnavailable.
 * canRequestAd can therefore be polled to avoid overlapping requests. isAdAvailable and tryShowAd
 * query and show through Rewarded, and both rely on initialise having run first.
 */
package com.gallador.fairbid;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.fairbid.internal.Logger;
import com.gallador.ogk.ActivityLocator;

import java.util.HashSet;

public class FairBidInterstitialAd {

    // Log levels
    private static final int kLogLevelVerbose = 0;
    private static final int kLogLevelInfo = 1;
    private static final int kLogLevelError = 2;
    private static final int kLogLevelSilent = 3;


    // Placements with a request in progress, to allow polling.
    static HashSet<String> m_requestsInProgress = new HashSet<String>();

    /**
     * True when no request for this id is still waiting for an onAvailable or onUnavailable
     * answer.
     */
    public static boolean canRequestAd( String currencyId )
    {
        return !FairBidInterstitialAd.isRequestInProgress( currencyId );
    }

    /**
     * Returns false without configuring anything when there is no activity. Otherwise it returns
     * true once the SDK is started and the listener is set.
     */
    public static boolean initialise( String gamePublisherId, boolean testMode, boolean attStatusNotDetermined )
    {
        Activity activity = ActivityLocator.getActivity();
        if ( activity == null )
        {
            return false;
        }

        FairBid fb = FairBid.configureForAppId( gamePublisherId );

        // Both flag changes depend on fb.a(), and both are made before start(activity). The first
        // is also skipped in test mode.
        if(!testMode && !fb.a())
        {
            FairBid.config.b |= 1;
        }

        if(!fb.a())
        {
            Logger.a_4 = true;
        }

        fb.start( activity );

        // One listener serves every placement. The native callbacks receive no placement id, so
        // native code cannot tell which placement an event came from.
        Rewarded.setRewardedListener( new RewardedListener()
            {
            private static final String LOG_TAG = "FairBidRewardedListener";

            @Override
            public void onAvailable( @NonNull String placementId )
            {
                Log.d( LOG_TAG, "onAvailable" );

                // The native call comes before the set is cleared. A canRequestAd poll made during
                // adAvailable therefore still reports the request as in progress.
                adAvailable();

                // Mark any in-progress request as complete.
                FairBidInterstitialAd.setRequestsCompleted( placementId );
            }

            @Override
            public void onClick( @NonNull String placementId )
            {
                Log.d( LOG_TAG, "onClick" );

                adClicked();
            }

            // An unfinished view reports adHidden rather than adCompleted, so only userRewarded
            // being true reaches adCompleted.
            @Override
            public void onCompletion( @NonNull String placementId, boolean userRewarded )
            {
                if( userRewarded )
                {
                    Log.d( LOG_TAG, "onCompletion success" );

                    adCompleted();
                }
                else
                {
                    Log.d( LOG_TAG, "onCompletion fail" );

                    adHidden();
                }
            }

            @Override
            public void onHide( @NonNull String placementId )
            {
                Log.d( LOG_TAG, "onHide" );
            }

            @Override
            public void onRequestStart( @NonNull String placementId )
            {
                Log.d( LOG_TAG, "onRequestStart" );
            }

            @Override
            public void onShow( @NonNull String placementId, @NonNull ImpressionData impressionData )
            {
                Log.d( LOG_TAG, "onShow" );

                // Converted to a flat object with empty strings in place of nulls before it
                // crosses to native code.
                adShown(AdImpressionData.FromFyberImpressionData(impressionData));

            }

            @Override
            public void onShowFailure( @NonNull String placementId, @NonNull ImpressionData impressionData )
            {
                Log.d( LOG_TAG, "onShowFailure" );

                adFailedToShow(AdImpressionData.FromFyberImpressionData(impressionData));

            }

            @Override
            public void onUnavailable( @NonNull String placementId )
            {
                Log.d( LOG_TAG, "onUnavailable" );

                // As in onAvailable, the request stays marked until after the native callback
                // returns.
                adRequestFailed();

                // Mark any in-progress request as complete.
                FairBidInterstitialAd.setRequestsCompleted( placementId );
            }
        } );


        return true;
    }

    public static boolean isAdAvailable( String currencyId )
    {
        return Rewarded.isAvailable( currencyId );
    }

    static synchronized boolean isRequestInProgress( String currencyId )
    {
        return m_requestsInProgress.contains( currencyId );
    }

    /**
     * Always returns true. The outcome arrives later through adAvailable or adRequestFailed, and
     * that callback also clears the in-progress mark.
     */
    public static boolean requestAd( String currencyId )
    {
        // Mark the request as in progress before requesting, as the answer may come at once.
        FairBidInterstitialAd.setRequestInProgress( currencyId );

        Rewarded.request( currencyId );

        return true;
    }

    static synchronized void setRequestInProgress( String currencyId )
    {
        FairBidInterstitialAd.m_requestsInProgress.add( currencyId );
    }

    static synchronized void setRequestsCompleted( String currencyId )
    {
        FairBidInterstitialAd.m_requestsInProgress.remove( currencyId );
    }

    public static void showDiagnostics()
    {
        FairBid.showTestSuite( ActivityLocator.getActivity() );
    }

    /**
     * Returns false and shows nothing when no ad is ready or there is no activity. True only means
     * show was called; the result comes back through the listener.
     */
    public static boolean tryShowAd( String currencyId )
    {
        if ( !Rewarded.isAvailable( currencyId ) )
        {
            return false;
        }

        Activity activity = ActivityLocator.getActivity();
        if ( activity == null )
        {
            return false;
        }

        Rewarded.show( currencyId, null, activity );

        return true;
    }

    public native static void adAvailable();
    public native static void adClicked();
    public native static void adCompleted();
    public native static void adFailedToShow(AdImpressionData adImpressionData);
    public native static void adHidden();
    public native static void adShown(AdImpressionData adImpressionData);
    public native static void adRequestFailed();
}
