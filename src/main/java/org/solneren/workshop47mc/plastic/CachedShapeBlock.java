/*
 * Builds blocks whose shapes, flag bytes and connection behaviour all come from flat per-state
 * tables. Each state maps to one mixed-radix index over the property array, and every lookup uses
 * that index: three entries in shapeIndices, two in lightData, and the inverse lookup in
 * stateTable. ShapeCache builds the box geometry lazily and stores it. ConnectionRules, when
 * present and active, rewrites a state's index from codes that describe its six neighbours. create
 * has to be the entry point, because it supplies the properties through a thread-local before the
 * super constructor runs.
 */
package org.solneren.workshop47mc.plastic;

import com.google.common.collect.ImmutableList;

import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.class_10225;
import net.minecraft.class_1750;
import net.minecraft.class_1922;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_247;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2769;
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_3612;
import net.minecraft.class_3726;
import net.minecraft.class_3737;
import net.minecraft.class_4538;
import net.minecraft.class_4970;
import net.minecraft.class_5819;

class CachedShapeBlock extends class_2248 {
    // Properties handed to the state manager while the super constructor builds it.
    private static final ThreadLocal<class_2769<?>[]> pendingProperties = new ThreadLocal<>();

    private final class_2769<?>[] properties;
    private final int[] shapeIndices;
    private final byte[] lightData;
    private final ShapeCache cache;
    private final ConnectionRules connector;
    private final int connectionGroup;
    private final class_2680[] stateTable;

    /**
     * A behaviour of "waterlogged" selects the subclass; the finally block clears the thread-local
     * even when construction throws.
     */
    static CachedShapeBlock create(class_4970.class_2251 settings, class_2769<?>[] properties, BlockCatalog.BlockEntry definition, ShapeCache cache, ConnectionRules connector) {
        pendingProperties.set(properties);
        try {
            return definition.getBehavior().equals("waterlogged")
                    ? new WaterloggedShapeBlock(settings, properties, definition, cache, connector)
                    : new CachedShapeBlock(settings, properties, definition, cache, connector);
        } finally {
            pendingProperties.remove();
        }
    }

    private CachedShapeBlock(class_4970.class_2251 settings, class_2769<?>[] properties, BlockCatalog.BlockEntry definition, ShapeCache cache, ConnectionRules connector) {
        super(settings);
        // The thread-local is only needed while super(settings) runs; after that the properties
        // live in the field.
        pendingProperties.remove();
        this.properties = properties;
        this.shapeIndices = definition.getShapeIndices();
        this.lightData = definition.getLightData();
        this.cache = cache;
        this.connector = connector;
        this.connectionGroup = definition.getFormGroup();
        // stateTable is the inverse of stateIndex: it is filled from every possible state so that
        // a resolved index maps back to a state object.
        ImmutableList<class_2680> possibleStates = method_9595().method_11662();
        this.stateTable = new class_2680[possibleStates.size()];
        for (class_2680 state : possibleStates) {
            this.stateTable[stateIndex(properties, state)] = state;
        }
    }

    /**
     * Returns the original state object when the connector is missing or inactive, or when it
     * resolves to the same index. This lets callers compare states by identity.
     */
    private class_2680 connect(class_2680 state, class_4538 level, class_2338 pos) {
        if (connector == null || !connector.isActive()) {
            return state;
        }
        int index = stateIndex(properties, state);
        // The connector passes each direction as an ordinal into class_2350.values().
        int resolved = connector.resolve(index, direction -> neighborConnection(level, pos, class_2350.values()[direction]));
        return resolved == index ? state : stateTable[resolved];
    }

