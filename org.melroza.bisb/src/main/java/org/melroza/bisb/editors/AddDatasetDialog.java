/*
 * Dialog where the user moves data files of a project between an "available" table and a
 * "selected" table by clicking them. fillDatasets walks the project tree and collects files whose
 * detected content type is org.melroza.bisb.DataType. fillTable lists those files not already
 * selected, then lists the selected paths. Mouse-up handlers on each table move a clicked row's
 * project-relative path to the other table, adding it to or removing it from the selected list.
 * The caller supplies that list through setSelected before the dialog area is built and reads it
 * back through getSelected.
 */
package org.melroza.bisb.editors;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * A dialog for constructing the training test set
 * 
 *
 */
public class AddDatasetDialog extends Dialog {

	private final IProject project;
	
	/**
	 * Portable project-relative paths. The click handlers edit the list object passed to
	 * setSelected in place, and it must be non-null before createDialogArea runs, because
	 * fillTable dereferences it.
	 */
	private List<String> selected;

	protected AddDatasetDialog(Shell parentShell, IProject project) {
		super(parentShell);
		this.project=project;
	}

	public void setSelected(List<String> selected) {
		this.selected=selected;
	}

	public List<String> getSelected() {
		return selected;
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("Add datasets");
		super.configureShell(newShell);
	}
	
	/**
	 * Recursively collects files whose content type is org.melroza.bisb.DataType. A CoreException or
	 * IOException skips only the resource or subtree where it occurred.
	 */
	protected void fillDatasets(final List<IFile> result, IResource thisResource) {
		try	{
			if (thisResource instanceof IFile) {
				// see if it is a data file
				IFile file=(IFile) thisResource;
				IContentTypeManager contentTypeManager = Platform.getContentTypeManager();
				String name=file.getFullPath().toPortableString();
				IContentType contentType;
				// The stream is closed by try-with-resources. Detection uses the file's bytes as
				// well as its name, so a match depends on the content description and not only on
				// the extension.
				try (InputStream contents = file.getContents()) {
					contentType = contentTypeManager.findContentTypeFor(contents, name);
				}
				// findContentTypeFor gives null when no registered type fits, and such files are
				// skipped.
				if ((contentType != null) && contentType.getId().equals("org.melroza.bisb.DataType")) {
					result.add((IFile) thisResource);
				} 
			} else if (thisResource instanceof IProject) {
				IProject project=(IProject)thisResource;
				// Projects and folders recurse into their members, and other resource kinds are
				// ignored. An exception in a child is caught inside that child's own call, while a
				// failing members() call skips only this container.
				for(IResource kid : project.members())
					fillDatasets(result,kid);
			} else if (thisResource instanceof IFolder) {
				IFolder folder=(IFolder)thisResource;
				for(IResource kid : folder.members())
					fillDatasets(result,kid);
			}
		} catch (CoreException cx) {
			// just do nothing
		} catch (IOException cy) {}

    }
	
