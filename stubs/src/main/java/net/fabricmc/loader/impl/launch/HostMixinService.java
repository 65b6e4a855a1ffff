/*
 * Stand-in for Fabric Loader's mixin service (host): bootstraps the Mixin library for the host
 * class loader and applies, of the mixin configs that fabric.mod.json names, the accessor and
 * invoker mixins (@Accessor, @Invoker) to their targets as those load. The other mixins stay
 * unapplied: the host run exercises their own-code calls directly.
 */
package net.fabricmc.loader.impl.launch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

public final class HostMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider, IGlobalPropertyService {
	private static final Map<String, Object> PROPERTIES = new HashMap<>();
	private static IMixinTransformer transformer;
	/** The host class loader whose classes are being loaded: the class path the mixins see. */
	private static ClassLoader loader;

	/** The class as the loader defines it: with the accessor and invoker mixins that target it. */
	static synchronized byte[] transform(ClassLoader from, String name, byte[] bytes) {
		loader = from;
		if (transformer == null) bootstrap();
		return transformer.transformClassBytes(name, name, bytes);
	}

	private static void bootstrap() {
		MixinBootstrap.init();
		// The side is always client in this stub, whereas Fabric Loader sets it from the
		// environment it launches, client or server.
		MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
		try {
			for (URL modJson : java.util.Collections.list(loader.getResources("fabric.mod.json"))) {
				try (InputStream in = modJson.openStream()) {
					JsonElement configs = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().get("mixins");
					// Each entry is read as a plain config name, so an entry written as an object
					// with a config and an environment, which Fabric Loader accepts, fails here in
					// getAsString.
					if (configs != null) configs.getAsJsonArray().forEach(config -> Mixins.addConfiguration(config.getAsString()));
				}
			}
			Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
			gotoPhase.setAccessible(true);
			gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
			gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
		} catch (ReflectiveOperationException | IOException e) {
			throw new IllegalStateException("mixin bootstrap", e);
		}
	}

	@Override
	public void offer(IMixinInternal internal) {
		super.offer(internal);
		if (internal instanceof IMixinTransformerFactory factory) transformer = factory.createTransformer();
	}

	/** A mixin config as the host applies it: only its accessor and invoker mixins. */
	@Override
	public InputStream getResourceAsStream(String name) {
		InputStream in = loader.getResourceAsStream(name);
		if (in == null || !name.endsWith(".json")) return in;
		JsonObject config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		for (String side : List.of("mixins", "client", "server")) {
			if (!config.has(side)) continue;
			JsonArray accessors = new JsonArray();
			for (JsonElement mixin : config.getAsJsonArray(side)) {
				try (InputStream code = loader.getResourceAsStream((config.get("package").getAsString() + "." + mixin.getAsString()).replace('.', '/') + ".class")) {
					String constants = code == null ? "" : new String(code.readAllBytes(), StandardCharsets.ISO_8859_1);
					if (constants.contains("Lorg/spongepowered/asm/mixin/gen/Accessor;") || constants.contains("Lorg/spongepowered/asm/mixin/gen/Invoker;")) accessors.add(mixin);
				} catch (IOException e) {
					throw new java.io.UncheckedIOException(e);
				}
			}
			config.add(side, accessors);
		}
		return new ByteArrayInputStream(config.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public String getName() {
		// This name differs from the one Fabric Loader's own mixin service reports.
		return "workshop47mc host";
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() {
		return MixinEnvironment.CompatibilityLevel.JAVA_21;
	}

	@Override
	public IClassProvider getClassProvider() {
		return this;
	}

	@Override
	public IClassBytecodeProvider getBytecodeProvider() {
		return this;
	}

	@Override
	public ITransformerProvider getTransformerProvider() {
		return null;
	}

	@Override
	public IClassTracker getClassTracker() {
		return null;
	}

	@Override
	public IMixinAuditTrail getAuditTrail() {
		return null;
	}

	@Override
	public Collection<String> getPlatformAgents() {
		return List.of("org.spongepowered.asm.launch.platform.MixinPlatformAgentDefault");
	}

	@Override
	public IContainerHandle getPrimaryContainer() {
		return new ContainerHandleVirtual(getName());
	}

	@Override
	public URL[] getClassPath() {
		return HostClassLoader.classPath(loader);
	}

	@Override
	public Class<?> findClass(String name) throws ClassNotFoundException {
		return Class.forName(name, true, loader);
	}

	@Override
	public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
		return Class.forName(name, initialize, loader);
	}

	@Override
	public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
		return Class.forName(name, initialize, HostMixinService.class.getClassLoader());
	}

	@Override
	public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
		return getClassNode(name, true, 0);
	}

	@Override
	public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
		return getClassNode(name, runTransformers, 0);
	}

	@Override
	public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
		// The runTransformers flag is ignored, and the bytes come unmodified from the host class
		// path, while Fabric Loader passes that flag on to its class loader when fetching the
		// bytes.
		try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
			if (in == null) throw new ClassNotFoundException(name);
			ClassNode node = new ClassNode();
			new ClassReader(in.readAllBytes()).accept(node, readerFlags);
			return node;
		}
	}

	private record Key(String name) implements IPropertyKey {
	}

	@Override
	public IPropertyKey resolveKey(String name) {
		return new Key(name);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertyKey key) {
		return (T) PROPERTIES.get(((Key) key).name());
	}

	@Override
	public void setProperty(IPropertyKey key, Object value) {
		PROPERTIES.put(((Key) key).name(), value);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertyKey key, T defaultValue) {
		return (T) PROPERTIES.getOrDefault(((Key) key).name(), defaultValue);
	}

	@Override
	public String getPropertyString(IPropertyKey key, String defaultValue) {
		Object value = PROPERTIES.get(((Key) key).name());
		return value == null ? defaultValue : value.toString();
	}
}
