// Stand-in for Forge 1.18.2 net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent: the client setup event on the mod bus.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
