/*
 * Keeps content from absent mods recoverable in a Forge world. Missing item and block ids are
 * remapped onto placeholders registered in advance, and what those placeholders stand for is
 * recorded in an external Estate file. The missing-mapping handlers pair each missing non-vanilla
 * id with the next free placeholder for the session. Save-time and periodic passes stamp the
 * original id into placeholder item stacks and turn stacks back into the original item once it is
 * registered again. Chunk load, chunk save and block break handlers keep per-position block
 * records, while entities from loaded mods are captured by UUID and later spawned again by a
 * restore that waits 20 ticks after the world loads. Each Estate access reads the whole file, each
 * change rewrites it whole, and per-world state lives in static maps that are emptied on world
 * unload.
 */
package com.gartatra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ChunkDataEvent;
import net.minecraftforge.event.world.ChunkEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.registry.EntityEntry;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

@Mod(
        modid = GartaTra.MODID,
        name = GartaTra.NAME,
        version = GartaTra.VERSION
)
public class GartaTra {

    /**
     * Namespace of every placeholder registry name. The missing-mapping handlers, entity capture
     * and item stamping all skip ids in this namespace.
     */
    public static final String MODID = "gartatra";
    public static final String NAME = "PlaceHolder(PH)";
    public static final String VERSION = "2.5.0";

    /**
     * Fixed number of item placeholders. At most this many missing item ids can be remapped in one
     * session, and any further id only gets a warning.
     */
    public static final int PLACEHOLDER_COUNT = 16384;

    /**
     * Filled in registration order, so index i holds placeholder_i. onMissingItems hands the
     * entries out from index 0 upward.
     */
    private static final Item[] PLACEHOLDERS = new Item[PLACEHOLDER_COUNT];

    /**
     * Maps an original id to its placeholder for the current session only. It is rebuilt from
     * scratch on every item missing-mappings event.
     */
    private static final Map<String, Item> CURRENT_MISSING = new HashMap<String, Item>();
    /**
     * Inverse of CURRENT_MISSING. prepareItemPlaceholder uses it to learn which id a placeholder
     * stands for right now.
     */
    private static final Map<Item, String> CURRENT_MISSING_REVERSE = new HashMap<Item, String>();

    /**
     * Index of the next unassigned item placeholder. It is reset to 0 for each missing-mappings
     * event, so the assignment depends only on the mapping order of that event.
     */
    private static int nextPlaceholder = 0;

    /**
     * Fixed number of block placeholders. The block missing-mappings handler stops remapping after
     * this many ids.
     */
    public static final int BLOCK_PLACEHOLDER_COUNT = 512;

    /**
     * Index i holds block_placeholder_i. capturePlaceholderBlocksInChunk also scans the whole
     * array to tell whether a block is any placeholder at all.
     */
    private static final Block[] BLOCK_PLACEHOLDERS = new Block[BLOCK_PLACEHOLDER_COUNT];

    /**
     * Maps an original block id to its placeholder for this session, reset on every block
     * missing-mappings event.
     */
    private static final Map<String, Block> CURRENT_MISSING_BLOCKS = new HashMap<String, Block>();

    /**
     * Placeholder block to original id for this session. An empty map means no block was remapped,
     * and then chunk capture is skipped entirely.
     */
    private static final Map<Block, String> CURRENT_MISSING_BLOCKS_REVERSE = new HashMap<Block, String>();

    /**
     * Next free index into BLOCK_PLACEHOLDERS, reset to 0 for each block missing-mappings event.
     */
    private static int nextBlockPlaceholder = 0;

    /**
     * Chunks waiting for a block restore pass, grouped per world. queueBlockRestore fills it,
     * onWorldTick drains it, and chunk unload and world unload prune it.
     */
    private static final Map<World, Set<Chunk>> PENDING_BLOCK_RESTORE = new HashMap<World, Set<Chunk>>();

    /**
     * Name of the single Estate file that getEstateFile places. saveEstate writes a .tmp file of
     * the same name first.
     */
    private static final String ESTATE_FILE_NAME =
            "PlaceHolder(PH)Estate.TXT";

    /**
     * Boolean marker that loadEstate requires at the top level. A compound without it is rejected
     * as not being an Estate.
     */
    private static final String ESTATE_ROOT =
            "GartaTra_Estate";

    /**
     * Written into new Estates only. loadEstate warns when the version tag is absent and never
     * compares its value.
     */
    private static final int ESTATE_VERSION = 2;

    private static final String TAG_VERSION =
            "Version";

    /**
     * Estate layout: Worlds holds one compound per world name, and each of those holds WorldName
     * and Dimensions. Each dimension key holds an Entities compound keyed by UUID string and a
     * Blocks compound keyed by "x,y,z".
     */
    private static final String TAG_WORLDS =
            "Worlds";

    private static final String TAG_DIMENSIONS =
            "Dimensions";

    private static final String TAG_ENTITIES =
            "Entities";

    private static final String TAG_BLOCKS =
            "Blocks";

    /**
     * OriginalID, ModID and Dimension are shared by entity and block records. X, Y, Z, Meta and
     * TileEntityNBT belong to block records, and UUID and EntityNBT to entity records.
     */
    private static final String TAG_ID =
            "OriginalID";

    private static final String TAG_MOD =
            "ModID";

    private static final String TAG_UUID =
            "UUID";

    private static final String TAG_DIMENSION =
            "Dimension";

    private static final String TAG_NBT =
            "EntityNBT";

    private static final String TAG_WORLD_NAME =
            "WorldName";

    private static final String TAG_X =
            "X";

    private static final String TAG_Y =
            "Y";

    private static final String TAG_Z =
            "Z";

    private static final String TAG_META =
            "Meta";

    private static final String TAG_TILE_NBT =
            "TileEntityNBT";

    /**
     * Set on an entity record whose mod was absent at restore time. Only records carrying this
     * mark are ever spawned by restoreEntities.
     */
    private static final String TAG_MOD_MISSING =
            "ModMissing";

    /**
     * Item stamps live under this compound inside the placeholder stack's own tag, not in the
     * Estate file.
     */
    private static final String ITEM_TAG_ROOT =
            "GartaTra";

    /**
     * Spelled OriginalId, unlike the Estate's OriginalID key. The two formats are read separately
     * and never mixed.
     */
    private static final String ITEM_TAG_ID =
            "OriginalId";

    private static final String ITEM_TAG_DAMAGE =
            "OriginalDamage";

    private static final String ITEM_TAG_NBT =
            "OriginalTag";

    /**
     * Worlds that have loaded but have not yet run their delayed entity restore. A world leaves
     * this set when the restore starts or when it unloads.
     */
    private static final Set<World> PENDING_RESTORE =
            new HashSet<World>();

    /**
     * Worlds whose entity restore has already run during this load. Membership blocks a second run
     * until the next WorldEvent.Load removes it.
     */
    private static final Set<World> RESTORE_FINISHED =
            new HashSet<World>();

    /**
     * Counts END-phase ticks since load for each pending world. The restore fires when the count
     * reaches 20.
     */
    private static final Map<World, Integer> RESTORE_TICKS =
            new HashMap<World, Integer>();

    // Entities currently being spawned from the Estate; their join events must not re-capture them.
    private static final Set<Entity> RESTORING_ENTITIES =
            new HashSet<Entity>();

    /**
     * Restoring entities whose join event arrived already canceled. This lets restoreEntities tell
     * a canceled join apart from other spawn failures.
     */
    private static final Set<Entity> RESTORE_JOIN_CANCELED =
            new HashSet<Entity>();

