/*
 * Drives GartaTra through simulated launches and sessions on the shared event bus. It checks the
 * placeholders the mod registers, the records it keeps for entities, placeholder blocks and
 * placeholder items, and what it puts back. One mod instance gets its Register events once for the
 * whole class, alongside the crate block, its tile type and four entity types. Before each test
 * the loaded mods are reset and empty MissingMappings events are posted, so that no remap from an
 * earlier test stays live. Records are checked by decoding the estate file beside the config
 * folder down to one world's dimension "0" section.
 */
package com.gartatra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.event.RegistryEvent.MissingMappings.Mapping;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ChunkDataEvent;
import net.minecraftforge.event.world.ChunkEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.eventhandler.Event;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.registry.EntityEntry;
import net.minecraftforge.fml.common.registry.ForgeRegistries;
import net.minecraftforge.registries.RegistryEntry;

public class GartaTraTest {

    /**
     * Every world here uses this name, the key estateSection reads under Worlds. A new World with
     * it therefore reads as a later session of the same world.
     */
    private static final String WORLD = "TestWorld";

    /**
     * Shared by all tests: the instance is made once and stays on the bus.
     * preInitPutsTheModOnTheEventBus takes it off and puts it back.
     */
    private static GartaTra mod;

    /**
     * Gives each test a fresh root. launch puts the config folder inside it, and the estate file
     * appears in the root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Wisp, Pig, OwnEntity and Stray are registered under examplemod, minecraft, gartatra and
     * othermod. Of these, only examplemod is a loaded mod other than minecraft and gartatra.
     */
    public static class Wisp extends Entity {
        public Wisp(World world) {
            super(world);
        }
    }

    public static class Pig extends Entity {
        public Pig(World world) {
            super(world);
        }
    }

    public static class OwnEntity extends Entity {
        public OwnEntity(World world) {
            super(world);
        }
    }

    public static class Stray extends Entity {
        public Stray(World world) {
            super(world);
        }
    }

    /**
     * Cancels every join at the highest priority, so the event is already canceled before the
     * mod's handler sees it.
     */
    public static class JoinCanceler {
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void cancel(EntityJoinWorldEvent event) {
            event.setCanceled(true);
        }
    }

    /**
     * The registries are filled once and never cleared: first the Register events add the
     * placeholders, then the crate block, its tile type and the entity types follow.
     */
    @BeforeClass
    public static void startTheMod() {
        mod = new GartaTra();
        mod.preInit(new FMLPreInitializationEvent());
        post(new RegistryEvent.Register<Block>(Block.class, ForgeRegistries.BLOCKS));
        post(new RegistryEvent.Register<Item>(Item.class, ForgeRegistries.ITEMS));
        // The crate is registered as an original, so block restores can find examplemod:crate. No
        // examplemod gem is registered, so tests can remap that id.
        ForgeRegistries.BLOCKS.register(new Block(Material.field_151576_e).setRegistryName("examplemod", "crate"));
        TileEntity.register("examplemod:crate");
        ForgeRegistries.ENTITIES.register(new EntityEntry(Wisp.class).setRegistryName("examplemod", "wisp"));
        ForgeRegistries.ENTITIES.register(new EntityEntry(Pig.class).setRegistryName("minecraft", "pig"));
        ForgeRegistries.ENTITIES.register(new EntityEntry(OwnEntity.class).setRegistryName("gartatra", "own"));
        ForgeRegistries.ENTITIES.register(new EntityEntry(Stray.class).setRegistryName("othermod", "stray"));
    }

    // Each test is a launch with examplemod loaded, a new Estate folder and nothing missing.
    @Before
    public void launch() throws IOException {
        Loader.instance().setConfigDir(folder.newFolder("config"));
        Loader.instance().setLoadedMods("minecraft", "gartatra", "examplemod");
        // An empty pair of MissingMappings events is a launch with nothing missing. Afterwards the
        // hand-out starts again from placeholder 0, as the remap tests expect.
        post(new RegistryEvent.MissingMappings<Block>(Block.class));
        post(new RegistryEvent.MissingMappings<Item>(Item.class));
    }

