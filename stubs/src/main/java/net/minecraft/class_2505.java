/* Stand-in for the host game (Minecraft): class_2505, a limit on the bytes and depth of NBT being read. Only members the mod uses. */
package net.minecraft;

public class class_2505 {
	private final long maxBytes;
	private final int maxDepth;
	private long allocatedBytes;
	private int depth;

	public class_2505(long maxBytes, int maxDepth) {
		this.maxBytes = maxBytes;
		this.maxDepth = maxDepth;
	}

	/** A tracker for at most the given number of bytes and 512 levels of nesting. */
	public static class_2505 method_53899(long maxBytes) {
		return new class_2505(maxBytes, 512);
	}

	/** Counts read bytes; throws when the limit is passed. */
	void add(long bytes) {
		if (this.allocatedBytes + bytes > this.maxBytes) {
			throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: "
					+ this.allocatedBytes + " + " + bytes + " bytes where max allowed: " + this.maxBytes);
		}
		this.allocatedBytes += bytes;
	}

	/** Enters a nested tag; throws when too deep. */
	void pushStack() {
		if (this.depth >= this.maxDepth) {
			throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > " + this.maxDepth);
		}
		this.depth++;
	}

	/** Leaves a nested tag. */
	void popStack() {
		this.depth--;
	}
}