    /**
     * Per-world tick counter for the item pass. It is reset to 0 each time the pass runs.
     */
    private static final Map<World, Integer> worldTickCounters =
            new HashMap<World, Integer>();

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        // Without this subscription none of the event handlers in the class would run. The prints
        // that follow are only a startup banner.
        MinecraftForge.EVENT_BUS.register(this);
        System.out.println("[PH] ==========================================");
        System.out.println("[PH] " + NAME + " " + VERSION);
        System.out.println("[PH] Estate system: ENABLED");
        System.out.println("[PH] Item placeholder system: ENABLED");
        System.out.println("[PH] Entity restoration: ENABLED");
        System.out.println("[PH] Block placeholder system: ENABLED");
        System.out.println("[PH] ==========================================");
    }

    @SubscribeEvent
    public void registerBlocks(RegistryEvent.Register<Block> event) {
        // Creates BLOCK_PLACEHOLDER_COUNT plain blocks named block_placeholder_0 upward and stores
        // each at its own index. The registry names stay the same in every session; only the
        // original id each name stands for changes.
        for (int i = 0; i < BLOCK_PLACEHOLDER_COUNT; i++) {
            Block block = new Block(Material.field_151576_e)
                    .setRegistryName(MODID, "block_placeholder_" + i)
                    .func_149663_c(MODID + ".block_placeholder_" + i)
                    .func_149711_c(1.0F)
                    .func_149752_b(1.0F);

            BLOCK_PLACEHOLDERS[i] = block;

            event.getRegistry().register(block);
        }

        System.out.println("[PH] Registered " + BLOCK_PLACEHOLDER_COUNT + " block placeholders.");
    }

    @SubscribeEvent
    public void registerItems(RegistryEvent.Register<Item> event) {
        // Item names begin with placeholder_, which is the prefix isOurPlaceholder matches. A
        // missing item remapped to index 5 always becomes placeholder_5.
        for (int i = 0; i < PLACEHOLDER_COUNT; i++) {
            Item item = new Item()
                    .setRegistryName(MODID, "placeholder_" + i)
                    .func_77655_b(MODID + ".placeholder_" + i);

            PLACEHOLDERS[i] = item;

            event.getRegistry().register(item);
        }

        System.out.println("[PH] Registered " + PLACEHOLDER_COUNT + " item placeholders.");
    }

    public static Item[] getPlaceholders() {
        // Returns the live array itself, not a copy.
        return PLACEHOLDERS;
    }

    @SubscribeEvent
    public void onMissingItems(RegistryEvent.MissingMappings<Item> event) {
        // State is reset before the loop, so each event rebuilds the session's assignment instead
        // of adding to the previous one.
        nextPlaceholder = 0;
        CURRENT_MISSING.clear();
        CURRENT_MISSING_REVERSE.clear();

        for (RegistryEvent.MissingMappings.Mapping<Item> mapping : event.getAllMappings()) {
            ResourceLocation missing = mapping.key;

            // Placeholders reported missing are left alone, with neither a remap nor a warning.
            if (MODID.equals(missing.func_110624_b())) {
                continue;
            }

            // Vanilla ids are never redirected to placeholders.
            if ("minecraft".equals(missing.func_110624_b())) {
                mapping.warn();
                continue;
            }

            // Once all 16384 placeholders are taken, every remaining id keeps the default missing
            // handling and gets a warning.
            if (nextPlaceholder >= PLACEHOLDER_COUNT) {
                mapping.warn();
                System.out.println("[PH-ITEM] Placeholder limit reached for " + missing);
                continue;
            }

            Item placeholder = PLACEHOLDERS[nextPlaceholder++];

            String originalId = missing.toString();

            CURRENT_MISSING.put(originalId, placeholder);
            CURRENT_MISSING_REVERSE.put(placeholder, originalId);

            // Forge then loads data saved under the missing id as this placeholder, and the two
            // maps above remember the pairing.
            mapping.remap(placeholder);

            System.out.println(
                    "[PH-ITEM] Missing item: "
                            + originalId
                            + " -> "
                            + placeholder.getRegistryName()
            );
        }
    }

    @SubscribeEvent
    public void onMissingBlocks(RegistryEvent.MissingMappings<Block> event) {
        nextBlockPlaceholder = 0;
        CURRENT_MISSING_BLOCKS.clear();
        CURRENT_MISSING_BLOCKS_REVERSE.clear();

        for (RegistryEvent.MissingMappings.Mapping<Block> mapping : event.getAllMappings()) {
            ResourceLocation missing = mapping.key;

            if (MODID.equals(missing.func_110624_b())) {
                continue;
            }

            if ("minecraft".equals(missing.func_110624_b())) {
                mapping.warn();
                continue;
            }

            // Ids beyond the 512th keep the default missing handling and are only warned about.
            if (nextBlockPlaceholder >= BLOCK_PLACEHOLDER_COUNT) {
                mapping.warn();
                System.out.println("[PH-BLOCK] Placeholder limit reached for " + missing);
                continue;
            }

            Block placeholder = BLOCK_PLACEHOLDERS[nextBlockPlaceholder++];

            String originalId = missing.toString();

            CURRENT_MISSING_BLOCKS.put(originalId, placeholder);
            CURRENT_MISSING_BLOCKS_REVERSE.put(placeholder, originalId);

            mapping.remap(placeholder);

            System.out.println(
                    "[PH-BLOCK] Missing block: "
                            + originalId
                            + " -> "
                            + placeholder.getRegistryName()
            );
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onEntityJoinWorld(EntityJoinWorldEvent event) {
        if (event == null) {
            return;
        }

        World world = event.getWorld();

        // Worlds with field_72995_K set are ignored here, as in every other world, chunk, block
        // and tick handler.
        if (world == null || world.field_72995_K) {
            return;
        }

        Entity entity = event.getEntity();

        if (entity == null) {
            return;
        }

        // An entity spawned by restoreEntities is never captured while it joins. A canceled join
        // is only remembered, so restoreEntities can report why the spawn failed.
        if (RESTORING_ENTITIES.contains(entity)) {
            if (event.isCanceled()) {
                RESTORE_JOIN_CANCELED.add(entity);
                System.out.println(
                        "[PH-ENTITY] WARNING: JoinWorldEvent for restoring entity is CANCELED: "
                                + entity
                );
            } else {
                System.out.println(
                        "[PH-ENTITY] Ignoring JoinWorld for restoring entity: "
                                + entity
                );
            }

            return;
        }

        // An entity whose join was canceled does not enter the world, so it is not recorded.
        if (event.isCanceled()) {
            return;
        }

        // Each accepted join loads the whole Estate file, and rewrites it whenever
        // writeEntityToEstate reports a change.
        saveEntityToEstate(world, entity);
    }

    @SubscribeEvent
    public void onWorldLoad(WorldEvent.Load event) {
        World world = event.getWorld();

        if (world == null || world.field_72995_K) {
            return;
        }

        System.out.println(
                "[PH-ESTATE] World loaded: "
                        + getWorldName(world)
                        + " / dimension "
                        + world.field_73011_w.getDimension()
        );

        PENDING_RESTORE.add(world);
        RESTORE_FINISHED.remove(world);
        RESTORE_TICKS.put(world, 0);
    }

    @SubscribeEvent
    public void onWorldSave(WorldEvent.Save event) {
        World world = event.getWorld();

        if (world == null || world.field_72995_K) {
            return;
        }

        captureModEntities(world);
        processItemPlaceholders(world);
    }

    @SubscribeEvent
    public void onWorldUnload(WorldEvent.Unload event) {
        World world = event.getWorld();

        if (world == null || world.field_72995_K) {
            return;
        }

        System.out.println(
                "[PH-ESTATE] World unloading: "
                        + getWorldName(world)
                        + " / dimension "
                        + world.field_73011_w.getDimension()
        );

        captureModEntities(world);
        processItemPlaceholders(world);

        // These collections are keyed by the World object. Without this cleanup, entries for the
        // unloaded world would stay behind.
        PENDING_RESTORE.remove(world);
        RESTORE_FINISHED.remove(world);
        RESTORE_TICKS.remove(world);
        worldTickCounters.remove(world);
        PENDING_BLOCK_RESTORE.remove(world);
    }

    @SubscribeEvent
    public void onChunkLoad(ChunkEvent.Load event) {
        World world = event.getWorld();

        if (world == null || world.field_72995_K) {
            return;
        }

        Chunk chunk = event.getChunk();

        if (chunk == null) {
            return;
        }

        // Capture is skipped when no block was remapped this session. The restore is still queued,
        // because records from an earlier session may now be restorable.
        if (!CURRENT_MISSING_BLOCKS_REVERSE.isEmpty()) {
            capturePlaceholderBlocksInChunk(world, chunk);
        }

        queueBlockRestore(world, chunk);
    }

    @SubscribeEvent
    public void onChunkUnload(ChunkEvent.Unload event) {
        World world = event.getWorld();

        if (world == null || world.field_72995_K) {
            return;
        }

        Chunk chunk = event.getChunk();

        if (chunk == null) {
            return;
        }

        Set<Chunk> pending = PENDING_BLOCK_RESTORE.get(world);

        if (pending == null) {
            return;
        }

        pending.remove(chunk);

        if (pending.isEmpty()) {
            PENDING_BLOCK_RESTORE.remove(world);
        }
    }

    @SubscribeEvent
    public void onChunkDataSave(ChunkDataEvent.Save event) {
        World world = event.getWorld();

        if (world == null || world.field_72995_K) {
            return;
        }

        if (CURRENT_MISSING_BLOCKS_REVERSE.isEmpty()) {
            return;
        }

        Chunk chunk = event.getChunk();

        if (chunk == null) {
            return;
        }

        capturePlaceholderBlocksInChunk(world, chunk);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event == null) {
            return;
        }

        if (event.isCanceled()) {
            return;
        }

        World world = event.getWorld();

        if (world == null || world.field_72995_K) {
            return;
        }

        BlockPos pos = event.getPos();

        if (pos == null) {
            return;
        }

        // The block is read at the event position. Only a block found in this session's reverse
        // map leads to a record being removed.
        IBlockState state = world.func_180495_p(pos);

        if (state == null) {
            return;
        }

        Block block = state.func_177230_c();

        String originalId = CURRENT_MISSING_BLOCKS_REVERSE.get(block);

        if (originalId == null) {
            return;
        }

        removeBlockEstateRecord(world, pos);
    }

    /**
     * Resolves to the parent of Forge's config directory, or to the config directory itself when
     * it has no parent. Every world of the game shares this one file.
     */
    private static File getEstateFile() {
        File configDir = Loader.instance().getConfigDir();
        File instanceDir = configDir.getParentFile();

        if (instanceDir == null) {
            instanceDir = configDir;
        }

        return new File(instanceDir, ESTATE_FILE_NAME);
    }

    /**
     * A null or blank name becomes UnknownWorld. The name is the first key under Worlds, so two
     * saves with equal names share one entry.
     */
    private static String getWorldName(World world) {
        String name = world.func_72912_H().func_76065_j();

        if (name == null || name.trim().isEmpty()) {
            name = "UnknownWorld";
        }

        return name;
    }

    private static String getDimensionKey(World world) {
        // The dimension number as text, used as the key under Dimensions. For example, -1 becomes
        // "-1".
        return String.valueOf(world.field_73011_w.getDimension());
    }

    // The Estate file holds Base64 text of a compressed NBT compound; null means it could not be read safely.
    private static NBTTagCompound loadEstate() {
        // A missing file yields a new empty Estate that is not written until a caller saves it. An
        // empty, undecodable or rootless file yields null, and every caller then skips its work,
        // so a damaged file is never replaced by a fresh one.
        File file = getEstateFile();

        if (!file.exists()) {
            return createEmptyEstate();
        }

        try {
            String text = new String(
                    Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8
            ).trim();

            // Empty text is treated as damage and returns null, unlike a missing file.
            if (text.isEmpty()) {
                System.out.println("[PH-ESTATE] ERROR: Existing Estate file is empty.");
                return null;
            }

            // Errors from the Base64 decoder or from the compressed stream reach the catch below
            // and also return null.
            byte[] compressed = Base64.getDecoder().decode(text);

            ByteArrayInputStream input = new ByteArrayInputStream(compressed);

            NBTTagCompound estate = CompressedStreamTools.func_74796_a(input);

            if (estate == null) {
                System.out.println("[PH-ESTATE] ERROR: Estate decoded to null.");
                return null;
            }

            if (!estate.func_150297_b(ESTATE_ROOT, 1)) {
                System.out.println("[PH-ESTATE] ERROR: Invalid Estate root.");
                return null;
            }

            // A missing version only produces a warning; loading goes on.
            if (!estate.func_150297_b(TAG_VERSION, 3)) {
                System.out.println("[PH-ESTATE] WARNING: Estate has no version.");
            }

            // A missing Worlds compound is added in memory, so the getters below can rely on it
            // being there.
            if (!estate.func_150297_b(TAG_WORLDS, 10)) {
                estate.func_74782_a(TAG_WORLDS, new NBTTagCompound());
            }

            return estate;

        } catch (Throwable error) {
            System.out.println("[PH-ESTATE] ERROR reading Estate.");
            error.printStackTrace();
            return null;
        }
    }

    private static NBTTagCompound createEmptyEstate() {
        // Builds the three top-level entries that loadEstate checks: the version, an empty Worlds
        // compound and the root marker.
        NBTTagCompound estate = new NBTTagCompound();

        estate.func_74768_a(TAG_VERSION, ESTATE_VERSION);
        estate.func_74782_a(TAG_WORLDS, new NBTTagCompound());
        estate.func_74757_a(ESTATE_ROOT, true);

        return estate;
    }

    /**
     * Compresses and Base64-encodes the Estate, writes the text to a .tmp file, then moves it over
     * the real file. Because of synchronized, saves from this class never interleave. Any failure
     * is logged and swallowed; a failure before the move leaves the previous file unchanged.
     */
    private static synchronized void saveEstate(NBTTagCompound estate) {
        if (estate == null) {
            System.out.println("[PH-ESTATE] Refusing to save null Estate.");
            return;
        }

        File file = getEstateFile();

        try {
            File parent = file.getParentFile();

            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }

            ByteArrayOutputStream output = new ByteArrayOutputStream();

            CompressedStreamTools.func_74799_a(estate, output);

            String base64 = Base64.getEncoder().encodeToString(
                    output.toByteArray()
            );

            // The temp file sits in the same directory as the target, so the move stays within one
            // directory.
            File temp = new File(
                    parent,
                    ESTATE_FILE_NAME + ".tmp"
            );

            Files.write(temp.toPath(), base64.getBytes(StandardCharsets.UTF_8));

            // Prefer an atomic replace; fall back to a plain replace where the file system lacks it.
            try {
                Files.move(
                        temp.toPath(),
                        file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE
                );
            } catch (Exception atomicError) {
                Files.move(
                        temp.toPath(),
                        file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING
                );
            }

            System.out.println(
                    "[PH-ESTATE] Estate saved: "
                            + file.getAbsolutePath()
            );

        } catch (Throwable error) {
            System.out.println(
                    "[PH-ESTATE] ERROR saving Estate:"
            );

            error.printStackTrace();
        }
    }

    /**
     * Returns the world's compound, creating one tagged with WorldName when absent. Worlds is put
     * back into the Estate after the new entry is attached, so the new world is part of the tree.
     */
    private static NBTTagCompound getOrCreateWorldData(
            NBTTagCompound estate,
            String worldName
    ) {
        NBTTagCompound worlds =
                estate.func_74775_l(TAG_WORLDS);

        NBTTagCompound worldData;

        if (worlds.func_150297_b(worldName, 10)) {
            worldData = worlds.func_74775_l(worldName);
        } else {
            worldData = new NBTTagCompound();
            worldData.func_74778_a(TAG_WORLD_NAME, worldName);
            worlds.func_74782_a(worldName, worldData);
            estate.func_74782_a(TAG_WORLDS, worlds);
        }

        return worldData;
    }

    /**
     * Walks or builds the path Worlds, world name, Dimensions, dimension key, and puts each level
     * back into its parent on the way up. A newly created dimension compound is attached before it
     * is returned; writeEntityToEstate relies on this, since it never calls saveDimensionData. For
     * example, world Alpha in dimension 0 lands at Worlds.Alpha.Dimensions."0".
     */
    private static NBTTagCompound getOrCreateDimensionData(
            NBTTagCompound estate,
            World world
    ) {
        String worldName =
                getWorldName(world);

        String dimensionKey =
                getDimensionKey(world);

        NBTTagCompound worldData =
                getOrCreateWorldData(estate, worldName);

        NBTTagCompound dimensions;

        if (worldData.func_150297_b(TAG_DIMENSIONS, 10)) {
            dimensions = worldData.func_74775_l(TAG_DIMENSIONS);
        } else {
            dimensions = new NBTTagCompound();
            worldData.func_74782_a(TAG_DIMENSIONS, dimensions);
        }

        NBTTagCompound dimensionData;

        if (dimensions.func_150297_b(dimensionKey, 10)) {
            dimensionData = dimensions.func_74775_l(dimensionKey);
        } else {
            dimensionData = new NBTTagCompound();
            dimensions.func_74782_a(dimensionKey, dimensionData);
        }

        worldData.func_74782_a(TAG_DIMENSIONS, dimensions);

        NBTTagCompound worlds =
                estate.func_74775_l(TAG_WORLDS);

        worlds.func_74782_a(worldName, worldData);

        estate.func_74782_a(TAG_WORLDS, worlds);

        return dimensionData;
    }

    /**
     * Read-only counterpart of getOrCreateDimensionData. It returns null as soon as any level is
     * missing and never adds entries, so restore and removal passes do not grow the Estate for
     * worlds it has never recorded.
     */
    private static NBTTagCompound getExistingDimensionData(
            NBTTagCompound estate,
            World world
    ) {
        if (estate == null || !estate.func_150297_b(TAG_WORLDS, 10)) {
            return null;
        }

        String worldName =
                getWorldName(world);

        String dimensionKey =
                getDimensionKey(world);

        NBTTagCompound worlds =
                estate.func_74775_l(TAG_WORLDS);

        if (!worlds.func_150297_b(worldName, 10)) {
            return null;
        }

        NBTTagCompound worldData =
                worlds.func_74775_l(worldName);

        if (!worldData.func_150297_b(TAG_DIMENSIONS, 10)) {
            return null;
        }

        NBTTagCompound dimensions =
                worldData.func_74775_l(TAG_DIMENSIONS);

        if (!dimensions.func_150297_b(dimensionKey, 10)) {
            return null;
        }

        return dimensions.func_74775_l(dimensionKey);
    }

    // Records an entity from a loaded, non-vanilla mod; returns whether the Estate changed.
    private static boolean writeEntityToEstate(
            NBTTagCompound estate,
            World world,
            Entity entity
    ) {
        try {
            // A null key means EntityListSafe could not resolve the entity. Such entities, vanilla
            // ones, ones in this mod's namespace, ones from mods not loaded and ones without a
            // UUID all return false and leave the Estate untouched.
            ResourceLocation key = EntityListSafe.getKey(entity);

            if (key == null) {
                return false;
            }

            String modId = key.func_110624_b();

            if ("minecraft".equals(modId)) {
                return false;
            }

            if (MODID.equals(modId)) {
                return false;
            }

            // Only entities whose mod is present get recorded. Their record is what remains if
            // that mod is later gone.
            if (!Loader.isModLoaded(modId)) {
                return false;
            }

            UUID uuid = entity.func_110124_au();

            if (uuid == null) {
                return false;
            }

            // Reached only after every filter has passed, so a rejected entity never creates empty
            // world or dimension entries.
            NBTTagCompound dimensionData =
                    getOrCreateDimensionData(estate, world);

            NBTTagCompound entities;

            if (dimensionData.func_150297_b(TAG_ENTITIES, 10)) {
                entities =
                        dimensionData.func_74775_l(TAG_ENTITIES);
            } else {
                entities = new NBTTagCompound();
            }

            NBTTagCompound entityNBT =
                    new NBTTagCompound();

            entity.func_189511_e(entityNBT);

            // The id is set to the registry key because restoreEntities later builds the entity
            // from this compound by id.
            entityNBT.func_74778_a("id", key.toString());

            // A brand-new record compound is built on every capture, so recapturing replaces the
            // old record wholesale, including any ModMissing mark.
            NBTTagCompound entityData =
                    new NBTTagCompound();

            entityData.func_74778_a(TAG_ID, key.toString());
            entityData.func_74778_a(TAG_MOD, modId);
            entityData.func_74778_a(TAG_UUID, uuid.toString());
            entityData.func_74768_a(
                    TAG_DIMENSION,
                    world.field_73011_w.getDimension()
            );
            entityData.func_74782_a(TAG_NBT, entityNBT);

            // Keying by UUID string keeps a single record per entity, however often it is
            // captured.
            entities.func_74782_a(uuid.toString(), entityData);

            // Entities is put back because it may have been created just above. dimensionData
            // itself is already part of the Estate tree.
            dimensionData.func_74782_a(TAG_ENTITIES, entities);

            return true;

        } catch (Throwable error) {
            System.out.println("[PH-ESTATE] ERROR writing entity:");
            error.printStackTrace();
            return false;
        }
    }

    private static void saveEntityToEstate(
            World world,
            Entity entity
    ) {
        // Single-entity capture used on join: one full load, and one full save only when a record
        // was written.
        NBTTagCompound estate = loadEstate();

        if (estate == null) {
            System.out.println(
                    "[PH-ESTATE] Skipping entity capture because Estate could not be safely loaded."
            );

            return;
        }

        if (writeEntityToEstate(estate, world, entity)) {
            saveEstate(estate);

            System.out.println(
                    "[PH-ESTATE] Captured entity: "
                            + EntityListSafe.getKey(entity)
                            + " UUID="
                            + entity.func_110124_au()
            );
        }
    }

    private static void captureModEntities(World world) {
        // Batch capture for save and unload. The Estate is loaded once, every loaded entity is
        // written into it in memory, and it is saved once if anything changed. Entities in the
        // middle of a restore are skipped.
        try {
            NBTTagCompound estate = loadEstate();

            if (estate == null) {
                System.out.println(
                        "[PH-ESTATE] Cannot update entities: Estate could not be loaded safely."
                );

                return;
            }

            boolean changed = false;

            // The entity list is copied first, so changes made to the world's list during the loop
            // cannot disturb it.
            for (Entity entity : new ArrayList<Entity>(world.func_72910_y())) {
                if (entity == null) {
                    continue;
                }

                if (RESTORING_ENTITIES.contains(entity)) {
                    continue;
                }

                if (writeEntityToEstate(estate, world, entity)) {
                    changed = true;
                }
            }

            if (changed) {
                saveEstate(estate);

                System.out.println(
                        "[PH-ESTATE] Updated current mod entities during world save/unload."
                );
            }

        } catch (Throwable error) {
            System.out.println("[PH-ESTATE] ERROR updating entities:");
            error.printStackTrace();
        }
    }

    /**
     * Walks every UUID record for this world's dimension. Unparsable ids and ids missing from the
     * registry are skipped. Records of absent mods get a ModMissing mark, and a UUID already
     * present in the world counts as restored. Only marked records with saved NBT are rebuilt and
     * spawned. For example, a record marked during a session without its mod, once that mod loads
     * and no entity has that UUID, is created from EntityNBT, spawned and then deleted.
     */
    private static void restoreEntities(World world) {
        try {
            System.out.println("[PH-ESTATE] ========================================");

            System.out.println(
                    "[PH-ESTATE] Starting restoration for "
                            + getWorldName(world)
                            + " / dimension "
                            + world.field_73011_w.getDimension()
            );

            NBTTagCompound estate = loadEstate();

            if (estate == null) {
                System.out.println(
                        "[PH-ESTATE] Estate could not be loaded safely."
                );

                return;
            }

            NBTTagCompound dimensionData =
                    getExistingDimensionData(estate, world);

            if (dimensionData == null) {
                System.out.println(
                        "[PH-ESTATE] World/dimension not found in Estate."
                );

                return;
            }

            if (!dimensionData.func_150297_b(TAG_ENTITIES, 10)) {
                System.out.println("[PH-ESTATE] No Entities section.");
                return;
            }

            NBTTagCompound entities =
                    dimensionData.func_74775_l(TAG_ENTITIES);

            System.out.println(
                    "[PH-ESTATE] Estate entities found: "
                            + entities.func_150296_c().size()
            );

            List<String> restored = new ArrayList<String>();

            boolean marked = false;

            // The key set is copied before the loop. Records are only deleted after the loop has
            // finished.
            for (String uuid : new ArrayList<String>(entities.func_150296_c())) {
                NBTTagCompound entityData =
                        entities.func_74775_l(uuid);

                String originalId =
                        entityData.func_74779_i(TAG_ID);

                if (originalId == null || originalId.isEmpty()) {
                    System.out.println(
                            "[PH-ESTATE] Record without OriginalID: "
                                    + uuid
                    );

                    continue;
                }

                ResourceLocation entityId;

                // If the ResourceLocation constructor throws, the record is skipped and stays
                // unchanged.
                try {
                    entityId = new ResourceLocation(originalId);
                } catch (Exception e) {
                    System.out.println(
                            "[PH-ESTATE] Invalid entity ID: "
                                    + originalId
                    );

                    continue;
                }

                String modId =
                        entityId.func_110624_b();

                if (!Loader.isModLoaded(modId)) {
                    System.out.println(
                            "[PH-ESTATE] Mod missing; keeping: "
                                    + originalId
                    );

                    // The game drops a missing mod's entities, so the record is marked to be
                    // spawned once the mod is back. Only a new mark makes the Estate get written.
                    if (!entityData.func_150297_b(TAG_MOD_MISSING, 1)) {
                        entityData.func_74757_a(TAG_MOD_MISSING, true);
                        marked = true;
                    }

                    continue;
                }

                // A loaded mod may still have no entry for this entity, so the record is kept as
                // it is.
                EntityEntry entry =
                        ForgeRegistries.ENTITIES.getValue(entityId);

                if (entry == null) {
                    System.out.println(
                            "[PH-ESTATE] Registry entry not found: "
                                    + originalId
                    );

                    continue;
                }

                // Nothing needs spawning when an entity with this UUID is already present. The
                // record joins the restored list and is deleted after the loop.
                if (isEntityAlreadyLoaded(world, uuid)) {
                    System.out.println(
                            "[PH-ESTATE] Already loaded: "
                                    + originalId
                                    + " UUID="
                                    + uuid
                    );

                    restored.add(uuid);
                    continue;
                }

                // Only a marked record stands for an entity that the game dropped. Any other is
                // kept but not spawned: its entity died or despawned after capture, or lies in a
                // chunk not loaded now.
                if (!entityData.func_150297_b(TAG_MOD_MISSING, 1)) {
                    continue;
                }

                if (!entityData.func_150297_b(TAG_NBT, 10)) {
                    System.out.println(
                            "[PH-ESTATE] Entity has no NBT: "
                                    + originalId
                                    + " UUID="
                                    + uuid
                    );

                    continue;
                }

                NBTTagCompound entityNBT =
                        entityData.func_74775_l(TAG_NBT).func_74737_b();

                // The id is forced back to OriginalID before creation, whatever EntityNBT held.
                entityNBT.func_74778_a("id", originalId);

                try {
                    System.out.println(
                            "[PH-ESTATE] Attempting creation: "
                                    + originalId
                                    + " UUID="
                                    + uuid
                    );

                    Entity entity =
                            EntityList.func_75615_a(entityNBT, world);

                    // A null result means no entity could be built from this compound. The record
                    // stays for a later load.
                    if (entity == null) {
                        System.out.println(
                                "[PH-ESTATE] Entity creation FAILED: "
                                        + originalId
                                        + " UUID="
                                        + uuid
                        );

                        continue;
                    }

                    entity.func_70029_a(world);

                    System.out.println(
                            "[PH-ESTATE] Created entity: "
                                    + originalId
                                    + " UUID="
                                    + uuid
                                    + " class="
                                    + entity.getClass().getName()
                                    + " dead="
                                    + entity.field_70128_L
                                    + " pos="
                                    + entity.field_70165_t
                                    + ","
                                    + entity.field_70163_u
                                    + ","
                                    + entity.field_70161_v
                    );

                    // An entity that is already dead after loading is not spawned, and its record
                    // stays for the next load.
                    if (entity.field_70128_L) {
                        System.out.println(
                                "[PH-ESTATE] Entity is DEAD after NBT load; keeping Estate record: "
                                        + originalId
                        );

                        continue;
                    }

                    // The guard set keeps onEntityJoinWorld from capturing this entity again while
                    // it joins. Clearing RESTORE_JOIN_CANCELED first drops any stale flag left for
                    // it.
                    RESTORING_ENTITIES.add(entity);
                    RESTORE_JOIN_CANCELED.remove(entity);

                    boolean spawned;

                    // The finally block removes the guard even if spawning throws, so a failed
                    // entity never stays exempt from capture.
                    try {
                        spawned = world.func_72838_d(entity);
                    } finally {
                        RESTORING_ENTITIES.remove(entity);
                    }

                    // A false return keeps the record. The canceled set separates a join canceled
                    // by another handler from other refusals, and only the log line differs.
                    if (!spawned) {
                        boolean canceled =
                                RESTORE_JOIN_CANCELED.remove(entity);

                        if (canceled) {
                            System.out.println(
                                    "[PH-ESTATE] Spawn FAILED because EntityJoinWorldEvent was CANCELED: "
                                            + originalId
                                            + " UUID="
                                            + uuid
                            );

                            continue;
                        }

                        System.out.println(
                                "[PH-ESTATE] Spawn FAILED: "
                                        + originalId
                                        + " UUID="
                                        + uuid
                                        + " dead="
                                        + entity.field_70128_L
                        );

                        continue;
                    }

                    restored.add(uuid);

                    System.out.println(
                            "[PH-ESTATE] RESTORED: "
                                    + originalId
                                    + " UUID="
                                    + uuid
                    );

                } catch (Throwable error) {
                    // An exception during creation or spawn skips only this record; the loop goes
                    // on with the next UUID.
                    System.out.println(
                            "[PH-ESTATE] ERROR restoring "
                                    + originalId
                                    + " UUID="
                                    + uuid
                    );

                    error.printStackTrace();
                }
            }

            // Only records whose spawn succeeded, or whose UUID was already in the world, are
            // deleted. Every other record survives for the next world load, with any new mark.
            if (!restored.isEmpty()) {
                for (String uuid : restored) {
                    entities.func_82580_o(uuid);
                }

                dimensionData.func_74782_a(TAG_ENTITIES, entities);

                // saveDimensionData puts the edited compound back along the tree before the single
                // file write.
                saveDimensionData(estate, world, dimensionData);
                saveEstate(estate);

                System.out.println(
                        "[PH-ESTATE] Removed "
                                + restored.size()
                                + " successfully restored entities from Estate."
                );
            } else {
                // With nothing restored, the file is written only when a new ModMissing mark was
                // added. A pass that changes nothing writes nothing.
                if (marked) {
                    saveDimensionData(estate, world, dimensionData);
                    saveEstate(estate);
                }

                System.out.println(
                        "[PH-ESTATE] Nothing was restored in this pass."
                );
            }

            System.out.println("[PH-ESTATE] ========================================");

        } catch (Throwable error) {
            // A failure outside the per-record try ends the pass without saving. onWorldTick has
            // already removed the world from PENDING_RESTORE, so it is not retried until the world
            // loads again.
            System.out.println("[PH-ESTATE] ERROR restoring entities:");
            error.printStackTrace();
        }
    }

    /**
     * Puts dimensionData back at Worlds, world name, Dimensions, dimension key, creating any
     * missing level and putting each parent back too. The change is then part of the Estate
     * whatever the getters returned. Callers follow it with saveEstate to persist it.
     */
    private static void saveDimensionData(
            NBTTagCompound estate,
            World world,
            NBTTagCompound dimensionData
    ) {
        String worldName =
                getWorldName(world);

        String dimensionKey =
                getDimensionKey(world);

        NBTTagCompound worlds =
                estate.func_74775_l(TAG_WORLDS);

        NBTTagCompound worldData;

        if (worlds.func_150297_b(worldName, 10)) {
            worldData = worlds.func_74775_l(worldName);
        } else {
            worldData = new NBTTagCompound();
            worldData.func_74778_a(TAG_WORLD_NAME, worldName);
        }

        NBTTagCompound dimensions;

        if (worldData.func_150297_b(TAG_DIMENSIONS, 10)) {
            dimensions = worldData.func_74775_l(TAG_DIMENSIONS);
        } else {
            dimensions = new NBTTagCompound();
        }

        dimensions.func_74782_a(dimensionKey, dimensionData);

        worldData.func_74782_a(TAG_DIMENSIONS, dimensions);

        worlds.func_74782_a(worldName, worldData);

        estate.func_74782_a(TAG_WORLDS, worlds);
    }

    /**
     * Linear scan of the world's loaded entities comparing UUID strings. It is called once per
     * record, so n records against m entities cost n times m comparisons.
     */
    private static boolean isEntityAlreadyLoaded(
            World world,
            String uuidString
    ) {
        for (Entity entity : new ArrayList<Entity>(world.func_72910_y())) {
            if (entity == null) {
                continue;
            }

            UUID uuid = entity.func_110124_au();

            if (uuid != null && uuid.toString().equals(uuidString)) {
                return true;
            }
        }

        return false;
    }

    // Replaces this chunk's block records with the placeholder blocks currently found in it.
    private static void capturePlaceholderBlocksInChunk(World world, Chunk chunk) {
        try {
            if (world.field_72995_K) {
                return;
            }

            // Callers check the same condition. With an empty reverse map, the method returns
            // before loading the Estate.
            if (CURRENT_MISSING_BLOCKS_REVERSE.isEmpty()) {
                return;
            }

            NBTTagCompound estate = loadEstate();

            if (estate == null) {
                System.out.println(
                        "[PH-BLOCK] Cannot capture chunk: Estate could not be loaded safely."
                );

                return;
            }

            NBTTagCompound dimensionData =
                    getOrCreateDimensionData(estate, world);

            NBTTagCompound blocks;

            if (dimensionData.func_150297_b(TAG_BLOCKS, 10)) {
                blocks = dimensionData.func_74775_l(TAG_BLOCKS);
            } else {
                blocks = new NBTTagCompound();
            }

            // Records for this chunk are dropped first and then rebuilt from the blocks now
            // present. A placeholder that has disappeared since the last capture therefore loses
            // its record, and one that is still there is written again under its recorded id.
            List<String> oldKeysInChunk = new ArrayList<String>();

            for (String key : new ArrayList<String>(blocks.func_150296_c())) {
                NBTTagCompound data = blocks.func_74775_l(key);

                int x = data.func_74762_e(TAG_X);
                int z = data.func_74762_e(TAG_Z);

                // A record belongs to this chunk when its X and Z shifted right by 4 match the
                // chunk coordinates. The arithmetic shift floors negative values, so X = -1 gives
                // chunk -1 and X = 37 gives chunk 2.
                if ((x >> 4) == chunk.field_76635_g && (z >> 4) == chunk.field_76647_h) {
                    oldKeysInChunk.add(key);
                }
            }

            boolean changed = false;

            // Ids of the dropped records, keyed by position and consulted during the scan. Any
            // existing record in the chunk sets changed, so such a chunk is always rewritten.
            Map<String, String> oldIds = new HashMap<String, String>();

            for (String key : oldKeysInChunk) {
                oldIds.put(key, blocks.func_74775_l(key).func_74779_i(TAG_ID));
                blocks.func_82580_o(key);
                changed = true;
            }

            int captured = 0;
            // Only non-null sections that func_76663_a() does not skip are scanned. y is baseY
            // plus the local offset, so a base of 64 covers Y 64 to 79.
            ExtendedBlockStorage[] storages = chunk.func_76587_i();
            if (storages != null) {
                for (ExtendedBlockStorage storage : storages) {
                    if (storage == null) {
                        continue;
                    }

                    if (storage.func_76663_a()) {
                        continue;
                    }

                    int baseY = storage.func_76662_d();

                    for (int localY = 0; localY < 16; localY++) {
                        int y = baseY + localY;

                        // A Y outside 0 to 255 is never recorded, even when a section's base
                        // reaches past that range.
                        if (y < 0 || y >= 256) {
                            continue;
                        }

                        for (int localZ = 0; localZ < 16; localZ++) {
                            // World coordinates come from the chunk coordinates shifted left by 4
                            // plus the local offset. For example, chunk X 2 with localX 5 gives x
                            // = 37.
                            int z = (chunk.field_76647_h << 4) + localZ;

                            for (int localX = 0; localX < 16; localX++) {
                                int x = (chunk.field_76635_g << 4) + localX;

                                IBlockState state =
                                        storage.func_177485_a(localX, localY, localZ);

                                if (state == null) {
                                    continue;
                                }

                                Block block = state.func_177230_c();

                                String originalId =
                                        CURRENT_MISSING_BLOCKS_REVERSE.get(block);

                                // A recorded placeholder keeps its recorded id, because this
                                // session may hand that placeholder to another id or to none.
                                String oldId = oldIds.isEmpty() ? null : oldIds.get(makeBlockKey(x, y, z));

                                // The membership test covers all 512 placeholder blocks, not only
                                // those assigned this session, so a placeholder with no assignment
                                // now still keeps its recorded id.
                                if (oldId != null
                                        && Arrays.asList(BLOCK_PLACEHOLDERS).contains(block)) {
                                    originalId = oldId;
                                }

                                // A block that is neither in the reverse map nor a previously
                                // recorded placeholder gets no record.
                                if (originalId == null) {
                                    continue;
                                }

                                BlockPos pos =
                                        new BlockPos(x, y, z);

                                String positionKey =
                                        makeBlockKey(x, y, z);

                                NBTTagCompound blockData =
                                        new NBTTagCompound();

                                blockData.func_74778_a(
                                        TAG_ID,
                                        originalId
                                );

                                // ModID is the namespace of the original id. For example,
                                // examplemod:ore gives examplemod.
                                blockData.func_74778_a(
                                        TAG_MOD,
                                        new ResourceLocation(originalId)
                                                .func_110624_b()
                                );

                                blockData.func_74768_a(
                                        TAG_DIMENSION,
                                        world.field_73011_w.getDimension()
                                );

                                blockData.func_74768_a(TAG_X, x);
                                blockData.func_74768_a(TAG_Y, y);
                                blockData.func_74768_a(TAG_Z, z);

                                // Meta is taken from the placeholder block's own state, so it is
                                // the value that placeholder reports.
                                int meta =
                                        block.func_176201_c(state);

                                blockData.func_74768_a(
                                        TAG_META,
                                        meta
                                );

                                // Tile data is optional: if reading it fails, the failure is
                                // logged and the block is still recorded without TileEntityNBT. X,
                                // Y and Z are overwritten so the saved tile data matches the
                                // position key.
                                try {
                                    TileEntity tile =
                                            world.func_175625_s(pos);

                                    if (tile != null) {
                                        NBTTagCompound tileNBT =
                                                new NBTTagCompound();

                                        tile.func_189515_b(tileNBT);

                                        tileNBT.func_74768_a(TAG_X, x);
                                        tileNBT.func_74768_a(TAG_Y, y);
                                        tileNBT.func_74768_a(TAG_Z, z);

                                        blockData.func_74782_a(
                                                TAG_TILE_NBT,
                                                tileNBT
                                        );
                                    }
                                } catch (Throwable tileError) {
                                    System.out.println(
                                            "[PH-BLOCK] Could not capture TileEntity at "
                                                    + pos
                                    );
                                }

                                blocks.func_74782_a(
                                        positionKey,
                                        blockData
                                );

                                captured++;
                            }
                        }
                    }
                }
            }

            // One Estate write per chunk, made only when something was captured or an old record
            // was removed.
            if (captured > 0 || changed) {
                dimensionData.func_74782_a(TAG_BLOCKS, blocks);
                saveDimensionData(estate, world, dimensionData);
                saveEstate(estate);

                System.out.println(
                        "[PH-BLOCK] Chunk "
                                + chunk.field_76635_g
                                + ","
                                + chunk.field_76647_h
                                + " captured. Blocks="
                                + captured
                );
            }

        } catch (Throwable error) {
            System.out.println("[PH-BLOCK] ERROR capturing chunk:");
            error.printStackTrace();
        }
    }

    /**
     * Adds the chunk to its world's pending set, creating the set on first use. Queuing the same
     * Chunk object twice before a tick still restores it only once. The restore itself waits for
     * onWorldTick.
     */
    private static void queueBlockRestore(
            World world,
            Chunk chunk
    ) {
        if (world == null || world.field_72995_K) {
            return;
        }

        if (chunk == null) {
            return;
        }

        Set<Chunk> pending =
                PENDING_BLOCK_RESTORE.get(world);

        if (pending == null) {
            pending = new HashSet<Chunk>();
            PENDING_BLOCK_RESTORE.put(world, pending);
        }

        pending.add(chunk);

        System.out.println(
                "[PH-BLOCK] Queued chunk for delayed restoration: "
                        + chunk.field_76635_g
                        + ","
                        + chunk.field_76647_h
        );
    }

    /**
     * Handles each record in this chunk whose mod is loaded and whose block is registered. It
     * builds a state from the saved Meta and places it unless the current block already is the
     * original, then recreates the tile entity if none exists. A record is deleted only when the
     * block ended up right and the tile step succeeded. Records of absent mods or of failed
     * placements stay for a later load.
     */
    private static void restoreBlocksInChunk(World world, Chunk chunk) {
        try {
            if (world.field_72995_K) {
                return;
            }

            NBTTagCompound estate = loadEstate();

            if (estate == null) {
                return;
            }

            NBTTagCompound dimensionData =
                    getExistingDimensionData(estate, world);

            if (dimensionData == null) {
                return;
            }

            if (!dimensionData.func_150297_b(TAG_BLOCKS, 10)) {
                return;
            }

            NBTTagCompound blocks =
                    dimensionData.func_74775_l(TAG_BLOCKS);

            List<String> restored = new ArrayList<String>();

            for (String key : new ArrayList<String>(blocks.func_150296_c())) {
                NBTTagCompound blockData =
                        blocks.func_74775_l(key);

                int x = blockData.func_74762_e(TAG_X);
                int y = blockData.func_74762_e(TAG_Y);
                int z = blockData.func_74762_e(TAG_Z);

                // Same chunk test as in capture: X and Z shifted right by 4 must equal the chunk
                // coordinates.
                if ((x >> 4) != chunk.field_76635_g || (z >> 4) != chunk.field_76647_h) {
                    continue;
                }

                String originalId =
                        blockData.func_74779_i(TAG_ID);

                if (originalId == null || originalId.isEmpty()) {
                    continue;
                }

                ResourceLocation blockId;

                try {
                    blockId = new ResourceLocation(originalId);
                } catch (Exception error) {
                    System.out.println(
                            "[PH-BLOCK] Invalid block ID: "
                                    + originalId
                    );

                    continue;
                }

                String modId =
                        blockId.func_110624_b();

                // Records of absent mods are skipped without logging and kept in the Estate.
                if (!Loader.isModLoaded(modId)) {
                    continue;
                }

                Block originalBlock =
                        ForgeRegistries.BLOCKS.getValue(blockId);

                if (originalBlock == null) {
                    System.out.println(
                            "[PH-BLOCK] Registry entry not found: "
                                    + originalId
                    );

                    continue;
                }

                BlockPos pos =
                        new BlockPos(x, y, z);

                IBlockState currentState =
                        world.func_180495_p(pos);

                Block currentBlock =
                        currentState == null
                                ? null
                                : currentState.func_177230_c();

                int meta =
                        blockData.func_74762_e(TAG_META);

                IBlockState restoredState;

                // If the original block throws on this Meta, the state returned by func_176223_P()
                // is used instead, so the block is still restored.
                try {
                    restoredState =
                            originalBlock.func_176203_a(meta);
                } catch (Throwable stateError) {
                    System.out.println(
                            "[PH-BLOCK] getStateFromMeta failed for "
                                    + originalId
                                    + " meta="
                                    + meta
                    );

                    restoredState =
                            originalBlock.func_176223_P();
                }

                // Only the block is compared, not the full state, so a correct block with a
                // different meta is left as it is.
                boolean alreadyCorrect =
                        currentBlock == originalBlock;

                if (!alreadyCorrect) {
                    boolean placed =
                            world.func_180501_a(
                                    pos,
                                    restoredState,
                                    3
                            );

                    // A false result is not taken as final. The position is read again, and only a
                    // block other than the original counts as failure, which keeps the record.
                    if (!placed) {
                        IBlockState after =
                                world.func_180495_p(pos);

                        if (after == null
                                || after.func_177230_c() != originalBlock) {
                            System.out.println(
                                    "[PH-BLOCK] Restore FAILED: "
                                            + originalId
                                            + " at "
                                            + pos
                            );

                            continue;
                        }
                    }

                    System.out.println(
                            "[PH-BLOCK] Restored block: "
                                    + originalId
                                    + " at "
                                    + pos
                    );
                }

                boolean tileOk = true;

                if (blockData.func_150297_b(TAG_TILE_NBT, 10)) {
                    NBTTagCompound tileNBT =
                            blockData.func_74775_l(TAG_TILE_NBT).func_74737_b();

                    // X, Y and Z are reset to the record's position before the tile entity is
                    // created from the data.
                    tileNBT.func_74768_a(TAG_X, x);
                    tileNBT.func_74768_a(TAG_Y, y);
                    tileNBT.func_74768_a(TAG_Z, z);

                    try {
                        TileEntity existing =
                                world.func_175625_s(pos);

                        // An existing tile entity is left untouched and counts as success. Only a
                        // null creation result or an exception sets tileOk to false, which keeps
                        // the record.
                        if (existing == null) {
                            TileEntity restoredTile =
                                    TileEntity.func_190200_a(world, tileNBT);

                            if (restoredTile == null) {
                                tileOk = false;

                                System.out.println(
                                        "[PH-BLOCK] TileEntity creation FAILED at "
                                                + pos
                                );
                            } else {
                                world.func_175690_a(
                                        pos,
                                        restoredTile
                                );

                                restoredTile.func_70296_d();

                                System.out.println(
                                        "[PH-BLOCK] TileEntity restored at "
                                                + pos
                                );
                            }
                        } else {
                            System.out.println(
                                    "[PH-BLOCK] TileEntity already exists at "
                                            + pos
                            );
                        }

                    } catch (Throwable tileError) {
                        tileOk = false;

                        System.out.println(
                                "[PH-BLOCK] ERROR restoring TileEntity at "
                                        + pos
                        );

                        tileError.printStackTrace();
                    }
                }

                if (tileOk) {
                    restored.add(key);
                }
            }

            // All successful keys are removed together, and the Estate is written once per chunk.
            if (!restored.isEmpty()) {
                for (String key : restored) {
                    blocks.func_82580_o(key);
                }

                dimensionData.func_74782_a(TAG_BLOCKS, blocks);

                saveDimensionData(estate, world, dimensionData);
                saveEstate(estate);

                System.out.println(
                        "[PH-BLOCK] Removed "
                                + restored.size()
                                + " restored blocks from Estate."
                );
            }

        } catch (Throwable error) {
            System.out.println("[PH-BLOCK] ERROR restoring chunk:");
            error.printStackTrace();
        }
    }

    /**
     * Deletes the record at exactly this position key in the world's current dimension. The Estate
     * is written only when such a record existed; other positions are untouched.
     */
    private static void removeBlockEstateRecord(
            World world,
            BlockPos pos
    ) {
        try {
            NBTTagCompound estate = loadEstate();

            if (estate == null) {
                return;
            }

            NBTTagCompound dimensionData =
                    getExistingDimensionData(estate, world);

            if (dimensionData == null) {
                return;
            }

            if (!dimensionData.func_150297_b(TAG_BLOCKS, 10)) {
                return;
            }

            NBTTagCompound blocks =
                    dimensionData.func_74775_l(TAG_BLOCKS);

            String key =
                    makeBlockKey(
                            pos.func_177958_n(),
                            pos.func_177956_o(),
                            pos.func_177952_p()
                    );

            if (!blocks.func_150297_b(key, 10)) {
                return;
            }

            blocks.func_82580_o(key);

            dimensionData.func_74782_a(TAG_BLOCKS, blocks);

            saveDimensionData(estate, world, dimensionData);
            saveEstate(estate);

            System.out.println(
                    "[PH-BLOCK] Removed broken placeholder from Estate: "
                            + pos
            );

        } catch (Throwable error) {
            System.out.println("[PH-BLOCK] ERROR removing block Estate record:");
            error.printStackTrace();
        }
    }

    /**
     * Position key shared by capture, restore and removal; (-5, 64, 12) gives "-5,64,12". The
     * chunk filters read the stored X and Z fields, not this key.
     */
    private static String makeBlockKey(
            int x,
            int y,
            int z
    ) {
        return x + "," + y + "," + z;
    }

    /**
     * Converts a stamped placeholder stack back to its original item once that id resolves to a
     * real, non-placeholder item. The count comes from the placeholder stack, while damage and tag
     * come from the stamp. Every other case returns the very same instance, which callers take to
     * mean nothing changed.
     */
    private static ItemStack restoreItemIfPossible(
            ItemStack stack
    ) {
        if (stack == null || stack.func_190926_b()) {
            return stack;
        }

        Item item = stack.func_77973_b();

        if (!isOurPlaceholder(item)) {
            return stack;
        }

        NBTTagCompound root = stack.func_77978_p();

        if (root == null || !root.func_150297_b(ITEM_TAG_ROOT, 10)) {
            return stack;
        }

        NBTTagCompound data = root.func_74775_l(ITEM_TAG_ROOT);

        String originalId = data.func_74779_i(ITEM_TAG_ID);

        if (originalId == null || originalId.isEmpty()) {
            return stack;
        }

        Item original;

        try {
            original = ForgeRegistries.ITEMS.getValue(new ResourceLocation(originalId));
        } catch (Exception e) {
            return stack;
        }

        // A null result or a placeholder from the registry means the original is still
        // unavailable. The stamp stays for a later pass.
        if (original == null || isOurPlaceholder(original)) {
            return stack;
        }

        int damage = data.func_74762_e(ITEM_TAG_DAMAGE);

        ItemStack restored = new ItemStack(original, stack.func_190916_E(), damage);

        // Without a saved tag, the new stack gets none, and the GartaTra stamp is not carried over
        // either.
        if (data.func_150297_b(ITEM_TAG_NBT, 10)) {
            restored.func_77982_d(data.func_74775_l(ITEM_TAG_NBT).func_74737_b());
        }

        return restored;
    }

    /**
     * Matches by registry name: the namespace must be this mod's and the path must start with
     * placeholder_. A name such as block_placeholder_3 therefore does not match.
     */
    private static boolean isOurPlaceholder(Item item) {
        if (item == null) {
            return false;
        }

        ResourceLocation name = item.getRegistryName();

        return name != null
                && MODID.equals(name.func_110624_b())
                && name.func_110623_a().startsWith("placeholder_");
    }

    // Stores the original item id, damage and tag inside a placeholder stack so it can be restored later.
    private static ItemStack prepareItemPlaceholder(ItemStack stack) {
        if (stack == null || stack.func_190926_b()) {
            return stack;
        }

        Item item = stack.func_77973_b();

        if (!isOurPlaceholder(item)) {
            return stack;
        }

        // The stamp goes into the stack's own tag, which is created when absent, so the stack is
        // changed in place and the same instance is returned.
        NBTTagCompound root = stack.func_77978_p();

        if (root == null) {
            root = new NBTTagCompound();

            stack.func_77982_d(root);
        }

        NBTTagCompound data;

        if (root.func_150297_b(ITEM_TAG_ROOT, 10)) {
            data = root.func_74775_l(ITEM_TAG_ROOT);
        } else {
            data = new NBTTagCompound();

            root.func_74782_a(ITEM_TAG_ROOT, data);
        }

        // An existing stamp wins. Once stamped, a stack is never stamped again, even if this
        // session maps the placeholder to another id.
        if (data.func_150297_b(ITEM_TAG_ID, 8)) {
            return stack;
        }

        // Id sources, in order: this session's reverse map, then an id string in the stack tag,
        // then id inside its Item compound. The first non-empty one is used.
        String originalId = CURRENT_MISSING_REVERSE.get(item);

        if ((originalId == null || originalId.isEmpty()) && root.func_150297_b("id", 8)) {
            originalId = root.func_74779_i("id");
        }

        if ((originalId == null || originalId.isEmpty()) && root.func_150297_b("Item", 10)) {
            NBTTagCompound itemTag = root.func_74775_l("Item");

            if (itemTag.func_150297_b("id", 8)) {
                originalId = itemTag.func_74779_i("id");
            }
        }

        if (originalId == null || originalId.isEmpty()) {
            return stack;
        }

        // minecraft:air and ids in this mod's namespace are never stamped as originals.
        if ("minecraft:air".equals(originalId)) {
            return stack;
        }

        if (originalId.startsWith(MODID + ":")) {
            return stack;
        }

        data.func_74778_a(ITEM_TAG_ID, originalId);
        data.func_74768_a(ITEM_TAG_DAMAGE, stack.func_77960_j());

        // The tag saved as OriginalTag has the GartaTra compound removed first, so restoring never
        // nests the stamp inside the original's tag.
        NBTTagCompound originalTag = stack.func_77978_p();

        if (originalTag != null) {
            NBTTagCompound copy = originalTag.func_74737_b();

            if (copy.func_150297_b(ITEM_TAG_ROOT, 10)) {
                copy.func_82580_o(ITEM_TAG_ROOT);
            }

            data.func_74782_a(ITEM_TAG_NBT, copy);
        }

        return stack;
    }

    /**
     * Each slot is stamped and then, in the same pass, converted back if its original item is
     * available again. A slot is written only when a different instance comes back.
     */
    private static void processInventory(IInventory inventory) {
        if (inventory == null) {
            return;
        }

        for (int i = 0; i < inventory.func_70302_i_(); i++) {
            ItemStack stack = inventory.func_70301_a(i);

            ItemStack prepared = prepareItemPlaceholder(stack);

            if (prepared != stack && prepared != null) {
                inventory.func_70299_a(i, prepared);
                stack = prepared;
            }

            ItemStack restored = restoreItemIfPossible(stack);

            if (restored != stack) {
                inventory.func_70299_a(i, restored);
            }
        }
    }

    /**
     * Covers three places where stacks live: the IInventory held in each player's field_71071_by,
     * every tile entity in field_147482_g that is an IInventory, and dropped item entities. Each
     * list is copied before iterating.
     */
    private static void processItemPlaceholders(World world) {
        for (EntityPlayer player : new ArrayList<EntityPlayer>(world.field_73010_i)) {
            processInventory(player.field_71071_by);
        }

        for (TileEntity tile : new ArrayList<TileEntity>(world.field_147482_g)) {
            if (tile instanceof IInventory) {
                processInventory((IInventory) tile);
            }
        }

        for (Entity entity : new ArrayList<Entity>(world.func_72910_y())) {
            if (!(entity instanceof EntityItem)) {
                continue;
            }

            EntityItem dropped = (EntityItem) entity;

            ItemStack stack = dropped.func_92059_d();

            ItemStack prepared = prepareItemPlaceholder(stack);

            if (prepared != stack) {
                dropped.func_92058_a(prepared);
                stack = prepared;
            }

            ItemStack restored = restoreItemIfPossible(stack);

            if (restored != stack) {
                dropped.func_92058_a(restored);
            }
        }
    }

    @SubscribeEvent
    public void onWorldTick(TickEvent.WorldTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        World world = event.world;

        if (world == null || world.field_72995_K) {
            return;
        }

        // Entity restoration waits 20 ticks after the world has loaded.
        if (PENDING_RESTORE.contains(world) && !RESTORE_FINISHED.contains(world)) {
            // For example, a world loaded with RESTORE_TICKS at 0 reaches 20 on its 20th END tick.
            // restoreEntities then runs, and the world moves to RESTORE_FINISHED.
            Integer oldValue = RESTORE_TICKS.get(world);

            int ticks = oldValue == null ? 0 : oldValue.intValue();

            ticks++;

            RESTORE_TICKS.put(world, ticks);

            if (ticks >= 20) {
                // The world is removed before the restore, so a failure inside it cannot make the
                // restore run again on the next tick.
                PENDING_RESTORE.remove(world);

                System.out.println(
                        "[PH-ESTATE] Delayed restoration starting for "
                                + getWorldName(world)
                                + " / dimension "
                                + world.field_73011_w.getDimension()
                                + " after "
                                + ticks
                                + " ticks"
                );

                restoreEntities(world);

                RESTORE_FINISHED.add(world);
                RESTORE_TICKS.remove(world);
            }
        }

        // The queue is copied and cleared before any restore runs. A chunk queued while this loop
        // is running stays queued for the next tick, and only an empty map entry is removed.
        Set<Chunk> pendingBlocks =
                PENDING_BLOCK_RESTORE.get(world);

        if (pendingBlocks != null && !pendingBlocks.isEmpty()) {
            List<Chunk> chunksToRestore =
                    new ArrayList<Chunk>(pendingBlocks);

            pendingBlocks.clear();

            for (Chunk chunk : chunksToRestore) {
                if (chunk == null) {
                    continue;
                }

                System.out.println(
                        "[PH-BLOCK] Delayed restoration starting for chunk "
                                + chunk.field_76635_g
                                + ","
                                + chunk.field_76647_h
                );

                restoreBlocksInChunk(world, chunk);
            }

            if (pendingBlocks.isEmpty()) {
                PENDING_BLOCK_RESTORE.remove(world);
            }
        }

        // Item placeholders are processed every 20 ticks.
        Integer itemTickValue = worldTickCounters.get(world);

        int itemTicks = itemTickValue == null ? 0 : itemTickValue.intValue();

        itemTicks++;

        // The counter goes from 1 to 19 and back to 0 after each pass, so the pass runs on each
        // world's ticks 20, 40, 60 and so on.
        if (itemTicks >= 20) {
            itemTicks = 0;
            processItemPlaceholders(world);
        }

        worldTickCounters.put(world, itemTicks);
    }

    /**
     * Any Throwable from the key lookup becomes null, which writeEntityToEstate treats as a reason
     * to skip the entity.
     */
    private static final class EntityListSafe {

        private static ResourceLocation getKey(Entity entity) {
            try {
                return EntityList.func_191301_a(entity);
            } catch (Throwable error) {
                return null;
            }
        }
    }
}
