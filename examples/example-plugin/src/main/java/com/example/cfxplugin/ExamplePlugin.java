/*
 * Shows the minimal plugin wiring: the mod id prefixes its single action, one bundled compat file
 * is copied into the config folder at start, one in-game action is registered, and a log line is
 * written whenever the host reports that action being triggered or released.
 */
package com.example.cfxplugin;

import com.peldeto.controlflex.api.ActionLayer;
import com.peldeto.controlflex.api.ActionRegistration;
import com.peldeto.controlflex.api.ActionTrigger;
import com.peldeto.controlflex.api.IActionRegistrar;
import com.peldeto.controlflex.api.ICompatAssetInstaller;
import com.peldeto.controlflex.api.IControlFlexPlugin;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** A plugin as another mod ships it: one action, one compat config, and a log line per trigger and release. */
public class ExamplePlugin implements IControlFlexPlugin {

    private static final Logger LOGGER = LogManager.getLogger("ControlFlexExample");

    @Override
    public String getModId() {
        // Every action this plugin registers must start with this id and a colon, as
        // cfxexample:wave does.
        return "cfxexample";
    }

    @Override
    public void onInstallCompatConfigs(ICompatAssetInstaller installer) {
        // The first argument is a resource path inside this jar; the second is the file name it is
        // written under in the compat mods folder.
        installer.install("/cfxplugin/cfxexample.json", "cfxexample.json");
    }

    @Override
    public void onRegisterActions(IActionRegistrar registrar) {
        // This id is the one that later arrives in onActionTriggered and onActionReleased.
        registrar.register(ActionRegistration.builder("cfxexample:wave").layer(ActionLayer.IN_GAME).build());
    }

    @Override
    public void onActionTriggered(ActionTrigger trigger) {
        LOGGER.info("[cfxexample] triggered {} ({})", trigger.actionId(), trigger.mode());
    }

    @Override
    public void onActionReleased(String actionId) {
        LOGGER.info("[cfxexample] released {}", actionId);
    }
}
