/*
 * Lets users drop ".xml" and ".sbml" workspace files onto a table viewer to add them to a task's
 * model list. The constructor registers this listener for resource transfers only. dragEnter turns
 * each drop into a copy. drop filters the dropped resources by suffix and passes each one to
 * addIfNotThere. That method skips any path already listed, then appends a new Model entry to the
 * task's live list and pushes the change to the viewer and the editor.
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
import org.melroza.bisb.tasks.Model;
import org.melroza.bisb.tasks.ObjectFactory;
import org.melroza.bisb.tasks.Task;

public class ModelDropTarget extends DropTargetAdapter {

	private final List<Model> models;
	private final TaskEditor editor;
	private final TableViewer viewer;
	private JAXBElement<Task> jtask;

	public ModelDropTarget(JAXBElement<Task> jtask, TableViewer viewer, TaskEditor editor) {
		this.jtask = jtask;
		// This is the task's own list, not a copy, so additions change the model held by jtask.
		this.models = jtask.getValue().getModel();
		this.editor = editor;
		this.viewer = viewer;
		DropTarget target = new DropTarget(viewer.getControl(), DND.DROP_DEFAULT | DND.DROP_COPY | DND.DROP_MOVE);
		target.setTransfer(new Transfer[] { ResourceTransfer.getInstance() });
		target.addDropListener(this);
	}

	@Override
	public void dragEnter(DropTargetEvent event) {
		// When the source offers copying, move and default requests are turned into a copy.
		// Otherwise the detail becomes DROP_NONE and the drop is refused.
		if (event.detail == DND.DROP_MOVE || event.detail == DND.DROP_DEFAULT) {
			if ((event.operations & DND.DROP_COPY) != 0) {
				event.detail = DND.DROP_COPY;
			} else {
				event.detail = DND.DROP_NONE;
			}
		}
	}

	private void addIfNotThere(IResource model) {
		// Hrefs are compared as portable project-relative paths, so dropping "models/a.sbml" twice
		// adds it once.
		String path = model.getProjectRelativePath().toPortableString();
		for (Iterator<Model> iterator = models.iterator(); iterator.hasNext();) {
			Model ex = iterator.next();
			if (ex.getHref().equals(path)) {
				return;
			}
		}
		ObjectFactory of = new ObjectFactory();
		Model newmodel = of.createModel();
		newmodel.setHref(path);
		models.add(newmodel);
		// The viewer is reset with a snapshot array after each file added, so a drop of three new
		// files refreshes it three times.
		viewer.setInput(models.toArray());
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
				// Only files whose names end exactly in ".xml" or ".sbml" are taken,
				// case-sensitively. Other resources are ignored without notice.
				if (members[i] instanceof IFile && (((IFile) members[i]).getName().endsWith(".xml") ||
						((IFile) members[i]).getName().endsWith(".sbml"))) {
					addIfNotThere(members[i]);
				}
			}
			// The drop is reported as a copy even when no member matched.
			event.detail = DND.DROP_COPY;
		}
	}
}
