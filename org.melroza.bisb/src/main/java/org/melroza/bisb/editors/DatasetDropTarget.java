/*
 * Lets users drop workspace files onto a table viewer to add them to a task's dataset list. The
 * constructor registers this listener as an SWT drop target that accepts only resource transfers.
 * dragEnter turns each drop into a copy. drop keeps the ".data" files and passes them one by one
 * to addIfNotThere, which stores each new file as a project-relative href in the task.
 */
package org.melroza.bisb.editors;

import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.part.ResourceTransfer;
import org.melroza.bisb.tasks.Dataset;
import org.melroza.bisb.tasks.ObjectFactory;
import org.melroza.bisb.tasks.Task;

public class DatasetDropTarget extends DropTargetAdapter {
	private List<Dataset> datasets;
	private TaskEditor editor;
	private TableViewer viewer;
	private JAXBElement<Task> jtask;

	public DatasetDropTarget(JAXBElement<Task> jtask, TableViewer viewer, TaskEditor editor) {
		this.jtask = jtask;
		// This is the task's own list, so each addition below changes the task held by jtask.
		this.datasets = jtask.getValue().getDataset();
		this.editor = editor;
		this.viewer = viewer;
		DropTarget target = new DropTarget(viewer.getControl(), DND.DROP_DEFAULT | DND.DROP_COPY | DND.DROP_MOVE);
		target.setTransfer(new Transfer[] { ResourceTransfer.getInstance() });
		target.addDropListener(this);
	}

	@Override
	public void dragEnter(DropTargetEvent event) {
		// Move and default requests become copies when the source allows copying. A source that
		// offers only DROP_MOVE ends with DROP_NONE, which refuses the drop. Other operations pass
		// through unchanged.
		if (event.detail == DND.DROP_MOVE || event.detail == DND.DROP_DEFAULT) {
			if ((event.operations & DND.DROP_COPY) != 0) {
				event.detail = DND.DROP_COPY;
			} else {
				event.detail = DND.DROP_NONE;
			}
		}
	}

	private void addIfNotThere(IResource dataset) {
		// The portable form uses forward slashes, so the same file always gives the same href and
		// the duplicate check compares like with like.
		String path = dataset.getProjectRelativePath().toPortableString();
		for (Iterator<Dataset> iterator = datasets.iterator(); iterator.hasNext();) {
			Dataset ex = iterator.next();
			if (ex.getHref().equals(path)) {
				return;
			}
		}
		ObjectFactory of = new ObjectFactory();
		Dataset newdataset = of.createDataset();
		newdataset.setHref(path);
		datasets.add(newdataset);
		// The viewer gets a fresh array of the whole list after each file added, and the editor is
		// handed the same jtask before modify is called.
		viewer.setInput(datasets.toArray());
		editor.setModel(jtask);
		editor.modify();
	}

	@Override
	public void drop(DropTargetEvent event) {
		if (!ResourceTransfer.getInstance().isSupportedType(event.currentDataType)) {
			return;
		}
		if (event.data instanceof IResource[]) {
			IResource[] members = ((IResource[]) event.data);
			for (int i = 0; i < members.length; i++) {
				// The suffix test is case-sensitive, so "a.DATA" is skipped, and folders are
				// skipped because they are not IFile.
				if (members[i] instanceof IFile && ((IFile) members[i]).getName().endsWith(".data")) {
					addIfNotThere(members[i]);
				}

			}
			// The drop is reported as a copy even when no member matched.
			event.detail = DND.DROP_COPY;
		}
	}

}
