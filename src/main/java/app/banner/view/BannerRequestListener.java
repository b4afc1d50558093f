package app.banner.view;

import android.util.Pair;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.request.MediationRequest;

/**
 * Completes a refresh request by storing its outcome in the view's resultFuture rather than
 * displaying it. An error takes precedence over any value.
 */
public class BannerRequestListener implements SettableFuture.b {
    public final BannerView bannerView;
    public final MediationRequest request;

    public BannerRequestListener(BannerView view, MediationRequest request) {
        bannerView = view;
        this.request = request;
    }

    @Override
    public void a(Object value, Throwable error) {
        DisplayResult result = (DisplayResult) value;
        if (error != null) {
            Logger.debug("BannerView - Banner request finished with an error -" + error.getMessage() +
                    "\nSetting its result to be used on the next time interval");

            bannerView.resultFuture.setException(error);
        } else {
            Logger.debug("BannerView - Banner request finished. Setting its result to be used on the next time interval");

            bannerView.resultFuture.set(new Pair<>(result, request));
        }
    }
}
