/* Stand-in for the host game (Minecraft): class_310, the client: its screen, world, player and managers. Only the members the mod uses. */
package net.minecraft;

import java.net.Proxy;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * A plain client: the host run fills the fields and managers it needs. Screen changes go through
 * method_1507 and are reported to screenListener; tasks from other threads wait in a queue that
 * the host drains each tick.
 */
public class class_310 implements Executor {
	private static class_310 instance;

	public class_437 field_1755;
	public class_746 field_1724;
	public class_638 field_1687;
	public class_315 field_1690;
	public class_327 field_1772;
	public boolean field_1730 = true;
	public class_761 field_1769;
	public class_239 field_1765;
	public class_757 field_1773;
	public class_309 field_1774;
	public class_636 field_1761;

	public class_1041 window;
	public class_1060 textureManager;
	public class_3300 resourceManager;
	public class_634 networkHandler;
	public class_1144 soundManager;
	public class_374 toastManager;
	public class_10442 itemModelManager;
	public class_1071 skinProvider;
	public class_898 entityRenderDispatcher;
	public class_9779 renderTickCounter;
	public class_4071 overlay;
	public class_776 blockRenderManager;
	public class_276 framebuffer;
	public class_324 blockColors;
	public class_320 session;
	public class_642 currentServerEntry;
	public class_1066 serverResourcePackLoader;
	public class_11701 atlasManager;
	public boolean windowFocused = true;
	public boolean inSingleplayer;
	/** Told of every screen change (the host prints them). */
	public Consumer<class_437> screenListener = screen -> { };

	private final Thread thread = Thread.currentThread();
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

	public static class_310 method_1551() {
		if (instance == null) instance = new class_310();
		return instance;
	}

	/** Sets the open screen: the old one is removed, the new one initialised at the window's size. */
	public void method_1507(class_437 screen) {
		if (field_1755 != null) field_1755.method_25432();
		field_1755 = screen;
		if (screen != null) {
			int width = window != null ? window.method_4486() : 427;
			int height = window != null ? window.method_4502() : 240;
			screen.method_25423(width, height);
		}
		screenListener.accept(screen);
	}

	/** Runs the task now on the client thread, later (next tick) from any other thread. */
	@Override
	public void execute(Runnable task) {
		if (method_18854()) task.run();
		else tasks.add(task);
	}

	/** Runs the tasks other threads handed over (the host calls it each tick). */
	public void runTasks() {
		Runnable task;
		while ((task = tasks.poll()) != null) task.run();
	}

	public boolean method_18854() {
		return Thread.currentThread() == thread;
	}

	public class_1041 method_22683() {
		return window;
	}

	public class_1060 method_1531() {
		return textureManager;
	}

	public class_3300 method_1478() {
		return resourceManager;
	}

	public class_634 method_1562() {
		return networkHandler;
	}

	public class_1144 method_1483() {
		return soundManager;
	}

	public class_374 method_1566() {
		return toastManager;
	}

	public class_10442 method_65386() {
		return itemModelManager;
	}

	public class_1071 method_1582() {
		return skinProvider;
	}

	public class_898 method_1561() {
		return entityRenderDispatcher;
	}

	public class_9779 method_61966() {
		return renderTickCounter;
	}

	public class_4071 method_18506() {
		return overlay;
	}

	public class_776 method_1541() {
		return blockRenderManager;
	}

	public class_276 method_1522() {
		return framebuffer;
	}

	public class_324 method_1505() {
		return blockColors;
	}

	public class_320 method_1548() {
		return session;
	}

	public class_642 method_1558() {
		return currentServerEntry;
	}

	public class_1066 method_1516() {
		return serverResourcePackLoader;
	}

	public class_11701 method_72703() {
		return atlasManager;
	}

	public boolean method_1569() {
		return windowFocused;
	}

	public boolean method_1542() {
		return inSingleplayer;
	}

	public Proxy method_1487() {
		return Proxy.NO_PROXY;
	}

	/** Resource pack application finished (game side). */
	public void method_1521() {
	}
}
