/*
 * Holds the three combo timing thresholds in ticks and keeps them strictly ordered tap <
 * delay-press < long-press. Each setter clamps its value between its neighbours. Raising the tap
 * threshold pushes the later two up rather than refusing the value.
 */
package com.peldeto.controlflex.binding;

/**
 * Threshold configuration for combo patterns: the tap, delay-press and long-press thresholds in
 * ticks (50 ms/tick), kept strictly increasing and within the allowed millisecond range.
 */
public class ThresholdConfig {
	public static final int THRESHOLD_MIN_MS = 100;
	public static final int THRESHOLD_MAX_MS = 2000;
	public static final int THRESHOLD_STEP_MS = 50;

	private int tapThresholdTicks = 10;
	private int delayPressTicks = 11;
	private int longPressThresholdTicks = 20;

	public int getTapThresholdTicks() {
		return tapThresholdTicks;
	}

	public int getDelayPressTicks() {
		return delayPressTicks;
	}

	public int getLongPressThresholdTicks() {
		return longPressThresholdTicks;
	}

	public void setTapThresholdTicks(int ticks) {
		// The tap upper bound is the maximum minus two, so delay-press and long-press still fit
		// above it; with 100..2000 ms this is 2..38 ticks. Example: tap 25 against the defaults
		// (delay 11, long 20) gives delay 26 and long 27.
		tapThresholdTicks = clamp(ticks, minTicks(), maxTicks() - 2);

		if (delayPressTicks <= tapThresholdTicks) {
			delayPressTicks = tapThresholdTicks + 1;
		}

		if (longPressThresholdTicks <= delayPressTicks) {
			longPressThresholdTicks = delayPressTicks + 1;
		}
	}

	public void setDelayPressTicks(int ticks) {
		delayPressTicks = clamp(ticks, tapThresholdTicks + 1, longPressThresholdTicks - 1);
	}

	public void setLongPressThresholdTicks(int ticks) {
		longPressThresholdTicks = clamp(ticks, delayPressTicks + 1, maxTicks());
	}

	public void applyDefaultDelayFromTap() {
		delayPressTicks = tapThresholdTicks + 1;
	}

	public void validateThresholds() {
		int min = minTicks();
		int max = maxTicks();

		tapThresholdTicks = clamp(tapThresholdTicks, min, max - 2);
		// Clamping in the order tap, delay, long lets each lower bound use the value that was just
		// corrected before it.
		delayPressTicks = clamp(delayPressTicks, tapThresholdTicks + 1, max - 1);
		longPressThresholdTicks = clamp(longPressThresholdTicks, delayPressTicks + 1, max);
	}

	public static int ticksToMs(int ticks) {
		return ticks * 50;
	}

	public static int msToTicks(int ms) {
		// Adding 25 before dividing rounds to the nearest tick: 100 ms gives 2, 2000 ms gives 40
		// and 74 ms gives 1. The result is never below 1.
		return Math.max(1, (ms + 25) / 50);
	}

	public static int snapMsToStep(int ms) {
		// Rounds down to the 50 ms step, then clamps to the range, so 137 becomes 100 and 30
		// becomes 0, then 100.
		return Math.max(THRESHOLD_MIN_MS,
				Math.min(THRESHOLD_MAX_MS, (ms / THRESHOLD_STEP_MS) * THRESHOLD_STEP_MS));
	}

	private static int minTicks() {
		return msToTicks(THRESHOLD_MIN_MS);
	}

	private static int maxTicks() {
		return msToTicks(THRESHOLD_MAX_MS);
	}

	private static int clamp(int value, int lo, int hi) {
		return Math.max(lo, Math.min(hi, value));
	}
}
