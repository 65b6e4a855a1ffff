/*
 * Draws the prepared weapon model and then the player's arms through the submit queue, returning
 * false when nothing was drawn. Each bone's matrix is the root matrix from WeaponMotionHelper
 * times the matching matrix from WeaponSession.computeMatrices; one draw is submitted per texture
 * slot, and while scoped, quads of bones other than the division bone are clipped through
 * ScopeOverlay. Any RuntimeException is passed to WeaponSession.onFailure.
 */
package org.solneren.workshop47mc;

import java.util.List;

import org.solneren.workshop47mc.model.BlockbenchModelLoader;

public final class WeaponRenderer {
    private WeaponRenderer() {}

    public static boolean renderWeapon(net.minecraft.class_11659 queue, int light, float tickDelta) {
        if (!WeaponSession.isWeaponReady()) return false;
        try {
            WeaponSession.PreparedWeapon weapon = WeaponSession.getPrepared();
            BlockbenchModelLoader loader = weapon.model();
            org.joml.Matrix4f root = WeaponMotionHelper.computeMatrix(tickDelta, WeaponSession.getAdsWeight(), WeaponSession.getSprintWeight());
            org.joml.Matrix4f[] base = WeaponSession.computeMatrices(root);
            org.joml.Matrix4f[] matrices = new org.joml.Matrix4f[base.length];
            org.joml.Matrix3f[] normals = new org.joml.Matrix3f[base.length];
            boolean[] visible = new boolean[base.length];
            boolean[] mirrored = new boolean[base.length];
            for (int i = 0; i < base.length; i++) {
                matrices[i] = new org.joml.Matrix4f(root).mul(base[i]);
                float determinant = matrices[i].determinant3x3();
                // A bone with non-finite values or a near-zero 3x3 determinant, such as one scaled
                // to 0 on any axis, is hidden and gets a placeholder normal matrix; a negative
                // determinant marks it mirrored, and adjustRotation is told so when ordering
                // corners.
                visible[i] = matrices[i].isFinite() && Math.abs(determinant) > 1.0e-10;
                mirrored[i] = determinant < 0.0F;
                normals[i] = visible[i] ? matrices[i].normal(new org.joml.Matrix3f()) : new org.joml.Matrix3f();
            }
            // A null mask means no scope masking; otherwise bones marked true are skipped
            // entirely.
            boolean[] scopeDiscard = ScopeOverlay.updateScopeMask(loader, matrices, visible, WeaponSession.getAdsWeight());
            net.minecraft.class_4587 stack = new net.minecraft.class_4587();
            for (int index = 0; index < weapon.identifiers().size(); index++) {
                int slot = index;
                // Slots listed in steveSlots take the texture reached through
                // player.method_52814().comp_1626().comp_3627() instead of the weapon's own
                // identifier.
                queue.method_73483(stack, net.minecraft.class_12249.method_75990(weapon.steveSlots().contains(slot) ? net.minecraft.class_310.method_1551().field_1724.method_52814().comp_1626().comp_3627() : weapon.identifiers().get(slot)),
                    (entry, consumer) -> {
                        org.joml.Vector3f position = new org.joml.Vector3f();
                        org.joml.Vector3f normal = new org.joml.Vector3f();
                        for (BlockbenchModelLoader.Quad quad : loader.quadsByTexture.get(slot)) {
                            int bone = quad.bone();
                            if (BoneFilter.isPartitionName(loader.bones.get(bone).name()) || !visible[bone] || scopeDiscard != null && scopeDiscard[bone]) continue;
                            normals[bone].transform(quad.normal(), normal).normalize();
                            // Quads whose transformed normal degenerates to a non-finite value are
                            // skipped rather than drawn with a broken normal.
                            if (!normal.isFinite()) continue;
                            float[] vertices = quad.vertices(), uvs = quad.uv();
                            // Quads go out unclipped when there is no mask, the scope is inactive,
                            // or they belong to the division bone itself.
                            if (scopeDiscard == null || !ScopeOverlay.scopeActive || bone == ScopeOverlay.getDivisionIndex()) {
                                for (int corner = 0; corner < 4; corner++) {
                                    int source = quad.adjustRotation(corner, mirrored[bone]);
                                    matrices[bone].transformPosition(vertices[source * 3], vertices[source * 3 + 1], vertices[source * 3 + 2], position);
                                    consumer.method_56824(entry, position.x, position.y, position.z).method_39415(-1)
                                        .method_22913(uvs[source * 2], uvs[source * 2 + 1]).method_22922(net.minecraft.class_4608.field_21444).method_60803(light).method_61959(entry, normal);
                                }
                                continue;
                            }
                            // Each corner holds x, y, z, u and v so clipping cuts positions and
                            // texture coordinates together.
                            float[][] transformed = new float[4][];
                            for (int corner = 0; corner < 4; corner++) {
                                int source = quad.adjustRotation(corner, mirrored[bone]);
                                matrices[bone].transformPosition(vertices[source * 3], vertices[source * 3 + 1], vertices[source * 3 + 2], position);
                                transformed[corner] = new float[] {position.x, position.y, position.z, uvs[source * 2], uvs[source * 2 + 1]};
                            }
                            // Each clipped polygon is fanned from its first point, and each
                            // triangle is sent as a four-vertex face with its last point repeated;
                            // a five-point polygon yields three such faces.
                            for (float[][] polygon : ScopeOverlay.clipToScope(transformed)) for (int edge = 1; edge + 1 < polygon.length; edge++)
                                for (float[] point : new float[][] {polygon[0], polygon[edge], polygon[edge + 1], polygon[edge + 1]})
                                    consumer.method_56824(entry, point[0], point[1], point[2]).method_39415(-1).method_22913(point[3], point[4]).method_22922(net.minecraft.class_4608.field_21444).method_60803(light).method_61959(entry, normal);
                        }
                    });
            }
            net.minecraft.class_746 player = net.minecraft.class_310.method_1551().field_1724;
            // The alternate arm partition is chosen when comp_1629 equals class_7920.field_41122,
            // otherwise the standard one.
            BoneFilter.Split arms = player.method_52814().comp_1629() == net.minecraft.class_7920.field_41122 ? weapon.renderAlternate() : weapon.renderStandard();
            // Front and back quads go out in one draw, front first; the draw is skipped when front
            // is empty even if back has quads, and only visibility and normal checks apply, not
            // bone hiding or the scope mask.
            if (!arms.primary().isEmpty()) queue.method_73483(stack, net.minecraft.class_12249.method_75990(player.method_52814().comp_1626().comp_3627()), (entry, consumer) -> {
                org.joml.Vector3f position = new org.joml.Vector3f(), normal = new org.joml.Vector3f();
                for (List<BlockbenchModelLoader.Quad> partition : List.of(arms.primary(), arms.secondary())) for (BlockbenchModelLoader.Quad quad : partition) {
                    int bone = quad.bone();
                    if (!visible[bone]) continue;
                    normals[bone].transform(quad.normal(), normal).normalize();
                    if (!normal.isFinite()) continue;
                    float[] vertices = quad.vertices(), uvs = quad.uv();
                    for (int corner = 0; corner < 4; corner++) {
                        int source = quad.adjustRotation(corner, mirrored[bone]);
                        matrices[bone].transformPosition(vertices[source * 3], vertices[source * 3 + 1], vertices[source * 3 + 2], position);
                        consumer.method_56824(entry, position.x, position.y, position.z).method_39415(-1).method_22913(uvs[source * 2], uvs[source * 2 + 1])
                            .method_22922(net.minecraft.class_4608.field_21444).method_60803(light).method_61959(entry, normal);
                    }
                }
            });
            return true;
        } catch (RuntimeException failure) { WeaponSession.onFailure(failure); return false; }
    }
}
