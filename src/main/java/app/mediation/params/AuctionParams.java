/*
 * Builds an auction config node from JSON by copying its tta and auction_timeout entries into the
 * node's value map.
 */
package app.mediation.params;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class AuctionParams extends ConfigNode {

	@NonNull
	public static AuctionParams fromJson(JSONObject json) {
		AuctionParams params = new AuctionParams();

		if (json != null) {
			// opt gives null for a missing key, and getValue treats a stored null as absent, so
			// the parent's value shows through.
			Object tta = json.opt("tta");
			params.values.put("tta", tta);

			Object auctionTimeout = json.opt("auction_timeout");
			params.values.put("auction_timeout", auctionTimeout);
		}

		return params;
	}
}
