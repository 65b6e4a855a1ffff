/*
 * Centre of the Plastic part. At start-up it reads the catalog file at catalogPath and registers
 * one block per catalog entry under BlockCatalog.indexToId, then one block item each, then the
 * catalog's creative tabs. The catalog that was registered answers catalogHash, catalogFileHash and
 * plasticStateCount for the handshake and the palette. A catalog downloaded later cannot join the
 * closed registries: apply only keeps it as present until the next start. PlasticNames marks when
 * a session with the same catalog is active, and only then does the connection logic run.
 */
package org.solneren.workshop47mc.plastic;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1761;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2741;
import net.minecraft.class_2769;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.solneren.workshop47mc.mixin.PlasticBlockAccessor;

public final class ClientHooks {
    private static final Logger LOGGER = LoggerFactory.getLogger("Workshop47MC/Plastic");

    /**
     * The catalog whose blocks are registered, or null when none is; set once at start-up.
     */
    private static volatile BlockCatalog catalog;
    /**
     * A catalog installed after start-up, which takes effect at the next start.
     */
    private static volatile BlockCatalog installed;
    private static volatile List<class_2248> registered = List.of();
    /**
     * Set by PlasticNames while the server's names for this catalog are loaded; ConnectionRules
     * reads it.
     */
    static volatile boolean namesActive;

    private ClientHooks() {
    }

    public static Path catalogPath() {
        return FabricLoader.getInstance().getGameDir().resolve("workshop47mc").resolve("plastic").resolve("catalog.bin");
    }

