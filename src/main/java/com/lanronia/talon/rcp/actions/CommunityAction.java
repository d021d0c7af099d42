/*
 * Opens the community page in the external browser when an outside host answers on its web port,
 * and records that the page was visited.
 */
package com.lanronia.talon.rcp.actions;

import com.lanronia.talon.rcp.ActionUtil;
import com.lanronia.talon.rcp.ETMessages;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Properties;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.OpenPreferencesAction;
import org.eclipse.ui.internal.util.PrefUtil;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;

public class CommunityAction extends OpenPreferencesAction implements IIntroAction {
	/**
	 * With no connection within 1000 ms nothing opens and the visited flag stays unset; unlike the
	 * other link actions there is no local fallback page.
	 */
	public void run(IIntroSite site, Properties params) {
		try {
			InetAddress probeHost = InetAddress.getByName("www.google.com");
			if(ActionUtil.isReachable(probeHost, 1000)) {
				URL url = new URL(ETMessages.ETRCPCommunityURL);
				PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(url);
				IPreferenceStore apiPreferenceStore = PrefUtil.getAPIPreferenceStore();
				// Set only after openURL returns, so a browser failure leaves the update marker in
				// place.
				apiPreferenceStore.putValue(ETMessages.ETRCPCommunityVisited, "true");
				PrefUtil.saveAPIPrefs();
			}
		} catch (PartInitException pie) {
			pie.printStackTrace();
		} catch (UnknownHostException uhe) {
			uhe.printStackTrace();
		} catch (MalformedURLException mue) {
			mue.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
