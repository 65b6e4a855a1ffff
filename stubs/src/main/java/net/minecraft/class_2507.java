/* Stand-in for the host game (Minecraft): class_2507, reading NBT from streams. Only members the mod uses. */
package net.minecraft;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public final class class_2507 {
	private class_2507() {
	}

	/** Reads a gzip-compressed, named root compound. */
	public static class_2487 method_10629(InputStream stream, class_2505 tracker) throws IOException {
		try (DataInputStream input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
			byte type = input.readByte();
			if (type == 0) {
				throw new IOException("Root tag must be a named compound tag");
			}
			input.readUTF();
			Object root = readPayload(input, type, tracker);
			if (root instanceof class_2487 compound) {
				return compound;
			}
			throw new IOException("Root tag must be a named compound tag");
		}
	}

	/**
	 * Each tag comes back as its plain Java value (Byte, String, List, class_2487, int[] and so
	 * on), while the game reads into its own NBT element objects; a list read here is a bare
	 * ArrayList, so its element type is not kept with it as it is in the game.
	 */
	static Object readPayload(DataInput input, byte type, class_2505 tracker) throws IOException {
		switch (type) {
			case 1:
				tracker.add(9);
				return input.readByte();
			case 2:
				tracker.add(10);
				return input.readShort();
			case 3:
				tracker.add(12);
				return input.readInt();
			case 4:
				tracker.add(16);
				return input.readLong();
			case 5:
				tracker.add(12);
				return input.readFloat();
			case 6:
				tracker.add(16);
				return input.readDouble();
			case 7: {
				tracker.add(24);
				int length = input.readInt();
				tracker.add(length);
				byte[] bytes = new byte[length];
				input.readFully(bytes);
				return bytes;
			}
			case 8: {
				tracker.add(36);
				String string = input.readUTF();
				tracker.add(2L * string.length());
				return string;
			}
			case 9: {
				tracker.pushStack();
				try {
					tracker.add(37);
					byte elementType = input.readByte();
					int length = input.readInt();
					if (elementType == 0 && length > 0) {
						throw new IOException("Missing type on ListTag");
					}
					tracker.add(4L * length);
					List<Object> list = new ArrayList<>(Math.min(length, 512));
					for (int i = 0; i < length; i++) {
						list.add(readPayload(input, elementType, tracker));
					}
					return list;
				} finally {
					tracker.popStack();
				}
			}
			case 10: {
				tracker.pushStack();
				try {
					tracker.add(48);
					class_2487 compound = new class_2487();
					byte entryType;
					while ((entryType = input.readByte()) != 0) {
						String key = input.readUTF();
						tracker.add(28L + 2L * key.length());
						Object value = readPayload(input, entryType, tracker);
						if (compound.entries().put(key, value) == null) {
							tracker.add(36);
						}
					}
					return compound;
				} finally {
					tracker.popStack();
				}
			}
			case 11: {
				tracker.add(24);
				int length = input.readInt();
				tracker.add(4L * length);
				int[] ints = new int[length];
				for (int i = 0; i < length; i++) {
					ints[i] = input.readInt();
				}
				return ints;
			}
			case 12: {
				tracker.add(24);
				int length = input.readInt();
				tracker.add(8L * length);
				long[] longs = new long[length];
				for (int i = 0; i < length; i++) {
					longs[i] = input.readLong();
				}
				return longs;
			}
			default:
				throw new IOException("Invalid tag id: " + type);
		}
	}
}
