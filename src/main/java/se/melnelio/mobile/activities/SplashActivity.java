/*
 * Runs the startup screen: it shows a logo, then either opens MainActivity after three seconds
 * when a city is already saved, or fetches the city list and swaps in a city picker. On creation,
 * a logged-in account without a stored profile has its profile fetched and saved first, with a
 * retry dialog on network failure. That fetch runs asynchronously and the city flow in onResume
 * does not wait for it. Every delayed step is posted through one Handler, which onPause clears and
 * onResume rebuilds by starting the flow again. A failed city fetch shows RetryFragment, whose
 * callback restarts the fetch.
 */
package se.melnelio.mobile.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.joshdholtz.sentry.Sentry;
import com.koushikdutta.async.future.FutureCallback;
import com.plattysoft.leonids.ParticleSystem;
import com.plattysoft.leonids.modifiers.AlphaModifier;

import java.util.ArrayList;
import java.util.Date;

import se.melnelio.mobile.DataSource;
import se.melnelio.mobile.R;
import se.melnelio.mobile.factories.AccountFactory;
import se.melnelio.mobile.factories.CityFactory;
import se.melnelio.mobile.fragments.splash.CityFragment;
import se.melnelio.mobile.fragments.splash.LogoFragment;
import se.melnelio.mobile.fragments.splash.RetryFragment;
import se.melnelio.mobile.objects.City;
import se.melnelio.mobile.objects.DeviceProfile;
import se.melnelio.mobile.tools.MelnelioTracker;

/**
 * Implements the retry listener so RetryFragment, placed in the splash container after a failed
 * city fetch, can restart loading.
 */
public class SplashActivity extends GenericActivity implements RetryFragment.OnFragmentInteractionListener {

    /**
     * Carries every delayed task here: the MainActivity launch, the deferred city picker and the
     * snow effect, so one removeCallbacksAndMessages(null) cancels them all.
     */
    private Handler handler;

