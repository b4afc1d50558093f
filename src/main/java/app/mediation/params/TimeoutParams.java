/*
 * Base for config nodes built from JSON that copies tta, auction_timeout and tmn_timeout into the
 * value map; keys missing from the JSON are stored as null.
 */
package app.mediation.params;

import org.json.JSONObject;

public abstract class TimeoutParams extends ConfigNode {

	public TimeoutParams(JSONObject json) {
		if (json != null) {
			Object tta = json.opt("tta");
			values.put("tta", tta);

			Object auction_timeout = json.opt("auction_timeout");
			values.put("auction_timeout", auction_timeout);

			Object tmn_timeout = json.opt("tmn_timeout");
			values.put("tmn_timeout", tmn_timeout);
		}
	}
}
