/*
 * Adds an emoji panel, a hotbar item panel and item-span editing to a screen whose text field is
 * field_2382. On init, both panels are reset, and the span editor takes the field's current text
 * and becomes the field's formatter. Each text change goes first to the span editor and then to
 * shortcode replacement. The string passed to method_44056 has its tokens expanded first.
 * Rendering, clicks, scrolling and key presses reach the panels before the screen, and are
 * consumed when a panel handles them; opening one panel closes the other.
 */
package org.solneren.workshop47mc.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_408;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;
import org.solneren.workshop47mc.EmojiRegistry;
import org.solneren.workshop47mc.EmojiPanel;
import org.solneren.workshop47mc.HotbarItemPanel;
import org.solneren.workshop47mc.ItemTextEditor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_408.class)
public abstract class ChatScreenEmojiMixin {
    /**
     * The text field that every handler below reads from or writes to.
     */
    @Shadow
    protected class_342 field_2382;

    @Unique private final EmojiPanel workshop47mc$emoji = new EmojiPanel();
    @Unique private final HotbarItemPanel workshop47mc$items = new HotbarItemPanel();
    @Unique private final ItemTextEditor workshop47mc$spans = new ItemTextEditor();
    /**
     * Set only while this mixin writes replaced text into the field, so that a text-change call
     * made during that write skips replacement instead of running it again.
     */
    @Unique private boolean workshop47mc$replacing;

    /**
     * Casts through Object to class_437 because the inherited height field is not visible from the
     * mixin class itself.
     */
    @Unique
    private int workshop47mc$height() {
        return ((class_437) (Object) this).field_22790;
    }

    @Inject(method = "method_25426", at = @At("TAIL"))
    private void workshop47mc$init(CallbackInfo info) {
        // Runs at the tail of method_25426, so every init starts with both panels reset.
        this.workshop47mc$emoji.reset();
        this.workshop47mc$items.reset();
        // The span editor receives the field's existing text before method_73210 installs its
        // format method on the field.
        this.workshop47mc$spans.setText(this.field_2382.method_1882());
        this.field_2382.method_73210(this.workshop47mc$spans::buildRenderText);
    }

    /** Replaces shortcodes in the typed text, keeping the caret's distance from the end. */
    @Inject(method = "method_23945", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$shortcodes(String text, CallbackInfo info) {
        // The span editor gets the first chance to handle the change. If it handles it, the
        // original handler is cancelled and no shortcode replacement happens.
        if (this.workshop47mc$spans.onTextChanged(this.field_2382, text)) {
            info.cancel();
            return;
        }
        // Skips replacement during this mixin's own field write, or when the emoji font is
        // unavailable. The text then reaches the original handler unchanged.
        if (this.workshop47mc$replacing || !EmojiRegistry.isFontAvailable()) {
            return;
        }
        String replaced = EmojiRegistry.replaceShortcodes(text);
        // A null result means there was nothing to replace, so the original handler runs normally.
        if (replaced == null) {
            return;
        }
        int caret = this.field_2382.method_1881();
        // The caret is kept at the same distance from the end. For example, "hi :smile: there" has
        // length 16 and the caret is at 10, so the distance is 6. If the shortcode becomes one
        // character, the new length is 10 and the caret goes to 4. The result is clamped to the
        // range 0 through the new length.
        int distanceFromEnd = text.length() - caret;
        this.workshop47mc$replacing = true;
        try {
            this.field_2382.method_1852(replaced);
            this.field_2382.method_1883(
                    Math.max(0, Math.min(replaced.length(), replaced.length() - distanceFromEnd)), false);
        } finally {
            // The finally block clears the flag even if the field write throws, so later edits
            // still get replacement.
            this.workshop47mc$replacing = false;
        }
        // Cancels the original handler, because the field already holds the replaced text.
        info.cancel();
    }

    /**
     * Rewrites the first String argument at HEAD, so the whole method works with the
     * token-expanded message.
     */
    @ModifyVariable(
            method = "method_44056",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private String workshop47mc$encodeItems(String message) {
        return this.workshop47mc$spans.expandTokens(message);
    }

    /** Draws the emoji and item panels after the screen itself. */
    @Inject(method = "method_25394", at = @At("TAIL"))
    private void workshop47mc$render(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo info) {
        // The panels draw after the screen at its full width and height. The item panel is drawn
        // second, so it ends up on top.
        class_437 self = (class_437) (Object) this;
        this.workshop47mc$emoji.render(context, class_310.method_1551().field_1772,
                mouseX, mouseY, self.field_22789, self.field_22790);
        this.workshop47mc$items.render(context, class_310.method_1551().field_1772,
                mouseX, mouseY, self.field_22789, self.field_22790);
    }

    @Inject(method = "method_25402", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$click(class_11909 click, boolean doubled, CallbackInfoReturnable<Boolean> info) {
        // The item panel is asked first. If it takes the click and stays open, the emoji panel is
        // closed. Returning true stops the screen's own click handling.
        if (this.workshop47mc$items.mouseClicked(click.comp_4798(), click.comp_4799(), click.method_74245(),
                this.workshop47mc$height(), this.field_2382, this.workshop47mc$spans)) {
            if (this.workshop47mc$items.isOpen()) {
                this.workshop47mc$emoji.close();
            }
            info.setReturnValue(true);
        } else if (this.workshop47mc$emoji.mouseClicked(click.comp_4798(), click.comp_4799(), click.method_74245(),
                this.workshop47mc$height(), this.field_2382)) {
            if (this.workshop47mc$emoji.isVisible()) {
                this.workshop47mc$items.close();
            }
            info.setReturnValue(true);
        }
    }

    @Inject(method = "method_25401", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$scroll(double mouseX, double mouseY, double horizontalAmount,
                                     double verticalAmount, CallbackInfoReturnable<Boolean> info) {
        // Only the emoji panel reacts to scrolling, and only to the vertical amount. The
        // horizontal amount is ignored.
        if (this.workshop47mc$emoji.mouseScrolled(mouseX, mouseY, verticalAmount, this.workshop47mc$height())) {
            info.setReturnValue(true);
        }
    }

    @Inject(method = "method_25404", at = @At("HEAD"), cancellable = true)
    private void workshop47mc$key(class_11908 input, CallbackInfoReturnable<Boolean> info) {
        // Escape closes one open panel per press, with the item panel taking priority. Every other
        // key, and Escape when no panel is open, goes to the screen.
        if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE && this.workshop47mc$items.isOpen()) {
            this.workshop47mc$items.close();
            info.setReturnValue(true);
        } else if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE && this.workshop47mc$emoji.isVisible()) {
            this.workshop47mc$emoji.close();
            info.setReturnValue(true);
        }
    }
}
