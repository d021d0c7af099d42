/*
 * Builds the launch environment for the workbench tests. It writes a hosts file and the pages,
 * serves the pages over HTTP, assembles the bundle list, and runs EclipseStarter on its own thread
 * with temporary configuration and instance areas. It then polls until the program's bundle is
 * active and loads WorkbenchChecks through it, so every check goes through call against the
 * bundle's copy of that class. Subclasses call launch from their BeforeClass method, and stop
 * closes the workbench and the server after the class.
 */
package com.lanronia.talon.rcp;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.AfterClass;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the real application in this JVM, as start.sh does, with the test classes as a fragment
 * of the program's bundle. The pages that the welcome page reads are served on port 80, and the
 * hosts file (-Djdk.net.hosts.file) points their names here when online.
 */
public abstract class WorkbenchTestCase {

	static final File TARGET = new File(System.getProperty("basedir"), "target");
	static File data;
	static HttpServer server;
	static Thread application;
	static Object exitCode;
	static Class<?> checks;

	/**
	 * Online adds three host names to the loopback line, so lookups through this file reach the
	 * local server.
	 */
	static void launch(boolean online) throws Throwable {
		Files.write(new File(TARGET, "hosts").toPath(), ("127.0.0.1 localhost"
				+ (online ? " www.company.example www.google.com www.vendor.example" : "")).getBytes());
		for (String page : WorkbenchChecks.PAGES)
			WorkbenchChecks.writePage(page, WorkbenchChecks.DATE);
		// Listens on the loopback address at port 80, where plain http page URLs land by default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/", exchange -> {
			File page = new File(WorkbenchChecks.PAGES_DIR, exchange.getRequestURI().getPath());
			// Unknown paths get a 404 with a short body, so page readers see a failed fetch.
			byte[] body = page.isFile() ? Files.readAllBytes(page.toPath()) : "missing".getBytes();
			exchange.sendResponseHeaders(page.isFile() ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();

		StringBuilder bundles = new StringBuilder();
		for (String jar : new String(Files.readAllBytes(new File(TARGET, "bundles.txt").toPath())).trim().split(File.pathSeparator))
			if (!jar.matches(".*/org.eclipse.(osgi|equinox.launcher)-[^/]*"))
				bundles.append("reference:file:" + jar + (jar.contains("felix.scr") ? "@2:start," : ","));
		bundles.append("reference:file:" + TARGET + "/com.lanronia.talon.rcp-1.0.0-batik.jar,reference:file:" + TARGET
				+ "/../src/bundles/intro-help,reference:file:" + TARGET + "/classes,reference:file:" + TARGET + "/test-classes");
		data = Files.createTempDirectory(TARGET.toPath(), "workspace").toFile();
		Map<String, String> properties = new HashMap<>();
		properties.put("osgi.bundles", bundles.toString());
		properties.put("osgi.bundles.defaultStartLevel", "4");
		properties.put("osgi.configuration.area", Files.createTempDirectory(TARGET.toPath(), "configuration").toString());
		properties.put("osgi.instance.area", data.toString());
		properties.put("eclipse.application", "com.lanronia.talon.rcp.application");
		properties.put("eclipse.product", "com.lanronia.talon.rcp.product");
		properties.put("eclipse.consoleLog", "true");
		// The app parent class loader and JUnit boot delegation let bundle code see the JUnit
		// classes of the test class path.
		properties.put("osgi.parentClassloader", "app");
		properties.put("org.osgi.framework.bootdelegation", "org.junit.*");
		EclipseStarter.setInitialProperties(properties);
		// exitCode gets the application's return value, or the exception if run throws; close
		// joins this thread before tests read it.
		application = new Thread(() -> {
			try {
				exitCode = EclipseStarter.run(new String[0], null);
			} catch (Exception e) {
				exitCode = e;
			}
		});
		application.start();
		// Polls every 100 ms for up to a minute, stopping early if the application thread dies; if
		// the bundle never becomes active, checks stays null.
		for (int i = 0; checks == null && i < 600 && application.isAlive(); i++) {
			Thread.sleep(100);
			BundleContext context = EclipseStarter.getSystemBundleContext();
			for (Bundle bundle : context == null ? new Bundle[0] : context.getBundles())
				if (bundle.getSymbolicName().equals("com.lanronia.talon.rcp") && bundle.getState() == Bundle.ACTIVE)
					checks = bundle.loadClass(WorkbenchChecks.class.getName());
		}
		call("waitForWelcomePage");
	}

	/** Runs a check of WorkbenchChecks as the program's bundle loads it. */
	static Object call(String name, Object... args) throws Throwable {
		// Picks the first public method with the name, so overloads are not told apart; the cause
		// is rethrown so assertion failures surface unwrapped.
		for (Method method : checks.getMethods())
			if (method.getName().equals(name))
				try {
					return method.invoke(null, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
		throw new NoSuchMethodException(name);
	}

	static void close() throws Throwable {
		// A thread that has already ended gets no close request; join waits at most a minute.
		if (application.isAlive())
			call("close");
		application.join(60000);
	}

	@AfterClass
	public static void stop() throws Throwable {
		// Safe after workbenchClose has run, since a finished thread is only joined.
		close();
		server.stop(0);
	}
}
