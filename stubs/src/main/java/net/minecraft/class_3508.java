/* Stand-in for the host game (Minecraft): class_3508, integers packed into longs. Only members the mod uses. */
package net.minecraft;

public class class_3508 {
	private final long[] data;
	private final int elementBits;
	private final long maxValue;
	private final int size;
	private final int elementsPerLong;

	public class_3508(int elementBits, int size) {
		this(elementBits, size, (long[]) null);
	}

	public class_3508(int elementBits, int size, long[] data) {
		if (elementBits < 1 || elementBits > 32) {
			throw new IllegalArgumentException("Element bits out of range: " + elementBits);
		}
		this.size = size;
		this.elementBits = elementBits;
		this.maxValue = (1L << elementBits) - 1L;
		this.elementsPerLong = 64 / elementBits;
		int expected = (size + this.elementsPerLong - 1) / this.elementsPerLong;
		if (data != null) {
			if (data.length != expected) {
				throw new IllegalArgumentException("Invalid length given for storage, got: " + data.length + " but expected: " + expected);
			}
			this.data = data;
		} else {
			this.data = new long[expected];
		}
	}

	/** The backing array. */
	public long[] method_15212() {
		return this.data;
	}

	/** Value at an index. */
	public int method_15211(int index) {
		// An index outside [0, size) throws IndexOutOfBoundsException in this stub, unlike
		// Minecraft, which throws IllegalArgumentException from its range check.
		if (index < 0 || index >= this.size) {
			throw new IndexOutOfBoundsException(index);
		}
		int word = index / this.elementsPerLong;
		int shift = (index - word * this.elementsPerLong) * this.elementBits;
		return (int) (this.data[word] >> shift & this.maxValue);
	}

	/** Stores a value at an index. */
	public void method_15210(int index, int value) {
		if (index < 0 || index >= this.size) {
			throw new IndexOutOfBoundsException(index);
		}
		if (value < 0 || value > this.maxValue) {
			throw new IllegalArgumentException("The value " + value + " is not in the specified inclusive range of 0 to " + this.maxValue);
		}
		int word = index / this.elementsPerLong;
		int shift = (index - word * this.elementsPerLong) * this.elementBits;
		this.data[word] = this.data[word] & ~(this.maxValue << shift) | ((long) value & this.maxValue) << shift;
	}
}
