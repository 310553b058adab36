/*
 * Acts as the Fabric client entry point. It runs the shared ControlFlex.init, then the early-init
 * tasks queued on the Fabric lifecycle service. It also registers one client-resource reload
 * listener that reloads glyph resources and then calls the invalidation hooks of the binding panel
 * cache, the pinyin index and the radial icon registry.
 */
package com.peldeto.controlflex.platform.client.fabric;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.gui.panel.filter.BindingPanelCache;
import com.peldeto.controlflex.gui.radial.RadialIconRegistry;
import com.peldeto.controlflex.guide.font.ClientGlyphResources;
import com.peldeto.controlflex.platform.Services;
import com.peldeto.controlflex.util.ControlFlexLogger;
import com.peldeto.controlflex.util.pinyin.PinyinIndex;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * <p>这个类是 Fabric 加载器的 Mod 类，相当于程序入口
 */
public class ControlFlexFabric implements ClientModInitializer {

    /**
     * 初始化模组。在模组运行于{@link net.fabricmc.api.EnvType#CLIENT}执行环境时调用。
     */
    @Override
    public void onInitializeClient() {
        ControlFlexLogger.logInfo("ControlFlexFabric mod loading...");

        // 通用初始化
        ControlFlex.init();

        // Fabric 平台特定的早期初始化
        if (Services.LIFECYCLE instanceof FabricClientLifecycle fabricLifecycle) {
            // Early tasks run here, after ControlFlex.init, so any tasks queued during init are
            // included. The instanceof check skips this step if LIFECYCLE is another
            // implementation.
            fabricLifecycle.executeEarlyInit();
        }

        // 资源重载时刷新字形资源与相关缓存
        ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloadListener(
                Identifier.fromNamespaceAndPath("controlflex", "glyph_reload"),
                (ResourceManagerReloadListener) manager -> {
                    // This runs on each client resource reload. Glyph data is reloaded from the
                    // new manager first; the dependent caches are invalidated afterwards.
                    ClientGlyphResources.getInstance().reload(manager);
                    BindingPanelCache.invalidateAllRawRows();
                    PinyinIndex.INSTANCE.invalidateAll();
                    RadialIconRegistry.onResourcesReload();
                });

        ControlFlexLogger.logInfo("ControlFlexFabric mod loaded successfully");
    }
}
