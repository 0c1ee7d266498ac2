/*
 * Shows a dialog with two tables, one listing the project's model files that are not yet chosen
 * and one listing those that are. Model files are found by walking the project tree and checking
 * each file's detected content type. createDialogArea builds both tables and calls fillTable,
 * which calls fillModels. Clicking the icon cell of a row moves it to the other table and adds its
 * path to, or removes it from, the selected list. setSelected must be given a non-null, changeable
 * list before the dialog opens, and getSelected returns that same list, edited in place.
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

public class AddModelDialog extends Dialog {

	private final IProject project;
	/**
	 * Project-relative portable paths of the chosen models; fillTable reads this list and both
	 * mouse handlers change it directly rather than a copy.
	 */
	private List<String> selected;

	protected AddModelDialog(Shell parentShell, IProject project) {
		super(parentShell);
		this.project = project;
	}
	
	public void setSelected(List<String> selected) {
		this.selected = selected;
	}
	
	public List<String> getSelected() {
		return selected;
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("Add models");
		super.configureShell(newShell);
	}

	/**
	 * Walks the tree depth first and appends each file whose content type, detected from its
	 * contents and full path, has the SBML type id. Projects and folders are walked; other
	 * resource kinds add nothing. A CoreException or IOException drops only the resource being
	 * handled and its subtree, because each recursive call catches its own exceptions and the
	 * outer loop goes on.
	 */
	protected void fillModels(List<IFile> result, IResource resource) {
		try {
			if(resource instanceof IFile) {
				IFile file = (IFile)resource;
				IContentTypeManager contentTypeManager = Platform.getContentTypeManager();
				String name = file.getFullPath().toPortableString();
				IContentType contentType;
				// The stream is closed right after detection so that no file handle stays open
				// during the walk.
				try (InputStream contents = file.getContents()) {
					contentType = contentTypeManager.findContentTypeFor(contents, name);
				}
				if(contentType != null && contentType.getId().equals("org.melroza.bisb.SBMLType"))
					result.add(file);
			} else if(resource instanceof IProject) {
				IProject project = (IProject)resource;
				for(IResource kid : project.members())
					fillModels(result, kid);
			} else if(resource instanceof IFolder) {
				IFolder folder = (IFolder)resource;
				for(IResource kid : folder.members())
					fillModels(result, kid);
			} 
		} catch (CoreException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Rows are matched to the selected list by project-relative portable path. A selected path is
	 * shown on the right even if no such model file is found now. Each table disposes its own icon
	 * image.
	 */
	protected void fillTable(final Table table, final Table sel) {
		List<IFile> models = new ArrayList<IFile>();
		fillModels(models, project);
		URL url = Platform.getBundle("org.melroza.bisb").getEntry("icons/add.png");
		Image image =   ImageDescriptor.createFromURL(url).createImage();	    	
		table.addDisposeListener(e -> image.dispose());
		for(IFile model : models) {
			// For example, if selected holds "models/a.xml", that file is left out of the
			// available table so it never appears on both sides.
			if(selected.contains(model.getProjectRelativePath().toPortableString()))
				continue;
			TableItem item = new TableItem(table, SWT.NONE);
			item.setImage(0, image);
			item.setText(1, model.getProjectRelativePath().toPortableString());
		}
		
		url = Platform.getBundle("org.melroza.bisb").getEntry("icons/del1.png");
		final Image del =   ImageDescriptor.createFromURL(url).createImage();	    	
		sel.addDisposeListener(e -> del.dispose());
		for(String path : selected) {
			TableItem item = new TableItem(sel, SWT.NONE);
			item.setImage(0, del);
			item.setText(1, path);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		RowLayout layout = new RowLayout();
		layout.marginLeft = 10;
		layout.marginRight = 10;
		layout.marginBottom = 10;
		layout.marginTop = 10;
		layout.spacing = 20;
		layout.fill = true;
		container.setLayout(new RowLayout());
		
		// Column 0 holds only the 23 px icon, and the mouse handlers test clicks against its
		// bounds; column 1 holds the path text that is moved between tables.
		final Table table = new Table(container, SWT.NONE);
		TableColumn col1 = new TableColumn(table, SWT.NONE);
		col1.setWidth(23);
		TableColumn col2 = new TableColumn(table, SWT.NONE);
		col2.setWidth(205);
		col2.setText("Available Models");
		RowData rd = new RowData();
		rd.height = 400;
		table.setLayoutData(rd);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		final Label sep = new Label(container, SWT.SEPARATOR | SWT.VERTICAL);
		rd = new RowData();
		rd.height = 400;
		sep.setLayoutData(rd);
	
		final Table selection = new Table(container, SWT.NONE);
		TableColumn scol1 = new TableColumn(selection, SWT.NONE);
		scol1.setWidth(23);
		TableColumn scol2 = new TableColumn(selection, SWT.NONE);
		scol2.setWidth(205);
		scol2.setText("Selected Models");
		rd = new RowData();
		rd.height = 400;
		selection.setLayoutData(rd);
		selection.setHeaderVisible(true);
		selection.setLinesVisible(true);

		fillTable(table, selection);
		
		// clicking the icon of an available model moves it to the selection
		table.addMouseListener(new MouseListener() {

			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}

			@Override
			public void mouseDown(MouseEvent e) {
			}

			@Override
			public void mouseUp(MouseEvent e) {
				// Only the left button counts, and only a release inside a row's icon cell moves
				// that row; clicks on the path text do nothing.
				if(e.button != 1)
					return;
				Point where = new Point(e.x, e.y);
				for(int i = 0; i < table.getItemCount(); i++) {
					Rectangle rect = table.getItem(i).getBounds(0);
					if(rect.contains(where)) {
						URL url = Platform.getBundle("org.melroza.bisb").getEntry("icons/del1.png");
						final Image del =   ImageDescriptor.createFromURL(url).createImage();	 
						// The path is read before table.remove(i), because after the removal index
						// i refers to the next row.
						selected.add(table.getItem(i).getText(1));
						TableItem item = new TableItem(selection, SWT.NONE);
						item.setImage(0, del);
						item.setText(1, table.getItem(i).getText(1));
						table.remove(i);
						// Returning at once handles one row per click, and the loop index is no
						// longer valid after the removal.
						return;
					}
				}
			}

		});
		
		// clicking the icon of a selected model moves it back to the available ones
		selection.addMouseListener(new MouseListener() {

			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}

			@Override
			public void mouseDown(MouseEvent e) {
			}

			@Override
			public void mouseUp(MouseEvent e) {
				if(e.button != 1)
					return;
				Point where = new Point(e.x, e.y);
				for(int i = 0; i < selection.getItemCount(); i++) {
					Rectangle rect = selection.getItem(i).getBounds(0);
					if(rect.contains(where)) {
						URL url = Platform.getBundle("org.melroza.bisb").getEntry("icons/add.png");
						final Image add =   ImageDescriptor.createFromURL(url).createImage();	    	
						// List.remove(Object) removes the first entry equal to the row's path.
						selected.remove(selection.getItem(i).getText(1));
						TableItem item = new TableItem(table, SWT.NONE);
						item.setImage(0, add);
						item.setText(1, selection.getItem(i).getText(1));
						selection.remove(i);
						return;
					}
				}

			}
			
		});

		return container;
	}
}
