/*
 * Renders item stacks as custom GUI elements. The public draw methods build a model state from a
 * stack and snap the target box to whole pixels. They then queue a CrispItemState on the draw
 * context's state through RtsDrawContextAccessor. CrispItemElementRenderer, registered by
 * registerRenderer, later draws each queued model with the flip, rotation and optional centering
 * carried in its state. measureItemRotation builds the same kind of model without drawing it, and
 * derives a rotation axis from the extents of its vertices.
 */
package org.solneren.workshop47mc;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.SpecialGuiElementRegistry;
import net.minecraft.class_10444;
import net.minecraft.class_11239;
import net.minecraft.class_11256;
import net.minecraft.class_11684;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_7833;
import net.minecraft.class_8030;
import net.minecraft.class_811;

import org.solneren.workshop47mc.mixin.RtsDrawContextAccessor;

public final class ItemOutlineRenderer {

	private ItemOutlineRenderer() {}


	/**
	 * Snapshot of one queued draw: the model already filled from the stack, the pixel box and
	 * scissor, the clipped rect from drawItemInternal, the view angles, and whether to normalize
	 * the model. scale holds the caller's depth for centered draws, or the smaller pixel side
	 * otherwise.
	 */
	public record CrispItemState(
			class_10444 model,
			int x0,
			int y0,
			int x1,
			int y1,
			float scale,
			class_8030 scissor,
			class_8030 rect,
			float yaw,
			float pitch,
			boolean centered) implements class_11256 {

		/**
		 * These accessors map the record fields one-to-one onto class_11256's methods; rect is
		 * returned as drawItemInternal computed it with method_71535, not recomputed here.
		 */
		@Override
		public int comp_4122() {
			return x0;
		}

		@Override
		public int comp_4123() {
			return y0;
		}

		@Override
		public int comp_4124() {
			return x1;
		}

		@Override
		public int comp_4125() {
			return y1;
		}

		@Override
		public float comp_4133() {
			return scale;
		}

		@Override
		public class_8030 comp_4128() {
			return scissor;
		}

		@Override
		public class_8030 comp_4274() {
			return rect;
		}
	}

	/**
	 * Paired with its states through the class returned by method_70903, so it only receives
	 * CrispItemState instances.
	 */
	private static final class CrispItemElementRenderer extends class_11239<CrispItemState> {

		CrispItemElementRenderer(class_4597.class_4598 vertexConsumers) {
			super(vertexConsumers);
		}

		@Override
		public Class<CrispItemState> method_70903() {
			return CrispItemState.class;
		}

		@Override
		protected float method_70907(int width, int height) {
			return width / 2.0f;
		}

		@Override
		protected void method_70905(CrispItemState state, class_4587 poseStack) {
			// Each call composes onto the pose, so a vertex passes through them in reverse order:
			// centering first, then yaw, then pitch, then this Y and Z flip.
			poseStack.method_22905(1.0f, -1.0f, -1.0f);
			// Zero angles skip the rotation entirely, so the plain drawItem overloads get only the
			// flip.
			if (state.pitch != 0.0f) {
				poseStack.method_22907(class_7833.field_40714.rotationDegrees(state.pitch));
			}
			if (state.yaw != 0.0f) {
				poseStack.method_22907(class_7833.field_40716.rotationDegrees(state.yaw));
			}
			if (state.centered) {
				class_238 bounds = state.model.method_72173();
				double sizeX = bounds.method_17939();
				double sizeY = bounds.method_17940();
				double sizeZ = bounds.method_17941();
				// Scaling by 1 over the box diagonal fits the whole box in a sphere of diameter 1,
				// so no yaw or pitch can push it past that extent. For example, a 1 x 1 x 0.0625
				// box has a diagonal of about 1.416 and gets a scale of about 0.706.
				double diagonal = Math.sqrt(sizeX * sizeX + sizeY * sizeY + sizeZ * sizeZ);
				// Degenerate or non-finite boxes are left unscaled and uncentered instead of
				// dividing by a value near zero.
				if (diagonal > 1.0e-4 && Double.isFinite(diagonal)) {
					float scale = (float) (1.0 / diagonal);
					poseStack.method_22905(scale, scale, scale);
					// The translate is issued after the scale, so it acts in model units and moves
					// the box center to the origin before scaling applies.
					class_243 center = bounds.method_1005();
					poseStack.method_46416(
							-(float) center.field_1352,
							-(float) center.field_1351,
							-(float) center.field_1350);
				}
			}

			class_310 client = class_310.method_1551();
			// Chooses one of two class_308.class_11274 values by method_65608, the same flag that
			// exempts a model from stretchScale in drawItemInternal.
			client.field_1773.method_71114().method_71034(
					state.model.method_65608()
							? class_308.class_11274.field_60027
							: class_308.class_11274.field_60026);
			class_11684 vertexConsumers = client.field_1773.method_72911();
			state.model.method_65604(
					poseStack,
					vertexConsumers.method_73003(),
					15728880,
					class_4608.field_21444,
					0);
			vertexConsumers.method_73002();
		}

