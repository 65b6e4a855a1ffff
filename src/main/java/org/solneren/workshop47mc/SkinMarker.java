/*
 * Recognises skins tagged by three exact pixel colours at the start of the top row of a 64x32
 * image. It caches per-texture answers for the current resource manager and builds a shared arm
 * model for such skins once.
 */
package org.solneren.workshop47mc;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_10034;
import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_5603;
import net.minecraft.class_5605;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_572;

public final class SkinMarker {
	private static final int[] markerColors = {0xFFFF0000, 0xFF4C4253, 0xFF01004B};
	private static final float armInflate = 0.3F;

	private static final Map<class_2960, Boolean> markerCache = new ConcurrentHashMap<>();
	private static volatile class_3300 resourceManager;
	private static class_572<class_10034> legacyArmModel;

	private SkinMarker() {
	}

	/**
	 * Pixels (0,0), (1,0) and (2,0) must equal markerColors in order; the first mismatch returns
	 * false.
	 */
	public static boolean isMarked(class_1011 image) {
		if (image == null || image.method_4307() != 64 || image.method_4323() != 32) {
			return false;
		}
		for (int i = 0; i < markerColors.length; i++) {
			if (image.method_61940(i, 0) != markerColors[i]) {
				return false;
			}
		}
		return true;
	}

	// Clears the marker pixels to transparent.
	public static void clearMarker(class_1011 image) {
		if (!isMarked(image)) {
			return;
		}
		for (int i = 0; i < markerColors.length; i++) {
			image.method_61941(i, 0, 0);
		}
	}

	public static boolean isMarkedSkin(class_2960 texture) {
		if (texture == null) {
			return false;
		}
		class_3300 current = class_310.method_1551().method_1478();
		// The cache is emptied whenever the client's resource manager is a different instance, so
		// answers from older resources are not reused.
		if (current != resourceManager) {
			markerCache.clear();
			resourceManager = current;
		}
		// Missing resources and read or decode failures are cached as false, so they are not
		// retried until the manager changes. The stream and image are closed by
		// try-with-resources.
		return markerCache.computeIfAbsent(texture, id -> {
			Optional<class_3298> resource = current.method_14486(id);
			if (resource.isEmpty()) {
				return false;
			}
			try (InputStream stream = resource.get().method_14482(); class_1011 image = class_1011.method_4309(stream)) {
				return isMarked(image);
			} catch (Exception exception) {
				return false;
			}
		});
	}

	// Arm model for 64x32 skins, built once: both arms inflated by armInflate, only body and arms kept.
	@SuppressWarnings("unchecked")
	public static class_572<class_10034> createLegacyArmModel() {
		if (legacyArmModel == null) {
			class_5609 mesh = class_572.method_32011(new class_5605(1.0F), 0.0F);
			class_5610 root = mesh.method_32111();
			class_5605 inflate = new class_5605(armInflate);
			// Both arms take their texture from the same region at (40, 16), the only arm region
			// in the 64x32 layout; pivots at x = -5 and 5 place them on either side of the body.
			root.method_32117("right_arm", class_5606.method_32108()
				.method_32101(40, 16).method_32098(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, inflate),
				class_5603.method_32090(-5.0F, 2.0F, 0.0F));
			root.method_32117("left_arm", class_5606.method_32108()
				.method_32101(40, 16).method_32096().method_32098(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, inflate),
				class_5603.method_32090(5.0F, 2.0F, 0.0F));
			root.method_72897(java.util.Set.of("body", "left_arm", "right_arm"));
			legacyArmModel = new class_572<>(class_5607.method_32110(mesh, 64, 32).method_32109());
		}
		return legacyArmModel;
	}
}
