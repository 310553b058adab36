/*
 * Buffers emissions instead of delivering them, so the list can be edited, as DoubleHoldInterrupt
 * does, before replay forwards the non-empty ones to a real sink.
 */
package com.peldeto.controlflex.binding.combo;

import java.util.ArrayList;
import java.util.List;

public final class RecordingEventSink implements EventSink {

    public static final class Emission {
        public final String actionId;
        public final List<Event> events;

        public Emission(String actionId, List<Event> events) {
            this.actionId = actionId;
            // Copies the list, so later edits never touch the caller's list, which may be
            // immutable (as with List.of).
            this.events = new ArrayList<>(events);
        }
    }

    private final List<Emission> emissions = new ArrayList<>();

    @Override
    public void emit(String actionId, List<Event> events) {
        // Empty or null batches are never recorded.
        if (events == null || events.isEmpty()) return;
        emissions.add(new Emission(actionId, events));
    }

    public List<Emission> emissions() {
        return emissions;
    }

    public void replay(EventSink dest) {
        for (Emission em : emissions) {
            // Skips emissions whose events were all removed after recording.
            if (!em.events.isEmpty()) {
                dest.emit(em.actionId, em.events);
            }
        }
    }
}