    @Test
    public void preInitPutsTheModOnTheEventBus() {
        // With the mod off the bus, nothing fills the mapping and its target stays null. preInit
        // alone must put the mod back for the next remap to work.
        MinecraftForge.EVENT_BUS.unregister(mod);
        assertNull(remapItems("examplemod:gem").get(0).getTarget());

        mod.preInit(new FMLPreInitializationEvent());
        assertSame(GartaTra.getPlaceholders()[0], remapItems("examplemod:gem").get(0).getTarget());
    }

    @Test
    public void registersBlockAndItemPlaceholdersEachInItsOwnRegistry() {
        // The mod has 512 block and 16384 item placeholders, each set in its own registry. The
        // item list runs from index 0 to 16383, matching the numbers in the names.
        assertEquals(512, ownEntries(ForgeRegistries.BLOCKS.getValues()));
        assertEquals(16384, ownEntries(ForgeRegistries.ITEMS.getValues()));
        assertEquals(16384, GartaTra.getPlaceholders().length);
        assertSame(GartaTra.getPlaceholders()[16383], ForgeRegistries.ITEMS.getValue(id("gartatra:placeholder_16383")));
    }

    @Test
    public void remapsMissingItemIdsToItemPlaceholdersInOrder() {
        // Missing ids take placeholders in the order given: gem gets index 0 and rod gets 1, with
        // no warning.
        List<Mapping<Item>> mappings = remapItems("examplemod:gem", "examplemod:rod");

        assertSame(GartaTra.getPlaceholders()[0], mappings.get(0).getTarget());
        assertSame(GartaTra.getPlaceholders()[1], mappings.get(1).getTarget());
        assertFalse(mappings.get(1).isWarned());
    }

    @Test
    public void remapsMissingBlockIdsToBlockPlaceholders() {
        assertSame(ForgeRegistries.BLOCKS.getValue(id("gartatra:block_placeholder_0")), placeholderBlock());
    }

    @Test
    public void recordsEntitiesOfLoadedModsOnJoinSaveAndUnload() throws IOException {
        World world = new World(WORLD, 0);
        Entity wisp = spawnWisp(world);
        // A record sits under the entity's UUID string. It holds the original id, the mod id and
        // the entity NBT taken at join, with PosX 1.5.
        NBTTagCompound record = estateSection("Entities").func_74775_l(wisp.func_110124_au().toString());
        assertEquals("examplemod:wisp", record.func_74779_i("OriginalID"));
        assertEquals("examplemod", record.func_74779_i("ModID"));
        assertEquals(1.5, record.func_74775_l("EntityNBT").func_74769_h("PosX"), 0);

        // Save and Unload each rewrite the record from the entity's current state: PosX is 4 after
        // the save and 7 after the unload.
        wisp.field_70165_t = 4;
        post(new WorldEvent.Save(world));
        assertEquals(4, recordedX(wisp), 0);

        wisp.field_70165_t = 7;
        post(new WorldEvent.Unload(world));
        assertEquals(7, recordedX(wisp), 0);
    }

    @Test
    public void restoresRecordedEntities20TicksAfterTheWorldLoads() throws IOException {
        Entity wisp = spawnWisp(new World(WORLD, 0));
        // The first wisp's record goes through a world load and 20 ticks without examplemod, and
        // it is kept.
        loadWithoutExamplemod();
        // Recorded with examplemod loaded and killed before the next load.
        Entity killed = spawnWisp(new World(WORLD, 0));
        World loaded = new World(WORLD, 0);
        post(new WorldEvent.Load(loaded));

        // Nothing appears during the first 19 END ticks after Load. The twentieth brings back
        // exactly one entity, the first wisp, with its UUID and x of 1.5. Its record is removed,
        // and the later wisp's record is the only one left.
        tick(loaded, 19);
        assertTrue(loaded.func_72910_y().isEmpty());

        tick(loaded, 1);
        assertEquals(1, loaded.func_72910_y().size());
        Entity back = loaded.func_72910_y().get(0);
        assertTrue(back instanceof Wisp);
        assertEquals(wisp.func_110124_au(), back.func_110124_au());
        assertEquals(1.5, back.field_70165_t, 0);
        assertEquals("[" + killed.func_110124_au() + "]", estateSection("Entities").func_150296_c().toString());
    }

