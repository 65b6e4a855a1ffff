/* Stand-in for Mojang's authlib (host library): a profile's properties by name. Only the members the mod uses. */
package com.mojang.authlib.properties;

import com.google.common.collect.Multimap;

public record PropertyMap(Multimap<String, Property> properties) {
}
