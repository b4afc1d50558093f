package com.gallador.ogk;

import android.content.Intent;
import android.os.Bundle;

/**
 * Base of every service that ServicesManager drives. init runs when the service is registered;
 * the others follow the activity's lifecycle. Each does nothing unless overridden.
 */
public class Service {
    public void init() {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
