/*
 * Connection logic of one catalog block. A ConnectionRule is one logic table of the catalog, read
 * after the blocks; bind checks it against a block's property layout and gives the connector that
 * CachedShapeBlock asks. Neighbour logic turns a state index into a base index and adds one offset
 * per direction for the code describing that neighbour. Placement logic looks the result up in a
 * flat table over the placement inputs the table uses. Both parts work only while PlasticNames has
 * a session active, that is, while the server runs the same catalog.
 */
package org.solneren.workshop47mc.plastic;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.function.IntUnaryOperator;

final class ConnectionRules {
    /**
     * Ranges of the six placement inputs in resolvePlacement's order: rotation, yaw, side, face,
     * above and sneak. Bit i of a table's placement mask says whether input i is used.
     */
    private static final int[] PLACEMENT_RANGES = {4, 16, 3, 6, 2, 2};
    private static final int MAX_STATES = 65_536;
    private static final int MAX_CODES = 256;

    private final ConnectionRule rule;

    private ConnectionRules(ConnectionRule rule) {
        this.rule = rule;
    }

    /**
     * The table must cover exactly the block's states: for example, properties with 2 and 4 values
     * need a table of 8 states.
     */
    static ConnectionRules bind(ConnectionRule rule, BlockCatalog.BlockType type) throws IOException {
        int states = 1;
        for (BlockCatalog.BlockProperty property : type.properties()) {
            states *= property.values().size();
        }
        BlockCatalog.require(rule.stateCount == states, "таблица логики не подходит блоку " + type.id());
        return new ConnectionRules(rule);
    }

    boolean isActive() {
        return rule.codeCount > 0 && ClientHooks.namesActive;
    }

    boolean isPlacementActive() {
        return rule.placement != null && ClientHooks.namesActive;
    }

    /**
     * neighbourCode gets each direction as an ordinal into class_2350.values() and returns a code
     * below codeCount; read has checked that every sum stays within the block's states.
     */
    int resolve(int stateIndex, IntUnaryOperator neighbourCode) {
        int resolved = rule.base[stateIndex];
        for (int direction = 0; direction < 6; direction++) {
            resolved += rule.offsets[direction * rule.codeCount + neighbourCode.applyAsInt(direction)];
        }
        return resolved;
    }

    // Key of a state index. Any index gives a valid key, so a neighbour of the same group with
    // another property layout is safe.
    int encode(int stateIndex) {
        return stateIndex / rule.keyDivisor % rule.sideCodes.length;
    }

    int fromSide(int key) {
        return rule.sideCodes[key];
    }

    int fromGroup(int key) {
        return rule.groupCodes[key];
    }

    /**
     * Used inputs form a mixed-radix index, the first used input most significant; for example, a
     * mask of rotation and above reads entry rotation * 2 + above. The entry is a state index, or
     * -1 to refuse the placement.
     */
    int resolvePlacement(int rotation, int yaw, int side, int face, int above, int sneak) {
        int[] inputs = {rotation, yaw, side, face, above, sneak};
        int index = 0;
        for (int input = 0; input < inputs.length; input++) {
            if ((rule.placementMask & 1 << input) != 0) {
                index = index * PLACEMENT_RANGES[input] + inputs[input];
            }
        }
        return rule.placement[index];
    }

    /**
     * One logic table. codeCount 0 means the table has no neighbour logic and placementMask 0
     * that it has no placement logic.
     */
    static final class ConnectionRule {
        private final int stateCount;
        private final int codeCount;
        private final int keyDivisor;
        private final int[] sideCodes;
        private final int[] groupCodes;
        private final int[] base;
        private final int[] offsets;
        private final int placementMask;
        private final int[] placement;

        private ConnectionRule(int stateCount, int codeCount, int keyDivisor, int[] sideCodes, int[] groupCodes,
                               int[] base, int[] offsets, int placementMask, int[] placement) {
            this.stateCount = stateCount;
            this.codeCount = codeCount;
            this.keyDivisor = keyDivisor;
            this.sideCodes = sideCodes;
            this.groupCodes = groupCodes;
            this.base = base;
            this.offsets = offsets;
            this.placementMask = placementMask;
            this.placement = placement;
        }

        /**
         * The stream order read here must match the writer field for field: state count, code
         * count, then, when the code count is not 0, key divisor, key count, the side and group
         * codes of every key, the base index of every state and codeCount offsets for each of the
         * six directions; last the placement mask and, when it is not 0, the placement table.
         */
        static ConnectionRule read(DataInputStream in) throws IOException {
            int stateCount = BlockCatalog.checkRange(in.readInt(), 1, MAX_STATES, "число состояний таблицы логики");
            int codeCount = in.readInt();
            // Codes 0, 1 and 2 are fixed by CachedShapeBlock (air, solid face, anything else), so
            // neighbour logic needs at least three.
            BlockCatalog.require(codeCount == 0 || codeCount >= 3 && codeCount <= MAX_CODES, "число кодов соседей вне диапазона");
            int keyDivisor = 1;
            int[] sideCodes = null;
            int[] groupCodes = null;
            int[] base = null;
            int[] offsets = null;
            if (codeCount > 0) {
                keyDivisor = BlockCatalog.checkRange(in.readInt(), 1, MAX_STATES, "делитель ключа");
                int keyCount = BlockCatalog.checkRange(in.readInt(), 1, MAX_STATES, "число ключей");
                sideCodes = readTable(in, keyCount, 0, codeCount - 1, "код соседа");
                groupCodes = readTable(in, keyCount, 0, codeCount - 1, "код группы");
                base = readTable(in, stateCount, 0, stateCount - 1, "базовое состояние");
                offsets = readTable(in, 6 * codeCount, 1 - stateCount, stateCount - 1, "смещение соседа");
                // Every code can reach every direction, so the smallest and largest sums bound
                // what resolve can return; both must stay within the states.
                int low = 0;
                int high = 0;
                for (int direction = 0; direction < 6; direction++) {
                    int min = Integer.MAX_VALUE;
                    int max = Integer.MIN_VALUE;
                    for (int code = 0; code < codeCount; code++) {
                        min = Math.min(min, offsets[direction * codeCount + code]);
                        max = Math.max(max, offsets[direction * codeCount + code]);
                    }
                    low += min;
                    high += max;
                }
                for (int state : base) {
                    BlockCatalog.require(state + low >= 0 && state + high < stateCount, "таблица логики выходит за состояния");
                }
            }
            int placementMask = BlockCatalog.checkRange(in.readInt(), 0, 63, "маска размещения");
            int[] placement = null;
            if (placementMask != 0) {
                int size = 1;
                for (int input = 0; input < PLACEMENT_RANGES.length; input++) {
                    if ((placementMask & 1 << input) != 0) {
                        size *= PLACEMENT_RANGES[input];
                    }
                }
                placement = readTable(in, size, -1, stateCount - 1, "состояние размещения");
            }
            return new ConnectionRule(stateCount, codeCount, keyDivisor, sideCodes, groupCodes, base, offsets, placementMask, placement);
        }

        private static int[] readTable(DataInputStream in, int length, int min, int max, String name) throws IOException {
            int[] values = new int[length];
            for (int i = 0; i < length; i++) {
                values[i] = BlockCatalog.checkRange(in.readInt(), min, max, name);
            }
            return values;
        }
    }
}
