/* Stand-in for the host game (Minecraft): class_408, the chat input screen. Only members the mod uses. */
package net.minecraft;

public class class_408 extends class_437 {
	protected class_342 field_2382;
	private final String originalChatText;
	private final boolean draft;

	public class_408(String originalChatText, boolean draft) {
		super(class_2561.method_43471("chat_screen.title"));
		this.originalChatText = originalChatText;
		this.draft = draft;
	}

	@Override
	protected void method_25426() {
		this.field_2382 = new class_342(this.field_22793, 4, this.field_22790 - 12, this.field_22789 - 4, 12,
			class_2561.method_43471("chat.editBox"));
		this.field_2382.method_1880(256);
		this.field_2382.method_1852(this.originalChatText);
		this.field_2382.method_25365(true);
		this.method_37063(this.field_2382);
	}
}
