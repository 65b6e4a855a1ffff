/*
 * Checks that GuiPixelSnap picks a scale factor that makes text land on whole physical pixels, and
 * that drawing snapped text leaves the caller's pose unchanged. The host's GUI scale is shared, so
 * it is saved and put back in finally.
 */
package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.minecraft.class_2561;
import net.minecraft.class_332;

class GuiPixelSnapTest {
    @Test
    void snappedTextScaleRoundsToWholePhysicalPixels() {
        var window = TestHost.host().client.method_22683();
        int guiScale = window.method_4495();
        try {
            window.method_4475(3);
            var graphics = new class_332(427, 240);
            var pose = graphics.method_51448();
            // Pose 0.5 at GUI scale 3 is 1.5 physical pixels, drawn as 2.
            pose.scale(0.5f);
            assertEquals(2 / 1.5f, GuiPixelSnap.getSnapScale(graphics), 1e-6);
            // Drawing snapped text leaves the caller's pose as it was.
            GuiPixelSnap.drawSnappedText(graphics, TestHost.host().client.field_1772,
                    class_2561.method_43470("snap").method_30937(), 3, 4, -1, false);
            assertEquals("snap", graphics.texts.getLast());
            assertEquals(0.5f, pose.m00(), 1e-6);
            assertEquals(0f, pose.m20(), 1e-6);

            window.method_4475(1);
            pose.identity().scale(0.25f);
            // 0.25 physical pixel is raised to one whole pixel: 1 / 0.25 = 4.
            assertEquals(4f, GuiPixelSnap.getSnapScale(graphics), 1e-6);
            pose.identity();
            // An identity pose at GUI scale 1 is already one whole pixel, so the factor is 1.
            assertEquals(1f, GuiPixelSnap.getSnapScale(graphics), 1e-6);
            pose.scale(0f);
            // A zero scale gives a factor of 1 instead of dividing by zero.
            assertEquals(1f, GuiPixelSnap.getSnapScale(graphics), 1e-6);
        } finally {
            window.method_4475(guiScale);
        }
    }
}
