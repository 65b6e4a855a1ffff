/* Stand-in for the host game (Minecraft): class_9135, the common packet codecs. Only the members the mod uses. */
package net.minecraft;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;

/**
 * Packet codec for a UTF-8 string behind a VarInt byte length, capped at 32767 characters, with
 * the VarInt helpers it uses.
 */
public final class class_9135 {
	/** A UTF-8 string behind its VarInt byte length, at most 32767 characters. */
	public static final class_9139<ByteBuf, String> field_48554 = new class_9139<>() {
		@Override
		public String decode(ByteBuf buf) {
			int length = readVarInt(buf);
			if (length < 0 || length > 32767 * 3) throw new IllegalArgumentException("String too long: " + length);
			if (length > buf.readableBytes()) throw new IndexOutOfBoundsException("String longer than the buffer: " + length);
			String value = buf.toString(buf.readerIndex(), length, StandardCharsets.UTF_8);
			buf.skipBytes(length);
			if (value.length() > 32767) throw new IllegalArgumentException("String too long: " + value.length());
			return value;
		}

		@Override
		public void encode(ByteBuf buf, String value) {
			if (value.length() > 32767) throw new IllegalArgumentException("String too long: " + value.length());
			byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
			writeVarInt(buf, bytes.length);
			buf.writeBytes(bytes);
		}
	};

	private class_9135() {
	}

	static int readVarInt(ByteBuf buf) {
		int value = 0;
		for (int shift = 0; shift < 35; shift += 7) {
			byte b = buf.readByte();
			value |= (b & 0x7F) << shift;
			if ((b & 0x80) == 0) return value;
		}
		throw new IllegalArgumentException("VarInt too big");
	}

	static void writeVarInt(ByteBuf buf, int value) {
		while ((value & ~0x7F) != 0) {
			buf.writeByte((value & 0x7F) | 0x80);
			value >>>= 7;
		}
		buf.writeByte(value);
	}
}
