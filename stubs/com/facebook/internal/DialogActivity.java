/*
 * Part of the stand-in for the Facebook SDK (com.facebook...), a sign-in service that can't be had
 * here: the plain screen that the login, share and game-request flows start for result. It shows
 * what is asked (EXTRA_PROMPT) with OK and Cancel. OK answers RESULT_OK with the extras it was
 * started with (so a game request answers with its preset recipients); Cancel and Back answer
 * RESULT_CANCELED. The app's manifest declares it, as the SDK's own manifest would, so the screen
 * opens, under Robolectric too.
 */
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialogActivity extends Activity {
    /** Intent extra (String): the line shown to the user. */
    public static final String EXTRA_PROMPT = "com.facebook.internal.prompt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView prompt = new TextView(this);
        prompt.setText(getIntent().getStringExtra(EXTRA_PROMPT));
        layout.addView(prompt);

        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                if (getIntent().getExtras() != null) {
                    result.putExtras(getIntent().getExtras());
                }
                setResult(RESULT_OK, result);
                finish();
            }
        });
        layout.addView(ok);

        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        layout.addView(cancel);

        setContentView(layout);
    }
}
