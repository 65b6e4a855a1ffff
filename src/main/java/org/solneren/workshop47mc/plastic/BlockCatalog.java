/*
 * Reads a gzip-compressed binary block catalog from a file or a byte array and builds an immutable
 * record of shared cuboid forms, block entries, connection logic tables and creative tabs. Any
 * structural or range violation is rejected with an IOException. parse reads the sections in a
 * fixed order: magic and declared catalog hash, forms, blocks, logic tables, tabs, and then it
 * requires the end of the stream. Blocks must come in index order with contiguous raw IDs, and
 * their property tables must hash, through computeCatalogHash, to the declared catalog hash.
 * readBlock shares equal property and model records through pools that parse passes in.
 */
package org.solneren.workshop47mc.plastic;

import com.google.gson.stream.JsonWriter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import net.minecraft.class_2960;

/**
 * hash is the declared catalog hash read from the stream, while fileHash is the SHA-256 of the
 * compressed bytes; stateCount is the sum of the state counts of all blocks.
 */
record BlockCatalog(String hash, double[][] cubes, List<BlockEntry> blocks, int stateCount,
                           List<ConnectionRules.ConnectionRule> logicTables, List<CreativeTab> tabs, String fileHash) {
    private static final int FILE_MAGIC = 0x504C4303;
    /**
     * Limits the compressed size; CatalogDownloader also uses it to cap downloads and cached
     * files, while decompressed size is bounded only by the count limits below.
     */
    static final int MAX_FILE_SIZE = 16 * 1024 * 1024;
    private static final int MAX_FORMS = 100_000;
    private static final int MAX_RAW_ID = 1_000_000;
    /**
     * Total state budget shared by all blocks; parse hands each block only what earlier blocks
     * left over.
     */
    private static final int MAX_TOTAL_STATES = 1_500_000;
    private static final int MAX_BLOCKS = 60_000;
    private static final int MAX_PROPERTIES = 16;
    private static final int MAX_PROPERTY_VALUES = 1024;
    private static final int MAX_LOGIC_TABLES = 60_000;
    private static final int MAX_TABS = 1024;
    private static final Pattern NAME_PATTERN = Pattern.compile("[a-z0-9_]+");
    /**
     * Allow-list that readBlock checks the behavior string against; any other value fails the
     * parse.
     */
    private static final Set<String> BEHAVIOR_NAMES = Set.of("", "waterlogged", "stairs", "slab", "door", "trapdoor", "fence", "fence_gate", "wall", "pane", "pillar", "carpet", "button", "pressure_plate", "lantern", "leaves", "glass");
    /**
     * Hash of an empty block list, which serializes to the JSON text "[]".
     */
    static final String EMPTY_HASH = computeCatalogHash(List.of());

    static BlockCatalog load(Path file) throws IOException {
        // The size is checked before readAllBytes so an oversized file is never read into memory.
        require(Files.size(file) <= MAX_FILE_SIZE, "файл слишком большой");
        return parse(Files.readAllBytes(file));
    }

    static BlockCatalog parse(byte[] bytes) throws IOException {
        // Repeated here because callers can pass bytes directly without going through load.
        require(bytes.length <= MAX_FILE_SIZE, "файл слишком большой");
        // Hashes the raw compressed bytes, not the decompressed content; getFileHash returns this
        // value.
        String fileHash = HexFormat.of().formatHex(newSha256().digest(bytes));
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes))))) {
            require(in.readInt() == FILE_MAGIC, "неизвестный формат каталога Plastic");
            // 32 raw bytes become 64 lowercase hex characters, the same form that HexFormat
            // produces in computeCatalogHash.
            String catalogHash = HexFormat.of().formatHex(in.readNBytes(32));
            double[][] cubes = readCubes(in);
            int blockCount = checkRange(in.readInt(), 0, MAX_BLOCKS, "число блоков");
            int stateTotal = 0;
            List<BlockEntry> blocks = new ArrayList<>(blockCount);
            // Both pools live for one parse, so blocks with equal property definitions or models
            // end up sharing a single instance.
            Map<BlockProperty, BlockProperty> properties = new HashMap<>();
            Map<BlockModel, BlockModel> models = new HashMap<>();
            BlockEntry previous = null;
            for (int i = 0; i < blockCount; i++) {
                // Each block may only use what is left of the total state budget
                BlockEntry block = readBlock(in, cubes.length, MAX_TOTAL_STATES - stateTotal, properties, models);
                // Block i must carry exactly indexToId(i); for example index 37 is "11" in base
                // 36, so its id is p47assets:b0011.
                require(block.getType().id().equals(indexToId(i)), "нейтральный ключ блока");
                if (previous != null) {
                    // Strictly increasing string order also rejects duplicate ids; with
                    // fixed-width padding it agrees with index order.
                    require(previous.getType().id().toString().compareTo(block.getType().id().toString()) < 0, "порядок ID блоков");
                    // Raw IDs must be contiguous: if the previous block has raw ID 10 and state
                    // raw ID 100 with 4 states, the next block needs raw ID 11 and state raw ID
                    // 104, and its item raw ID must likewise be one above the previous one.
                    require(previous.getBlockRawId() + 1 == block.getBlockRawId()
                                    && previous.getItemRawId() + 1 == block.getItemRawId()
                                    && previous.getStateRawId() + previous.getStateCount() == block.getStateRawId(),
                            "порядок raw ID");
                }
                // Running total that becomes stateCount and shrinks the budget for the next block.
                stateTotal += block.getStateCount();
                blocks.add(block);
                previous = block;
            }
            int tableCount = checkRange(in.readInt(), 0, MAX_LOGIC_TABLES, "число таблиц логики");
            List<ConnectionRules.ConnectionRule> tables = new ArrayList<>(tableCount);
            for (int i = 0; i < tableCount; i++) {
                tables.add(ConnectionRules.ConnectionRule.read(in));
            }
            for (BlockEntry block : blocks) {
                // Index -1 means no table; this check is done here because the tables are read
                // only after all blocks, and readBlock can only bound the index by
                // MAX_LOGIC_TABLES.
                require(block.getLogicTableIndex() >= -1 && block.getLogicTableIndex() < tableCount, "индекс таблицы логики");
                if (block.getLogicTableIndex() >= 0) {
                    ConnectionRules.bind(tables.get(block.getLogicTableIndex()), block.getType());
                }
            }
            int tabCount = checkRange(in.readInt(), 0, MAX_TABS, "число вкладок");
            List<CreativeTab> tabs = new ArrayList<>(tabCount);
            for (int i = 0; i < tabCount; i++) {
                class_2960 tabId = readId(in);
                // A tab id must either have method_12836 equal to "minecraft" or be exactly
                // p47assets:t followed by its position, so the third tab has to be p47assets:t2.
                require(tabId.method_12836().equals("minecraft")
                                || tabId.equals(class_2960.method_60655("p47assets", "t" + i)),
                        "ключ вкладки");
                // iconBlock and the item entries are indices into blocks; with zero blocks the
                // range 0..-1 is empty, so any tab makes the parse fail.
                int iconBlock = checkRange(in.readInt(), 0, blockCount - 1, "иконка вкладки");
                // A tab needs at least one item and at most as many items as there are blocks.
                int items = checkRange(in.readInt(), 1, blockCount, "число предметов вкладки");
                int[] itemIds = new int[items];
                for (int j = 0; j < itemIds.length; j++) {
                    itemIds[j] = checkRange(in.readInt(), 0, blockCount - 1, "предмет вкладки");
                }
                tabs.add(new CreativeTab(tabId, iconBlock, itemIds));
            }
            // Any byte after the last tab makes the catalog invalid.
            require(in.read() == -1, "лишние данные после каталога");
            // Recomputes the hash from the parsed ids and property tables, so a change to any
            // name, value or order no longer matches the declared hash.
            require(computeCatalogHash(blocks.stream().map(BlockEntry::getType).toList()).equals(catalogHash),
                    "catalogHash не совпадает с таблицей свойств");
            return new BlockCatalog(catalogHash, cubes, blocks, stateTotal, List.copyOf(tables), List.copyOf(tabs), fileHash);
        }
    }

    // Neutral block key: "b" followed by the index in base 36, padded to four digits
    static class_2960 indexToId(int index) {
        // MAX_BLOCKS (60,000) fits in four base-36 digits (up to 1,679,615), so the padding count
        // never goes negative for indices the parser accepts.
        String value = Integer.toString(index, 36);
        return class_2960.method_60655("p47assets", "b" + "0".repeat(4 - value.length()) + value);
    }

    private static double[][] readCubes(DataInputStream in) throws IOException {
        double[][] cubes = new double[checkRange(in.readInt(), 0, MAX_FORMS, "число форм")][];
        // Caps the total number of cuboids across all forms at 1,000,000, in addition to the 1024
        // limit per form.
        int remaining = 1_000_000;
        for (int i = 0; i < cubes.length; i++) {
            int count = checkRange(in.readInt(), 0, Math.min(remaining, 1024), "число кубоидов");
            remaining -= count;
            // Six doubles per cuboid: three minimum coordinates followed by the three matching
            // maximum coordinates, as the bounds check below compares them.
            double[] values = new double[count * 6];
            for (int offset = 0; offset < values.length; offset += 6) {
                for (int coordinate = 0; coordinate < 6; coordinate++) {
                    double value = in.readDouble();
                    // Each coordinate must be finite and lie within [-64, 64].
                    require(Double.isFinite(value) && Math.abs(value) <= 64.0D, "координата кубоида");
                    values[offset + coordinate] = value;
                }
                // Minimum must not exceed maximum on each axis; equal values are allowed, so flat
                // cuboids pass.
                require(values[offset] <= values[offset + 3] && values[offset + 1] <= values[offset + 4]
                        && values[offset + 2] <= values[offset + 5], "границы кубоида");
            }
            cubes[i] = values;
        }
        return cubes;
    }

    /**
     * stateBudget is the remaining total budget and formCount bounds the form indices; the stream
     * order read here must match the writer field for field.
     */
    private static BlockEntry readBlock(DataInputStream in, int formCount, int stateBudget, Map<BlockProperty, BlockProperty> propertyPool, Map<BlockModel, BlockModel> modelPool) throws IOException {
        class_2960 id = readId(in);
        // Block ids whose method_12836 is "minecraft" are refused.
        require(!id.method_12836().equals("minecraft"), "зарезервированный namespace minecraft");
        int blockRawId = checkRange(in.readInt(), 1, MAX_RAW_ID, "raw ID блока");
        int stateRawId = checkRange(in.readInt(), 1, 2_000_000, "raw ID состояния");
        int itemRawId = checkRange(in.readInt(), 1, MAX_RAW_ID, "raw ID предмета");
        int propertyCount = checkRange(in.readUnsignedByte(), 0, MAX_PROPERTIES, "число свойств");
        List<BlockProperty> properties = new ArrayList<>(propertyCount);
        // Product of the value counts of all properties; for example, properties with 2 and 4
        // values give 8 states, and a block with no properties has 1.
        int availableStates = 1;
        String previousPropertyName = "";
        for (int i = 0; i < propertyCount; i++) {
            String propertyName = in.readUTF();
            // Names must be strictly ascending; starting from the empty string works because a
            // valid name always has at least one character.
            require(isValidName(propertyName) && previousPropertyName.compareTo(propertyName) < 0, "имя или порядок свойства");
            previousPropertyName = propertyName;
            // Every property needs at least two values.
            int valueCount = checkRange(in.readUnsignedShort(), 2, MAX_PROPERTY_VALUES, "число значений свойства");
            // Checked before multiplying so the product cannot overflow
            require(availableStates <= Math.min(stateBudget, 65_536) / valueCount, "слишком много состояний");
            // The cap is the smaller of the remaining budget and 65,536; for example, with 8
            // states and 1024 values, 8 <= 65536 / 1024 = 64 passes and the product becomes 8192.
            // Floor division keeps the test exact.
            availableStates *= valueCount;
            List<String> values = new ArrayList<>(valueCount);
            Set<String> seenValues = new HashSet<>();
            for (int j = 0; j < valueCount; j++) {
                String value = in.readUTF();
                require(isValidName(value) && seenValues.add(value), "значение свойства");
                values.add(value);
            }
            // The pool returns the first equal property seen, so identical definitions share one
            // instance.
            properties.add(propertyPool.computeIfAbsent(new BlockProperty(propertyName, List.copyOf(values)), property -> property));
        }
        // Still needed when there are no properties: the single state is refused if the budget
        // left is 0.
        require(availableStates <= stateBudget, "слишком много состояний");
        // defaultState is a state index, so it must lie in 0..availableStates-1.
        int defaultState = checkRange(in.readInt(), 0, availableStates - 1, "состояние по умолчанию");
        String behavior = in.readUTF();
        String shape = in.readUTF();
        String variant = in.readUTF();
        // shape and variant may each be empty or a valid name.
        require(BEHAVIOR_NAMES.contains(behavior) && (shape.isEmpty() || isValidName(shape)) && (variant.isEmpty() || isValidName(variant)),
                "поведение блока");
        int renderLayer = checkRange(in.readUnsignedByte(), 0, 2, "слой рендера");
        // Only values up to KNOWN_FLAGS are accepted, so only the low four bits can be set.
        int flags = checkRange(in.readUnsignedByte(), 0, BlockEntry.KNOWN_FLAGS, "флаги блока");
        float light = checkFinite(in.readFloat());
        float opacity = checkFinite(in.readFloat());
        // Java evaluates arguments left to right, so the two floats and then the five ids top,
        // bottom, side, front and back are read in stream order.
        BlockModel model = new BlockModel(checkFinite(in.readFloat()), checkFinite(in.readFloat()),
                readId(in), readId(in), readId(in), readId(in), readId(in));
        // Only the global limit is checked here; parse checks the index against the real table
        // count afterwards.
        int logicTable = checkRange(in.readInt(), -1, MAX_LOGIC_TABLES, "индекс таблицы логики");
        int formGroup = checkRange(in.readInt(), -1, 60_000, "группа блока");
        // Each state has three form indices and two light bytes; getStateCount later derives the
        // state count from the length of lightData.
        int[] shapeIds = new int[availableStates * 3];
        byte[] lightData = new byte[availableStates * 2];
        for (int state = 0; state < availableStates; state++) {
            for (int index = 0; index < 3; index++) {
                shapeIds[state * 3 + index] = checkRange(in.readInt(), 0, formCount - 1, "индекс формы");
            }
            // The first light byte of a state must be in 0..31 and the second in 0..15.
            lightData[state * 2] = (byte) checkRange(in.readUnsignedByte(), 0, 31, "свечение");
            lightData[state * 2 + 1] = (byte) checkRange(in.readUnsignedByte(), 0, 15, "поглощение света");
        }
        return new BlockEntry(new BlockType(id, List.copyOf(properties)), blockRawId, stateRawId, itemRawId,
                defaultState, behavior, shape, variant, renderLayer, flags, light, opacity,
                modelPool.computeIfAbsent(model, value -> value), logicTable, formGroup, shapeIds, lightData);
    }

    // SHA-256 of the block/property table serialized as nested JSON arrays
    static String computeCatalogHash(Iterable<BlockType> blocks) {
        // JsonWriter writes compact JSON with no whitespace, so one block p47assets:b0000 with a
        // property facing [north, south] is hashed as
        // [["p47assets:b0000",[["facing",["north","south"]]]]].
        MessageDigest digest = newSha256();
        try (JsonWriter json = new JsonWriter(new OutputStreamWriter(new DigestOutputStream(OutputStream.nullOutputStream(), digest), StandardCharsets.UTF_8))) {
            json.beginArray();
            for (BlockType block : blocks) {
                json.beginArray().value(block.id().toString()).beginArray();
                for (BlockProperty property : block.properties()) {
                    json.beginArray().value(property.name()).beginArray();
                    for (String value : property.values()) {
                        json.value(value);
                    }
                    json.endArray().endArray();
                }
                json.endArray().endArray();
            }
            json.endArray();
        } catch (IOException exception) {
            // The writer feeds only a digest and a null stream, so an IOException is not expected
            // here.
            throw new AssertionError(exception);
        }
        // The digest is read only after try-with-resources has closed the writer, which flushes
        // the buffered characters into it.
        return HexFormat.of().formatHex(digest.digest());
    }

    static MessageDigest newSha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }

    private static class_2960 readId(DataInputStream in) throws IOException {
        String value = in.readUTF();
        class_2960 id = class_2960.method_12829(value);
        // The parsed id must print back to exactly the input string, which rejects input that
        // parses to a different form; it must also be no longer than 512 characters.
        require(id != null && id.toString().equals(value) && value.length() <= 512, "недопустимый ID");
        return id;
    }

    private static boolean isValidName(String value) {
        // Accepts 1 to 128 characters drawn from lowercase letters, digits and underscore.
        return value.length() <= 128 && NAME_PATTERN.matcher(value).matches();
    }

    static int checkRange(int value, int min, int max, String name) throws IOException {
        require(value >= min && value <= max, name + " вне диапазона");
        return value;
    }

    private static float checkFinite(float value) throws IOException {
        require(Float.isFinite(value), "некорректное число");
        return value;
    }

    static void require(boolean value, String message) throws IOException {
        // Every validation failure becomes an IOException carrying the given message, so callers
        // handle bad data the same way as read errors.
        if (!value) throw new IOException(message);
    }

    public String getHash() {
        return this.hash;
    }

    public double[][] getCubes() {
        return this.cubes;
    }

    public List<BlockEntry> getBlocks() {
        return this.blocks;
    }

    public int getStateCount() {
        return this.stateCount;
    }

    public List<ConnectionRules.ConnectionRule> getLogicTables() {
        return this.logicTables;
    }

    public List<CreativeTab> getTabs() {
        return this.tabs;
    }

    public String getFileHash() {
        return this.fileHash;
    }

    record BlockProperty(String name, List<String> values) {
    }

    record BlockType(class_2960 id, List<BlockProperty> properties) {
    }

    record BlockEntry(BlockType type, int blockRawId, int stateRawId, int itemRawId, int defaultState,
                             String behavior, String shapeName, String variantName, int renderLayer, int flags,
                             float lightEmission, float lightOpacity, BlockModel model, int logicTableIndex,
                             int formGroup, int[] shapeIndices, byte[] lightData) {
        static final int KNOWN_FLAGS = 15;

        int getStateCount() {
            // Two light bytes per state, so halving the array length gives the state count that
            // parse uses for budgeting and raw-ID contiguity.
            return this.lightData.length / 2;
        }

        public BlockType getType() {
            return this.type;
        }

        public int getBlockRawId() {
            return this.blockRawId;
        }

        public int getStateRawId() {
            return this.stateRawId;
        }

        public int getItemRawId() {
            return this.itemRawId;
        }

        public int getDefaultState() {
            return this.defaultState;
        }

        public String getBehavior() {
            return this.behavior;
        }

        public String getShapeName() {
            return this.shapeName;
        }

        public String getVariantName() {
            return this.variantName;
        }

        public int getRenderLayer() {
            return this.renderLayer;
        }

        public int getFlags() {
            return this.flags;
        }

        public float getLightEmission() {
            return this.lightEmission;
        }

        public float getLightOpacity() {
            return this.lightOpacity;
        }

        public BlockModel getModel() {
            return this.model;
        }

        public int getLogicTableIndex() {
            return this.logicTableIndex;
        }

        public int getFormGroup() {
            return this.formGroup;
        }

        public int[] getShapeIndices() {
            return this.shapeIndices;
        }

        public byte[] getLightData() {
            return this.lightData;
        }
    }

    record BlockModel(float rx, float ry, class_2960 top, class_2960 bottom, class_2960 side,
                             class_2960 front, class_2960 back) {
    }

    /**
     * items and iconBlock are indices into the catalog's block list.
     */
    record CreativeTab(class_2960 id, int iconBlock, int[] items) {
    }
}
