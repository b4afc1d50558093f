/*
 * Forwards one close of the ad to the consumer's onHide for its placement, on the executor set in
 * trackDisplay.
 */
package app.display;

/**
 * Emits the hide callback
 */
public class HideRunnable implements Runnable {
    public final BaseLifecycleEventConsumer consumer;
    public final int placement;

    public HideRunnable(BaseLifecycleEventConsumer consumer, int placement) {
        this.consumer = consumer;
        this.placement = placement;
    }

    @Override
    public void run() {
        consumer.onHide(placement);
    }
}