    /**
     * Produces a per-direction code. A neighbour of this same block gives fromSide of its encoded
     * index. A neighbour in the same non-negative connection group gives fromGroup of its index,
     * computed with that block's own property layout. Otherwise the result is 0 when method_26215
     * holds, 1 when the neighbour's face reports true, and 2 in all other cases.
     */
    private int neighborConnection(class_4538 level, class_2338 pos, class_2350 direction) {
        class_2338 neighborPos = pos.method_10093(direction);
        class_2680 neighborState = level.method_8320(neighborPos);
        // This check comes first, so a block of this type in its own group always goes through
        // fromSide.
        if (neighborState.method_26204() == this) {
            return connector.fromSide(connector.encode(stateIndex(properties, neighborState)));
        }
        if (connectionGroup >= 0 && neighborState.method_26204() instanceof CachedShapeBlock other && other.connectionGroup == connectionGroup) {
            return connector.fromGroup(connector.encode(stateIndex(other.properties, neighborState)));
        }
        if (neighborState.method_26215()) {
            return 0;
        }
        // The opposite direction is passed because the neighbour's face that points back toward
        // pos is the one tested.
        return neighborState.method_26206(level, neighborPos, direction.method_10153()) ? 1 : 2;
    }

    @Override
    protected class_2680 method_9559(class_2680 state, class_4538 level, class_10225 tickAccess, class_2338 pos, class_2350 direction, class_2338 neighborPos, class_2680 neighborState, class_5819 random) {
        // Every neighbour change triggers a full recompute over all directions; the specific
        // direction and neighbour arguments are ignored.
        return connect(state, level, pos);
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // Reads the thread-local because this runs inside super(settings), before the properties
        // field is assigned.
        builder.method_11667(pendingProperties.get());
    }

    // Mixed-radix index of a state over the given properties.
    static int stateIndex(class_2769<?>[] properties, class_2680 state) {
        int index = 0;
        for (class_2769<?> property : properties) {
            index = index * property.method_11898().size() + valueIndex(property, state);
        }
        return index;
    }

    /**
     * The generic helper captures the wildcard type, so the value read from the state and the
     * property's index lookup share one T.
     */
    private static <T extends Comparable<T>> int valueIndex(class_2769<T> property, class_2680 state) {
        return property.method_64218(state.method_11654(property));
    }

    @Override
    protected class_265 method_9549(class_2680 state, class_1922 getter, class_2338 pos, class_3726 context) {
        // shapeIndices holds three shape slots per state; this method reads slot 0 and the next
        // two methods read slots 1 and 2.
        return cache.shapeAt(shapeIndices[stateIndex(properties, state) * 3]);
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 getter, class_2338 pos, class_3726 context) {
        return cache.shapeAt(shapeIndices[stateIndex(properties, state) * 3 + 1]);
    }

    @Override
    protected class_265 method_9571(class_2680 state) {
        return cache.shapeAt(shapeIndices[stateIndex(properties, state) * 3 + 2]);
    }

    @Override
    protected boolean method_9579(class_2680 state) {
        // lightData holds two bytes per state. Byte 0 contributes bit 0x10, and that bit counts
        // only while the state's fluid satisfies method_15769.
        return (lightData[stateIndex(properties, state) * 2] & 0x10) != 0 && state.method_26227().method_15769();
    }

    @Override
    protected int method_9505(class_2680 state) {
        // The byte widens with its sign, so stored values above 127 come back negative.
        return lightData[stateIndex(properties, state) * 2 + 1];
    }

    @Override
    public class_2680 method_9605(class_1750 context) {
        if (connector != null && connector.isPlacementActive()) {
            int rotation = context.method_8042().method_10161();
            // The mask keeps the result in 0..15 even for negative values; for example, -4 & 15 =
            // 12. The yaw is 0 when method_8036 is null.
            int yaw = context.method_8036() == null ? 0 : class_3532.method_15375(context.method_8044() * 16.0F / 360.0F + 0.5F) & 15;
            class_2350 side = context.method_7715();
            // The two named faces map to 0 and 2; every other face maps to 1.
            int sideIndex = side == class_2350.field_11036 ? 0
                    : side == class_2350.field_11033 ? 2
                    : 1;
            // The value is 1 when the hit point lies more than half a block above the block
            // position's y.
            int above = context.method_17698().field_1351 - context.method_8037().method_10264() > 0.5 ? 1 : 0;
            int index = connector.resolvePlacement(rotation, yaw, sideIndex, context.method_8038().method_10146(), above, context.method_8046() ? 1 : 0);
            // A negative index from resolvePlacement refuses placement by returning null.
            return index < 0 ? null : connect(stateTable[index], context.method_8045(), context.method_8037());
        }
        return connect(stateForPlacement(context), context.method_8045(), context.method_8037());
    }

