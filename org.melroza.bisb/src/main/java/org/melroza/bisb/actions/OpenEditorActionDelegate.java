/*
 * Opens the workbench editor for the first selected element when it is a project browser file
 * node. Any other selection is ignored, and a failure to open the editor is only printed.
 */
package org.melroza.bisb.actions;

import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionDelegate;
import org.eclipse.ui.ide.IDE;
import org.melroza.bisb.structure.AFile;

public class OpenEditorActionDelegate extends ActionDelegate {
	
	public static void openEditor(IWorkbenchPage page, ISelection selection) {
		
		if(!(selection instanceof IStructuredSelection)) return;
		
		Iterator iter = ((IStructuredSelection) selection).iterator();
		if(!iter.hasNext())	return;
		
		Object elem = iter.next();
		if(!(elem instanceof AFile)) return;
		
		AFile afile = (AFile) elem;
		// The wrapped resource is cast to IFile, which assumes that a file node never wraps a
		// folder or a project.
		IFile file  = (IFile) afile.getFile();
		if(file == null) return;

		try {
			IDE.openEditor(page,file);
		} catch(PartInitException e) {
			e.printStackTrace();
		}
		
	}

}
