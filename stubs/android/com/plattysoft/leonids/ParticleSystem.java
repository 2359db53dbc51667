/*
 * Stand-in for the Leonids particle library (not served by any registry): a plain decoration
 * effect. It takes the calls the app makes, chainable as the library's are, and draws nothing.
 */
package com.plattysoft.leonids;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.plattysoft.leonids.modifiers.AlphaModifier;

public class ParticleSystem {
    public ParticleSystem(Activity activity, int maxParticles, int drawableRedId, long timeToLive) {
    }

    public ParticleSystem addModifier(AlphaModifier modifier) {
        return this;
    }

    public ParticleSystem setParentViewGroup(ViewGroup viewGroup) {
        return this;
    }

    public ParticleSystem setSpeedByComponentsRange(float speedMinX, float speedMaxX, float speedMinY, float speedMaxY) {
        return this;
    }

    public ParticleSystem setSpeedModuleAndAngleRange(float speedMin, float speedMax, int minAngle, int maxAngle) {
        return this;
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        return this;
    }

    public ParticleSystem setAcceleration(float acceleration, int angle) {
        return this;
    }

    public void emitWithGravity(View emitter, int gravity, int particlesPerSecond) {
        Log.v("ParticleSystem", "emit " + particlesPerSecond + "/s");
    }

    public void cancel() {
    }
}