    @Test
    public void recordsPlaceholderBlocksPerChunkOnLoadAndSaveAndForgetsBrokenOnes() throws IOException {
        Block placeholder = placeholderBlock();
        World world = new World(WORLD, 0);
        // x = -17 lies in chunk -2.
        BlockPos first = new BlockPos(-17, 70, 5);
        // -18 >> 4 is also -2, so the second position lies in the same chunk as the first.
        BlockPos second = new BlockPos(-18, 71, 5);
        placeCrate(world, first, placeholder);
        Chunk chunk = world.func_72964_e(-2, 0);
        post(new ChunkEvent.Load(chunk));

        // Block records are keyed by "x,y,z" and hold the original id, the meta (5, set by
        // placeCrate) and the tile's NBT.
        NBTTagCompound record = estateSection("Blocks").func_74775_l("-17,70,5");
        assertEquals("examplemod:crate", record.func_74779_i("OriginalID"));
        assertEquals(5, record.func_74762_e("Meta"));
        assertEquals("Alex", record.func_74775_l("TileEntityNBT").func_74779_i("Owner"));

        // A placeholder gone by the chunk save loses its record; one added since gains one.
        world.func_180501_a(first, new Block(Material.field_151576_e).func_176223_P(), 3);
        world.func_180501_a(second, placeholder.func_176203_a(2), 3);
        post(new ChunkDataEvent.Save(chunk));
        // Only -18,71,5 is left, and its record holds the meta 2 that block has now.
        assertEquals("[-18,71,5]", estateSection("Blocks").func_150296_c().toString());
        assertEquals(2, estateSection("Blocks").func_74775_l("-18,71,5").func_74762_e("Meta"));

        // Breaking the recorded block drops its record at once, without waiting for a chunk save.
        post(new BlockEvent.BreakEvent(world, second));
        assertTrue(estateSection("Blocks").func_150296_c().isEmpty());
    }

    @Test
    public void restoresRecordedBlocksAndTilesOnTheTickAfterTheirChunkLoads() throws IOException {
        BlockPos pos = new BlockPos(3, 64, 5);
        recordCrates(pos);

        World loaded = worldWithPlaceholders(pos);
        // Chunk load alone leaves the placeholder in place. The next tick puts back
        // examplemod:crate with meta 5 and the tile data, and empties the record section.
        post(new ChunkEvent.Load(loaded.func_72964_e(0, 0)));
        assertEquals("gartatra:block_placeholder_0", blockAt(loaded, pos).getRegistryName().toString());

        tick(loaded, 1);
        IBlockState state = loaded.func_180495_p(pos);
        assertSame(ForgeRegistries.BLOCKS.getValue(id("examplemod:crate")), state.func_177230_c());
        assertEquals(5, state.func_177230_c().func_176201_c(state));
        assertEquals("Alex", loaded.func_175625_s(pos).data.func_74779_i("Owner"));
        assertTrue(estateSection("Blocks").func_150296_c().isEmpty());

        // A crate recorded under the second placeholder comes back in a launch where another block mod is
        // still missing and the placeholders are handed out anew.
        RegistryEvent.MissingMappings<Block> both =
                new RegistryEvent.MissingMappings<Block>(Block.class, "othermod:slab", "examplemod:crate");
        post(both);
        // othermod:slab is listed first and takes placeholder 0, so the crate's placeholder here
        // is the second one.
        Block second = both.getAllMappings().get(1).getTarget();
        World recorded = new World(WORLD, 0);
        placeCrate(recorded, pos, second);
        post(new ChunkEvent.Load(recorded.func_72964_e(0, 0)));
        // The next launch misses only the slab. The crate's record still turns the second
        // placeholder at pos back into examplemod:crate, even though the crate id is no longer
        // missing.
        post(new RegistryEvent.MissingMappings<Block>(Block.class, "othermod:slab"));
        World again = new World(WORLD, 0);
        again.func_180501_a(pos, second.func_176203_a(5), 3);
        post(new ChunkEvent.Load(again.func_72964_e(0, 0)));
        tick(again, 1);
        assertEquals("examplemod:crate", blockAt(again, pos).getRegistryName().toString());
    }