    /**
     * Boolean intent extra; when true the saved city is ignored, cities are always fetched, and
     * the picker appears without the three-second minimum.
     */
    public static String EXTRA_CHANGE_CITY = "change_city";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_splash);

        handler = new Handler();

        // Only a logged-in account with no stored profile is migrated; an existing profile just
        // tags crash reports with its email and identity.
        if (AccountFactory.isLoggedIn(this)) {
            DeviceProfile profile = AccountFactory.getProfile(this);
            if (profile == null) {
                migrateProfile();
            } else {
                Crashlytics.setUserEmail(profile.getEmail());
                Crashlytics.setUserIdentifier(profile.getUserIdentity());
            }
        }
    }

    /**
     * Fetches the profile and, on HTTP-style code 200, saves it as a DeviceProfile; any other code
     * logs the account out.
     */
    private void migrateProfile() {
        final ProgressDialog dialog = ProgressDialog.show(this, "", "Laddar profil, vänligen vänta...", false);
        dialog.show();
        DataSource.get_profile(this, new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject jsonObject) {
                dialog.dismiss();
                // On a network error, OK calls migrateProfile again, which opens a fresh progress
                // dialog, while Cancel finishes the splash.
                if (e != null) {
                    e.printStackTrace();
                    AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            migrateProfile();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    Sentry.captureMessage("Cannot migrate user profile due to network issues", Sentry.SentryEventBuilder.SentryEventLevel.WARNING);
                } else {
                    // The payload carries the profile, so only the code is logged
                    Log.e("TAG", "code:" + jsonObject.get("code").getAsInt());
                    if (jsonObject.get("code").getAsInt() == 200) {
                        // The saved profile also identifies the user to the tracker and fills its
                        // name, email and telephone people properties.
                        JsonObject profile = jsonObject.get("payload").getAsJsonObject();
                        DeviceProfile prof = new DeviceProfile(profile);
                        AccountFactory.saveProfile(SplashActivity.this, prof);
                        Crashlytics.setUserEmail(prof.getEmail());
                        Crashlytics.setUserIdentifier(prof.getUserIdentity());

                        MelnelioTracker.identify(SplashActivity.this, prof.getUserIdentity(), false);
                        MelnelioTracker.setPeopleProperty(SplashActivity.this, "$first_name", prof.getFirstName());
                        MelnelioTracker.setPeopleProperty(SplashActivity.this, "$last_name", prof.getLastName());
                        MelnelioTracker.setPeopleProperty(SplashActivity.this, "$email", prof.getEmail());
                        MelnelioTracker.setPeopleProperty(SplashActivity.this, "Telephone", prof.getTelephone());

                        Sentry.captureMessage("Did migrate user profile", Sentry.SentryEventBuilder.SentryEventLevel.INFO);
                    } else {
                        // Rather than keeping a logged-in account without a profile, any non-200
                        // answer logs it out.
                        Sentry.captureMessage("Cannot migrate user profile with code:" + jsonObject.get("code").getAsInt(), Sentry.SentryEventBuilder.SentryEventLevel.WARNING);
                        AccountFactory.logout(SplashActivity.this);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The logo always goes in first; a later city picker or retry screen replaces it in the
        // same container.
        showLogoFragment();
        // loadCities returns false only when it scheduled the direct launch, so the snow effect
        // runs only on that path, posted through the handler so onPause can cancel it.
        if(!loadCities()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // At most 30 snow particles, each living 4000 ms, fade in to alpha 150 over
                    // their first 700 ms and are emitted from the container centre at 5 per
                    // second.
                    ParticleSystem p = new ParticleSystem(SplashActivity.this, 30, R.drawable.snow, 4000);
                    p.addModifier(new AlphaModifier(0, 150, 0, 700));
                    p.setSpeedByComponentsRange(-0.06f, 0.06f, -0.04f, -0.1f)
                            .setSpeedModuleAndAngleRange(0.02f, 0.1f, 0, 360)
                            .setScaleRange(0.2f, 1.0f)
                            .setAcceleration(0.000017f, -180)
                            .emitWithGravity(findViewById(R.id.activity_splash__container), Gravity.CENTER, 5);
                }
            }, 100);

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the scheduled launch, picker and snow; onResume schedules them again.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns true when it started a city fetch and false when it scheduled the three-second jump
     * to MainActivity.
     */
    private boolean loadCities() {
        boolean change_city = getIntent().getBooleanExtra(EXTRA_CHANGE_CITY, false);

        // A saved city skips the fetch entirely unless the intent asked to change city.
        if (CityFactory.getCity(this) != null && !change_city) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    SplashActivity.this.startActivity(intent);
                    SplashActivity.this.finish();
                }
            }, 3000);
        } else {
            // Start time of the fetch, used to pad the splash to three seconds in total.
            final long start = new Date().getTime();

            DataSource.loadCities(this, new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject jsonObject) {
                    // Skips all UI work once the activity is finishing, for example after the
                    // migration dialog's Cancel.
                    if (!isFinishing()) {
                        if (e != null) {
                            Log.e("TAG", e.toString());
                            FragmentManager fm = getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            Fragment retryFragment = new RetryFragment();
                            ft.replace(R.id.activity_splash__container, retryFragment);
                            ft.commitAllowingStateLoss();
                        } else {
                            Log.e("TAG", jsonObject.toString());
                            JsonArray cities = jsonObject.getAsJsonArray("cities");
                            final ArrayList<City> _cities = new ArrayList<>();
                            for (int i = 0; i < cities.size(); i++) {
                                JsonObject obj = cities.get(i).getAsJsonObject();
                                _cities.add(new City(obj));
                            }

                            // Example: a fetch taking 1200 ms gives diff 1200, so the picker is
                            // posted 1800 ms later; one taking 3500 ms shows it at once.
                            long diff = new Date().getTime() - start;

                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    FragmentManager fm = getSupportFragmentManager();
                                    FragmentTransaction ft = fm.beginTransaction();
                                    Fragment llf = CityFragment.newInstance(_cities);
                                    ft.replace(R.id.activity_splash__container, llf);
                                    ft.commitAllowingStateLoss();
                                }
                            };

                            // Keep the splash visible for at least three seconds
                            if (diff < 3000 && !change_city) {
                                // Because this goes through the handler, an onPause in the gap
                                // drops the picker; onResume then fetches the cities again.
                                handler.postDelayed(r, 3000 - diff);
                            } else {
                                r.run();
                            }
                        }
                    }
                }
            });
            return true;
        }

        return false;
    }

    /**
     * Uses commitAllowingStateLoss, so it can run from onResume or the retry callback without
     * throwing after state is saved.
     */
    private void showLogoFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment llf = LogoFragment.newInstance();
        ft.replace(R.id.activity_splash__container, llf);
        ft.commitAllowingStateLoss();
    }

    /**
     * Restarts the fetch and puts the logo back over the retry screen while it runs.
     */
    @Override
    public void onRetryInteraction() {
        loadCities();
        showLogoFragment();
    }
}
