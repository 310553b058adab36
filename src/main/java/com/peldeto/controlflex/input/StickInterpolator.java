/*
 * Smooths stick input between ticks. pushSample records each tick's stick positions in a two-slot
 * ring buffer, and interpolate blends the previous and latest samples by the partial tick, with a
 * separate curve for each stick. Results are kept in fields read through the getters, so
 * interpolate has to run before they are read for a frame. Until two samples exist, the latest
 * sample is passed through without blending, and reset clears the history and sets the output back
 * to zero.
 */
package com.peldeto.controlflex.input;

import java.util.Arrays;

public class StickInterpolator {

    private static final int BUFFER_SIZE = 2;

    private InterpolationCurve rightCurve = InterpolationCurve.SMOOTHSTEP;
    private InterpolationCurve leftCurve = InterpolationCurve.STEP;

    private final StickSample[] ringBuffer = new StickSample[BUFFER_SIZE];
    private int writeIndex;
    private int sampleCount;

    private float interpRightStickX;
    private float interpRightStickY;
    private float interpLeftStickX;
    private float interpLeftStickY;

    public StickInterpolator() {
    }

    public void pushSample(float lx, float ly, float rx, float ry) {
        // writeIndex keeps growing and is reduced modulo the buffer size for both writes and
        // reads, so the newest sample sits at slot (writeIndex - 1) mod 2.
        ringBuffer[writeIndex % BUFFER_SIZE] = new StickSample(lx, ly, rx, ry);
        writeIndex++;
        // sampleCount stops at BUFFER_SIZE and tells interpolate whether a from/to pair exists.
        if (sampleCount < BUFFER_SIZE) {
            sampleCount++;
        }
    }

    public void interpolate(float partialTick) {
        if (sampleCount < BUFFER_SIZE) {
            // Not enough history yet: output the latest sample directly
            StickSample latest = ringBuffer[(writeIndex - 1 + BUFFER_SIZE) % BUFFER_SIZE];
            if (latest != null) {
                setOutput(latest);
            }
            return;
        }

        // With writeIndex 5, from is slot (5-2+2)%2 = 1 and to is slot 0, which hold the fourth
        // and fifth samples pushed.
        StickSample from = ringBuffer[(writeIndex - 2 + BUFFER_SIZE) % BUFFER_SIZE];
        StickSample to = ringBuffer[(writeIndex - 1 + BUFFER_SIZE) % BUFFER_SIZE];

        float t = clampPartialTick(partialTick);

        interpRightStickX = rightCurve.interpolate(from.rightStickX(), to.rightStickX(), t);
        interpRightStickY = rightCurve.interpolate(from.rightStickY(), to.rightStickY(), t);
        interpLeftStickX = leftCurve.interpolate(from.leftStickX(), to.leftStickX(), t);
        interpLeftStickY = leftCurve.interpolate(from.leftStickY(), to.leftStickY(), t);
    }

    private void setOutput(StickSample s) {
        interpRightStickX = s.rightStickX();
        interpRightStickY = s.rightStickY();
        interpLeftStickX = s.leftStickX();
        interpLeftStickY = s.leftStickY();
    }

    private static float clampPartialTick(float t) {
        if (Float.isNaN(t) || Float.isInfinite(t)) {
            return 0f;
        }
        if (t < 0f) return 0f;
        // Keeps t within [0, 0.999], and NaN or infinity become 0 before reaching the curves.
        if (t >= 1f) return 0.999f;
        return t;
    }

    public float getInterpRightStickX() {
        return interpRightStickX;
    }

    public float getInterpRightStickY() {
        return interpRightStickY;
    }

    public float getInterpLeftStickX() {
        return interpLeftStickX;
    }

    public float getInterpLeftStickY() {
        return interpLeftStickY;
    }

    public void setRightCurve(InterpolationCurve curve) {
        this.rightCurve = curve;
    }

    public void setLeftCurve(InterpolationCurve curve) {
        this.leftCurve = curve;
    }

    public InterpolationCurve getRightCurve() {
        return rightCurve;
    }

    public InterpolationCurve getLeftCurve() {
        return leftCurve;
    }

    public void reset() {
        Arrays.fill(ringBuffer, null);
        writeIndex = 0;
        sampleCount = 0;
        interpRightStickX = 0f;
        interpRightStickY = 0f;
        interpLeftStickX = 0f;
        interpLeftStickY = 0f;
    }
}