    @Test
    public void tagsItemPlaceholdersWithTheirOriginalAndTurnsThemBackOnceItIsRegistered() {
        // gonemod:gem is not registered yet, so the mapping's target is a placeholder item.
        Item placeholder = remapItems("gonemod:gem").get(0).getTarget();
        World world = new World(WORLD, 0);
        ItemStack charged = new ItemStack(placeholder, 3, 2);
        NBTTagCompound charge = new NBTTagCompound();
        charge.func_74768_a("Charge", 7);
        charged.func_77982_d(charge);
        EntityPlayer player = new EntityPlayer(world);
        player.field_71071_by.func_70299_a(4, charged);
        world.field_73010_i.add(player);
        TileEntityChest chest = new TileEntityChest();
        chest.func_70299_a(0, new ItemStack(placeholder, 1, 0));
        world.func_175690_a(new BlockPos(0, 64, 0), chest);
        EntityItem dropped = new EntityItem(world, new ItemStack(placeholder, 5, 0));
        // The dropped item is added straight to the entity list, so no join event is posted for
        // it.
        world.func_72910_y().add(dropped);

        // The world save writes the original id and damage into a GartaTra compound in the tag of
        // the player's and chest's stacks. The dropped stack is still the placeholder.
        post(new WorldEvent.Save(world));
        NBTTagCompound tag = player.field_71071_by.func_70301_a(4).func_77978_p().func_74775_l("GartaTra");
        assertEquals("gonemod:gem", tag.func_74779_i("OriginalId"));
        assertEquals(2, tag.func_74762_e("OriginalDamage"));
        assertEquals("gonemod:gem", chest.func_70301_a(0).func_77978_p().func_74775_l("GartaTra").func_74779_i("OriginalId"));
        assertSame(placeholder, dropped.func_92059_d().func_77973_b());

        Item original = new Item().setRegistryName("gonemod", "gem");
        ForgeRegistries.ITEMS.register(original);
        // No Load is ever posted for this world. Even so, once the original is registered, 20 END
        // ticks turn all three stacks back, with count 3, damage 2 and the tag back to {Charge:7}.
        tick(world, 20);
        ItemStack back = player.field_71071_by.func_70301_a(4);
        assertSame(original, back.func_77973_b());
        assertEquals(3, back.func_190916_E());
        assertEquals(2, back.func_77960_j());
        assertEquals("{Charge:7}", back.func_77978_p().toString());
        assertSame(original, chest.func_70301_a(0).func_77973_b());
        assertSame(original, dropped.func_92059_d().func_77973_b());
    }

    @Test
    public void keepsTheEstateAsBase64OfCompressedNbtReplacedWholeOnEachSave() throws IOException {
        World world = new World(WORLD, 0);
        Entity first = spawnWisp(world);
        Entity second = spawnWisp(world);

        // The file decodes to a compound holding GartaTra_Estate and Version 2. Both wisps appear,
        // so the second write kept the first record. The root holds only the estate file and
        // config, so nothing else is left beside the file.
        NBTTagCompound estate = readEstate();
        assertTrue(estate.func_150297_b("GartaTra_Estate", 1));
        assertEquals(2, estate.func_74762_e("Version"));
        assertTrue(estateSection("Entities").func_150296_c().contains(first.func_110124_au().toString()));
        assertTrue(estateSection("Entities").func_150296_c().contains(second.func_110124_au().toString()));
        String[] files = folder.getRoot().list();
        Arrays.sort(files);
        assertArrayEquals(new String[] {"PlaceHolder(PH)Estate.TXT", "config"}, files);
    }

    @Test
    public void joinsCanceledBeforeTheModAreNotRecordedAndACanceledRestoreKeepsItsRecord() throws IOException {
        JoinCanceler canceler = new JoinCanceler();
        MinecraftForge.EVENT_BUS.register(canceler);
        try {
            // The canceler runs first, so the spawn returns false and no estate file is written.
            assertFalse(new World(WORLD, 0).func_72838_d(new Wisp(null)));
            assertFalse(estateFile().exists());

            MinecraftForge.EVENT_BUS.unregister(canceler);
            Entity wisp = spawnWisp(new World(WORLD, 0));
            loadWithoutExamplemod();
            // With the canceler back, the restore on the 20th tick prints the failure and nothing
            // joins. The wisp's record stays for a later load.
            MinecraftForge.EVENT_BUS.register(canceler);
            World loaded = new World(WORLD, 0);
            post(new WorldEvent.Load(loaded));

            assertTrue(output(() -> tick(loaded, 20)).contains("Spawn FAILED because EntityJoinWorldEvent was CANCELED"));
            assertTrue(loaded.func_72910_y().isEmpty());
            assertTrue(estateSection("Entities").func_150296_c().contains(wisp.func_110124_au().toString()));
        } finally {
            MinecraftForge.EVENT_BUS.unregister(canceler);
        }
    }

