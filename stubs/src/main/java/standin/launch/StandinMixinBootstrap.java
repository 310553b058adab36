// Stands in for the loader's Mixin service bootstrap: it names the stand-in service to Mixin.
package standin.launch;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public class StandinMixinBootstrap implements IMixinServiceBootstrap {

    @Override
    public String getName() {
        return "Standin";
    }

    @Override
    public String getServiceClassName() {
        return StandinMixinService.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
