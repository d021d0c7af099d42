package com.lanronia.talon.rcp;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The initial perspective: the project has no views of its own, so only the editor area shows.
 */
public class ETTalonPerspective implements IPerspectiveFactory {

	/**
	 * Whatever is added here appears in each window that opens this perspective afresh.
	 */
	public void createInitialLayout(IPageLayout layout) {
	}
}
