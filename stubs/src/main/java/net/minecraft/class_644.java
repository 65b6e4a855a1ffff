/* Stand-in for the host game (Minecraft): class_644, the pinger that queries servers for the server list. Only members the mod uses. */
package net.minecraft;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class class_644 {
	private final List<Socket> pending = new ArrayList<>();

	/**
	 * Starts a status query for the entry over the game's status protocol, on a thread of its own:
	 * handshake and status request; the status reply fills the player counts and runs the saver;
	 * then a ping whose pong sets the ping time and runs the ping callback. A host that does not
	 * resolve or answer leaves the entry unreachable with no ping measured. Names resolve through
	 * the system property workshop47mc.host.hosts ("name=ip:port,...", as a hosts file with SRV
	 * records) before the system's resolver.
	 */
	public void method_3003(class_642 entry, Runnable saver, Runnable pingCallback, class_12239 backend) throws UnknownHostException {
		entry.field_3758 = -1L;
		entry.field_41861 = null;
		class_639 address = class_639.method_2950(entry.field_3761);
		InetSocketAddress target = resolve(address);
		if (target.isUnresolved()) {
			entry.setStatus(class_642.class_9083.field_47882);
			return;
		}
		Socket socket = new Socket();
		synchronized (this.pending) {
			this.pending.add(socket);
		}
		Thread thread = new Thread(() -> query(entry, address, target, socket, saver, pingCallback), "Server Pinger");
		thread.setDaemon(true);
		thread.start();
	}

	private static InetSocketAddress resolve(class_639 address) {
		for (String pair : System.getProperty("workshop47mc.host.hosts", "").split(",")) {
			String[] parts = pair.split("=", 2);
			if (parts.length == 2 && parts[0].strip().equalsIgnoreCase(address.method_2952())) {
				class_639 mapped = class_639.method_2950(parts[1].strip());
				return new InetSocketAddress(mapped.method_2952(), mapped.method_2954());
			}
		}
		return new InetSocketAddress(address.method_2952(), address.method_2954());
	}

	private void query(class_642 entry, class_639 address, InetSocketAddress target, Socket socket, Runnable saver, Runnable pingCallback) {
		try (socket) {
			socket.connect(target, 5000);
			socket.setSoTimeout(5000);
			OutputStream out = socket.getOutputStream();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			ByteArrayOutputStream handshake = new ByteArrayOutputStream();
			writeVarInt(handshake, 0);
			writeVarInt(handshake, 773);
			byte[] host = address.method_2952().getBytes(StandardCharsets.UTF_8);
			writeVarInt(handshake, host.length);
			handshake.write(host);
			handshake.write(address.method_2954() >> 8);
			handshake.write(address.method_2954());
			writeVarInt(handshake, 1);
			writePacket(out, handshake.toByteArray());
			writePacket(out, new byte[] {0});
			DataInputStream status = readPacket(in, 0);
			JsonObject players = JsonParser.parseString(new String(status.readNBytes(readVarInt(status)), StandardCharsets.UTF_8))
				.getAsJsonObject().getAsJsonObject("players");
			if (players != null) {
				entry.field_41861 = new class_642.class_2927(players.get("max").getAsInt(), players.get("online").getAsInt());
			}
			saver.run();
			long start = class_156.method_658();
			writePacket(out, ByteBuffer.allocate(9).put((byte) 1).putLong(start).array());
			readPacket(in, 1).readLong();
			entry.field_3758 = class_156.method_658() - start;
			pingCallback.run();
		} catch (IOException | RuntimeException exception) {
			entry.field_3758 = -1L;
			entry.setStatus(class_642.class_9083.field_47882);
		} finally {
			synchronized (this.pending) {
				this.pending.remove(socket);
			}
		}
	}

	private static void writeVarInt(ByteArrayOutputStream out, int value) {
		while ((value & ~0x7F) != 0) {
			out.write(value & 0x7F | 0x80);
			value >>>= 7;
		}
		out.write(value);
	}

	private static int readVarInt(DataInputStream in) throws IOException {
		int value = 0;
		for (int shift = 0; shift < 35; shift += 7) {
			int b = in.readUnsignedByte();
			value |= (b & 0x7F) << shift;
			if ((b & 0x80) == 0) return value;
		}
		throw new IOException("VarInt too big");
	}

	/** A packet is its length as a VarInt, then its id and body. */
	private static void writePacket(OutputStream out, byte[] packet) throws IOException {
		ByteArrayOutputStream framed = new ByteArrayOutputStream();
		writeVarInt(framed, packet.length);
		framed.write(packet);
		out.write(framed.toByteArray());
		out.flush();
	}

	private static DataInputStream readPacket(DataInputStream in, int id) throws IOException {
		DataInputStream packet = new DataInputStream(new java.io.ByteArrayInputStream(in.readNBytes(readVarInt(in))));
		if (readVarInt(packet) != id) throw new IOException("Unexpected packet");
		return packet;
	}

	/** Advances the open queries: the stand-in's run on their own threads. */
	public void method_3000() {
	}

	/** Drops all open queries. */
	public void method_3004() {
		synchronized (this.pending) {
			for (Socket socket : this.pending) {
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
			this.pending.clear();
		}
	}
}
