/*
 * Activator that records itself in a static field on start and clears it on stop, so getDefault
 * returns null outside the bundle's active period.
 */
package com.lanronia.talon.rcp;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The bundle's activator, with the shared instance.
 */
public class ETRCPPlugin extends AbstractUIPlugin {

	private static ETRCPPlugin plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static ETRCPPlugin getDefault() {
		return plugin;
	}
}
