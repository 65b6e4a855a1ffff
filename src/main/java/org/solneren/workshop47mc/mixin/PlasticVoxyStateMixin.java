/*
 * Rewrites block names in Voxy's StateEntry encoding. serialize writes an aliased name for blocks
 * that PlasticNames knows. deserialize maps a stored name back to the block's registry name before
 * the codec parses it. Both redirects are skipped without error when the target call is missing.
 * The two sides must agree, since a name written by one is read back by the other.
 */
package org.solneren.workshop47mc.mixin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2248;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2512;
import net.minecraft.class_2680;

import org.solneren.workshop47mc.plastic.PlasticNames;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Voxy stores block states as tag compounds. States of Plastic blocks are stored under
 * their alias name and read back under the block's registry name.
 */
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "me/cortex/voxy/common/world/other/Mapper$StateEntry", remap = false)
abstract class PlasticVoxyStateMixin {
    /** Encodes the state with its block name replaced by the alias, if it has one. */
    @Redirect(
            method = "serialize()[B",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/serialization/Codec;encodeStart(Lcom/mojang/serialization/DynamicOps;Ljava/lang/Object;)Lcom/mojang/serialization/DataResult;"
            ),
            require = 0
    )
    private <T> DataResult<T> plastic$encodeAlias(
            Codec<class_2680> codec,
            DynamicOps<T> ops,
            Object state
    ) {
        // The codec is typed for class_2680, so the redirect's Object argument is always one.
        final class_2680 blockState = (class_2680) state;
        final String alias = PlasticNames.getNameOf(blockState.method_26204());
        // Blocks without an alias use the codec exactly as before.
        if (alias == null) {
            return codec.encodeStart(ops, blockState);
        }
        // The tag from method_10686 keeps the state's other entries; only Name is overwritten with
        // the alias.
        final class_2487 tag = class_2512.method_10686(blockState);
        tag.method_10582("Name", alias);
        // The tag is converted through class_2509.field_11560.method_29146 into the caller's ops
        // type T. This path always returns a success result.
        return DataResult.success(class_2509.field_11560.method_29146(ops, tag));
    }

    /** Decodes an aliased name as the block's registry name. */
    @Redirect(
            method = "deserialize",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/serialization/Codec;parse(Lcom/mojang/serialization/DynamicOps;Ljava/lang/Object;)Lcom/mojang/serialization/DataResult;",
                    ordinal = 0
            ),
            require = 0
    )
    private static <T> DataResult<class_2680> plastic$decodeAlias(
            Codec<class_2680> codec,
            DynamicOps<T> ops,
            T tag
    ) {
        if (tag instanceof class_2487 compound) {
            // A compound without a Name entry is read with the default instead of failing.
            final String name = compound.method_68564("Name", "");
            final class_2248 block = PlasticNames.blockNamed(name);
            if (block != null) {
                final String realName = block.method_40142().method_40237()
                        .method_29177()
                        .toString();
                // A stored name that already equals the registry name is parsed as stored. For
                // example, an alias maps to its block, whose key gives realName, and only then is
                // Name rewritten.
                if (!name.equals(realName)) {
                    // A copy is rewritten so the stored compound the caller holds is never
                    // changed.
                    final class_2487 copy = compound.method_10553();
                    copy.method_10582("Name", realName);
                    return codec.parse(ops, class_2509.field_11560.method_29146(ops, copy));
                }
            }
        }
        // Non-compound tags, unknown names and names already matching fall through to a plain
        // parse.
        return codec.parse(ops, tag);
    }
}
