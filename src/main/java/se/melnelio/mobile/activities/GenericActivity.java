package se.melnelio.mobile.activities;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of every screen of the app.
 */
public class GenericActivity extends AppCompatActivity {
}
