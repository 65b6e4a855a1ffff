/* Stand-in for Mojang's authlib (host library): a player profile. Only the members the mod uses. */
package com.mojang.authlib;

import java.util.UUID;

import com.mojang.authlib.properties.PropertyMap;

public record GameProfile(UUID id, String name, PropertyMap properties) {
}
