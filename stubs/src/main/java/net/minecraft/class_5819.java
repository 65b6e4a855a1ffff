/* Stand-in for the host game (Minecraft): class_5819, the game's seedable random source. Only members the mod uses. */
package net.minecraft;

public interface class_5819 {
	static class_5819 method_43049(long seed) {
		java.util.Random random = new java.util.Random(seed);
		return new class_5819() {
			@Override
			public void method_43052(long newSeed) {
				random.setSeed(newSeed);
			}

			@Override
			public float method_43057() {
				return random.nextFloat();
			}
		};
	}

	void method_43052(long seed);

	float method_43057();
}
