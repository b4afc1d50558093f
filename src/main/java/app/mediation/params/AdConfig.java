/*
 * Typed accessors for the banner and interstitial sections, looked up through the parent chain
 * with a null default.
 */
package app.mediation.params;

public class AdConfig extends ConfigNode {

	public AdConfig() {
	}

	public BannerConfiguration getBanner() {
		return getValue("banner", null);
	}

	public InterstitialParams getInterstitial() {
		return getValue("interstitial", null);
	}
}
