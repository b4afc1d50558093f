package app.banner.view;

import com.fyber.fairbid.internal.Logger;

public class DestroyBannerTask implements Runnable {
    public final BannerRegistry.BannerState banner;

    public DestroyBannerTask(BannerRegistry.BannerState banner) {
        this.banner = banner;
    }

    @Override
    public void run() {
        // Hides only if still marked visible, so an earlier hideBanner is not repeated. The view
        // is destroyed either way.
        if(banner.containerVisible.compareAndSet(true, false)) {
            Logger.debug("Banner - destroy - hide container: " + banner.strategy);
            banner.strategy.hide(banner.bannerView);
        }

        Logger.debug("Banner - destroy - banner view: " + banner.bannerView);
        banner.bannerView.destroy();
    }
}
