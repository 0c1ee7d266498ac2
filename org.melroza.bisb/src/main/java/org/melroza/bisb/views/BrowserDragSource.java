package org.melroza.bisb.views;

import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.part.ResourceTransfer;
import org.melroza.bisb.structure.AFile;

/**
 * Implements drag functionality for the project browser.
 */
public class BrowserDragSource implements DragSourceListener {

	/**
	 * Supplies AFile resources from the browser selection to drags as workbench resources.
	 */
	private final ProjectBrowser view;
	private List<AFile> files;

	/**
	 * Creates the drag source for the specified view and sets up the relevant listeners.
	 * @param view the view on which to provide drag support.
	 * @param tree the tree viewer in the view.
	 */
	public BrowserDragSource(ProjectBrowser view, TreeViewer tree) {
		this.view = view;
		// Only copying is offered, so targets cannot move files out of the browser.
		DragSource source = new DragSource(tree.getControl(), DND.DROP_COPY);
		source.setTransfer(new Transfer[] {ResourceTransfer.getInstance()});
		source.addDragListener(this);
	}
	
	public void dragFinished(DragSourceEvent event) {
	}

	/**
	 * Provides the resource as data to be transferred.
	 */
	public void dragSetData(DragSourceEvent event) {
		if (ResourceTransfer.getInstance().isSupportedType(event.dataType)) {
			IResource[] resources = new IResource[files.size()];
			int index = 0;
			for (AFile file : files)
				resources[index++] = file.getFile();
			event.data = resources;
			return;
		}
	}

	/**
	 * Enables the drag if any resources are selected.
	 */
	public void dragStart(DragSourceEvent event) {
		// The selection is captured at drag start and used by dragSetData later. Selecting only
		// empty categories yields no files, which cancels the drag.
		files = view.getSelectedResources();
		event.doit = files.size() > 0;
	}

}
