/*
 * Registers this mod's mixin configuration file with Mixin when the connector is invoked, so the
 * mixins it lists get applied.
 */
package hu.sellalix.companioncodex.mixin;

import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.connect.IMixinConnector;

public class MixinConnector implements IMixinConnector
{
    @Override
    public void connect()
    {
        Mixins.addConfigurations( "companioncodex.mixins.json" );
    }
}
