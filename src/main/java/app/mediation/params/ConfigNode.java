/*
 * Key-value configuration nodes linked into a parent chain. A lookup checks the node's own map
 * first and then asks its parent, recursively up to the root. setParent rejects links that would
 * put a node below one of its own descendants.
 */
package app.mediation.params;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public abstract class ConfigNode {

	public Map<String, Object> values = new HashMap<>();

	public ConfigNode parent;

	public ConfigNode() {
	}

	/**
	 * Walks up the parent chain: true if other appears anywhere above this node, false at a root.
	 */
	public final boolean isDescendantOf(ConfigNode other) {
		if (parent != null) {
			if (parent == other) {
				return true;
			}

			return parent.isDescendantOf(other);
		}

		return false;
	}

	public void setParent(@NonNull ConfigNode parent) throws CyclicParentException {
		// Rejects the link when this node already sits above the new parent; for example, if B's
		// parent is A, then A.setParent(B) throws.
		if (parent.parent != null && (parent.parent == this || parent.parent.isDescendantOf(this))) {
			throw new CyclicParentException();
		}

		this.parent = parent;
	}

	@SuppressWarnings("unchecked")
	public <T> T getValue(@NonNull String key, T defaultValue) {
		Object value = values.get(key);
		if (value != null) {
			// Unchecked cast: a T that does not match the stored value only fails as a
			// ClassCastException at the caller's use site.
			return (T)value;
		}

		// Inheritance
		if (parent != null) {
			// A null default is passed upward so that the caller's own default applies only after
			// the whole chain has been searched.
			value = parent.getValue(key, null);
			if (value != null) {
				return (T)value;
			}
		}

		return defaultValue;
	}

	public static class CyclicParentException extends Throwable {
	}
}
