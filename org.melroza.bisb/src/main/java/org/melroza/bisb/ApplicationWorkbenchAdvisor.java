/*
 * Workbench advisor for the application. It supplies the window advisor and the starting
 * perspective, turns on restoring of workbench state, and registers a banner image taken from the
 * IDE bundle. Once the workbench has shut down, it saves the workspace.
 */
package org.melroza.bisb;

import java.net.URL;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.osgi.framework.Bundle;

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	private static final String PERSPECTIVE_ID = "org.melroza.bisb.perspective";

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(
			IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	public String getInitialWindowPerspectiveId() {
		return PERSPECTIVE_ID;
	}
	
	public void initialize(IWorkbenchConfigurer configurer) {
	    
		// With save and restore on, the window layout and open parts are stored at exit and
		// brought back at the next start.
		configurer.setSaveAndRestore(true);
		
		Bundle ideBundle = Platform.getBundle("org.eclipse.ui.ide");
		URL url = ideBundle.getEntry("/icons/full/wizban/saveas_wiz.png");
		ImageDescriptor desc = ImageDescriptor.createFromURL(url);
		configurer.declareImage("IMG_DLGBAN_SAVEAS_DLG", desc, true);

	}

	/**
	 * Saves the workspace, so that projects and their files are there at the next start.
	 */
	public void postShutdown() {
		try {
			// Passing true asks for a full save rather than a snapshot. The null monitor reports
			// no progress, and a failure is only printed.
			ResourcesPlugin.getWorkspace().save(true, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

}