    @Test
    public void recordsOnlyEntitiesOfOtherLoadedModsAndRestoresEachOnceItsModIsBack() throws IOException {
        World world = new World(WORLD, 0);
        // These entities belong to minecraft, gartatra and othermod, the last of which is not
        // loaded, and none of them causes a file to be written.
        world.func_72838_d(new Pig(world));
        world.func_72838_d(new OwnEntity(world));
        world.func_72838_d(new Stray(world));
        assertFalse(estateFile().exists());

        Entity wisp = spawnWisp(world);
        World withoutMod = loadWithoutExamplemod();
        assertTrue(withoutMod.func_72910_y().isEmpty());
        assertTrue(estateSection("Entities").func_150296_c().contains(wisp.func_110124_au().toString()));

        // A copy built from the wisp's NBT is already in the world when it loads. After 20 ticks
        // there is still only one entity and the record is gone.
        World alreadyThere = new World(WORLD, 0);
        Entity loadedCopy = new Wisp(alreadyThere);
        loadedCopy.func_70020_e(wisp.func_189511_e(new NBTTagCompound()));
        alreadyThere.func_72910_y().add(loadedCopy);
        post(new WorldEvent.Load(alreadyThere));
        tick(alreadyThere, 20);
        assertEquals(1, alreadyThere.func_72910_y().size());
        assertTrue(estateSection("Entities").func_150296_c().isEmpty());
    }

    @Test
    public void missingIdsOfThisModAreSkippedVanillaOnesWarnAndPastTheLimitTheRestWarn() {
        // ids puts the fixed ids first. Index 0, the mod's own id, gets no target and no warning,
        // and index 1, minecraft:stone, is warned. gem_0 to gem_16383 sit at 2 to 16385 and get
        // placeholders 0 to 16383. gem_16384 at 16386 is past the limit and is warned, with no
        // target.
        List<Mapping<Item>> items = remapItems(ids("examplemod:gem_", 16385, "gartatra:placeholder_3", "minecraft:stone"));
        assertNull(items.get(0).getTarget());
        assertFalse(items.get(0).isWarned());
        assertNull(items.get(1).getTarget());
        assertTrue(items.get(1).isWarned());
        assertSame(GartaTra.getPlaceholders()[16383], items.get(16385).getTarget());
        assertNull(items.get(16386).getTarget());
        assertTrue(items.get(16386).isWarned());

        // Blocks follow the same rule with a limit of 512: crate_0 to crate_511 at indexes 2 to
        // 513 get block placeholders 0 to 511. crate_512 at 514 is warned, with no target.
        RegistryEvent.MissingMappings<Block> blocks = new RegistryEvent.MissingMappings<Block>(Block.class,
                ids("examplemod:crate_", 513, "gartatra:block_placeholder_3", "minecraft:stone"));
        post(blocks);
        List<Mapping<Block>> mappings = blocks.getAllMappings();
        assertNull(mappings.get(0).getTarget());
        assertFalse(mappings.get(0).isWarned());
        assertTrue(mappings.get(1).isWarned());
        assertSame(ForgeRegistries.BLOCKS.getValue(id("gartatra:block_placeholder_511")), mappings.get(513).getTarget());
        assertNull(mappings.get(514).getTarget());
        assertTrue(mappings.get(514).isWarned());
    }

    @Test
    public void aChunkUnloadedBeforeItsTickAndATileThatCannotBeMadeKeepTheirRecords() throws IOException {
        BlockPos crate = new BlockPos(3, 64, 5);
        BlockPos unknownTile = new BlockPos(4, 64, 5);
        // The second position gets a tile of type examplemod:unknown, which is never registered.
        recordCrates(crate, unknownTile);

        World loaded = worldWithPlaceholders(crate, unknownTile);
        Chunk chunk = loaded.func_72964_e(0, 0);
        // Unloading the chunk before its tick stops the restore: the crate stays a placeholder and
        // both records remain.
        post(new ChunkEvent.Load(chunk));
        post(new ChunkEvent.Unload(chunk));
        tick(loaded, 1);
        assertEquals("gartatra:block_placeholder_0", blockAt(loaded, crate).getRegistryName().toString());
        assertEquals(2, estateSection("Blocks").func_150296_c().size());

        // After the chunk loads again, the crate comes back. The position with the unknown tile
        // gets its block but no tile, and only its record is kept.
        post(new ChunkEvent.Load(chunk));
        tick(loaded, 1);
        assertEquals("examplemod:crate", blockAt(loaded, unknownTile).getRegistryName().toString());
        assertNull(loaded.func_175625_s(unknownTile));
        assertEquals("[4,64,5]", estateSection("Blocks").func_150296_c().toString());
    }