	protected void fillTable(Table table, Table sel) {
		// trigger processing of all folders
		List<IFile> datasets=new ArrayList<IFile>();
		fillDatasets(datasets,this.project);
		// Each table gets one image, disposed through a dispose listener when its table goes away,
		// because SWT images hold OS resources.
		URL url = Platform.getBundle("org.melroza.bisb").getEntry("icons/add.png");
		Image image = ImageDescriptor.createFromURL(url).createImage();
		table.addDisposeListener(e -> image.dispose());
		for (IFile dataset:datasets) {
			// check if this dataset is contained in one of the ones in this.selected
			if (this.selected.contains(dataset.getProjectRelativePath().toPortableString()))
				continue;
			// Reached only for datasets not already selected. Column 0 holds the icon and column 1
			// holds the path, which the click handlers later read back with getText(1).
			TableItem item = new TableItem(table, SWT.NONE);
			item.setImage(0, image);
			item.setText(1, dataset.getProjectRelativePath().toPortableString());
		}
		// fill selected datasets
		url = Platform.getBundle("org.melroza.bisb").getEntry("icons/del1.png");
		Image del = ImageDescriptor.createFromURL(url).createImage();		
		sel.addDisposeListener(e -> del.dispose());
		// Selected paths are shown as stored, even when no matching data file was found in the
		// project.
		for (String path : this.selected) {
			TableItem item=new TableItem(sel,SWT.NONE);
			item.setImage(0,del);
			item.setText(1,path);
		}
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
	    // create a composite with standard margins and spacing
		Composite container = (Composite)super.createDialogArea(parent);
	    final RowLayout layout = new RowLayout();
	    layout.marginLeft = 10;
	    layout.marginRight = 10;
	    layout.marginBottom = 10;
	    layout.marginTop = 10;
	    layout.spacing = 20;
	    layout.fill = true;
	    container.setLayout(new RowLayout());
	    // First the table with available datasets
	    final Table table=new Table(container,SWT.NONE);
	    TableColumn col1=new TableColumn(table,SWT.NONE);
	    col1.setWidth(23);
	    TableColumn col2=new TableColumn(table,SWT.NONE);
	    col2.setWidth(205);
	    col2.setText("Available Datasets");
	    RowData rd=new RowData();
	    rd.height=400;
	    table.setLayoutData(rd);
	    table.setHeaderVisible(true);
	    table.setLinesVisible(true);
	    final Label sep=new Label(container,SWT.SEPARATOR|SWT.VERTICAL);
	    rd=new RowData();
	    rd.height=400;
	    sep.setLayoutData(rd);
	    // then the table with the selected datasets
	    final Table selection=new Table(container,SWT.NONE);
	    TableColumn scol1=new TableColumn(selection,SWT.NONE);
	    scol1.setWidth(23);
	    TableColumn scol2=new TableColumn(selection,SWT.NONE);
	    scol2.setWidth(205);
	    scol2.setText("Selected Datasets");
	    rd=new RowData();
	    rd.height=400;
	    selection.setLayoutData(rd);
	    selection.setHeaderVisible(true);
	    selection.setLinesVisible(true);
	    // Filling waits until both columns exist, because the items address column 0 for the image
	    // and column 1 for the path.
	    fillTable(table,selection);
	    
	    table.addMouseListener(new MouseListener()	{
			@Override
			public void mouseDoubleClick(MouseEvent e)		{	
				// do nothing
			}
			@Override
			public void mouseDown(MouseEvent e)		{
				// do nothing
			}
			@Override
			public void mouseUp(MouseEvent e)		{
				// Only a left-button release counts. The hit test uses the bounds of column 0, so
				// the click must land on the icon cell to move a row.
				if (e.button==1) {
					Point where=new Point(e.x,e.y);
					for (int i=0;i<table.getItemCount();i++) {
						Rectangle rect=table.getItem(i).getBounds(0);
						if (rect.contains(where)) {
							URL url = Platform.getBundle("org.melroza.bisb").getEntry("icons/del1.png");
							Image del = ImageDescriptor.createFromURL(url).createImage();
							// this is the element, add it to selected
							AddDatasetDialog.this.selected.add(table.getItem(i).getText(1));
							// The path is read from row i before table.remove(i), because removal
							// disposes that TableItem.
							TableItem item=new TableItem(selection,SWT.NONE);
					    	item.setImage(0,del);
					    	item.setText(1,table.getItem(i).getText(1));
					    	// and remove from "table"
					    	table.remove(i);
					    	// Stops after the first hit, since removal shifts the later indices
					    	// and a point lies in at most one row.
					    	break;
						}							
					}
				}				
			}});
	    
	    selection.addMouseListener(new MouseListener()	{
			@Override
			public void mouseDoubleClick(MouseEvent e)		{	
				// do nothing
			}
			@Override
			public void mouseDown(MouseEvent e)		{
				// do nothing
			}
			@Override
			public void mouseUp(MouseEvent e)		{
				if (e.button==1) {
					Point where=new Point(e.x,e.y);
					for (int i=0;i<selection.getItemCount();i++) {
						Rectangle rect=selection.getItem(i).getBounds(0);
						// Mirrors the handler on the available table. List.remove(Object) drops
						// the first equal path string, and the row then returns to the available
						// table.
						if (rect.contains(where)) {
							URL url = Platform.getBundle("org.melroza.bisb").getEntry("icons/add.png");
							Image add = ImageDescriptor.createFromURL(url).createImage();
							// this is the element, remove it from selected
							AddDatasetDialog.this.selected.remove(selection.getItem(i).getText(1));
							// add it to table
							TableItem item=new TableItem(table,SWT.NONE);
					    	item.setImage(0,add);
					    	// Read before selection.remove(i) disposes the item.
					    	item.setText(1,selection.getItem(i).getText(1));
					    	// and remove from "selection"
					    	selection.remove(i);
					    	break;
						}							
					}
				}				
			}
	    	});		    
	    return container;
	}
}
