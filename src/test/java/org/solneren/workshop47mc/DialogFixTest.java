package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1041;
import net.minecraft.class_11473;
import net.minecraft.class_2561;
import net.minecraft.class_437;
import net.minecraft.class_6367;

import org.junit.jupiter.api.Test;

/** Dialog scaling: DialogFixConfig and DialogFixTarget, called the way the Dialog* mixins call them. */
class DialogFixTest {
    /** A server dialog screen. */
    static final class Dialog extends class_11473<Object> {
        Dialog() {
            super(class_2561.method_43470("dialog"));
        }
    }

    @Test
    void openDialogIsFittedAndDrawnThroughATargetThreeTimesItsSize() {
        var client = TestHost.host().client;
        class_1041 window = client.method_22683();
        Dialog dialog = new Dialog();
        client.method_1507(dialog);
        try {
            assertTrue(DialogFixConfig.isDialogScreenOpen());
            // DialogScreenMixin: the dialog's init gets the fitted size instead of the window's 854x480.
            dialog.method_25423(DialogFixConfig.getScaledWidth(window), DialogFixConfig.getScaledHeight(window));
            assertEquals(641, dialog.field_22789);
            assertEquals(360, dialog.field_22790);
            // DialogMouseMixin: the mouse at the window's bottom edge is at the dialog's.
            assertEquals(360.0, window.method_4502() / DialogFixConfig.computeScale(window), 1.0E-3);

            // DialogGameRendererMixin stores the dialog's size and clears the target before drawing.
            DialogFixConfig.guiWidth = dialog.field_22789;
            DialogFixConfig.guiHeight = dialog.field_22790;
            DialogFixTarget.clearTarget();
            class_6367 target = DialogFixTarget.getTarget();
            assertEquals(1923, target.field_1482);
            assertEquals(1080, target.field_1481);
            DialogFixConfig.guiWidth = 640;
            assertSame(target, DialogFixTarget.getTarget(), "a new size resizes the same target");
            assertEquals(1920, target.field_1482);
            DialogFixTarget.destroyTarget();
            assertNotSame(target, DialogFixTarget.getTarget(), "after the renderer closes a new target is made");
        } finally {
            client.method_1507(null);
            DialogFixTarget.destroyTarget();
        }
        assertFalse(DialogFixConfig.isDialogScreenOpen());
        assertFalse(DialogFixConfig.isDialogScreen(new class_437(class_2561.method_43470("other")) { }));
    }

    @Test
    void theAxisThatLimitsTheScaleIsExactly640Or360() {
        // Window pixels and GUI scale -> the dialog's size.
        int[][] cases = {
            {1600, 900, 3, 641, 360},
            {1600, 1080, 1, 640, 432},
            {1366, 768, 3, 642, 360},
            {1024, 768, 2, 640, 480},
            {1920, 1080, 3, 640, 360},
        };
        for (int[] c : cases) {
            class_1041 window = new class_1041(0L, c[0], c[1]);
            window.method_4475(c[2]);
            String size = c[0] + "x" + c[1] + " at " + c[2];
            assertEquals(c[3], DialogFixConfig.getScaledWidth(window), size);
            assertEquals(c[4], DialogFixConfig.getScaledHeight(window), size);
        }
    }

    /** Whether DialogFixConfig takes a dialog screen as one to fit; also run in a fresh loader. */
    static boolean dialogIsFitted() {
        return DialogFixConfig.isDialogScreen(new Dialog());
    }

    @Test
    void aLoadedDialogFixModTurnsTheFittingOff() throws Exception {
        TestHost.host();
        assertFalse(FabricLoader.getInstance().isModLoaded("dialogfix"));
        assertTrue(dialogIsFitted());
        assertEquals(false, FreshLoader.run(Map.of("workshop47mc.host.mods", "dialogfix"), DialogFixTest.class, "dialogIsFitted"));
        assertEquals(true, FreshLoader.run(Map.of("workshop47mc.host.mods", "sodium"), DialogFixTest.class, "dialogIsFitted"));
    }

    /**
     * The mod, the stand-ins and these tests in a class loader of their own, so Fabric's loader
     * stand-in and the mod's classes start afresh under system properties they read once.
     * Libraries and JUnit are shared with the tests. (Also used by PackKeepingTest and OpsecTest.)
     */
    static final class FreshLoader extends TestHost.FreshLoader {
        private FreshLoader() {
            super(DialogFixConfig.class, FabricLoader.class, DialogFixTest.class);
        }

        /** Runs a static method of a test class as loaded afresh, with the properties set meanwhile. */
        static Object run(Map<String, String> properties, Class<?> type, String name, Object... args) throws Exception {
            Map<String, String> before = new HashMap<>();
            properties.forEach((key, value) -> before.put(key, System.setProperty(key, value)));
            try (FreshLoader loader = new FreshLoader()) {
                Method method = Arrays.stream(loader.loadClass(type.getName()).getDeclaredMethods())
                        .filter(candidate -> candidate.getName().equals(name)).findFirst().orElseThrow();
                method.setAccessible(true);
                return method.invoke(null, args);
            } finally {
                before.forEach((key, value) -> {
                    if (value == null) System.clearProperty(key);
                    else System.setProperty(key, value);
                });
            }
        }
    }
}