    @Test
    public void anEmptyOrForeignEstateFileIsReportedAndLeftAsItWas() throws IOException {
        NBTTagCompound foreign = new NBTTagCompound();
        foreign.func_74768_a("Version", 2);
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        CompressedStreamTools.func_74799_a(foreign, compressed);
        // Three contents are tried: an empty file, Base64 of compressed NBT with Version 2 but no
        // GartaTra_Estate, and plain text.
        String[] contents = {"", Base64.getEncoder().encodeToString(compressed.toByteArray()), "not an Estate"};

        for (String content : contents) {
            byte[] before = content.getBytes(StandardCharsets.UTF_8);
            Files.write(estateFile().toPath(), before);

            // Each time, a spawn that would record the wisp prints [PH-ESTATE] ERROR and leaves
            // the file's bytes unchanged.
            assertTrue(output(() -> new World(WORLD, 0).func_72838_d(new Wisp(null))).contains("[PH-ESTATE] ERROR"));
            assertArrayEquals(before, Files.readAllBytes(estateFile().toPath()));
        }
    }

    @Test
    public void clientSideWorldsAreIgnored() {
        Block placeholder = placeholderBlock();
        World client = new World(WORLD, 0);
        // With field_72995_K set to true, none of the join, load, chunk load, 20 ticks, save and
        // unload below makes the mod write an estate file.
        client.field_72995_K = true;
        placeCrate(client, new BlockPos(3, 64, 5), placeholder);

        client.func_72838_d(new Wisp(client));
        post(new WorldEvent.Load(client));
        post(new ChunkEvent.Load(client.func_72964_e(0, 0)));
        tick(client, 20);
        post(new WorldEvent.Save(client));
        post(new WorldEvent.Unload(client));
        assertFalse(estateFile().exists());
    }

    private static void post(Event event) {
        MinecraftForge.EVENT_BUS.post(event);
    }

    /**
     * Posts only the END phase, so the 20-tick counts in these tests count END events.
     */
    private static void tick(World world, int ticks) {
        for (int i = 0; i < ticks; i++) {
            post(new TickEvent.WorldTickEvent(TickEvent.Phase.END, world));
        }
    }

    private static ResourceLocation id(String name) {
        return new ResourceLocation(name);
    }

    /**
     * Counts the entries whose registry name has gartatra as its func_110624_b, which leaves out
     * the crate and the other originals registered here.
     */
    private static long ownEntries(Collection<? extends RegistryEntry<?>> entries) {
        long count = 0;
        for (RegistryEntry<?> entry : entries) {
            count += "gartatra".equals(entry.getRegistryName().func_110624_b()) ? 1 : 0;
        }
        return count;
    }

    /**
     * Puts the fixed ids first, then prefix0 up to the prefix followed by count-1. For example,
     * ids("a_", 2, "x") gives [x, a_0, a_1].
     */
    private static String[] ids(String prefix, int count, String... first) {
        List<String> ids = new ArrayList<String>();
        for (String id : first) {
            ids.add(id);
        }
        for (int i = 0; i < count; i++) {
            ids.add(prefix + i);
        }
        return ids.toArray(new String[0]);
    }

    /**
     * Posts a single items event and returns its mappings as the mod left them, with a null target
     * where it gave none.
     */
    private static List<Mapping<Item>> remapItems(String... missing) {
        RegistryEvent.MissingMappings<Item> event = new RegistryEvent.MissingMappings<Item>(Item.class, missing);
        post(event);
        return event.getAllMappings();
    }

