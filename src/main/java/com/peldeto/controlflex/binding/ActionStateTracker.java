/*
 * Tracks which game and GUI actions are currently held, in separate sets so each side can be
 * cleared on its own. Releases are queued in pending sets and delivered in a batch by
 * processPendingReleases or processPendingGuiReleases, which pass each id to a callback and then
 * empty the queue. A separate sustain-held set records game actions, and the clear methods hand
 * those back to the caller as the holds they dropped.
 */
package com.peldeto.controlflex.binding;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class ActionStateTracker {

    private final Set<String> activeActions = new HashSet<>();
    private final Set<String> pendingRelease = new HashSet<>();
    private final Set<String> sustainHeld = new HashSet<>();

    private final Set<String> activeGuiActions = new HashSet<>();
    private final Set<String> pendingGuiRelease = new HashSet<>();

    public boolean isGameActionActive(String actionId) {
        return activeActions.contains(actionId);
    }

    public void addActiveGameAction(String actionId) {
        activeActions.add(actionId);
    }

    public void removeActiveGameAction(String actionId) {
        activeActions.remove(actionId);
    }

    /**
     * Returns the live set rather than a copy, so any change the caller makes alters the tracked
     * state.
     */
    public Set<String> getActiveGameActions() {
        return activeActions;
    }

    public boolean hasActiveGameActions() {
        return !activeActions.isEmpty();
    }

    public void addPendingRelease(String actionId) {
        pendingRelease.add(actionId);
    }

    public void addSustainHeld(String actionId) {
        sustainHeld.add(actionId);
    }

    public boolean isSustainHeld(String actionId) {
        return sustainHeld.contains(actionId);
    }

    public void removeSustainHeld(String actionId) {
        sustainHeld.remove(actionId);
    }

    public boolean isPendingRelease(String actionId) {
        return pendingRelease.contains(actionId);
    }

    /**
     * The callback must not add to pendingRelease while it runs, because modifying a HashSet
     * during iteration fails. The queue is emptied only after the loop finishes.
     */
    public void processPendingReleases(Consumer<String> releaseCallback) {
        for (String actionId : pendingRelease) {
            releaseCallback.accept(actionId);
        }
        pendingRelease.clear();
    }

    public boolean isGuiActionActive(String actionId) {
        return activeGuiActions.contains(actionId);
    }

    public void addActiveGuiAction(String actionId) {
        activeGuiActions.add(actionId);
    }

    public void removeActiveGuiAction(String actionId) {
        activeGuiActions.remove(actionId);
    }

    /**
     * Returns the live set rather than a copy, just as getActiveGameActions does.
     */
    public Set<String> getActiveGuiActions() {
        return activeGuiActions;
    }

    public void addPendingGuiRelease(String actionId) {
        pendingGuiRelease.add(actionId);
    }

    /**
     * The same rules as processPendingReleases apply, but to the GUI queue.
     */
    public void processPendingGuiReleases(Consumer<String> releaseCallback) {
        for (String actionId : pendingGuiRelease) {
            releaseCallback.accept(actionId);
        }
        pendingGuiRelease.clear();
    }

    // Returns the sustain-held actions that were dropped by the clear.
    public Set<String> clearAllGame() {
        Set<String> releasedHolds = new HashSet<>(sustainHeld);
        activeActions.clear();
        pendingRelease.clear();
        sustainHeld.clear();
        return releasedHolds;
    }

    /**
     * Keeps only the ids matching keep in the active and sustain-held sets, but drops every
     * pending release. It returns the sustain-held ids that were removed: for example, sustainHeld
     * {sneak, sprint} with keep matching sprint returns {sneak} and leaves {sprint}.
     */
    public Set<String> clearAllGameExcept(Predicate<String> keep) {
        Set<String> releasedHolds = new HashSet<>(sustainHeld);
        releasedHolds.removeIf(keep::test);
        activeActions.removeIf(id -> !keep.test(id));
        pendingRelease.clear();
        sustainHeld.removeIf(id -> !keep.test(id));
        return releasedHolds;
    }

    public void clearAllGui() {
        activeGuiActions.clear();
        pendingGuiRelease.clear();
    }

    public void clearAll() {
        // The set of dropped holds that clearAllGame returns is discarded here.
        clearAllGame();
        clearAllGui();
    }

    @Override
    public String toString() {
        return "ActionStateTracker{" +
                "game=" + activeActions + "/" + pendingRelease +
                ", sustainHeld=" + sustainHeld +
                ", gui=" + activeGuiActions + "/" + pendingGuiRelease +
                '}';
    }
}
