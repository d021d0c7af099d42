package com.lanronia.talon.rcp;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program started with none of the company's, the vendor's and the probe's hosts resolving.
 */
public class OfflineWorkbenchTest extends WorkbenchTestCase {

	@BeforeClass
	public static void start() throws Throwable {
		// false writes a hosts file with only localhost, so the page hosts don't resolve.
		launch(false);
	}

	@Test
	public void actionsOpenTheirLocalCopies() throws Throwable {
		// Offline each action must open the bundled file: copy of its page.
		call("actions", false);
	}

	@Test
	public void communityStaysClosedOffline() throws Throwable {
		// Offline nothing opens and the visited mark stays unset.
		call("community", false);
	}

	@Test
	public void welcomePageUsesTheOfflineStylesheet() throws Throwable {
		call("welcomeStylesheet", false);
	}
}