		@Override
		protected String method_70906() {
			return "workshop47 crisp item";
		}
	}

	/**
	 * Registers a factory that builds CrispItemElementRenderer from the registry context's vertex
	 * consumers; no CrispItemState can be drawn without it.
	 */
	public static void registerRenderer() {
		SpecialGuiElementRegistry.register(context
				-> new CrispItemElementRenderer(context.vertexConsumers()));
	}

	/**
	 * Square, unrotated, flat draw, identical to the angled overload called with yaw and pitch of
	 * zero.
	 */
	public static void drawItem(
			class_332 context,
			class_1799 stack,
			double x,
			double y,
			double size,
			class_8030 scissor) {
		drawItem(context, stack, x, y, size, scissor, 0.0f, 0.0f);
	}

	/// Draws an item with explicit view angles. `yaw` turns the item to its
	/// left or right around GUI Y; `pitch` tilts it toward or away from the
	/// camera around GUI X.
	public static void drawItem(
			class_332 context,
			class_1799 stack,
			double x,
			double y,
			double size,
			class_8030 scissor,
			float yaw,
			float pitch) {
		// Flat draw: with preserveDepth false there is no centering, and the state's scale is the
		// smaller pixel side.
		drawItemInternal(context, stack, x, y, size, size, size, scissor, yaw, pitch, false, 1.0);
	}

	/**
	 * Grows or shrinks the square around its own center. For example, x=10, size=16 and scale 1.5
	 * give a 24 wide box starting at x=6. Models flagged by method_65608 ignore scale.
	 */
	public static void drawItemStretched(
			class_332 context,
			class_1799 stack,
			double x,
			double y,
			double size,
			double scale,
			class_8030 scissor) {
		drawItemInternal(context, stack, x, y, size, size, size, scissor, 0.0f, 0.0f, false, scale);
	}

	public static void drawItemStretched(
			class_332 context,
			class_1799 stack,
			double x,
			double y,
			double width,
			double height,
			class_8030 scissor,
			float yaw,
			float pitch) {
		// For a non-square box, depth defaults to the smaller side, and preserveDepth centers and
		// normalizes the model so it sits evenly in the box whatever its own proportions.
		drawItemInternal(
				context, stack, x, y, width, height, Math.min(width, height),
				scissor, yaw, pitch, true, 1.0,
				class_811.field_4317);
	}

	public static void drawItemDeep(
			class_332 context,
			class_1799 stack,
			double x,
			double y,
			double width,
			double height,
			double depth,
			class_8030 scissor,
			float yaw,
			float pitch) {
		// Like the stretched form, but with a caller-chosen depth and the field_4315 display
		// context, the same context measureItemRotation measures with.
		drawItemInternal(
				context, stack, x, y, width, height, depth,
				scissor, yaw, pitch, true, 1.0,
				class_811.field_4315);
	}

	/**
	 * Angle in degrees plus normalized X and Y axis parts; the (0, 1, 1) fallback is not
	 * normalized, but it carries a zero angle.
	 */
	public record ItemRotation(float angle, float axisX, float axisY) {}

