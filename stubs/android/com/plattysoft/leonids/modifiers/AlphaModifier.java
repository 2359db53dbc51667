/*
 * Stand-in for the Leonids particle library's alpha modifier (not served by any registry). It only
 * keeps its values; the stand-in ParticleSystem draws nothing.
 */
package com.plattysoft.leonids.modifiers;

public class AlphaModifier {
    public final int initialAlpha, finalAlpha;
    public final long startTime, endTime;

    public AlphaModifier(int initialAlpha, int finalAlpha, long startTime, long endTime) {
        this.initialAlpha = initialAlpha;
        this.finalAlpha = finalAlpha;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
