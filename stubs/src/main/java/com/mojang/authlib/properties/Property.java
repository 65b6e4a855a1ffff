/* Stand-in for Mojang's authlib (host library): a signed profile property. Only the members the mod uses. */
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
}
