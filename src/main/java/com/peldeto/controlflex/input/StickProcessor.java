/*
 * Shapes raw stick vectors: applyRadialDeadzone drops small deflections and rescales the rest so
 * that length runs from 0 at the inner deadzone to 1 at the outer edge, and clampLength caps
 * length at 1 while keeping direction.
 */
package com.peldeto.controlflex.input;

public final class StickProcessor {

	public record Vec2(float x, float y) {
	    public static final Vec2 ZERO = new Vec2(0f, 0f);
	    public float length() { return (float) Math.sqrt(x * x + y * y); }
	}

	public static Vec2 applyRadialDeadzone(float x, float y, float dIn, float dOut) {
	    if (!Float.isFinite(x) || !Float.isFinite(y)) return Vec2.ZERO;
	    // Fall back to safe defaults when the deadzones are invalid or leave no live range
	    if (!Float.isFinite(dIn) || !Float.isFinite(dOut) || dIn + dOut >= 1.0f) {
	        dIn = 0.20f;
	        dOut = 0.0f;
	    }
	    dIn  = Math.max(0f, Math.min(0.50f, dIn));
	    dOut = Math.max(0f, Math.min(0.25f, dOut));

	    x = Math.max(-1f, Math.min(1f, x));
	    y = Math.max(-1f, Math.min(1f, y));

	    float r = (float) Math.sqrt(x * x + y * y);
	    if (r <= dIn || r == 0f) return Vec2.ZERO;

	    float t;
	    // Within dOut of the edge the vector is normalized to length 1; a diagonal that is still
	    // longer than 1 after axis clamping also lands here.
	    if (r >= 1.0f - dOut) {
	        t = 1.0f / r;
	    } else {
	        // With dIn 0.2 and dOut 0, r 0.6 maps to (0.6-0.2)/0.8 = 0.5, and dividing by r gives
	        // the vector length 0.5 in the same direction.
	        float scaled = (r - dIn) / (1.0f - dIn - dOut);
	        scaled = Math.max(0f, Math.min(1f, scaled));
	        t = scaled / r;
	    }
	    return new Vec2(x * t, y * t);
	}

    public static Vec2 clampLength(Vec2 v) {
        if (v == null) return Vec2.ZERO;
        float len = v.length();
        if (len <= 1.0f || len == 0f) return v;
        return new Vec2(v.x() / len, v.y() / len);
    }

    private StickProcessor() {}
}
