package com.peldeto.controlflex.input;

public final class DirectSmoothMath {

    public static final float TURN_SCALE = 0.15f;

    public static final float SMOOTH_HZ_MIN = 10.0f;
    public static final float SMOOTH_HZ_MAX = 25.0f;
    public static final float SMOOTH_SPEED_REF = 40.0f;
    public static final boolean SMOOTH_EMA_ENABLED = true;

    public static final float SCOPING_SCALE = 0.4f;

    private DirectSmoothMath() {}

    /**
     * Maps a normalised stick speed to a smoothing rate in Hz; input is clamped to 0..1, so 0
     * gives 10 Hz, 1 gives 25 Hz and 0.5 gives 17.5 Hz.
     */
    public static float adaptiveRate(float speedNorm) {
        float s = Math.max(0.0f, Math.min(1.0f, speedNorm));
        return SMOOTH_HZ_MIN + (SMOOTH_HZ_MAX - SMOOTH_HZ_MIN) * s;
    }

    /**
     * Apply one DIRECT-smoothing step (look scoping + EMA smoothing). Pure: no GLFW, no Minecraft.
     *
     * @param yaw   raw stick yaw for this frame
     * @param pitch raw stick pitch for this frame
     * @param dt    frame time in seconds
     * @param scoping whether look-scoping is active (scales yaw/pitch before smoothing)
     * @param state smoothing state {yaw, pitch}; mutated in place when emaEnabled && state != null
     * @param emaEnabled whether EMA smoothing is applied this frame
     * @return float[2] = { yawOutput * TURN_SCALE, pitchOutput * TURN_SCALE }
     */
    public static float[] step(float yaw, float pitch, float dt, boolean scoping,
                               float[] state, boolean emaEnabled) {
        // Scoping is applied before smoothing, so the smoothed state converges toward the already
        // reduced value.
        if (scoping) { yaw *= SCOPING_SCALE; pitch *= SCOPING_SCALE; }

        if (emaEnabled && state != null) {
            // Speed is stick magnitude per second relative to SMOOTH_SPEED_REF; a tiny or zero dt
            // yields 0 to avoid dividing by near zero.
            float speedNorm = dt > 1e-6f
                    ? (float) Math.hypot(yaw, pitch) / (dt * SMOOTH_SPEED_REF)
                    : 0f;
            float rate  = adaptiveRate(speedNorm);
            // Frame-rate independent EMA weight: dt 0.016 at 10 Hz gives alpha about 0.148; dt of
            // zero or less leaves the state unchanged.
            float alpha = dt > 0 ? 1.0f - (float) Math.exp(-dt * rate) : 0f;
            state[0] += (yaw - state[0]) * alpha;
            state[1] += (pitch - state[1]) * alpha;
            yaw = state[0];
            pitch = state[1];
        }

        // A new array is returned every call; the state array is the only thing mutated.
        return new float[] { yaw * TURN_SCALE, pitch * TURN_SCALE };
    }
}
