/*
 * For a fixed set of model names, pairs each texture of a loaded model with a glow image and picks
 * the quads that should glow. collectLinks decodes each texture's embedded image bytes, hashes
 * them with SHA-256 to build the lookup path, and checks that the glow image matches the source's
 * size. It then filters that texture's quads through touchesOpaquePixel. sha256Hex and
 * touchesOpaquePixel keep no state between calls.
 */
package org.solneren.workshop47mc;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import net.minecraft.class_1011;
import net.minecraft.class_2960;
import org.solneren.workshop47mc.model.BlockbenchModelLoader;

/// Связи текстура ↔ квады для свечения моделей: для каждой текстуры модели
/// ищется текстура свечения `mod/unit_emissive/<model>/<индекс>-<sha256>.png`,
/// и к ней привязываются квады, чьи UV задевают её непрозрачные пиксели.
final class ModelBones {
/// `texture` — идентификатор текстуры свечения в [CognitionTextures],
/// `quads` — индексы квадов текстуры `index`, попавших на свечение.
	record BoneLink(int index, class_2960 texture, int[] quads) {
	}

/// Модели, для которых ищется свечение (помимо имён на `formix`).
	private static final Set<String> MODEL_NAMES = Set.of("mobiz", "taran", "jacal", "big_jacal");

	private ModelBones() {
	}

/// Распознанные связи текстура↔секция свечения для модели `name`,
/// либо пустой список.
	static List<BoneLink> collectLinks(String name, BlockbenchModelLoader model) {
		// Any other name returns an empty list before any texture is decoded or hashed.
		if (!name.startsWith("formix") && !MODEL_NAMES.contains(name)) {
			return List.of();
		}
		var links = new ArrayList<BoneLink>();
		for (var i = 0; i < model.textures.size(); i++) {
			// Textures with no quads are skipped, so no glow image is ever looked up for them.
			if (model.quadsByTexture.get(i).isEmpty()) {
				continue;
			}
			// The first 22 characters of the source string are dropped and the rest is read as
			// Base64. The hash is taken over the decoded bytes, so the looked-up file name changes
			// whenever the image content changes.
			var source = model.textures.get(i).get("source").getAsString().substring(22);
			var sourceBytes = Base64.getDecoder().decode(source);
			var hash = sha256Hex(sourceBytes);
			var location = "mod/unit_emissive/" + name + "/" + i + "-" + hash + ".png";
			// Both the image and its id must be present; a missing glow texture only skips this
			// index.
			var glowImage = CognitionTextures.getImage(location);
			var texture = CognitionTextures.getId(location);
// Размер свечения должен совпасть с шириной и высотой из заголовка PNG
// исходной текстуры (смещения 16 и 20).
			if (glowImage == null || texture == null || glowImage.method_4307() != ByteBuffer.wrap(sourceBytes).getInt(16)
					|| glowImage.method_4323() != ByteBuffer.wrap(sourceBytes).getInt(20)) {
				continue;
			}
			var quads = model.quadsByTexture.get(i);
			// The result holds positions within quadsByTexture.get(i), in ascending order, not
			// indices into the whole quad list.
			var matched = IntStream.range(0, quads.size())
					.filter(j -> touchesOpaquePixel(glowImage, quads.get(j).uv())).toArray();
			// A texture whose glow touches none of its quads adds no link.
			if (matched.length > 0) {
				links.add(new BoneLink(i, texture, matched));
			}
		}
		return List.copyOf(links);
	}

	private static String sha256Hex(byte[] bytes) {
		try {
			// A new digest instance is made on each call, so calls share no digest state.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Tests the axis-aligned box around all UV pairs rather than the exact quad shape; UVs are
	 * fractions of the image size.
	 */
	private static boolean touchesOpaquePixel(class_1011 image, float[] uvs) {
		var left = uvs[0];
		var right = uvs[0];
		var top = uvs[1];
		var bottom = uvs[1];
		for (var i = 2; i < uvs.length; i += 2) {
			left = Math.min(left, uvs[i]);
			right = Math.max(right, uvs[i]);
			top = Math.min(top, uvs[i + 1]);
			bottom = Math.max(bottom, uvs[i + 1]);
		}
		var width = image.method_4307();
		var height = image.method_4323();
		// Example: on a 16-pixel-wide image with U from 0.25 to 0.5, minX = 4 and maxX = ceil(8) -
		// 1 = 7. Clamping maxX to at least minX keeps one pixel column even for a zero-width or
		// out-of-range box.
		var minX = Math.clamp((int) Math.floor(left * width), 0, width - 1);
		var minY = Math.clamp((int) Math.floor(top * height), 0, height - 1);
		var maxX = Math.clamp((int) Math.ceil(right * width) - 1, minX, width - 1);
		var maxY = Math.clamp((int) Math.ceil(bottom * height) - 1, minY, height - 1);
// Совпадение — хотя бы один непрозрачный пиксель в UV-прямоугольнике квада.
		for (var y = minY; y <= maxY; y++) {
			for (var x = minX; x <= maxX; x++) {
				// The top byte of the pixel value is read as alpha, and any nonzero alpha counts.
				if ((image.method_61940(x, y) >>> 24) != 0) {
					return true;
				}
			}
		}
		return false;
	}
}
