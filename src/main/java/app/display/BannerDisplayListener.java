/*
 * Handles the outcome of showing one banner: on a true result it registers a ResultCallback on the
 * request's g, and otherwise it may report an error to the banner's listener. Nothing happens
 * while request.o is true.
 */
package app.display;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.mediation.request.MediationRequest;

import app.ads.banner.BannerErrors;

/**
 * Callback for the display result of a banner.
 */
public class BannerDisplayListener implements SettableFuture.b {
	public final BannerView owner;
	public final MediationRequest request;
	public final AdEvents.ShowEvent showEvent;
	public final int placement;
	public final boolean reportErrors;

	public BannerDisplayListener(BannerView owner, MediationRequest request, AdEvents.ShowEvent showEvent, int placement, boolean reportErrors) {
		this.owner = owner;
		this.request = request;
		this.showEvent = showEvent;
		this.placement = placement;
		this.reportErrors = reportErrors;
	}

	@Override
	public void a(Object value, Throwable throwable) {
		// A null value, false or a failed future all take the error branch below.
		Boolean result = (Boolean) value;
		if (!request.o) {
			if (result != null && result) {
				request.g.addListener(new ResultCallback(this), owner.callbackExecutor);
			} else {
				if (reportErrors) {
					// With no throwable the message names the placement, e.g. "Unknown error while
					// displaying banner - 12" for placement 12.
					String errorMessage = throwable != null ? throwable.getMessage() :
							"Unknown error while displaying banner - " + placement;
					BannerError error = BannerErrors.createBannerError(errorMessage, RequestFailure.UNKNOWN);
					// The listener is read once from the owner's reference; if none is set, the
					// error is dropped.
					BannerListener listener = owner.listener.get();
					if (listener != null) {
						listener.onError(Integer.toString(placement), error);
					}
				}
			}
		}
	}
}
