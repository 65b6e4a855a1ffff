/*
 * Stand-in for Fabric Loader's class loader (host): loads the game and the mod child first from
 * the class path and hands each class to the mixin transformer (HostMixinService) as it loads,
 * as the loader does before a target class is defined. Libraries come from the parent. The host
 * run starts through it; the tests have it as their system class loader.
 */
package net.fabricmc.loader.impl.launch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.stream.Stream;

public class HostClassLoader extends URLClassLoader {
	static {
		ClassLoader.registerAsParallelCapable();
	}

	/** As the system class loader (-Djava.system.class.loader): over the class path. */
	public HostClassLoader(ClassLoader parent) {
		this(classPath(parent), parent);
	}

	public HostClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	/** The entries of a loader's class path, or of java.class.path. */
	public static URL[] classPath(ClassLoader loader) {
		if (loader instanceof URLClassLoader urls) return urls.getURLs();
		return Stream.of(System.getProperty("java.class.path").split(File.pathSeparator)).map(entry -> {
			try {
				return new File(entry).toURI().toURL();
			} catch (MalformedURLException e) {
				throw new IllegalArgumentException(entry, e);
			}
		}).toArray(URL[]::new);
	}

	/** Each resource once: the parent reads the same class path. */
	@Override
	public Enumeration<URL> getResources(String name) throws IOException {
		return Collections.enumeration(new LinkedHashSet<>(Collections.list(super.getResources(name))));
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (!Stream.of("org.solneren.", "net.minecraft.", "net.fabricmc.", "com.mojang.").anyMatch(name::startsWith)
				|| name.startsWith(HostClassLoader.class.getPackageName() + ".")) {
			return super.loadClass(name, resolve);
		}
		synchronized (getClassLoadingLock(name)) {
			Class<?> type = findLoadedClass(name);
			if (type == null) {
				String path = name.replace('.', '/') + ".class";
				URL url = findResource(path);
				if (url == null) return super.loadClass(name, resolve);
				byte[] bytes;
				try (InputStream in = url.openStream()) {
					bytes = HostMixinService.transform(this, name, in.readAllBytes());
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
				String location = url.toString();
				location = location.startsWith("jar:") ? location.substring(4, location.indexOf("!/"))
						: location.substring(0, location.length() - path.length());
				try {
					type = defineClass(name, bytes, 0, bytes.length, new CodeSource(new URL(location), (CodeSigner[]) null));
				} catch (MalformedURLException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
			if (resolve) resolveClass(type);
			return type;
		}
	}
}
