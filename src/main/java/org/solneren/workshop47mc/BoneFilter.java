/*
 * Builds replacement arm geometry from those bones of a loaded model whose names match four
 * prefixes. partition finds each matching bone's quads and their bounding box. For every quad it
 * then emits a primary copy, optionally narrowed on X with remapped UVs, and a secondary copy
 * pushed slightly outward with UVs moved to another texture region. The two lists stay
 * index-aligned, and UV remapping is delegated to FaceOffsets.
 */
package org.solneren.workshop47mc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joml.Vector3f;
import org.solneren.workshop47mc.model.BlockbenchModelLoader;

/// Разбор квадов рук модели по именам костей `fpra`, `fpla`, `gpra`, `gpla`
/// (и их `_…`-вариантов): строит основной набор и слегка раздутый внешний
/// набор со смещёнными UV.
public final class BoneFilter {
	private BoneFilter() {
	}

	/// Результат [partition]: основные квады и квады внешнего слоя.
	public record Split(List<BlockbenchModelLoader.Quad> primary, List<BlockbenchModelLoader.Quad> secondary) {
	}

	public static boolean isPartitionName(String name) {
		// Case-insensitive; the name must be one of the four exactly, or one of them followed by
		// an underscore and anything.
		return name.matches("(?i)(fpra|fpla|gpra|gpla)(?:_.*)?");
	}

	/// Разводит квады подходящих костей на два набора (см. шапку). `slim`
	/// сужает по X кости, не начинающиеся на `gp`, и сдвигает их U.
	public static Split partition(BlockbenchModelLoader model, boolean slim) {
		var primary = new ArrayList<BlockbenchModelLoader.Quad>();
		var secondary = new ArrayList<BlockbenchModelLoader.Quad>();
		// Quads are tied to a bone by its position in model.bones, so a quad's bone value must
		// equal that index.
		for (var bone = 0; bone < model.bones.size(); bone++) {
			var name = model.bones.get(bone).name().toLowerCase(Locale.ROOT);
			if (!isPartitionName(name)) {
				continue;
			}
			var left = name.startsWith("fpla") || name.startsWith("gpla");
			var general_gui = name.startsWith("gp");
			var minimum = new Vector3f(Float.POSITIVE_INFINITY);
			var maximum = new Vector3f(Float.NEGATIVE_INFINITY);
			var partitionQuads = new ArrayList<BlockbenchModelLoader.Quad>();
			// Every matching bone scans all model quads, so the cost grows with bones times quads.
			for (var quad : model.quads) {
				if (quad.bone() != bone) {
					continue;
				}
				partitionQuads.add(quad);
				for (var i = 0; i < 4; i++) {
					var v = quad.vertices();
					var point = new Vector3f(v[i * 3], v[i * 3 + 1], v[i * 3 + 2]);
					minimum.min(point);
					maximum.max(point);
				}
			}
			if (partitionQuads.isEmpty()) {
				continue;
			}
			var boxCenter = new Vector3f(minimum).add(maximum).mul(0.5f);
			// The full extent of the box; it is halved per axis below.
			var boxSize = new Vector3f(maximum).sub(minimum);
			var sideScale = slim && !general_gui ? 0.75f : 1f; // ширина Alex
			for (var quad : partitionQuads) {
				// Working on copies leaves the source model's arrays untouched.
				var vertices = quad.vertices().clone();
				var uvs = quad.uv().clone();
				var vertices2 = new float[12];
				var uvs2 = new float[8];
				var quadNormal = quad.normal();
				// The face is the first axis, in this order, with a normal component beyond 0.9 in
				// magnitude; anything else falls back to down.
				var face = quadNormal.z > 0.9 ? "north" : quadNormal.z < -0.9 ? "south"
						: quadNormal.x < -0.9 ? "east" : quadNormal.x > 0.9 ? "west"
						: quadNormal.y > 0.9 ? "up" : "down";
				// These bounds come from the original UVs in pixels and are passed to FaceOffsets
				// as the face's range.
				var tuMin = Float.POSITIVE_INFINITY;
				var tuMax = Float.NEGATIVE_INFINITY;
				var tvMin = Float.POSITIVE_INFINITY;
				var tvMax = Float.NEGATIVE_INFINITY;
				for (var i = 0; i < 4; i++) {
					var u = uvs[i * 2] * 64;
					var v = uvs[i * 2 + 1] * 64;
					tuMin = Math.min(tuMin, u);
					tuMax = Math.max(tuMax, u);
					tvMin = Math.min(tvMin, v);
					tvMax = Math.max(tvMax, v);
				}
				for (var i = 0; i < 4; i++) {
					// X is narrowed toward the box center first, so the outer copy below starts
					// from the narrowed position.
					vertices[i * 3] = boxCenter.x + (vertices[i * 3] - boxCenter.x) * sideScale;
					for (var axis = 0; axis < 3; axis++) {
						var half = boxSize.get(axis) * 0.5f;
						if (axis == 0) { half *= sideScale; }
						var value = vertices[i * 3 + axis];
						var center = boxCenter.get(axis);
						// A coordinate on the box edge moves outward by exactly 0.25/16: with half
						// = 2 the factor is 1.0078125, taking center + 2 to center + 2.015625.
						// Flat axes with half at most 1e-5 are left as they are, which avoids
						// dividing by nearly zero.
						vertices2[i * 3 + axis] = half > 1e-5f
								? center + (value - center) * (1f + (0.25f / 16f) / half) : value;
					}
					var eu = uvs[i * 2] * 64;
					var ev = uvs[i * 2 + 1] * 64;
// UV в пикселях текстуры 64×64; внешний слой смещён на 16 по U (левая рука)
// или по V (правая).
					ev = FaceOffsets.clampSlide(face, ev, left, tvMin, tvMax);
					// Only slim shifts U, passing 32 for the left arm and 40 for the right.
					if (slim && !general_gui) {
						eu = FaceOffsets.faceOffset(face, eu, left ? 32f : 40f, tuMin, tuMax);
					}
					uvs[i * 2] = eu / 64f;
					uvs[i * 2 + 1] = ev / 64f;
					uvs2[i * 2] = (eu + (left ? 16f : 0f)) / 64f;
					uvs2[i * 2 + 1] = (ev + (left ? 0f : 16f)) / 64f;
				}
				primary.add(new BlockbenchModelLoader.Quad(bone, quad.texture(), vertices, uvs, new Vector3f(quadNormal)));
				secondary.add(new BlockbenchModelLoader.Quad(bone, quad.texture(), vertices2, uvs2, new Vector3f(quadNormal)));
			}
		}
		return new Split(List.copyOf(primary), List.copyOf(secondary));
	}
}
