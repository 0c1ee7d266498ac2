/*
 * Shows the workspace as a tree rooted at a WorkspaceScope, using the stock workbench label and
 * content providers with an adapter factory registered for the model's types. createPartControl
 * builds the model before the viewer and registers the adapters. It then wires a context menu
 * rebuilt on each opening, a double-click that opens editors, drag support, and a model update
 * listener that refreshes the tree on the UI thread. dispose undoes the adapter registration and
 * stops the model following the workspace. getSelectedResources flattens the selection into files
 * for the drag source.
 */
package org.melroza.bisb.views;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.NewProjectAction;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.ViewPart;
import org.melroza.bisb.actions.MyDeleteAction;
import org.melroza.bisb.actions.NewDatasetAction;
import org.melroza.bisb.actions.NewTaskAction;
import org.melroza.bisb.actions.OpenEditorActionDelegate;
import org.melroza.bisb.structure.AFile;
import org.melroza.bisb.structure.Category;
import org.melroza.bisb.structure.DataCategory;
import org.melroza.bisb.structure.ModelsCategory;
import org.melroza.bisb.structure.ProjectAdapterFactory;
import org.melroza.bisb.structure.ProjectScope;
import org.melroza.bisb.structure.TasksCategory;
import org.melroza.bisb.structure.WorkspaceScope;

public class ProjectBrowser extends ViewPart {
	
	private TreeViewer viewer;
	
	private WorkspaceScope workspace;

    /**
     * One factory instance, so dispose can unregister exactly what createPartControl registered.
     */
    private final IAdapterFactory adapterFactory = new ProjectAdapterFactory();


    /**
     * Called on every menu opening, because remove-all-when-shown clears the menu first. Fresh
     * action objects are created each time, and Delete is enabled only when something is selected.
     */
    private void fillContextMenu(IMenuManager menuMngr) {
		MenuManager newmenu = new MenuManager("New"); 
		boolean isEmpty = viewer.getSelection().isEmpty();
		NewProjectAction nprj = new NewProjectAction();
		
		IAction newAction = ActionFactory.NEW.create(getSite().getWorkbenchWindow());
		IAction importAction = ActionFactory.IMPORT.create(getSite().getWorkbenchWindow());
		IAction deleteAction = new MyDeleteAction(getSite().getWorkbenchWindow(),this);
		NewDatasetAction newDataset = new NewDatasetAction();
		NewTaskAction newTask = new NewTaskAction();
		deleteAction.setEnabled(!isEmpty);
		newmenu.add(nprj);
		newmenu.add(newDataset);
		newmenu.add(newTask);
		newmenu.add(new Separator());
		newmenu.add(newAction);
		menuMngr.add(newmenu);
		menuMngr.add(importAction);
		menuMngr.add(deleteAction);
		// The MB_ADDITIONS group is where contributions registered through registerContextMenu can
		// appear.
		menuMngr.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));

		
	}

	public void createPartControl(Composite parent) {
		// Must come before setInput below, which reads the workspace field.
		readWorkspace();
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
        // Registered for both Category and IResource, so the providers set below can ask the same
        // factory to adapt either kind of element.
        Platform.getAdapterManager().registerAdapters(adapterFactory, Category.class);
        Platform.getAdapterManager().registerAdapters(adapterFactory, IResource.class);
        // Makes the tree's selection the site's selection, for workbench parts and actions that
        // read it.
        getSite().setSelectionProvider(viewer);
        viewer.setLabelProvider(new WorkbenchLabelProvider());
		viewer.setContentProvider(new BaseWorkbenchContentProvider());
		viewer.setInput(workspace);
		MenuManager menuMngr = new MenuManager("#PopupMenu");
		menuMngr.setRemoveAllWhenShown(true);
		menuMngr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMngr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMngr, viewer);
		
		// Resource events can arrive on a non-UI thread, so the refresh is posted to the display
		// thread. The disposed check covers a view closed before the posted refresh runs.
		workspace.addUpdateListener(new IResourceChangeListener() {
			public void resourceChanged(IResourceChangeEvent event) {
				viewer.getControl().getDisplay().asyncExec(new Runnable() {
                	public void run() {
                		if (!viewer.getTree().isDisposed())
                		viewer.refresh();
                	}
                });

			}});
		
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				OpenEditorActionDelegate.openEditor(getSite().getPage(),
					viewer.getSelection());
			}
		});
		
		// The drag source attaches itself to the tree control, so no reference to it is kept.
		new BrowserDragSource(this, viewer);
	}

    @Override
    public void dispose() {
        // Removes the factory from every type it was registered for, Category and IResource alike.
        Platform.getAdapterManager().unregisterAdapters(adapterFactory);
        // Without this the model would keep reacting to workspace changes after the view closes.
        workspace.dispose();
        super.dispose();
    }

	private void readWorkspace()
	{
		workspace = new WorkspaceScope();
	}
	
	
	public TreeViewer getTreeViewer() {
		return viewer;
	}

	@Override
	public void setFocus() 
	{
		viewer.getControl().setFocus();
	}

	/**
	 * Returns the files in the current selection, expanding selected
	 * projects and categories into the files they contain.
	 */
	public List<AFile> getSelectedResources()
	{
		// The cast holds because a TreeViewer's selection is structured.
		IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
		List<AFile> items = new ArrayList<AFile>();
		Iterator iter = selection.iterator();
		while (iter.hasNext())
		{
			Object element = iter.next();
			// A selected project contributes the files of its data, models and tasks categories
			// plus any file among its direct children. Other kinds of child are skipped. The
			// children of these categories are cast to AFile, so each must be one.
			if (element instanceof ProjectScope) {
				ProjectScope project = (ProjectScope)element;
				Object []pkids=project.getChildren();
				for (Object pkid : pkids) {
					if (pkid instanceof DataCategory) {
						DataCategory data = (DataCategory)pkid;
						Object []kids=data.getChildren();
						for (Object kid : kids)
							items.add((AFile)kid);
					}
					if (pkid instanceof ModelsCategory) {
						ModelsCategory models = (ModelsCategory)pkid;
						Object []kids=models.getChildren();
						for (Object kid : kids)
							items.add((AFile)kid);
					}
					if (pkid instanceof TasksCategory) {
						TasksCategory tasks = (TasksCategory)pkid;
						Object []kids=tasks.getChildren();
						for (Object kid : kids)
							items.add((AFile)kid);
					}
				if (pkid instanceof AFile)
					items.add((AFile)pkid);
				}
			}
			// Selected categories contribute their children directly. Duplicates are not removed:
			// selecting a project and one of its task files yields that file twice.
			if (element instanceof DataCategory) {
				DataCategory data = (DataCategory)element;
				Object []kids=data.getChildren();
				for (Object kid : kids)
					items.add((AFile)kid);
			}
			if (element instanceof ModelsCategory) {
				ModelsCategory models = (ModelsCategory)element;
				Object []kids=models.getChildren();
				for (Object kid : kids)
					items.add((AFile)kid);
			}
			if (element instanceof TasksCategory) {
				TasksCategory tasks = (TasksCategory)element;
				Object []kids=tasks.getChildren();
				for (Object kid : kids)
					items.add((AFile)kid);
			}
			if (element instanceof AFile)
				items.add((AFile)element);			
		}
		// Empty when nothing is selected, which dragStart uses to cancel the drag.
		return items; 
	}

}
