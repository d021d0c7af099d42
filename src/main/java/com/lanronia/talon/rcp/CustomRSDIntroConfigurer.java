package com.lanronia.talon.rcp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.intro.config.IntroConfigurer;
import org.eclipse.ui.intro.config.IntroElement;

/**
 * This IntroConfigurer resolves variables in the intro content from the product properties,
 * with fallback values for some of them.
 * 
 * @see IIntroContentProvider
 */
public class CustomRSDIntroConfigurer extends IntroConfigurer {

	/**
	 * Product property key that falls back to a connectivity-based stylesheet when the product
	 * leaves it unset.
	 */
	private static final String ROOT_CSS = "ROOT_CSS"; //$NON-NLS-1$
	private static final String LEVEL_UP = "LEVEL_UP"; //$NON-NLS-1$

	/*
	 * @see IntroConfigurer#getGroupChildren(String, String)
	 */
	public IntroElement[] getGroupChildren(String introPageId, String groupId) {
		return null;
	}

	/*
	 * @see IIntroContentProvider#getVariable(String)
	 */
	public String getVariable(String var) {
		// Without a running product there is nothing to resolve against, so null signals failed
		// resolution.
		IProduct product = Platform.getProduct();
		if (product != null)
		{
			return getProductProperty(product, var);
		}
		return null;//Resolution failed
	}

	private String getProductProperty(IProduct product, String var) {
		// A value defined by the product always wins; fallbacks below apply only when it is null.
		String value = product.getProperty(var);
		if(value == null) {
			if(var.equals(ROOT_CSS)) {
				//we check if the user is on the internet or not and then load the appropriate CSS.
				try
				{
					// Name lookup and a reachability probe of up to 3000 ms run on the calling
					// thread each time this variable is resolved.
					InetAddress inetAddr = InetAddress.getByName("www.vendor.example");
					//If the host is not reachable then assume we are offline.
					if (!ActionUtil.isReachable(inetAddr, 3000))
					{
					//We are offline
						return "../css/root_no_internet.css";
					}
					else
					{
						//We are online
						return "../css/root_internet.css";
					}
				}
				catch (UnknownHostException uhe)
				{
					//We are offline
					return "../css/root_no_internet.css";
					}
				catch(IOException ioe)
				{
					//We are offline
					return "../css/root_no_internet.css";
				}
				
			}
			else if(var.equals(LEVEL_UP)) {
				return "levelup-duck-fullmode-1";
			}
			else if(var.equals("HTML_SRC")) {
				return "test.html";
			}
		}
		// Unknown variables with no product value return null.
		return value;
	}

	/*
	 * @see IIntroContentProvider#resolvePath(String, String)
	 */
	public String resolvePath(String extensionId, String path) {
		return null;
	}

}
