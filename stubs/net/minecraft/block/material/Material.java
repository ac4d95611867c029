// Stand-in for the game's (Minecraft 1.12.2) Material: only the constant that blocks are made with.
package net.minecraft.block.material;

public class Material {

    /** ROCK */
    public static final Material field_151576_e = new Material();
}
