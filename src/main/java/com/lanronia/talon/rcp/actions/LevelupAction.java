/*
 * Opens the level-up page, online or from the local copy, in the external browser and records the
 * visit so the welcome page can leave out its marker.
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
import org.eclipse.ui.internal.util.PrefUtil;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;

public class LevelupAction implements IIntroAction {
	public void run(IIntroSite site, Properties params) {
		// Relative path, resolved against the working directory.
		File f = new File("intro/content/RapidDatabaseExtractor-levelup.htm");
		try {
			// The web address is chosen only when the probe host answers within 1000 ms.
			URL url = ActionUtil.getUrl(ETMessages.ETRCPLevelUpURL, f);
			PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(url);
			IPreferenceStore apiPreferenceStore = PrefUtil.getAPIPreferenceStore();
			// Skipped when openURL throws PartInitException.
			apiPreferenceStore.putValue(ETMessages.ETRCPLevelupVisited, "true");
			PrefUtil.saveAPIPrefs();
		} catch (PartInitException pie) {
			pie.printStackTrace();
		}
	}
}