    /**
     * Uses field_12525 from the clicked side when the default state has it; otherwise it sets
     * field_12481 to the opposite of method_8042's direction.
     */
    private class_2680 stateForPlacement(class_1750 context) {
        return method_9564().method_28498(class_2741.field_12525)
                ? method_9564().method_11657(class_2741.field_12525, context.method_8038())
                : method_9564().method_47968(class_2741.field_12481, context.method_8042().method_10153());
    }

    private static final class WaterloggedShapeBlock extends CachedShapeBlock implements class_3737 {
        private WaterloggedShapeBlock(class_4970.class_2251 settings, class_2769<?>[] properties, BlockCatalog.BlockEntry definition, ShapeCache cache, ConnectionRules connector) {
            super(settings, properties, definition, cache, connector);
        }

        @Override
        public class_2680 method_9605(class_1750 context) {
            class_2680 state = super.method_9605(context);
            // A null result from placement passes through; otherwise field_12508 is set to true
            // only when the fluid at the position is field_15910.
            return state == null ? null : state.method_11657(
                    class_2741.field_12508,
                    context.method_8045().method_8316(context.method_8037()).method_15772() == class_3612.field_15910
            );
        }

        @Override
        protected class_3610 method_9545(class_2680 state) {
            return state.method_11654(class_2741.field_12508)
                    ? class_3612.field_15910.method_15729(false)
                    : super.method_9545(state);
        }

        @Override
        protected class_2680 method_9559(class_2680 state, class_4538 level, class_10225 tickAccess, class_2338 pos, class_2350 direction, class_2338 neighborPos, class_2680 neighborState, class_5819 random) {
            // The fluid tick is scheduled before the connection recompute, using field_15910's own
            // delay for this level.
            if (state.method_11654(class_2741.field_12508)) {
                tickAccess.method_64312(pos, class_3612.field_15910, class_3612.field_15910.method_15789(level));
            }
            return super.method_9559(state, level, tickAccess, pos, direction, neighborPos, neighborState, random);
        }
    }

    static final class ShapeCache {
        /**
         * Each entry holds boxes as consecutive groups of six coordinates; an empty entry yields
         * only the starting shape from method_1073.
         */
        private final double[][] boxes;
        private final AtomicReferenceArray<class_265> cachedShapes;

        ShapeCache(double[][] boxes) {
            this.boxes = boxes;
            this.cachedShapes = new AtomicReferenceArray<>(boxes.length);
        }

        class_265 shapeAt(int index) {
            class_265 shape = cachedShapes.get(index);
            if (shape != null) {
                return shape;
            }
            class_265 combined = class_259.method_1073();
            double[] coords = boxes[index];
            for (int offset = 0; offset < coords.length; offset += 6) {
                combined = class_259.method_1082(combined, class_259.method_1081(
                        coords[offset], coords[offset + 1], coords[offset + 2],
                        coords[offset + 3], coords[offset + 4], coords[offset + 5]
                ), class_247.field_1366);
            }
            class_265 result = combined.method_1097();
            // When two threads build the same shape at once, compareAndSet keeps the first stored
            // result, and both callers get that instance.
            return cachedShapes.compareAndSet(index, null, result) ? result : cachedShapes.get(index);
        }
    }
}
