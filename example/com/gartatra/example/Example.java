// Example start: plays the game's and the loader's part on the stand-ins of stubs/, for three sessions of
// one world: with examplemod, without it, and with it back. None of the mod's logic is here.
package com.gartatra.example;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.event.world.ChunkDataEvent;
import net.minecraftforge.event.world.ChunkEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.eventhandler.Event;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.registry.EntityEntry;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

public final class Example {

    /**
     * Every World in the three sessions is made with this name, the key under which the tests read
     * the mod's estate (Worlds, then the world name), so session 3 finds the records that sessions
     * 1 and 2 left.
     */
    private static final String WORLD_NAME = "ExampleWorld";
    /**
     * Both positions lie in chunk 0,0, because 3 >> 4 and 5 >> 4 are both 0; that is the chunk
     * playSession loads and saves, with the chest next to the crate.
     */
    private static final BlockPos CRATE_POS = new BlockPos(3, 64, 5);
    private static final BlockPos CHEST_POS = new BlockPos(4, 64, 5);

    /**
     * The current launch's mod instance. It is held as Object because its class is defined by that
     * launch's own class loader. launch takes it off the shared bus before making the next one.
     */
    private static Object mod;

    /** examplemod's entity type. */
    public static class Wisp extends Entity {

        public Wisp(World world) {
            super(world);
        }
    }

    public static void main(String[] args) throws Exception {
        // The temp folder is made inside target, which must already exist in the working
        // directory. config is only a path inside it. The tests show the estate file is written
        // beside the config folder, so each run keeps its estate apart.
        File config = new File(Files.createTempDirectory(Paths.get("target"), "example").toFile(), "config");
        Loader.instance().setConfigDir(config);

        System.out.println("== Session 1: examplemod loaded");
        // Session 1 registers only the wisp's entity type, not the crate or the gem, and it must
        // do so after launch, because launch clears the entity registry.
        launch("examplemod");
        registerExampleEntity();
        World world = new World(WORLD_NAME, 0);
        post(new WorldEvent.Load(world));
        Entity wisp = new Wisp(world);
        wisp.field_70165_t = 10.5;
        wisp.field_70163_u = 65;
        wisp.field_70161_v = -3.5;
        // As the tests show for entities of a loaded mod other than minecraft and gartatra, the
        // spawn makes the mod record the wisp under its UUID. The Save and Unload events then
        // rewrite that record with the wisp's current state.
        world.func_72838_d(wisp);
        tick(world, 1);
        post(new WorldEvent.Save(world));
        post(new WorldEvent.Unload(world));

        System.out.println("== Session 2: examplemod removed");
        // With no mods named, examplemod counts as absent. The GartaTra class is still loaded and
        // made, because launch does that whatever the list holds.
        launch();
        // Here the game's part is to report the crate and gem ids as missing. The mod fills each
        // one-id event with its first free placeholder, and the code takes that target from
        // mapping 0.
        RegistryEvent.MissingMappings<Block> missingBlocks =
                new RegistryEvent.MissingMappings<Block>(Block.class, "examplemod:crate");
        RegistryEvent.MissingMappings<Item> missingItems =
                new RegistryEvent.MissingMappings<Item>(Item.class, "examplemod:gem");
        post(missingBlocks);
        post(missingItems);
        Block placeholderBlock = missingBlocks.getAllMappings().get(0).getTarget();
        Item placeholderItem = missingItems.getAllMappings().get(0).getTarget();

        // The game dropped the wisp; the crate, its tile and the gems load as the placeholders.
        World left = new World(WORLD_NAME, 0);
        // The tile keeps examplemod's type id and data; on chunk load the tests show the mod
        // storing these in the block record as TileEntityNBT.
        TileEntity crateTile = new TileEntity("examplemod:crate");
        crateTile.data.func_74778_a("Owner", "Alex");
        crateTile.data.func_74768_a("Stored", 12);
        // Meta 5 goes into the block record on chunk load, and session 3 must put it back.
        left.func_180501_a(CRATE_POS, placeholderBlock.func_176203_a(5), 3);
        left.func_175690_a(CRATE_POS, crateTile);
        // A count of 3, a damage of 2 and a Charge tag of 7 let the final output show that all
        // three survive. The tests show that a world save adds a GartaTra compound to the tag,
        // holding the original id and damage.
        ItemStack charged = new ItemStack(placeholderItem, 3, 2);
        NBTTagCompound charge = new NBTTagCompound();
        charge.func_74768_a("Charge", 7);
        charged.func_77982_d(charge);
        playSession(left, charged, new ItemStack(placeholderItem, 1, 0), new ItemStack(placeholderItem, 5, 0));

        System.out.println("== Session 3: examplemod back");
        launch("examplemod");
        // The crate block, gem item, tile type and wisp are registered after launch, the way
        // examplemod would register them. This gives the mod originals to turn the placeholders
        // back into. The Register events inside launch have already refilled the placeholders.
        ForgeRegistries.BLOCKS.register(new Block(Material.field_151576_e).setRegistryName("examplemod", "crate"));
        ForgeRegistries.ITEMS.register(new Item().setRegistryName("examplemod", "gem"));
        TileEntity.register("examplemod:crate");
        registerExampleEntity();

        // The world is read back as session 2 saved it: ids resolve against this launch's registries.
        World back = new World(WORLD_NAME, 0);
        // The crate's state is read from session 2's world. Its block is looked up by name in this
        // launch's BLOCKS, which finds this launch's placeholder of the same name, because launch
        // cleared and refilled the registry. Its meta, 5 here, is carried over.
        IBlockState crate = left.func_180495_p(CRATE_POS);
        Block crateBlock = ForgeRegistries.BLOCKS.getValue(crate.func_177230_c().getRegistryName());
        back.func_180501_a(CRATE_POS, crateBlock.func_176203_a(crate.func_177230_c().func_176201_c(crate)), 3);
        // Each of the three stacks is rebuilt by reload from the first player, the chest and the
        // first dropped item of session 2's world. Each keeps the tag written at session 2's save,
        // so the mod can turn it back now that the gem is registered.
        playSession(back, reload(slot(left.field_73010_i.get(0).field_71071_by)),
                reload(slot((IInventory) left.func_175625_s(CHEST_POS))), reload(dropped(left).func_92059_d()));

        System.out.println("== Put back after session 3");
        // The wisp was recorded in session 1, skipped in session 2 while examplemod was absent,
        // and spawned again in session 3. Its UUID and position are printed next to session 1's to
        // compare them.
        for (Entity entity : back.func_72910_y()) {
            if (entity instanceof Wisp) {
                System.out.println("entity examplemod:wisp UUID=" + entity.func_110124_au()
                        + " (session 1: " + wisp.func_110124_au() + ") at " + entity.field_70165_t
                        + "," + entity.field_70163_u + "," + entity.field_70161_v);
            }
        }
        // The crate's tile is printed through func_189515_b on a new compound. It prints null if
        // the crate came back without a tile.
        IBlockState restored = back.func_180495_p(CRATE_POS);
        TileEntity tile = back.func_175625_s(CRATE_POS);
        System.out.println("block " + restored.func_177230_c().getRegistryName()
                + " meta=" + restored.func_177230_c().func_176201_c(restored) + " at " + CRATE_POS
                + " tile=" + (tile == null ? null : tile.func_189515_b(new NBTTagCompound())));
        System.out.println("player's stack: " + describe(slot(back.field_73010_i.get(0).field_71071_by)));
        System.out.println("chest's stack: " + describe(slot((IInventory) back.func_175625_s(CHEST_POS))));
        System.out.println("dropped stack: " + describe(dropped(back).func_92059_d()));
    }

