/*
 * Stand-in for the payment SDK's settings screen (see Context): it shows the user token it is
 * given in the "userToken" extra.
 */
package com.klarna.ondemand;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class PreferencesActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Inställningar kort/faktura");

        TextView token = new TextView(this);
        token.setId(android.R.id.text1);
        token.setText("Användare: " + getIntent().getStringExtra(RegistrationActivity.EXTRA_USER_TOKEN));
        setContentView(token);
    }
}
