/*
 * Decides how the impression is reported once the ad's displayed future completes, either after
 * the request's g or at once.
 */
package app.display;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.common.concurrency.SettableFuture;

/**
 * Callback for the ad displayed result; emits the impression callback.
 */
public class DisplayedCallback implements SettableFuture.b {
    public final BaseLifecycleEventConsumer consumer;
    public final AdEvents.ShowEvent showEvent;
    public final int placement;

    public DisplayedCallback(BaseLifecycleEventConsumer consumer, AdEvents.ShowEvent showEvent, int placement) {
        this.consumer = consumer;
        this.showEvent = showEvent;
        this.placement = placement;
    }

    @Override
    public void a(Object result, Throwable throwable) {
        // Only a non-null true counts as displayed; false, null or a failed result goes to the
        // immediate branch.
        Boolean value = (Boolean) result;
        if (value != null && value) {
            // On success the impression waits on request.g, and DelayedImpressionCallback then
            // reports it with the pricing value.
            showEvent.request.g.addListener(new DelayedImpressionCallback(this), consumer.executor);
        } else {
            // Send immediate impression data without the pricing value
            final ImpressionData impressionData = BaseLifecycleEventConsumer.createImpressionData(showEvent, consumer.config, false);
            consumer.executor.execute(new ImpressionTask(consumer, placement, impressionData));
        }
    }
}
