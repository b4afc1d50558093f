package app.mediation.fetch;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maintain a collection of {@link AdFetch} associated to their specific {@link FetchKey}
 * and forward their state changes to the registered listeners.
 */
public class FetchRegistry implements NetworkAdapter.f {

    /**
     * Store the current {@link AdFetch} instance associated to its {@link FetchKey}.
     */
    public final Map<FetchKey, AdFetch> fetches;

    /**
     * A thread-safe {@link List} of {@link NetworkAdapter.f} that
     * will be notified of each {@link AdFetch} state change.
     */
    public final List<NetworkAdapter.f> listeners;

    /**
     * The {@link NetworkAdapter} passed on to every new {@link AdFetch}.
     */
    public NetworkAdapter adapter;

    /**
     * Create a new {@link FetchRegistry} for the specified {@code adapter}.
     *
     * @param adapter the {@link NetworkAdapter} passed on to every new {@link AdFetch}.
     */
    public FetchRegistry(NetworkAdapter adapter) {
        // Both obtain() and the expiry listeners use this map. A ConcurrentHashMap rejects null
        // keys and values.
        this.fetches = new ConcurrentHashMap<>();
        // Iterating this list requires holding its lock, as a() does.
        this.listeners = Collections.synchronizedList(new ArrayList<>());
        this.adapter = adapter;
    }

    /**
     * Collect an existing {@link AdFetch} or create a new one with the {@code opts}.
     *
     * @param opts the source {@link FetchOptions} to use for network and ad type.
     * @return the existing {@link AdFetch} for the specified {@link FetchOptions},
     * or a new one if there is none or either the given or the stored options
     * ask to discard the cache.
     */
    public AdFetch obtain(@NonNull FetchOptions opts) {
        // Only ad type, network name and instance id form the key. Options that differ in any
        // other field share one AdFetch.
        FetchKey key = new FetchKey(opts.getAdType(), opts.getNetworkName(),
                opts.getNetworkInstanceId());

        // Return a new instance every time discard cache is set to true
        AdFetch fetch = fetches.get(key);
        // If either the new or the stored options discard the cache, a fresh AdFetch is made. For
        // example, a stored fetch created with discard-cache still gets replaced when the next
        // call does not ask for it. The replaced fetch is only dropped from the map.
        if (fetch == null || opts.shouldDiscardCache() || fetch.options.shouldDiscardCache()) {
            fetch = new AdFetch(adapter, this, opts);
            fetches.put(key, fetch);
        }

        return fetch;
    }

    /**
     * Broadcast the new {@code to} state of the specified {@code fetch}.
     *
     * @param fetch the source {@link AdFetch} that changed its state.
     * @param from  the previous state.
     * @param to    the new state of the specified {@code fetch}.
     */
    @Override
    public void a(AdFetch fetch, NetworkAdapter.e from, NetworkAdapter.e to) {
        // Listeners run while the list lock is held. A listener that adds or removes listeners
        // during the callback changes the list mid-iteration.
        synchronized (listeners) {
            for (NetworkAdapter.f listener : listeners) {
                listener.a(fetch, from, to);
            }
        }
    }

}
