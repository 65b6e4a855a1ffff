/* Stand-in for the host game (Minecraft): class_370, a plain system toast (title and description, one per toast type). Only members the mod uses. */
package net.minecraft;

public class class_370 implements class_368 {
	private final class_370.class_9037 type;
	private class_2561 title;
	private class_2561 description;

	public class_370(class_370.class_9037 type, class_2561 title, class_2561 description) {
		this.type = type;
		this.title = title;
		this.description = description;
	}

	/** Shows a new toast of the type. */
	public static void method_1990(class_374 manager, class_370.class_9037 type, class_2561 title, class_2561 description) {
		manager.method_1999(new class_370(type, title, description));
	}

	/** Updates the shown toast of the type, or shows a new one when there is none. */
	public static void method_27024(class_374 manager, class_370.class_9037 type, class_2561 title, class_2561 description) {
		class_370 toast = find(manager, type);
		if (toast == null) {
			method_1990(manager, type, title, description);
		} else {
			toast.title = title;
			toast.description = description;
		}
	}

	/** Hides the shown toast of the type, if any. */
	public static void method_55507(class_374 manager, class_370.class_9037 type) {
		class_370 toast = find(manager, type);
		if (toast != null) {
			manager.toasts.remove(toast);
		}
	}

	private static class_370 find(class_374 manager, class_370.class_9037 type) {
		for (class_368 toast : manager.toasts) {
			if (toast instanceof class_370 systemToast && systemToast.type == type) {
				return systemToast;
			}
		}
		return null;
	}

	/** A kind of system toast and how long it stays. */
	public static class class_9037 {
		private final long displayDuration;

		public class_9037(long displayDuration) {
			this.displayDuration = displayDuration;
		}
	}
}
