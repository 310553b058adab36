package com.peldeto.controlflex.input;

import com.peldeto.controlflex.ControlFlex;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.LocalPlayer;

/**
 * Installs and removes the {@link DualInput} wrapper around {@code LocalPlayer.input}.
 *
 * <ul>
 *   <li>{@link #syncOnTickStart}: wraps the current input while analog movement and the
 *       controller are enabled, and unwraps otherwise.</li>
 *   <li>{@link #restoreIfOurs}: puts the base input back if our wrapper is installed.</li>
 * </ul>
 */
public final class PlayerInputManager {
    /**
     * Only exact class names match; subclasses are not detected.
     */
    private static final List<String> KNOWN_WRAPPER_CLASSES = List.of(
            // Controlify's input wrapper, matched by class name only.
            "dev.isxander.controlify.ingame.DualInput"
    );

    private final ClientInput controllerInput;
    private DualInput ourWrapper = null;
    private ClientInput baseInput = null;
    private boolean knownThirdPartyWrapperDetected = false;

    public PlayerInputManager(ClientInput controllerInput) {
        this.controllerInput = controllerInput;
    }

    /** True while our wrapper is tracked as installed around {@code LocalPlayer.input}. */
    public boolean isWrapped() {
        return ourWrapper != null;
    }

    /**
     * @param fqn fully-qualified class name of some input class
     * @return true if {@code fqn} is one of the known third-party wrapper classes
     */
    public static boolean isKnownWrapperClassName(String fqn) {
        return fqn != null && KNOWN_WRAPPER_CLASSES.contains(fqn);
    }

    /**
     * Whether the input that {@link #syncOnTickStart} last wrapped was an instance of
     * a class in {@link #KNOWN_WRAPPER_CLASSES}.
     */
    public boolean isKnownThirdPartyWrapperDetected() {
        return knownThirdPartyWrapperDetected;
    }

    /**
     * Idempotent, called once per tick.
     *
     * <ul>
     *   <li>No player: drop state.</li>
     *   <li>Analog movement or controller disabled: detach our wrapper (revert to its base input), drop state.</li>
     *   <li>Already wrapping and unchanged: no-op.</li>
     *   <li>{@code ourWrapper != null} but {@code input} is not us: someone swapped it out;
     *       drop our stale wrapper and treat current as fresh base.</li>
     *   <li>Otherwise: capture {@code input} as baseInput and install a fresh wrapper.</li>
     * </ul>
     */
    public void syncOnTickStart() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;

        if (player == null) {
            clearState();
            return;
        }

        ClientInput current = player.input;
        boolean enabled = ControlFlex.isAnalogMovementEnabled() && ControlFlex.isControllerEnabled();

        if (!enabled) {
            // Detach our wrapper if it is still installed.
            if (current == ourWrapper && ourWrapper != null) {
                player.input = ourWrapper.baseInput();
            }
            clearState();
            return;
        }

        // Identity comparison: an equal but different instance counts as a replacement.
        if (current == ourWrapper && ourWrapper != null) {
            return;
        }

        if (ourWrapper != null) {
            // Someone swapped us out; don't touch their input, just forget ours.
            ourWrapper = null;
            baseInput = null;
        }

        knownThirdPartyWrapperDetected = isKnownWrapperClassName(current.getClass().getName());

        // If another wrapper replaced ours, it becomes the new base, so wrappers nest instead of
        // being discarded.
        baseInput = current;
        ourWrapper = new DualInput(baseInput, controllerInput);
        player.input = ourWrapper;
    }

    /** Unwrap any state we installed. Idempotent. */
    public void restoreIfOurs() {
        LocalPlayer player = Minecraft.getInstance().player;
        // State is forgotten even when the player is gone or the input was replaced, so the next
        // sync starts fresh.
        if (player != null && ourWrapper != null && player.input == ourWrapper) {
            player.input = ourWrapper.baseInput();
        }
        ourWrapper = null;
        baseInput = null;
    }


    private void clearState() {
        ourWrapper = null;
        baseInput = null;
    }
}
