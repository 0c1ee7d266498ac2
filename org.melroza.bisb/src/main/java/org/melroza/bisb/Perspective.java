/*
 * Builds the initial page layout: a folder on the left, taking a quarter of the width beside the
 * editor area, holds the project browser view.
 */
package org.melroza.bisb;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective implements IPerspectiveFactory {

	public void createInitialLayout(IPageLayout layout) {
		IFolderLayout lf = layout.createFolder("org.melroza.bisb.layout.left",
				IPageLayout.LEFT, 0.25f, layout.getEditorArea());
		lf.addView("org.melroza.bisb.views.ProjectBrowser");
	}

}
