/* Stand-in for the host game (Minecraft): class_2960, a namespaced identifier. Only the members the mod uses. */
package net.minecraft;

public final class class_2960 implements Comparable<class_2960> {
	private final String namespace;
	private final String path;

	private class_2960(String namespace, String path) {
		this.namespace = namespace;
		this.path = path;
	}

	/** namespace:path, both checked; throws on an invalid one. */
	public static class_2960 method_60655(String namespace, String path) {
		if (!method_20209(namespace)) throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
		if (!isPathValid(path)) throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
		return new class_2960(namespace, path);
	}

	/** minecraft:path */
	public static class_2960 method_60656(String path) {
		return method_60655("minecraft", path);
	}

	/** Parses "namespace:path" (no colon: minecraft); throws on an invalid one. */
	public static class_2960 method_60654(String id) {
		int colon = id.indexOf(':');
		return colon < 0 ? method_60656(id) : method_60655(colon == 0 ? "minecraft" : id.substring(0, colon), id.substring(colon + 1));
	}

	/** Parses "namespace:path", or null when it is not a valid identifier. */
	public static class_2960 method_12829(String id) {
		try {
			return method_60654(id);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** namespace:path, or null when either part is invalid. */
	public static class_2960 method_43902(String namespace, String path) {
		return method_20209(namespace) && isPathValid(path) ? new class_2960(namespace, path) : null;
	}

	public static boolean method_20209(String namespace) {
		for (int i = 0; i < namespace.length(); i++) {
			char c = namespace.charAt(i);
			if (!(c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
		}
		return true;
	}

	private static boolean isPathValid(String path) {
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (!(c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
		}
		return true;
	}

	public String method_12832() {
		return path;
	}

	public String method_12836() {
		return namespace;
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof class_2960 other && namespace.equals(other.namespace) && path.equals(other.path);
	}

	@Override
	public int hashCode() {
		return 31 * namespace.hashCode() + path.hashCode();
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}

	@Override
	public int compareTo(class_2960 other) {
		int byPath = path.compareTo(other.path);
		return byPath != 0 ? byPath : namespace.compareTo(other.namespace);
	}
}
