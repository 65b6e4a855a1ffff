/* Stand-in for the host game (Minecraft): class_276, a render target (framebuffer) with a color texture. Only members the mod uses. */
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class class_276 {
	public int field_1482;
	public int field_1481;
	private final String name;
	private final boolean useDepthAttachment;
	private GpuTexture colorAttachment;
	private GpuTextureView colorAttachmentView;
	private GpuTexture depthAttachment;

	public class_276(String name, boolean useDepthAttachment) {
		this.name = name;
		this.useDepthAttachment = useDepthAttachment;
	}

	/** Recreates the attachments at the new size. */
	public void method_1234(int width, int height) {
		method_1238();
		this.field_1482 = width;
		this.field_1481 = height;
		this.colorAttachment = new GpuTexture(width, height);
		this.colorAttachmentView = new GpuTextureView(this.colorAttachment);
		if (this.useDepthAttachment) {
			this.depthAttachment = new GpuTexture(width, height);
		}
	}

	/** Releases the attachments. */
	public void method_1238() {
		if (this.colorAttachmentView != null) {
			this.colorAttachmentView.close();
			this.colorAttachmentView = null;
		}
		if (this.colorAttachment != null) {
			this.colorAttachment.close();
			this.colorAttachment = null;
		}
		if (this.depthAttachment != null) {
			this.depthAttachment.close();
			this.depthAttachment = null;
		}
	}

	public GpuTexture method_30277() {
		return this.colorAttachment;
	}

	public GpuTextureView method_71639() {
		return this.colorAttachmentView;
	}

	public GpuTexture method_30278() {
		return this.depthAttachment;
	}

	/** Draws this target's color onto the given texture, blending; the stand-in draws nothing. */
	public void method_68445(GpuTextureView target) {
	}
}
