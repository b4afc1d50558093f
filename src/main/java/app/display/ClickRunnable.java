/*
 * Forwards one click to the consumer's onClick for its placement, on the executor trackDisplay
 * registers it with.
 */
package app.display;

/**
 * Emits the click callback
 */
public class ClickRunnable implements Runnable {
    public final BaseLifecycleEventConsumer consumer;
    public final int placement;

    public ClickRunnable(BaseLifecycleEventConsumer consumer, int placement) {
        this.consumer = consumer;
        this.placement = placement;
    }

    @Override
    public void run() {
        consumer.onClick(placement);
    }
}
