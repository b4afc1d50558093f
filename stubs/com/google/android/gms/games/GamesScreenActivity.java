/*
 * The stand-in's own screen for Google Play Games (a sign-in service and a game server that is
 * not served here): the achievements, leaderboards, capture overlay and sign-in intents of the
 * stand-in all open this plain activity, which shows the title and lines carried by its intent.
 * Leaving it answers RESULT_CANCELED, as any activity does unless it sets a result.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class GamesScreenActivity extends Activity {
    public static final String EXTRA_TITLE = "com.google.android.gms.games.EXTRA_TITLE";
    public static final String EXTRA_LINES = "com.google.android.gms.games.EXTRA_LINES";

    public static Intent screenIntent(Context context, String title, String[] lines) {
        Intent intent = new Intent(context, GamesScreenActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_LINES, lines);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String[] lines = getIntent().getStringArrayExtra(EXTRA_LINES);
        StringBuilder text = new StringBuilder(title != null ? title : "");
        if (lines != null) {
            for (String line : lines) {
                text.append('\n').append(line);
            }
        }
        setTitle(title);
        TextView view = new TextView(this);
        view.setPadding(32, 32, 32, 32);
        view.setText(text);
        setContentView(view);
    }
}