    /**
     * Returns the first mapping of a one-id event; after launch's empty events, this is block
     * placeholder 0.
     */
    private static Block placeholderBlock() {
        RegistryEvent.MissingMappings<Block> event = new RegistryEvent.MissingMappings<Block>(Block.class, "examplemod:crate");
        post(event);
        return event.getAllMappings().get(0).getTarget();
    }

    private static Block blockAt(World world, BlockPos pos) {
        return world.func_180495_p(pos).func_177230_c();
    }

    /**
     * Sets the block at meta 5, then gives it a tile of type examplemod:crate with an Owner entry.
     */
    private static void placeCrate(World world, BlockPos pos, Block block) {
        TileEntity tile = new TileEntity("examplemod:crate");
        tile.data.func_74778_a("Owner", "Alex");
        world.func_180501_a(pos, block.func_176203_a(5), 3);
        world.func_175690_a(pos, tile);
    }

    // A session without examplemod's block records a crate at the first position and, at the others, a
    // crate whose tile type is unknown; then the next launch has nothing missing.
    private static void recordCrates(BlockPos crate, BlockPos... unknownTiles) {
        Block placeholder = placeholderBlock();
        World world = new World(WORLD, 0);
        placeCrate(world, crate, placeholder);
        for (BlockPos pos : unknownTiles) {
            world.func_180501_a(pos, placeholder.func_176203_a(1), 3);
            world.func_175690_a(pos, new TileEntity("examplemod:unknown"));
        }
        post(new ChunkEvent.Load(world.func_72964_e(0, 0)));
        // This empty event stands for the next launch, in which nothing is missing.
        post(new RegistryEvent.MissingMappings<Block>(Block.class));
    }

    private static World worldWithPlaceholders(BlockPos... positions) {
        World world = new World(WORLD, 0);
        // Placeholder 0 is fetched by name rather than through MissingMappings, so no remap is
        // live while the records are restored.
        Block placeholder = ForgeRegistries.BLOCKS.getValue(id("gartatra:block_placeholder_0"));
        for (BlockPos pos : positions) {
            world.func_180501_a(pos, placeholder.func_176203_a(5), 3);
        }
        return world;
    }

    // A launch without examplemod, in which the game drops its entities: the world loads and ticks past the
    // entity restore. Then examplemod is back; the world that loaded without it is returned.
    private static World loadWithoutExamplemod() {
        Loader.instance().setLoadedMods("minecraft", "gartatra");
        World world = new World(WORLD, 0);
        post(new WorldEvent.Load(world));
        // 20 ticks reach the point where entity records would be restored; with examplemod absent,
        // they are kept.
        tick(world, 20);
        // examplemod is put back before returning, so callers go on in a launch that has it
        // loaded.
        Loader.instance().setLoadedMods("minecraft", "gartatra", "examplemod");
        return world;
    }

    private static Entity spawnWisp(World world) {
        Entity wisp = new Wisp(world);
        // The x of 1.5 is the value that records and restored entities are checked against.
        wisp.field_70165_t = 1.5;
        world.func_72838_d(wisp);
        return wisp;
    }

    private double recordedX(Entity entity) throws IOException {
        return estateSection("Entities").func_74775_l(entity.func_110124_au().toString())
                .func_74775_l("EntityNBT").func_74769_h("PosX");
    }

    private File estateFile() {
        return new File(folder.getRoot(), "PlaceHolder(PH)Estate.TXT");
    }

    /**
     * The whole file is one Base64 text of compressed NBT.
     */
    private NBTTagCompound readEstate() throws IOException {
        byte[] compressed = Base64.getDecoder().decode(Files.readAllBytes(estateFile().toPath()));
        return CompressedStreamTools.func_74796_a(new ByteArrayInputStream(compressed));
    }

    /**
     * Walks Worlds, this world's name, Dimensions and "0" down to the section. Entities records
     * are keyed by UUID, and Blocks records by x,y,z.
     */
    private NBTTagCompound estateSection(String section) throws IOException {
        return readEstate().func_74775_l("Worlds").func_74775_l(WORLD).func_74775_l("Dimensions")
                .func_74775_l("0").func_74775_l(section);
    }

    /**
     * System.out is swapped for an autoflushing buffer and restored in finally, so a failing
     * action cannot leave output redirected.
     */
    private static String output(Runnable action) {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            action.run();
        } finally {
            System.setOut(original);
        }
        return captured.toString();
    }
}
