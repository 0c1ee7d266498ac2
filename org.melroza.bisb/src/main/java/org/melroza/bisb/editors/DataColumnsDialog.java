/*
 * Edits the list of column property names of a TableViewer, showing only names of the form "Column
 * N". Rows can be removed through their icon cell, and the add button appends a new "Column N"
 * with a number above the highest seen. All edits are made to the properties array, which
 * getProperties returns; the viewer itself is not changed here.
 */
package org.melroza.bisb.editors;

import java.net.URL;
import java.util.Arrays;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class DataColumnsDialog extends Dialog {

	private final TableViewer tableViewer;
	/**
	 * Holds every property name, including ones that are not listed, so removing a row must find
	 * its name's index in this array.
	 */
	private String[] properties;
	/**
	 * Highest N seen or added; -1 means none yet, so the first added column gets number 1.
	 */
	private int maxcol=-1;
	private Image del;

	protected DataColumnsDialog(Shell parentShell, TableViewer tableViewer) {
		super(parentShell);
		this.tableViewer = tableViewer;
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("Edit data columns");
		super.configureShell(newShell);
	}
	
	protected void fillTable(final Table table) {
		// A viewer with no column properties is treated as an empty array, so the length
		// arithmetic below still works.
		properties = (String[])tableViewer.getColumnProperties();
		if(properties == null) {
			properties = new String[0];
		}
		URL url = Platform.getBundle("org.melroza.bisb").getEntry("icons/del1.png");
		// One delete icon for all rows, added ones too, disposed with the table.
		del = ImageDescriptor.createFromURL(url).createImage();
		table.addDisposeListener(e -> del.dispose());
		for(int i = 0; i < properties.length; i++) {
			if(!properties[i].startsWith("Column"))
				continue;
			// "Column " is 7 characters long, so "Column 12" gives "12" and raises maxcol to 12 if
			// that is higher.
			String no = properties[i].substring(7).trim();
			try {
				int col = Integer.parseInt(no);
				if(col > maxcol)
					maxcol = col;
				TableItem item = new TableItem(table, SWT.NONE);
				item.setText(1, properties[i]);
				item.setImage(0, del);
			} catch(Exception e) {
			}
		}
		final Table ltable = table;
		// clicking the icon of a row removes that data column
		table.addMouseListener(new MouseListener() {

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
				for(int i = 0; i < ltable.getItemCount(); i++) {
					Rectangle rect = ltable.getItem(i).getBounds(0);
					if(rect.contains(where)) {
						// Not every property is listed: the row's name finds its place in the array.
						int k = Arrays.asList(properties).indexOf(ltable.getItem(i).getText(1));
						ltable.remove(i);
						// Copies all entries except index k; for example, ["Name","Column
						// 1","Column 2"] with k=1 becomes ["Name","Column 2"].
						String[] newp = new String[properties.length-1];
						for(int j = 0; j < k; j++)
							newp[j] = properties[j];
						for(int j = k; j < properties.length-1; j++)
							newp[j] = properties[j+1];
						properties = newp;
						return;
					}
				}
			}

		});
		
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(1, false);
		layout.marginLeft = 10;
		layout.marginRight = 10;
		layout.marginTop = 10;
		layout.marginBottom = 10;
		container.setLayout(layout);
		
		final Table table = new Table(container, SWT.NONE);
		TableColumn col1 = new TableColumn(table, SWT.NONE);
		col1.setWidth(23);
		TableColumn col2 = new TableColumn(table, SWT.NONE);
		col2.setWidth(200);
		col2.setText("Data Column");
		GridData gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.minimumHeight = 100;
		gd.heightHint = 150;
		table.setLayoutData(gd);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		fillTable(table);
		
		final Label add = new Label(container, SWT.NONE);
		URL url = Platform.getBundle("org.melroza.bisb").getEntry("icons/add.png");
		Image image =   ImageDescriptor.createFromURL(url).createImage();	    	
		add.setImage(image);
		// The pressed image is shown between mouseDown and mouseUp, and both images are disposed
		// with the label.
		Image pressed = ImageDescriptor.createFromURL(Platform.getBundle("org.melroza.bisb").getEntry("icons/addp.png")).createImage();
		add.addDisposeListener(e -> {
			image.dispose();
			pressed.dispose();
		});
		add.addMouseListener(new MouseListener() {

			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}

			// shows the pressed icon while the button is held
			@Override
			public void mouseDown(MouseEvent e) {
				add.setImage(pressed);
			}

			@Override
			public void mouseUp(MouseEvent e) {
				add.setImage(image);
				// maxcol is never lowered when a row is removed, so after removing "Column 2" from
				// a list whose maximum was 2, the next added name is "Column 3" and does not reuse
				// a number.
				String[] newp = new String[properties.length+1];
				for(int j = 0; j < properties.length; j++)
					newp[j] = properties[j];
				if(maxcol < 0) {
					newp[properties.length] = "Column 1";
					maxcol = 1;
				} else {
					newp[properties.length] = "Column " + (++maxcol);
				}
				properties = newp;
				TableItem newline = new TableItem(table, SWT.NONE);
				newline.setText(1, properties[properties.length-1]);
				newline.setImage(0, del);
			}

		});

		return container;
	}
	
	/**
	 * Returns the edited array, including the unlisted names in their original order, with new
	 * columns at the end.
	 */
	public String[] getProperties() {
		return properties;
	}
}
