/*
 * Marks whether a resolved guide binding comes from the main layer or from a shift layer.
 */
package com.peldeto.controlflex.guide;

public enum GuideBindingSource {
    MAIN,
    SHIFT
}
