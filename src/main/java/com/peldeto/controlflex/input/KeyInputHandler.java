package com.peldeto.controlflex.input;

/**
 * Placeholder for keyboard input handling; currently holds no logic.
 */
public class KeyInputHandler {
}
