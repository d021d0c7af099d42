package com.lanronia.talon.rcp;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

public class ActionUtil {

	/**
	 * Returns webUrl only when the reachability probe succeeds; otherwise, including on any lookup
	 * or I/O error, the local file's URL is returned.
	 */
	public static URL getUrl(String webUrl, File file) {
		URL fileUrl = null;
		try {
			fileUrl = file.toURI().toURL();
			InetAddress probeHost = InetAddress.getByName("www.google.com");
			// Waits up to 1000 ms; a probe that fails or times out falls through to the file URL.
			if (isReachable(probeHost, 1000)) {
				return new URL(webUrl);
			}	
		} catch (UnknownHostException uhe) {
			return fileUrl;
		} catch (IOException e) {
			return fileUrl;
		}
		return fileUrl;
	}

	/**
	 * Returns whether the host's web port accepts a connection within timeout ms. Unlike
	 * InetAddress.isReachable, this needs no raw socket rights and no echo traffic.
	 */
	public static boolean isReachable(InetAddress host, int timeout) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, 80), timeout);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
