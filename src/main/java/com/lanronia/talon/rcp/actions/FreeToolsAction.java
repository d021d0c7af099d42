/*
 * Opens the free tools page in the external browser, the web copy when the network probe succeeds
 * and the bundled local file otherwise, then marks it visited.
 */
package com.lanronia.talon.rcp.actions;

import com.lanronia.talon.rcp.ActionUtil;
import com.lanronia.talon.rcp.ETMessages;

import java.io.File;
import java.net.URL;
import java.util.Properties;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.OpenPreferencesAction;
import org.eclipse.ui.internal.util.PrefUtil;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;

public class FreeToolsAction extends OpenPreferencesAction implements IIntroAction {
	public void run(IIntroSite site, Properties params) {
		// The relative path resolves against the process working directory.
		File f = new File("intro/content/RapidDatabaseExtractor-morefreetools.htm");
		try {
			// getUrl falls back to this file's URL when the probe host is unknown or unreachable.
			URL url = ActionUtil.getUrl(ETMessages.ETRCPFreeToolsURL, f);
			PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(url);
			IPreferenceStore apiPreferenceStore = PrefUtil.getAPIPreferenceStore();
			// Reached only if openURL did not throw, so the marker stays when the browser cannot
			// open.
			apiPreferenceStore.putValue(ETMessages.ETRCPFreetoolsVisited, "true");
			PrefUtil.saveAPIPrefs();
		} catch (PartInitException pie) {
			pie.printStackTrace();
		}
	}
}
