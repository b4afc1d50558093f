package app.banner.view;

import com.fyber.fairbid.internal.Logger;

/**
 * Runs on the UI thread after hideBanner has already cleared containerVisible.
 */
public class HideContainerTask implements Runnable {
    public final BannerRegistry.BannerState banner;

    public HideContainerTask(BannerRegistry.BannerState banner) {
        this.banner = banner;
    }

    @Override
    public void run() {
        Logger.debug("Banner - hide - container: " + banner.strategy);
        banner.strategy.hide(banner.bannerView);
    }
}
