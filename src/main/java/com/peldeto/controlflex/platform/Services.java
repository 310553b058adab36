/*
 * Holds one Fabric implementation of each of the seven platform service interfaces in public
 * static final fields, so shared code can work through the interface types alone. All seven
 * instances are built when this class is first initialised. FabricClientLifecycle's constructor
 * registers its Fabric event callbacks at that moment, so touching any field here triggers that
 * registration.
 */
package com.peldeto.controlflex.platform;

import com.peldeto.controlflex.platform.client.fabric.FabricClientLifecycle;
import com.peldeto.controlflex.platform.client.fabric.FabricCreativeTabHelper;
import com.peldeto.controlflex.platform.client.fabric.FabricFluidProbe;
import com.peldeto.controlflex.platform.client.fabric.FabricInputDispatcher;
import com.peldeto.controlflex.platform.client.fabric.FabricPlatformHelper;
import com.peldeto.controlflex.platform.client.fabric.FabricPlayerEvents;
import com.peldeto.controlflex.platform.client.fabric.FabricScreenEvents;
import com.peldeto.controlflex.platform.services.IClientLifecycle;
import com.peldeto.controlflex.platform.services.ICreativeTabHelper;
import com.peldeto.controlflex.platform.services.IFluidProbe;
import com.peldeto.controlflex.platform.services.IInputDispatcher;
import com.peldeto.controlflex.platform.services.IPlatformHelper;
import com.peldeto.controlflex.platform.services.IPlayerEvents;
import com.peldeto.controlflex.platform.services.IScreenEvents;

public final class Services {

    public static final IPlatformHelper PLATFORM = new FabricPlatformHelper();
    public static final IClientLifecycle LIFECYCLE = new FabricClientLifecycle();
    /**
     * FabricInputDispatcher looks up KeyboardHandler.keyPress reflectively in its static
     * initialiser. A failure there surfaces as ExceptionInInitializerError while this class
     * initialises.
     */
    public static final IInputDispatcher INPUT = new FabricInputDispatcher();
    public static final IPlayerEvents PLAYER = new FabricPlayerEvents();
    public static final IScreenEvents SCREEN = new FabricScreenEvents();
    public static final ICreativeTabHelper CREATIVE = new FabricCreativeTabHelper();
    public static final IFluidProbe FLUID = new FabricFluidProbe();
}
