/*
 * Stand-in for the payment SDK's registration screen (see Context). The user gives a telephone
 * number and gets a new user token back (extra "userToken", RESULT_OK). The token is
 * "<random>|<telephone>": the order server replacement reads the telephone from it.
 */
package com.klarna.ondemand;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.UUID;

public class RegistrationActivity extends Activity {
    public static final String EXTRA_USER_TOKEN = "userToken";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Kort/Faktura");

        final EditText telephone = new EditText(this);
        telephone.setId(android.R.id.edit);
        telephone.setHint("Telefonnummer");
        telephone.setInputType(InputType.TYPE_CLASS_PHONE);

        Button proceed = new Button(this);
        proceed.setId(android.R.id.button1);
        proceed.setText("Godkänn");
        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra(EXTRA_USER_TOKEN, UUID.randomUUID() + "|" + telephone.getText());
                setResult(RESULT_OK, result);
                finish();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(telephone);
        layout.addView(proceed);
        setContentView(layout);
    }
}
