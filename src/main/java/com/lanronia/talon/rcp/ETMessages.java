/*
 * Loads localized strings: the static initializer has NLS fill each public static String field
 * from the key of the same name in the properties bundle named by BUNDLE_NAME, so renaming a field
 * requires renaming its key.
 */
package com.lanronia.talon.rcp;

import org.eclipse.osgi.util.NLS;

public final class ETMessages extends NLS {
	private static final String BUNDLE_NAME = "com.lanronia.talon.rcp.ETMessages"; //$NON-NLS-1$
	
	public static String ETRCPPlugin_0;

	public static String ETRCPLevelUpURL;
	public static String ETRCPResourceURL;
	public static String ETRCPFreeToolsURL;
	public static String ETRCPCommunityURL;
	public static String ETRCPCommunityVisited;
	public static String ETRCPResourceVisited;
	public static String ETRCPLevelupVisited;
	public static String ETRCPFreetoolsVisited;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, ETMessages.class);
	}

	private ETMessages() {
	}
}
