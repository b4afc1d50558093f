/*
 * Maps the base consumer's callbacks onto a RewardedListener for the REWARDED ad type, turning
 * each numeric placement into its decimal string, e.g. 42 becomes "42". Each callback reads the
 * current listener once and does nothing when it is null. trackDisplay adds a reward completion
 * callback on top of the base display hooks.
 */
package app.display;

import androidx.annotation.NonNull;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Constants;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import app.common.ActivityHolder;
import app.core.AdConfig;

public class RewardedEventConsumer extends BaseLifecycleEventConsumer<RewardedListener> {
	public RewardedEventConsumer(FairBid.b sdkListener, ScheduledExecutorService scheduler, ActivityHolder eventBus, ExecutorService executor, AdConfig config) {
		// Fixes the ad type, so the base filter passes only REWARDED events to this consumer.
		super(Constants.AdType.REWARDED, sdkListener, scheduler, eventBus, executor, config);
	}

	@Override
	public void onShowFailure(int userSuppliedPlacement, @NonNull ImpressionData impressionData) {
		final RewardedListener listener = this.listener.get();
		if (listener != null) {
			listener.onShowFailure(Integer.toString(userSuppliedPlacement), impressionData);
		}
	}

	@Override
	public void onShow(int userSuppliedPlacement, @NonNull ImpressionData impressionData) {
		final RewardedListener listener = this.listener.get();
		if (listener != null) {
			listener.onShow(Integer.toString(userSuppliedPlacement), impressionData);
		}
	}

	@Override
	public void onRequestStart(int userSuppliedPlacement) {
		final RewardedListener listener = this.listener.get();
		if (listener != null) {
			listener.onRequestStart(Integer.toString(userSuppliedPlacement));
		}
	}

	@Override
	public void onAvailabilityChanged(int userSuppliedPlacement, boolean available) {
		final RewardedListener listener = this.listener.get();
		if (listener != null) {
			// The flag alone selects between the two listener methods; no check is made that
			// availability actually changed.
			if (available) {
				listener.onAvailable(Integer.toString(userSuppliedPlacement));
			} else {
				listener.onUnavailable(Integer.toString(userSuppliedPlacement));
			}
		}
	}

	@Override
	public void onHide(int userSuppliedPlacement) {
		final RewardedListener listener = this.listener.get();
		if (listener != null) {
			listener.onHide(Integer.toString(userSuppliedPlacement));
		}
	}

	@Override
	public void onClick(int userSuppliedPlacement) {
		final RewardedListener listener = this.listener.get();
		if (listener != null) {
			listener.onClick(Integer.toString(userSuppliedPlacement));
		}
	}

	@Override
	public void trackDisplay(AdEvents.ShowEvent showEvent) {
		// The base hooks are registered first, then the reward hook, all on executor.
		super.trackDisplay(showEvent);
		final int placement = showEvent.placement;
		showEvent.display.rewardListener.addListener(new SettableFuture.b() {
			@Override
			public void a(Object result, Throwable throwable) {
				Boolean value = (Boolean) result;
				// Only a non-null true counts as completed; null, false or a failed future reports
				// completion as false.
				final boolean completed = value != null && value;
				// The listener is read when the reward outcome arrives, not when tracking began,
				// so a listener set in between still receives it.
				final RewardedListener listener = RewardedEventConsumer.this.listener.get();
				if (listener != null) {
					listener.onCompletion(Integer.toString(placement), completed);
				}
			}
		}, executor);
	}

}
