/*
 * Slab block whose state properties are supplied at creation and whose shape and flag methods read
 * per-state tables from a BlockCatalog.BlockEntry, located through CachedShapeBlock.stateIndex. It
 * must be built through create so that the properties reach method_9515 while the super
 * constructor runs. Placement defers to the superclass and then adjusts one property.
 */
package org.solneren.workshop47mc.plastic;

import java.util.Arrays;
import java.util.List;

import net.minecraft.class_1750;
import net.minecraft.class_1922;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2482;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2769;
import net.minecraft.class_2771;
import net.minecraft.class_3726;
import net.minecraft.class_4970;

final class PlasticSlabBlock extends class_2482 {
    // The state builder runs inside the super constructor, so the properties are handed over through this
    private static final ThreadLocal<class_2769<?>[]> PROPERTIES_HOLDER = new ThreadLocal<>();

    private final class_2769<?>[] properties;
    private final int[] shapeIndices;
    private final byte[] flags;
    private final CachedShapeBlock.ShapeCache shapes;

    /**
     * True only when both class_2741.field_12485 and class_2741.field_12508 are among the given
     * properties.
     */
    static boolean supportsProperties(class_2769<?>[] properties) {
        List<class_2769<?>> names = Arrays.asList(properties);
        return names.contains(class_2741.field_12485) && names.contains(class_2741.field_12508);
    }

    static PlasticSlabBlock create(class_4970.class_2251 settings, class_2769<?>[] properties,
            BlockCatalog.BlockEntry entry, CachedShapeBlock.ShapeCache shapes) {
        PROPERTIES_HOLDER.set(properties);
        try {
            return new PlasticSlabBlock(settings, properties, entry, shapes);
        } finally {
            // Cleared even if construction throws, so no properties stay on the thread.
            PROPERTIES_HOLDER.remove();
        }
    }

    private PlasticSlabBlock(class_4970.class_2251 settings, class_2769<?>[] properties, BlockCatalog.BlockEntry entry,
            CachedShapeBlock.ShapeCache shapes) {
        super(settings);
        PROPERTIES_HOLDER.remove();
        this.properties = properties;
        // Holds three indices per state: for state index 2, method_9549 reads slot 6, method_9530
        // slot 7 and method_9571 slot 8.
        this.shapeIndices = entry.getShapeIndices();
        // Holds two bytes per state: the first carries the 0x10 bit read by method_9579, and
        // method_9505 returns the second.
        this.flags = entry.getLightData();
        this.shapes = shapes;
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // This runs before the instance fields are assigned, so the properties come from the
        // thread-local that create set.
        builder.method_11667(PROPERTIES_HOLDER.get());
    }

    @Override
    protected class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return shapes.shapeAt(shapeIndices[CachedShapeBlock.stateIndex(properties, state) * 3]);
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return shapes.shapeAt(shapeIndices[CachedShapeBlock.stateIndex(properties, state) * 3 + 1]);
    }

    @Override
    protected class_265 method_9571(class_2680 state) {
        return shapes.shapeAt(shapeIndices[CachedShapeBlock.stateIndex(properties, state) * 3 + 2]);
    }

    @Override
    protected boolean method_9579(class_2680 state) {
        return (flags[CachedShapeBlock.stateIndex(properties, state) * 2] & 0x10) != 0
                && state.method_26227().method_15769();
    }

    @Override
    protected int method_9505(class_2680 state) {
        return flags[CachedShapeBlock.stateIndex(properties, state) * 2 + 1];
    }

    @Override
    public class_2680 method_9605(class_1750 context) {
        class_2680 state = super.method_9605(context);
        // A null result, or one whose field_11501 is class_2771.field_12682, is returned exactly
        // as the superclass built it.
        if (state == null || state.method_11654(field_11501) == class_2771.field_12682) return state;
        if (state.method_28498(class_2741.field_12525)) {
            // States without field_12525 instead get field_12481 from
            // context.method_8042().method_10153() through method_47968.
            return state.method_11657(class_2741.field_12525, context.method_8038());
        }
        return state.method_47968(class_2741.field_12481, context.method_8042().method_10153());
    }
}
