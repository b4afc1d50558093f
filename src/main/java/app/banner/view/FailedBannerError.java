package app.banner.view;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.ads.banner.BannerError;

/**
 * BannerError holding the message and failure as given. A message may be null when taken from an
 * exception.
 */
public final class FailedBannerError implements BannerError {
    public final String message;
    public final RequestFailure failure;

    public FailedBannerError(String message, RequestFailure failure) {
        this.message = message;
        this.failure = failure;
    }

    @Override
    public String getErrorMessage() {
        return message;
    }

    @Override
    public RequestFailure getFailure() {
        return failure;
    }
}
