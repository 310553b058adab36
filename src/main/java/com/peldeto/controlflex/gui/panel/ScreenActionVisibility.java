package com.peldeto.controlflex.gui.panel;

import com.peldeto.controlflex.binding.ScreenBindingScope;

/**
 * Pure visibility predicate for the per-action right-panel cards, based on the
 * {@link ScreenBindingScope} bucket of the current screen.
 */
public final class ScreenActionVisibility {

    private ScreenActionVisibility() {}

    /**
     * Whether an action card is shown for the current screen.
     *
     * @param bucket the screen class's {@link ScreenBindingScope.Bucket}, or {@code null}
     * @param ownAction whether the action belongs to the current screen
     * @param boundHere whether the action is explicitly assigned to the current screen class
     * @param addsToThisScreen whether the action would add a binding to the current screen class
     */
    public static boolean shows(ScreenBindingScope.Bucket bucket, boolean ownAction,
                                boolean boundHere, boolean addsToThisScreen) {
        // An action owned by or bound to this screen is always shown, whatever the bucket.
        if (boundHere || ownAction) return true;
        // A screen with no bucket shows nothing beyond owned or bound actions.
        if (bucket == null) return false;
        // On other mods' screens, only actions that add a binding to this screen are shown.
        return bucket != ScreenBindingScope.Bucket.OTHER_MOD || addsToThisScreen;
    }
}