    // A new launch: the loader starts with empty registries and bus, knows which mods are present, and makes
    // the mod from a class loader of its own, so that no state of the last launch is left in it.
    private static void launch(String... mods) throws Exception {
        // The bus is static and outlives launches. Without this, the previous launch's instance
        // would still answer every event alongside the new one.
        if (mod != null) {
            MinecraftForge.EVENT_BUS.unregister(mod);
        }
        // The registries are cleared before the Register events at the end, so each launch
        // registers its placeholders afresh. A name such as gartatra:block_placeholder_0 then
        // resolves to this launch's object.
        ForgeRegistries.BLOCKS.clear();
        ForgeRegistries.ITEMS.clear();
        ForgeRegistries.ENTITIES.clear();
        Loader.instance().setLoadedMods(mods);

        // Mod classes are read from the same class path root as this class. If GartaTra is not
        // there, findClass throws ClassNotFoundException.
        URL classes = Example.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader modLoader = new URLClassLoader(new URL[] {classes}, Example.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Only names with this prefix, the mod class and nested ones, are defined by this
                // loader itself, child first. Every other class, Mod, the bus and the registry
                // types among them, comes from the parent and stays shared. A new loader per
                // launch gives the mod class fresh static fields.
                if (!name.startsWith("com.gartatra.GartaTra")) {
                    return super.loadClass(name, resolve);
                }
                // Checking findLoadedClass under the per-name lock keeps a second request for the
                // same name from defining the class twice, which would throw LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        };
        Class<?> modClass = modLoader.loadClass("com.gartatra.GartaTra");
        // getAnnotation finds Mod only because Mod is loaded by the parent. A mod class without
        // @Mod would make this line throw NullPointerException.
        System.out.println("[loader] Making mod " + modClass.getAnnotation(Mod.class).modid());
        mod = modClass.getConstructor().newInstance();
        // Every public method marked @Mod.EventHandler is invoked with a pre-init event, so a
        // handler taking another parameter type would fail in invoke. The tests show that preInit
        // is what puts the mod on the bus, so it must run before the Register events.
        for (Method method : modClass.getMethods()) {
            if (method.isAnnotationPresent(Mod.EventHandler.class)) {
                method.invoke(mod, new FMLPreInitializationEvent());
            }
        }

        // Now that the mod is on the bus, these events let it add its 512 block and 16384 item
        // placeholders (the counts the tests check) to the cleared registries.
        post(new RegistryEvent.Register<Block>(Block.class, ForgeRegistries.BLOCKS));
        post(new RegistryEvent.Register<Item>(Item.class, ForgeRegistries.ITEMS));
    }

    private static void registerExampleEntity() {
        ForgeRegistries.ENTITIES.register(new EntityEntry(Wisp.class).setRegistryName("examplemod", "wisp"));
    }

    // Sessions 2 and 3: the world with its crate set loads, the gems are put in a player's inventory, a chest
    // and on the ground, the chunk loads, the world ticks past 20, then saves and unloads.
    private static void playSession(World world, ItemStack playerStack, ItemStack chestStack, ItemStack droppedStack) {
        // The world's Load event comes first; the tests count the 20 ticks before recorded
        // entities come back from this event.
        post(new WorldEvent.Load(world));
        TileEntityChest chest = new TileEntityChest();
        chest.func_70299_a(0, chestStack);
        world.func_175690_a(CHEST_POS, chest);
        // Chunk coordinates are the block's x and z shifted right by 4; for CRATE_POS (3, 64, 5)
        // that gives chunk 0, 0.
        Chunk chunk = world.func_72964_e(CRATE_POS.func_177958_n() >> 4, CRATE_POS.func_177952_p() >> 4);
        // On this event the mod records the chunk's placeholder blocks with their meta and tile
        // data. On the next tick it puts back recorded blocks whose original is registered.
        post(new ChunkEvent.Load(chunk));
        EntityPlayer player = new EntityPlayer(world);
        player.field_71071_by.func_70299_a(0, playerStack);
        // The player goes into the player list, which main reads for the saved stack, and is also
        // spawned as an entity.
        world.field_73010_i.add(player);
        world.func_72838_d(player);
        world.func_72838_d(new EntityItem(world, droppedStack));
        // 21 ticks run past the twentieth. The tests show recorded entities restored at that point
        // and placeholder stacks turned back once their original is registered.
        tick(world, 21);
        // The saves run world first, then the chunk's data, then the chunk and world unloads. The
        // world save tags placeholder stacks and rewrites entity records. The chunk save refreshes
        // this chunk's block records, dropping those whose placeholder is gone.
        post(new WorldEvent.Save(world));
        post(new ChunkDataEvent.Save(chunk));
        post(new ChunkEvent.Unload(chunk));
        post(new WorldEvent.Unload(world));
    }

    private static ItemStack slot(IInventory inventory) {
        return inventory.func_70301_a(0);
    }

    /**
     * Returns the first EntityItem in the entity list, or null if there is none; main uses the
     * result unchecked.
     */
    private static EntityItem dropped(World world) {
        for (Entity entity : world.func_72910_y()) {
            if (entity instanceof EntityItem) {
                return (EntityItem) entity;
            }
        }
        return null;
    }

    /**
     * Builds a stack from this launch's item with the saved stack's registry name, keeping its
     * count and damage. The saved tag is passed through func_74737_b, or the stack gets a null tag
     * when the saved one has none.
     */
    private static ItemStack reload(ItemStack saved) {
        ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(saved.func_77973_b().getRegistryName()),
                saved.func_190916_E(), saved.func_77960_j());
        stack.func_77982_d(saved.func_77978_p() == null ? null : saved.func_77978_p().func_74737_b());
        return stack;
    }

    private static String describe(ItemStack stack) {
        return stack.func_190916_E() + " x " + stack.func_77973_b().getRegistryName() + " damage="
                + stack.func_77960_j() + " tag=" + stack.func_77978_p();
    }

    /**
     * Posts both a START and an END event for each tick, while the test class's tick posts END
     * only.
     */
    private static void tick(World world, int ticks) {
        for (int i = 0; i < ticks; i++) {
            post(new TickEvent.WorldTickEvent(TickEvent.Phase.START, world));
            post(new TickEvent.WorldTickEvent(TickEvent.Phase.END, world));
        }
    }

    private static void post(Event event) {
        MinecraftForge.EVENT_BUS.post(event);
    }
}