    /**
     * Runs inside class_2246's static initializer. A missing file means no Plastic blocks; a file
     * that does not parse is logged and ignored, so the game still starts.
     */
    public static void registerBlocks() {
        Path file = catalogPath();
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            apply(BlockCatalog.load(file), true);
        } catch (IOException exception) {
            LOGGER.warn("Каталог блоков Plastic не загружен: {}", exception.getMessage());
        }
    }

    /**
     * With register true the catalog's blocks are built and registered, which is only possible
     * while the block registry is open. Otherwise the catalog is only kept as present, so no
     * second download starts before the restart.
     */
    static void apply(BlockCatalog catalog, boolean register) throws IOException {
        if (!register) {
            installed = catalog;
            return;
        }
        // One cache for the whole catalog, since its forms are shared by all blocks.
        CachedShapeBlock.ShapeCache cache = new CachedShapeBlock.ShapeCache(catalog.getCubes());
        // Equal property records are shared by the catalog, and so are the properties built from
        // them.
        Map<BlockCatalog.BlockProperty, class_2769<?>> properties = new HashMap<>();
        List<class_2769<?>> vanilla = vanillaProperties();
        List<class_2248> blocks = new ArrayList<>(catalog.getBlocks().size());
        for (int i = 0; i < catalog.getBlocks().size(); i++) {
            BlockCatalog.BlockEntry entry = catalog.getBlocks().get(i);
            class_2769<?>[] blockProperties = entry.getType().properties().stream()
                    .map(definition -> properties.computeIfAbsent(definition, value -> property(value, vanilla)))
                    .toArray(class_2769<?>[]::new);
            class_5321<class_2248> key = class_5321.method_29179(class_7924.field_41254, BlockCatalog.indexToId(i));
            byte[] lightData = entry.getLightData();
            // The low four bits of a state's first light byte are its light level; bit 0x10 is
            // read by the block itself.
            class_4970.class_2251 settings = class_4970.class_2251.method_9637().method_63500(key)
                    .method_9631(state -> lightData[CachedShapeBlock.stateIndex(blockProperties, state) * 2] & 15);
            ConnectionRules connector = entry.getLogicTableIndex() < 0 ? null
                    : ConnectionRules.bind(catalog.getLogicTables().get(entry.getLogicTableIndex()), entry.getType());
            // A slab behaviour builds a real slab only when the block has the slab's two
            // properties; any other block is a CachedShapeBlock, which picks the waterlogged kind
            // itself.
            class_2248 block = entry.getBehavior().equals("slab") && PlasticSlabBlock.supportsProperties(blockProperties)
                    ? PlasticSlabBlock.create(settings, blockProperties, entry, cache)
                    : CachedShapeBlock.create(settings, blockProperties, entry, cache, connector);
            blocks.add(class_2378.method_39197(class_7923.field_41175, key, block));
        }
        registered = List.copyOf(blocks);
        ClientHooks.catalog = catalog;
    }

    /**
     * Runs at the end of class_2246's static initializer. States are listed in index order, the
     * first property most significant, so the catalog's default state index picks its state.
     */
    public static void finishStates() {
        BlockCatalog active = catalog;
        List<class_2248> blocks = registered;
        for (int i = 0; i < blocks.size(); i++) {
            class_2248 block = blocks.get(i);
            ((PlasticBlockAccessor) block).plastic$setDefaultState(
                    block.method_9595().method_11662().get(active.getBlocks().get(i).getDefaultState()));
        }
    }

    /**
     * Runs at the end of class_1802's static initializer; each item takes its block's id, so the
     * items follow the blocks' order.
     */
    public static void registerItems() {
        for (class_2248 block : registered) {
            class_1802.method_7989(block);
        }
    }

    /**
     * Registers the catalog's own tabs. Their names come from the keys itemGroup.p47assets.tN that
     * PlasticNames.translate answers; tabs in the minecraft namespace already exist.
     */
    public static void registerTabs() {
        BlockCatalog active = catalog;
        if (active == null) {
            return;
        }
        List<class_2248> blocks = registered;
        for (BlockCatalog.CreativeTab tab : active.getTabs()) {
            if (tab.id().method_12836().equals("minecraft")) {
                continue;
            }
            class_2378.method_39197(class_7923.field_44687, tabKey(tab), FabricItemGroup.builder()
                    .method_47320(() -> new class_1799(blocks.get(tab.iconBlock())))
                    .method_47321(class_2561.method_43471("itemGroup.p47assets." + tab.id().method_12832()))
                    .method_47324());
        }
    }

    /**
     * Fills every catalog tab, its own and the vanilla ones it names, with its items in catalog
     * order.
     */
    public static void registerHandlers() {
        BlockCatalog active = catalog;
        if (active == null) {
            return;
        }
        List<class_2248> blocks = registered;
        for (BlockCatalog.CreativeTab tab : active.getTabs()) {
            ItemGroupEvents.modifyEntriesEvent(tabKey(tab)).register(entries -> {
                for (int item : tab.items()) {
                    entries.method_45421(blocks.get(item));
                }
            });
        }
    }

    private static class_5321<class_1761> tabKey(BlockCatalog.CreativeTab tab) {
        return class_5321.method_29179(class_7924.field_44688, tab.id());
    }

    public static List<class_2248> registeredBlocks() {
        return registered;
    }

    public static void setNamesActive(boolean active) {
        namesActive = active;
    }

    public static int plasticStateCount() {
        BlockCatalog active = catalog;
        return active == null ? 0 : active.getStateCount();
    }

    /**
     * With no registered catalog this is the hash of an empty block list.
     */
    public static String catalogHash() {
        BlockCatalog active = catalog;
        return active == null ? BlockCatalog.EMPTY_HASH : active.getHash();
    }

    /**
     * SHA-256 of the registered catalog's file, which the server compares with its fileSha256;
     * empty with no registered catalog.
     */
    public static String catalogFileHash() {
        BlockCatalog active = catalog;
        return active == null ? "" : active.getFileHash();
    }

    /**
     * True once a downloaded catalog waits for the restart.
     */
    public static boolean isCatalogPresent() {
        return installed != null;
    }

    /**
     * A property equal in name and value names to a vanilla one of class_2741 is that very
     * instance, since blocks look properties such as field_12508 up by identity; any other gets a
     * property of its own.
     */
    private static class_2769<?> property(BlockCatalog.BlockProperty property, List<class_2769<?>> vanilla) {
        for (class_2769<?> candidate : vanilla) {
            if (candidate.method_11899().equals(property.name()) && valueNames(candidate).equals(property.values())) {
                return candidate;
            }
        }
        return new CatalogProperty(property.name(), property.values());
    }

    private static List<class_2769<?>> vanillaProperties() {
        List<class_2769<?>> result = new ArrayList<>();
        for (Field field : class_2741.class.getFields()) {
            try {
                if (Modifier.isStatic(field.getModifiers()) && field.get(null) instanceof class_2769<?> property) {
                    result.add(property);
                }
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
        return result;
    }

    private static <T extends Comparable<T>> List<String> valueNames(class_2769<T> property) {
        return property.method_11898().stream().map(property::method_11901).toList();
    }

    /**
     * Property over the catalog's value names; a value's index is its position in the catalog,
     * as CachedShapeBlock.stateIndex expects.
     */
    private static final class CatalogProperty extends class_2769<String> {
        private final List<String> values;

        private CatalogProperty(String name, List<String> values) {
            super(name, String.class);
            this.values = values;
        }

        @Override
        public List<String> method_11898() {
            return values;
        }

        @Override
        public String method_11901(String value) {
            return value;
        }

        @Override
        public Optional<String> method_11900(String name) {
            return values.contains(name) ? Optional.of(name) : Optional.empty();
        }

        @Override
        public int method_64218(String value) {
            return values.indexOf(value);
        }
    }
}