	public static ItemRotation measureItemRotation(class_1799 stack, boolean deep) {
		class_310 client = class_310.method_1551();
		if (stack.method_7960() || client.field_1687 == null) {
			return new ItemRotation(0.0f, 1.0f, 1.0f);
		}

		// Builds a fresh model with the field_4315 context and collects every vertex position that
		// method_67991 reports; nothing is drawn.
		class_10444 model = new class_10444();
		client.method_65386().method_65596(
				model,
				stack,
				class_811.field_4315,
				client.field_1687,
				client.field_1724,
				0);
		List<float[]> points = new ArrayList<>();
		model.method_67991(pos -> points.add(new float[] { pos.x(), pos.y(), pos.z() }));
		if (points.isEmpty()) {
			return new ItemRotation(0.0f, 1.0f, 1.0f);
		}

		float minX = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;
		float maxY = -Float.MAX_VALUE;
		float minZ = Float.MAX_VALUE;
		float maxZ = -Float.MAX_VALUE;
		for (float[] p : points) {
			minX = Math.min(minX, p[0]);
			maxX = Math.max(maxX, p[0]);
			minY = Math.min(minY, p[1]);
			maxY = Math.max(maxY, p[1]);
			minZ = Math.min(minZ, p[2]);
			maxZ = Math.max(maxZ, p[2]);
		}

		float dx = maxX - minX;
		float dy = maxY - minY;
		float dz = maxZ - minZ;
		// The axis is divided by its own length. For extents 1, 1 and 0.0625, the flat case
		// gives axisX 0.062 and axisY 0.998 at 90 degrees.
		float length = (float) Math.sqrt((deep ? dx * dx : dz * dz) + dy * dy);
		// Point-sized models fall back to no rotation, as empty stacks and vertex-less models do
		// above.
		if (length < 1.0e-4f) {
			return new ItemRotation(0.0f, 1.0f, 1.0f);
		}

		// Deep items use the X extent and a half turn; flat items use the Z extent and a quarter
		// turn.
		float axisX = deep ? dx : dz;
		float axisY = dy;
		float angle = deep ? 180.0f : 90.0f;
		return new ItemRotation(
				angle,
				axisX / length,
				axisY / length);
	}

	/**
	 * Shorthand that fixes the field_4317 display context, used by every flat and stretched draw.
	 */
	private static void drawItemInternal(
			class_332 context,
			class_1799 stack,
			double x,
			double y,
			double width,
			double height,
			double depth,
			class_8030 scissor,
			float yaw,
			float pitch,
			boolean preserveDepth,
			double stretchScale) {
		drawItemInternal(
				context, stack, x, y, width, height, depth,
				scissor, yaw, pitch, preserveDepth, stretchScale,
				class_811.field_4317);
	}

	private static void drawItemInternal(
			class_332 context,
			class_1799 stack,
			double x,
			double y,
			double width,
			double height,
			double depth,
			class_8030 scissor,
			float yaw,
			float pitch,
			boolean preserveDepth,
			double stretchScale,
			class_811 displayContext) {
		class_310 client = class_310.method_1551();
		// Nothing is queued for an empty stack or while client.field_1687 is null, the same guard
		// measureItemRotation uses.
		if (stack.method_7960() || client.field_1687 == null) return;

		// A new model state is built on every call, and only the queued CrispItemState keeps a
		// reference to it.
		class_10444 model = new class_10444();
		client.method_65386().method_65596(
				model,
				stack,
				displayContext,
				client.field_1687,
				client.field_1724,
				0);
		if (model.method_65606()) return;
		// Recenters after scaling so the box grows evenly on every side; depth scales too, though
		// only centered draws use it.
		if (stretchScale != 1.0 && !model.method_65608()) {
			double centerX = x + width / 2.0;
			double centerY = y + height / 2.0;
			width *= stretchScale;
			height *= stretchScale;
			depth *= stretchScale;
			x = centerX - width / 2.0;
			y = centerY - height / 2.0;
		}

		// Floor and ceil only ever widen the box to whole pixels: x=10.3 with width 16 gives x0=10
		// and x1=27.
		int x0 = (int) Math.floor(x);
		int y0 = (int) Math.floor(y);
		int x1 = (int) Math.ceil(x + width);
		int y1 = (int) Math.ceil(y + height);
		// Zero or negative sizes queue nothing.
		if (x1 <= x0 || y1 <= y0) return;

		// rect comes from the pixel box and scissor via method_71535. The state is handed to
		// method_70922 on the context's state, so the actual drawing happens later in
		// CrispItemElementRenderer.
		class_8030 rect = class_11256.method_71535(x0, y0, x1, y1, scissor);
		((RtsDrawContextAccessor) context).workshop47mc$state().method_70922(
				new CrispItemState(
						model,
						x0,
						y0,
						x1,
						y1,
						preserveDepth
								? (float) depth
								: Math.min(x1 - x0, y1 - y0),
						scissor,
						rect,
						yaw,
						pitch,
						preserveDepth));
	}
}
