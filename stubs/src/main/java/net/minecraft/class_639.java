/* Stand-in for the host game (Minecraft): class_639, a server address (host and port). Only members the mod uses. */
package net.minecraft;

import com.google.common.net.HostAndPort;

public final class class_639 {
	private static final class_639 INVALID = new class_639(HostAndPort.fromParts("server.invalid", 25565));
	private final HostAndPort hostAndPort;

	private class_639(HostAndPort hostAndPort) {
		this.hostAndPort = hostAndPort;
	}

	public class_639(String host, int port) {
		this(HostAndPort.fromParts(host, port));
	}

	public String method_2952() {
		return this.hostAndPort.getHost();
	}

	public int method_2954() {
		return this.hostAndPort.getPort();
	}

	/** Parses "host[:port]", defaulting the port to 25565; anything unparsable gives the invalid address. */
	public static class_639 method_2950(String address) {
		if (address == null) {
			return INVALID;
		}
		try {
			HostAndPort parsed = HostAndPort.fromString(address).withDefaultPort(25565);
			return parsed.getHost().isEmpty() ? INVALID : new class_639(parsed.getHost(), parsed.getPort());
		} catch (IllegalArgumentException exception) {
			return INVALID;
		}
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof class_639 other && this.hostAndPort.equals(other.hostAndPort);
	}

	@Override
	public int hashCode() {
		return this.hostAndPort.hashCode();
	}
}
