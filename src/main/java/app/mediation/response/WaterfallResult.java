/*
 * Holds the outcome of one waterfall run for a placement: the per-network results, the fill and
 * no-fill results, an error message, and the fetch start and end times. getStatus puts error
 * first, then fill.
 */
package app.mediation.response;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.ArrayList;
import java.util.List;

public class WaterfallResult extends MediationResult {

    @NonNull
    public final MediationRequest mediationRequest;
    @NonNull
    public final Placement placement;
    @NonNull
    public List<NetworkResult> results = new ArrayList<>();
    @Nullable
    public NetworkResult fill;
    @Nullable
    public NetworkResult noFillResult;
    @Nullable
    public String error;

    public long fetchStartTime;

    public long fetchEndTime;

    public WaterfallResult(@NonNull Placement placement, @NonNull MediationRequest mediationRequest) {
        this.placement = placement;
        this.mediationRequest = mediationRequest;
    }

    public int getAdUnitId() {
        return placement.getPrimaryAdUnit().id;
    }

    @NonNull
    public Status getStatus() {
        if (error != null) return Status.ERROR;
        return fill != null ? Status.FILL : Status.NO_FILL;
    }

    public enum Status {
        FILL, NO_FILL, ERROR
    }

    /**
     * Stricter than getStatus: a fill whose fetch result is not successful counts as FILL there,
     * but false here.
     */
    public boolean hasFill() {
        return fill != null && fill.getFetchResult().isSuccess();
    }
}
