/*
 * Contract for one ring action: display name, icon, a boolean-returning invoke, action id, custom
 * name, and an icon spec that can be changed.
 */
package com.peldeto.controlflex.gui.radial;

import com.peldeto.controlflex.util.LocalizedName;

import net.minecraft.network.chat.Component;

/** Selectable action on the radial menu ring. */
public interface RadialItem {
    Component name();
    RadialIcon icon();
    boolean invoke();

    String actionId();

    LocalizedName customName();

    String iconSpec();

    void setIconSpec(String iconSpec);
}
