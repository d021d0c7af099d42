package com.lanronia.talon.core.support;

import com.lanronia.talon.rcp.ETRCPPlugin;

import org.eclipse.core.runtime.Preferences;

/**
 * The program's persistent configuration: the plug-in preferences of ETRCPPlugin, kept in the
 * instance area.
 */
public class ETConfigurationManager {

	/**
	 * getDefault is null before the bundle starts or after it stops, so this call then throws.
	 */
	public static Preferences getPreferences() {
		return ETRCPPlugin.getDefault().getPluginPreferences();
	}
}
