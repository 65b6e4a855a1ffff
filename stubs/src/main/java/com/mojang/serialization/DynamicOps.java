/* Stand-in for Mojang's DataFixerUpper (host library): the operations of one serialized form. Only the members the mod uses. */
package com.mojang.serialization;

public interface DynamicOps<T> {
}
