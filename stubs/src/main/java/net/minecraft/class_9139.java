/* Stand-in for the host game (Minecraft): class_9139, a packet codec that reads a value from and writes it to a buffer. Only the members the mod uses. */
package net.minecraft;

import java.util.function.BiConsumer;
import java.util.function.Function;

public interface class_9139<B, V> {
	V decode(B buf);

	void encode(B buf, V value);

	/** A codec from a value-first writer and a reader. */
	static <B, V> class_9139<B, V> method_56438(BiConsumer<V, B> encoder, Function<B, V> decoder) {
		return new class_9139<>() {
			@Override
			public V decode(B buf) {
				return decoder.apply(buf);
			}

			@Override
			public void encode(B buf, V value) {
				encoder.accept(value, buf);
			}
		};
	}

	/** Maps the decoded value one way and the value to encode the other. */
	default <O> class_9139<B, O> method_56432(Function<? super V, ? extends O> to, Function<? super O, ? extends V> from) {
		class_9139<B, V> self = this;
		return new class_9139<>() {
			@Override
			public O decode(B buf) {
				return to.apply(self.decode(buf));
			}

			@Override
			public void encode(B buf, O value) {
				self.encode(buf, from.apply(value));
			}
		};
	}
}
