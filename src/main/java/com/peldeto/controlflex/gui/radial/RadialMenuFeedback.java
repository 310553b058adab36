/*
 * Shows a message as the client's overlay message through MCCompat, and does nothing while the
 * client has no HUD object yet.
 */
package com.peldeto.controlflex.gui.radial;

import com.peldeto.controlflex.compat.MCCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

final class RadialMenuFeedback {
    private RadialMenuFeedback() {
    }

    static void show(net.minecraft.network.chat.Component message) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui != null) {
            MCCompat.setOverlayMessage(mc, message, false);
        }
    }
}
