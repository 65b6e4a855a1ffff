/* Stand-in for Mojang's DataFixerUpper (host library): a two-way converter between a value and a serialized form. Only the members the mod uses. */
package com.mojang.serialization;

public interface Codec<A> {
	<T> DataResult<A> parse(DynamicOps<T> ops, T input);

	<T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
}
