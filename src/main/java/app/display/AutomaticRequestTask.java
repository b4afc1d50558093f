/*
 * Runs a request for one placement of the owner's ad type when its pause-aware executor runs it,
 * then frees the placement so the owner may schedule another. It shares requestedPlacements with
 * BaseLifecycleEventConsumer, whose cancelRequest clears the same set.
 */
package app.display;

import com.fyber.fairbid.common.concurrency.PausableRunnable;
import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.concurrent.Executor;

/**
 * This {@link Runnable} runs an automatic ad request for the placement.
 */
public class AutomaticRequestTask extends PausableRunnable {
	public final BaseLifecycleEventConsumer owner;
	public final int placement;

	public AutomaticRequestTask(BaseLifecycleEventConsumer owner, PauseSignal pauseSignal, Executor executor, int placement) {
		super(pauseSignal, executor);
		this.owner = owner;
		this.placement = placement;
	}

	@Override
	public void a() {
		Logger.debug("Running automatic request for " + owner.adType + " - " + this.placement);

		// The request's s flag is set to true before it is passed to MediationManager's b.
		final MediationRequest mediationRequest = new MediationRequest(owner.adType, this.placement);
		mediationRequest.s = true;
		MediationManager.getInstance().b(mediationRequest);

		// Mark the placement as no longer requested
		owner.requestedPlacements.remove(placement);
	}
}
