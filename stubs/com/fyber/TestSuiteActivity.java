/*
 * Stand-in for the FairBid ad SDK's test suite screen (com.fyber), which the served release lacks:
 * a plain activity that shows the configured app id and whether the SDK has been started.
 */
package com.fyber;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class TestSuiteActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("FairBid test suite\napp id: " + FairBid.getAppId()
                + "\nstarted: " + FairBid.isStarted());
        setContentView(text);
    }
}
