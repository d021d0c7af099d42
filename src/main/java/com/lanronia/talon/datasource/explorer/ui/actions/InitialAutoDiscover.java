package com.lanronia.talon.datasource.explorer.ui.actions;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Asks on first start whether to look for database servers on this computer, and on Yes tries
 * the default port of each common server on the local host.
 */
public class InitialAutoDiscover {

	/**
	 * Parallel to SERVER_PORTS: each index pairs a name with its port.
	 */
	private static final String[] SERVER_NAMES = { "MariaDB/MySQL", "PostgreSQL", "SQL Server", "Oracle" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	private static final int[] SERVER_PORTS = { 3306, 5432, 1433, 1521 };
	/**
	 * Milliseconds per port, so a run where nothing answers blocks the calling UI thread about 2 s
	 * (4 × 500).
	 */
	private static final int CONNECT_TIMEOUT = 500;

	public void confirmAutoDiscover() {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		// On No the method returns without probing and shows no second dialog.
		if (!MessageDialog.openQuestion(shell, "Find database servers",
				"Look for database servers on this computer now?"))
			return;
		StringBuilder found = new StringBuilder();
		for (int i = 0; i < SERVER_PORTS.length; i++) {
			try (Socket socket = new Socket()) {
				// Only the loopback address is tried; an accepted connection shows that something
				// listens on the port, not which server it is.
				socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), SERVER_PORTS[i]), CONNECT_TIMEOUT);
				found.append("\n").append(SERVER_NAMES[i]).append(" on port ").append(SERVER_PORTS[i]);
			} catch (IOException e) {
				// nothing answers on this port
			}
		}
		MessageDialog.openInformation(shell, "Find database servers", found.length() == 0
				? "No database server answered on this computer."
				: "These database servers answered on this computer:" + found);
	}
}
