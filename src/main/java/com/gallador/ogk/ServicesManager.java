/*
 * Keeps one process-wide registry of Service objects and passes each activity lifecycle callback
 * to all of them, in the order they were registered. addService appends a service and calls its
 * init at once, so init always runs before that service receives any lifecycle call. getService
 * finds a service by class. Each forwarding method loops over a copy of the list. A service that
 * registers another during a callback therefore causes no ConcurrentModificationException, and the
 * new service is skipped until the next callback.
 */
package com.gallador.ogk;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the registered services in their order of registration and hands each of them the
 * activity's lifecycle calls.
 */
public class ServicesManager {
    private static ServicesManager instance;

    private final List<Service> services = new ArrayList<>();

    /**
     * The instance is created lazily on first use. The method is synchronized so that two threads
     * calling it first cannot each build a manager.
     */
    public static synchronized ServicesManager getInstance() {
        if (instance == null) {
            instance = new ServicesManager();
        }
        return instance;
    }

    public void addService(Service service) {
        // The service is added before init runs, so getService already finds it from inside its
        // own init.
        services.add(service);
        service.init();
    }

    /**
     * The first registered service of the given class, or null.
     */
    public <T extends Service> T getService(Class<T> serviceClass) {
        // isInstance also matches subclasses. When two registered services match, the one
        // registered earlier wins.
        for (Service service : services) {
            if (serviceClass.isInstance(service)) {
                return serviceClass.cast(service);
            }
        }
        return null;
    }

    public void onCreate(Bundle savedInstanceState) {
        for (Service service : new ArrayList<>(services)) {
            service.onCreate(savedInstanceState);
        }
    }

    public void onStart() {
        for (Service service : new ArrayList<>(services)) {
            service.onStart();
        }
    }

    public void onResume() {
        for (Service service : new ArrayList<>(services)) {
            service.onResume();
        }
    }

    public void onPause() {
        for (Service service : new ArrayList<>(services)) {
            service.onPause();
        }
    }

    public void onStop() {
        for (Service service : new ArrayList<>(services)) {
            service.onStop();
        }
    }

    public void onDestroy() {
        for (Service service : new ArrayList<>(services)) {
            service.onDestroy();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Service service : new ArrayList<>(services)) {
            service.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        for (Service service : new ArrayList<>(services)) {
            service.onSaveInstanceState(outState);
        }
    }
}
