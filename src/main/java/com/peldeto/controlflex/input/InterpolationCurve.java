package com.peldeto.controlflex.input;

/**
 * How two stick samples are mixed over the duration between gamepad updates.
 */
public enum InterpolationCurve {
	STEP("controlflex.curve.step") {
		@Override
		public float interpolate(float from, float to, float t) {
			// Jumps straight to the newest sample whatever t is.
			return to;
		}
	},
	LINEAR("controlflex.curve.linear") {
		@Override
		public float interpolate(float from, float to, float t) {
			return from + (to - from) * t;
		}
	},
	SMOOTHSTEP("controlflex.curve.smoothstep") {
		@Override
		public float interpolate(float from, float to, float t) {
			// Smoothstep eases t: at t 0.5 st is 0.5, at t 0.25 st is 0.15625.
			float st = t * t * (3f - 2f * t);
			return from + (to - from) * st;
		}
	};

	private final String translationKey;

	InterpolationCurve(String translationKey) {
		this.translationKey = translationKey;
	}

	public String getTranslationKey() {
		return translationKey;
	}

	/** {@code t} is 0–1 between {@code from} and {@code to} */
	public abstract float interpolate(float from, float to, float t);
}
