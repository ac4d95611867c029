// Stand-in for the loader's (Forge for 1.12.2) FMLPreInitializationEvent: handed to a mod's first start step.
package net.minecraftforge.fml.common.event;

/**
 * Empty, unlike Forge's, which gives config file and log.
 */
public class FMLPreInitializationEvent {
}
