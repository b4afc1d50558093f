/*
 * Defines the events carried on one stream field: loads, shows and clicks, each tagged with an ad
 * type and a numeric placement. Consumers read kind() to pick the subclass (0 for LoadEvent, 1 for
 * ShowEvent, 2 for ClickEvent), then cast and read the fields that the chosen constructor set.
 */
package app.display;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.request.MediationRequest;

import app.common.AuctionFuture;
import app.mediation.response.WaterfallResult;

/**
 * Container class for end-user events related to ad lifecycle (fetch/display)
 */
public class AdEvents {
    /**
     * Base for every event; consumers in this package compare adType against their own before
     * acting on an event.
     */
    public abstract static class AdEvent {
        public final Constants.AdType adType;
        public final int placement;

        public AdEvent(Constants.AdType adType, int placement) {
            this.adType = adType;
            this.placement = placement;
        }

        /**
         * Consumers branch and cast on this value, so a new subclass needs a code not already
         * taken by 0, 1 or 2.
         */
        public abstract int kind();
    }

    public static class LoadEvent extends AdEvent {
        /**
         * True only for events built without a future; consumers then take their immediate failure
         * path instead of waiting on loadFuture.
         */
        public final boolean immediate;
        public final AuctionFuture<WaterfallResult> loadFuture;

        public LoadEvent(Constants.AdType adType, int placement, AuctionFuture<WaterfallResult> loadFuture) {
            super(adType, placement);
            this.loadFuture = loadFuture;
            this.immediate = false;
        }

        /**
         * Leaves loadFuture null, so code must check immediate before touching the future.
         */
        public LoadEvent(Constants.AdType adType, int placement) {
            super(adType, placement);
            loadFuture = null;
            immediate = true;
        }

        @Override
        public int kind() {
            return 0;
        }
    }

    public static class ShowEvent extends AdEvent {
        public final WaterfallResult ad;
        public final AdDisplay display;
        public final MediationRequest request;
        public final DisplayResult result;
        /**
         * False when the event carries a display handle, true when it carries a known result; when
         * true, the ad, display and request fields are all null.
         */
        public final boolean hasResult;

        /**
         * Event that carries the display handle of the ad.
         */
        public ShowEvent(@NonNull WaterfallResult ad, @NonNull AdDisplay display, @NonNull MediationRequest request) {
            // Type and placement come from ad.placementInfo, so a null ad fails here with a
            // NullPointerException.
            super(ad.placementInfo.adType, ad.placementInfo.placementId);
            this.ad = ad;
            this.display = display;
            this.request = request;
            this.result = null;
            this.hasResult = false;
        }

        /**
         * Event without a display handle.
         *
         * @param result display result, known ahead
         */
        public ShowEvent(Constants.AdType type, int placement, DisplayResult result) {
            super(type, placement);
            this.result = result;
            this.display = null;
            this.request = null;
            this.ad = null;
            this.hasResult = true;
        }

        @Override
        public int kind() {
            return 1;
        }
    }

    public static class ClickEvent extends AdEvent {
        public ClickEvent(Constants.AdType type, int placement) {
            super(type, placement);
        }

        @Override
        public int kind() {
            return 2;
        }
    }

    /**
     * End-user event stream of {@link AdEvent} items.
     */
    public final EventStream<AdEvent> stream = new EventStream<>();

}
