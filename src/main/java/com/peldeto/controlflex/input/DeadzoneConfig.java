/*
 * Holds the inner and outer deadzones for both sticks and the deadzones for both triggers, with
 * setters that clamp each value. Calibration runs in a fixed order. startCalibration allocates
 * fresh sample buffers and selects a target, and addCalibrationSample records resting readings up
 * to a cap that depends on the target. finishCalibration then averages the drift and writes
 * suggested inner or trigger deadzones for the target only. applyTriggerDeadzone rescales a raw
 * value so output starts at zero at the deadzone edge.
 */
package com.peldeto.controlflex.input;

/**
 * 死区配置与校准管理
 * 
 * 管理摇杆内外死区和扳机死区参数，支持校准和手动调参。
 */
public class DeadzoneConfig {
    
    /**
     * 校准目标：决定完成后写入哪组 deadzone 字段。NONE = 同时写所有字段。
     */
    public enum CalibTarget {
        /**
         * NONE is also the value after a finish, a reset or setCalibratingFalse, so it doubles as
         * the idle state.
         */
        NONE,           // 写所有字段
        LEFT_STICK,
        RIGHT_STICK,
        LEFT_TRIGGER,
        RIGHT_TRIGGER
    }
    
    /**
     * Setters keep inner and trigger values in [0, 0.5] and outer values in [0, 0.25]; calibration
     * writes inner and trigger values in [0.10, 0.50] and [0.05, 0.50].
     */
    private float leftStickInnerDeadzone;
    private float leftStickOuterDeadzone;
    private float rightStickInnerDeadzone;
    private float rightStickOuterDeadzone;
    private float leftTriggerDeadzone;
    private float rightTriggerDeadzone;
    
    /**
     * Sample caps: 120 when calibrating everything and 60 for a single target.
     */
    private static final int MAX_CALIBRATION_SAMPLES = 120;
    private static final int SINGLE_CALIBRATION_SAMPLES = 60;
    /**
     * Null until the first startCalibration; each start replaces them with fresh arrays of 120.
     */
    private float[] leftStickRestX, leftStickRestY, rightStickRestX, rightStickRestY, leftTriggerRest, rightTriggerRest;
    private int sampleCount = 0;
    private boolean isCalibrating = false;
    
    private CalibTarget calibTarget = CalibTarget.NONE;
    
    public DeadzoneConfig() {
        this.leftStickInnerDeadzone = 0.20f;
        this.leftStickOuterDeadzone = 0.0f;
        this.rightStickInnerDeadzone = 0.20f;
        this.rightStickOuterDeadzone = 0.0f;
        this.leftTriggerDeadzone = 0.10f;
        this.rightTriggerDeadzone = 0.10f;
    }
    
    public float applyTriggerDeadzone(float rawValue, float deadzone) {
        // Example: raw 0.55 with deadzone 0.10 gives (0.55 - 0.10) / 0.90 = 0.5, and raw 1.0 gives
        // 1.0; negative input is handled symmetrically through signum.
        if (Math.abs(rawValue) < deadzone) {
            return 0.0f;
        }
        return (rawValue - Math.signum(rawValue) * deadzone) / (1.0f - deadzone);
    }
    
    public void startCalibration() {
        startCalibration(CalibTarget.NONE);
    }
    
    public void startCalibration(CalibTarget target) {
        // Each start resets the count and discards all earlier samples.
        this.isCalibrating = true;
        this.calibTarget = target;
        this.sampleCount = 0;
        this.leftStickRestX = new float[MAX_CALIBRATION_SAMPLES];
        this.leftStickRestY = new float[MAX_CALIBRATION_SAMPLES];
        this.rightStickRestX = new float[MAX_CALIBRATION_SAMPLES];
        this.rightStickRestY = new float[MAX_CALIBRATION_SAMPLES];
        this.leftTriggerRest = new float[MAX_CALIBRATION_SAMPLES];
        this.rightTriggerRest = new float[MAX_CALIBRATION_SAMPLES];
    }
    
    public void addCalibrationSample(float leftStickX, float leftStickY, 
                                     float rightStickX, float rightStickY,
                                     float leftTrigger, float rightTrigger) {
        if (!isCalibrating) return;
        // Samples are ignored until a calibration has allocated the buffers.
        if (leftStickRestX == null) return;
        
        int maxSamples = getMaxSamplesForTarget();
        // Samples past the cap are dropped silently, so callers can keep feeding every frame.
        if (sampleCount >= maxSamples) return;
        
        // All six channels are recorded whatever the target; finishing reads only the ones the
        // target needs.
        leftStickRestX[sampleCount] = leftStickX;
        leftStickRestY[sampleCount] = leftStickY;
        rightStickRestX[sampleCount] = rightStickX;
        rightStickRestY[sampleCount] = rightStickY;
        leftTriggerRest[sampleCount] = leftTrigger;
        rightTriggerRest[sampleCount] = rightTrigger;
        sampleCount++;
    }
    
