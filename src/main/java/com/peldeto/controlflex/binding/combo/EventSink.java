/*
 * Callback that receives the events one action produced in one call.
 */
package com.peldeto.controlflex.binding.combo;

import java.util.List;

@FunctionalInterface
public interface EventSink {

    void emit(String actionId, List<Event> events);
}
