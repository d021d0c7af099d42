/*
 * Runs the workbench on a new display with ETWorkbenchAdvisor and reports a workbench restart as
 * the platform's restart exit code, any other return as a normal exit; stop asks a running
 * workbench to close.
 */
package com.lanronia.talon.rcp;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * The application that the platform starts: it runs the workbench with ETWorkbenchAdvisor.
 */
public class ETApplication implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			int returnCode = PlatformUI.createAndRunWorkbench(display, new ETWorkbenchAdvisor());
			return returnCode == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	public void stop() {
		if (!PlatformUI.isWorkbenchRunning())
			return;
		final IWorkbench workbench = PlatformUI.getWorkbench();
		// syncExec runs the close on the display thread and waits for it.
		workbench.getDisplay().syncExec(() -> {
			if (!workbench.getDisplay().isDisposed())
				workbench.close();
		});
	}
}