    /**
     * 按 calibTarget 只写目标字段；NONE 写所有内死区与扳机死区字段。
     */
    public void finishCalibration() {
        // With no samples this returns while still calibrating, so sampling can continue.
        if (!isCalibrating || sampleCount == 0) return;
        isCalibrating = false;

        switch (calibTarget) {
            case LEFT_STICK -> finishStickCalibration(true);
            case RIGHT_STICK -> finishStickCalibration(false);
            case LEFT_TRIGGER -> finishTriggerCalibration(true);
            case RIGHT_TRIGGER -> finishTriggerCalibration(false);
            default -> {
                finishStickCalibration(true);
                finishStickCalibration(false);
                finishTriggerCalibration(true);
                finishTriggerCalibration(false);
            }
        }
        // Resetting the target makes getMaxSamplesForTarget report 120 again afterwards.
        calibTarget = CalibTarget.NONE;
    }
    
    private void finishStickCalibration(boolean isLeft) {
        double sumMagnitude = 0;
        for (int i = 0; i < sampleCount; i++) {
            float x = isLeft ? leftStickRestX[i] : rightStickRestX[i];
            float y = isLeft ? leftStickRestY[i] : rightStickRestY[i];
            sumMagnitude += Math.sqrt(x * x + y * y);
        }
        // Example: an average drift magnitude of 0.08 becomes 0.12 after the 1.5 factor, which
        // lies in range; 0.04 would become 0.06 and be raised to 0.10.
        float avgDrift = (float)(sumMagnitude / sampleCount);
        // Only the inner deadzone is written; outer deadzones are left untouched.
        float suggestedDeadzone = Math.min(0.50f, Math.max(0.10f, avgDrift * 1.5f));
        if (isLeft) {
            leftStickInnerDeadzone = suggestedDeadzone;
        } else {
            rightStickInnerDeadzone = suggestedDeadzone;
        }
    }
    
    private void finishTriggerCalibration(boolean isLeft) {
        float sumDrift = 0;
        for (int i = 0; i < sampleCount; i++) {
            // Trigger samples are summed signed, without taking absolute values.
            sumDrift += isLeft ? leftTriggerRest[i] : rightTriggerRest[i];
        }
        float avgDrift = sumDrift / sampleCount;
        // Example: an average of 0.02 becomes 0.03 and is raised to the 0.05 floor.
        float suggestedDeadzone = Math.min(0.50f, Math.max(0.05f, avgDrift * 1.5f));
        if (isLeft) {
            leftTriggerDeadzone = suggestedDeadzone;
        } else {
            rightTriggerDeadzone = suggestedDeadzone;
        }
    }
    
    public int getMaxSamplesForTarget() {
        // Depends on the current target, so it is only meaningful between startCalibration and
        // finishCalibration.
        return calibTarget == CalibTarget.NONE ? MAX_CALIBRATION_SAMPLES : SINGLE_CALIBRATION_SAMPLES;
    }
    
    public float getLeftStickInnerDeadzone() {
        return leftStickInnerDeadzone;
    }
    
    public void setLeftStickInnerDeadzone(float deadzone) {
        this.leftStickInnerDeadzone = Math.max(0.0f, Math.min(0.5f, deadzone));
    }
    
    public float getLeftStickOuterDeadzone() {
        return leftStickOuterDeadzone;
    }
    
    public void setLeftStickOuterDeadzone(float deadzone) {
        this.leftStickOuterDeadzone = Math.max(0.0f, Math.min(0.25f, deadzone));
    }
    
    public float getRightStickInnerDeadzone() {
        return rightStickInnerDeadzone;
    }
    
    public void setRightStickInnerDeadzone(float deadzone) {
        this.rightStickInnerDeadzone = Math.max(0.0f, Math.min(0.5f, deadzone));
    }
    
    public float getRightStickOuterDeadzone() {
        return rightStickOuterDeadzone;
    }
    
    public void setRightStickOuterDeadzone(float deadzone) {
        this.rightStickOuterDeadzone = Math.max(0.0f, Math.min(0.25f, deadzone));
    }
    
    public float getLeftTriggerDeadzone() {
        return leftTriggerDeadzone;
    }
    
    public void setLeftTriggerDeadzone(float deadzone) {
        this.leftTriggerDeadzone = Math.max(0.0f, Math.min(0.5f, deadzone));
    }
    
    public float getRightTriggerDeadzone() {
        return rightTriggerDeadzone;
    }
    
    public void setRightTriggerDeadzone(float deadzone) {
        this.rightTriggerDeadzone = Math.max(0.0f, Math.min(0.5f, deadzone));
    }
    
    public void resetToDefaults() {
        this.leftStickInnerDeadzone = 0.20f;
        this.leftStickOuterDeadzone = 0.0f;
        this.rightStickInnerDeadzone = 0.20f;
        this.rightStickOuterDeadzone = 0.0f;
        this.leftTriggerDeadzone = 0.10f;
        this.rightTriggerDeadzone = 0.10f;
        this.isCalibrating = false;
        this.calibTarget = CalibTarget.NONE;
        // Reset ends any calibration but keeps the allocated buffers; the zero count makes their
        // contents irrelevant.
        this.sampleCount = 0;
    }
    
    public boolean isCalibrating() {
        return isCalibrating;
    }
    
    public CalibTarget getCalibTarget() {
        return calibTarget;
    }
    
    public void setCalibratingFalse() {
        // Ends calibration without computing or writing any deadzone.
        this.isCalibrating = false;
        this.calibTarget = CalibTarget.NONE;
    }
    
    public static int getMaxCalibrationSamples() {
        return MAX_CALIBRATION_SAMPLES;
    }
}
