/*
 * Emits the impression with a pricing value once request.g completes, for a display that
 * DisplayedCallback saw succeed.
 */
package app.display;

import com.fyber.fairbid.common.concurrency.SettableFuture;

public class DelayedImpressionCallback implements SettableFuture.b {
    public final DisplayedCallback displayCallback;

    public DelayedImpressionCallback(DisplayedCallback displayCallback) {
        this.displayCallback = displayCallback;
    }

    @Override
    public void a(Object result, Throwable throwable) {
        // Runs whatever the future's outcome, since neither the result nor the throwable is read;
        // impression data is built with discrepancyReported true.
        displayCallback.consumer.onShow(
                displayCallback.placement,
                BaseLifecycleEventConsumer.createImpressionData(displayCallback.showEvent, displayCallback.consumer.config, true)
        );
    }
}
