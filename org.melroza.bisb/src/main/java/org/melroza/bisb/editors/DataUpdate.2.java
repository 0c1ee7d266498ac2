/*
 * Builds an SWT form over a Dataset held in a JAXB element, and writes the form's edits straight
 * back into that model. run() disposes whatever the host composite holds and rebuilds four groups:
 * name and noise fields, a grid of data rows, a table interpreting each data column, and a table
 * of experimental conditions. Each table is a JFace TableViewer whose cell modifier changes the
 * Dataset objects in place and then calls the editor's modify(). The Edit Columns button reshapes
 * the model through deleteColumns and then addColumns. After that, updateTable and
 * updateInterpretation rebind the existing viewers to the reshaped model. run() builds nothing
 * until setWidgets has supplied a composite and setData an element whose value is a Dataset.
 */
package org.melroza.bisb.editors;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.melroza.bisb.dataset.Change;
import org.melroza.bisb.dataset.Dataset;
import org.melroza.bisb.dataset.Element;
import org.melroza.bisb.dataset.IChange;
import org.melroza.bisb.dataset.IInitial;
import org.melroza.bisb.dataset.IReadout;
import org.melroza.bisb.dataset.ITime;
import org.melroza.bisb.dataset.Initial;
import org.melroza.bisb.dataset.NoiseType;
import org.melroza.bisb.dataset.ObjectFactory;
import org.melroza.bisb.dataset.Row;

/**
 * Implements Runnable so the whole rebuild is one run() call. The three fields carry the host
 * composite, the JAXB element and the editor from the setters to run() and the methods it calls.
 */
public class DataUpdate implements Runnable {

	/**
	 * Host composite. Each run() disposes its children and replaces them, then restores its
	 * previous bounds.
	 */
	private Composite composit;

	/**
	 * run() only proceeds when the value is a Dataset. Every other method casts getValue() to
	 * Dataset without checking, so they rely on run() having passed that test.
	 */
	private JAXBElement data;

	/**
	 * Gets modify() after model changes made through the form. isPostponed and updateTextFromForm
	 * are consulted before the form is built.
	 */
	private DataEditor editor;

	/**
	 * Must be called before run(), which returns at once while the composite is null.
	 */
	public void setWidgets(Composite c, DataEditor ed) {
		this.composit = c;
		this.editor = ed;
	}

	/**
	 * The next run() or column edit reads this element's value; the form is not rebuilt here.
	 */
	public void setData(JAXBElement el) {
		this.data = el;
	}

	/**
	 * Builds the data grid. Column 0 is a narrow, unlabeled gutter with no cell editor. It is
	 * followed by one text-editable column per data column, named "Column 1" to "Column n". Those
	 * names are also the column properties, which DataCellModifier parses back into 0-based
	 * element indexes. The editor's postponed step runs first, as it does in run().
	 */
	private TableViewer createTable(Group group) {
		Dataset dataset = (Dataset) data.getValue();
		if (editor.isPostponed()){
			editor.updateTextFromForm();
			editor.modify();
		}
		TableViewer viewer = new TableViewer(group, SWT.SINGLE
				| SWT.FULL_SELECTION);

		final Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// Without a data element the table stays empty, without columns.
		if (dataset.getData() == null)
			return viewer;

		// Arrays are one longer than the column count because of the gutter. With cols = 3 they
		// have length 4 and widths 23, 95, 95, 95.
		String columnNames[] = new String[dataset.getData().getCols() + 1];
		int columnWidth[] = new int[dataset.getData().getCols() + 1];
		int columnAlignments[] = new int[dataset.getData().getCols() + 1];
		columnWidth[0] = 23;
		columnNames[0] = "";
		columnAlignments[0] = SWT.LEFT;
		CellEditor editors[] = new CellEditor[dataset.getData().getCols() + 1];
		editors[0] = null;

		// Starts at 1 so slot 0 stays the gutter, and the visible names are 1-based.
		for (int i = 1; i <= dataset.getData().getCols(); i++) {
			columnNames[i] = "Column " + i;
			columnWidth[i] = 95;
			columnAlignments[i] = SWT.LEFT;
			editors[i] = new TextCellEditor(table);
		}
		for (int i = 0; i < columnNames.length; i++) {
			final TableColumn tableColumn = new TableColumn(table,
					columnAlignments[i]);
			tableColumn.setText(columnNames[i]);
			tableColumn.setWidth(columnWidth[i]);
		}
		viewer.setLabelProvider(new DataLabelProvider());
		viewer.setContentProvider(new ArrayContentProvider());
		// With no row list the viewer keeps its columns but gets no input, cell editors or
		// modifier, so nothing in it can be edited.
		if (dataset == null || dataset.getData() == null
				|| dataset.getData().getRow() == null) {
			return viewer;
		}
		// The input is an array snapshot of the row list. After the list changes, setInput must be
		// called again, as the add and delete handlers do.
		viewer.setInput(dataset.getData().getRow().toArray());
		viewer.setCellEditors(editors);
		viewer.setCellModifier(new DataCellModifier(viewer, editor));
		// The properties must be set in the same column order as the cell editors, since JFace
		// pairs them by position.
		viewer.setColumnProperties(columnNames);

		// A left double-click on a cell whose column header is not blank offers to delete that
		// row. A double-click in the blank-headed gutter does nothing.
		table.addMouseListener(new MouseListener() {

			@Override
			public void mouseDoubleClick(MouseEvent ev) {

				if (ev.button != 1) {
					return;
				}
				Point coord = new Point(ev.x, ev.y);
				TableItem item = table.getItem(coord);
				if (item == null) {
					return;
				}
				// Finds the column under the pointer by testing each cell's bounds. It stops at
				// the first hit, whether or not a row was removed.
				for (int i = 0; i < table.getColumnCount(); i++) {
					Rectangle rect = item.getBounds(i);
					if (rect.contains(coord)) {
						String colName = table.getColumn(i).getText();
						if (colName.trim().equals("")) {
							break;
						}
						// The confirmation text carries the header of the clicked column, for
						// example "Column 2".
						if (MessageDialog
								.openConfirm(table.getShell(), "Deleting row",
										"Are you sure yuo want to delete row "
												+ colName + " from data?")) {
							// item.getData() is the Row object that the ArrayContentProvider bound
							// to this item, so it is removed from the model list by identity
							// before the input is rebuilt.
							dataset.getData().getRow().remove(item.getData());
							viewer.setInput(dataset.getData().getRow().toArray());
							viewer.refresh();
							editor.modify();
						}
						break;
					}
				}

			}

			@Override
			public void mouseDown(MouseEvent ev) {

			}

			@Override
			public void mouseUp(MouseEvent ev) {

			}
		});

		return viewer;
	}

	/**
	 * Builds a four-column table with one input slot per data column. Each slot holds the
	 * interpretation entry whose col equals that 0-based index. Only Type, Species / Expression
	 * and Time have cell editors; the Data Column column has none.
	 */
	private TableViewer createInterpretation(Group group) {
		Dataset dataset = (Dataset) data.getValue();
		TableViewer viewer = new TableViewer(group, SWT.SINGLE
				| SWT.FULL_SELECTION);
		final Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		String columnNames[] = new String[4];
		int columnWidth[] = new int[4];
		int columnAlignments[] = new int[4];
		CellEditor editors[] = new CellEditor[4];
		columnWidth[0] = 135;
		columnNames[0] = "Data Column";
		columnAlignments[0] = SWT.LEFT;
		editors[0] = null;

		columnWidth[1] = 95;
		columnNames[1] = "Type";
		columnAlignments[1] = SWT.LEFT;
		// ComboBoxCellEditor values are Integer indexes into this array: 0 Time, 1 Initial, 2
		// Change, 3 Readout. InterpretationCellModifier returns and compares these same numbers.
		editors[1] = new ComboBoxCellEditor(table, new String[] { "Time",
				"Initial", "Change","Readout" });

		columnWidth[2] = 165;
		columnNames[2] = "Species / Expression";
		columnAlignments[2] = SWT.LEFT;
		editors[2] = new TextCellEditor(table);

		columnWidth[3] = 65;
		columnNames[3] = "Time";
		columnAlignments[3] = SWT.LEFT;
		editors[3] = new TextCellEditor(table);
		
		for (int i = 0; i < columnNames.length; i++) {
			final TableColumn tableColumn = new TableColumn(table,
					columnAlignments[i]);
			tableColumn.setText(columnNames[i]);
			tableColumn.setWidth(columnWidth[i]);
		}
		viewer.setLabelProvider(new InterpretationLabelProvider());
		viewer.setContentProvider(new ArrayContentProvider());

		// With no interpretation or no data element, the table keeps its columns but has no input.
		if (dataset == null || dataset.getInterpretation() == null
				|| dataset.getData() == null) {
			return viewer;
		}

		// A slot stays null when no entry names its column, and entries whose col is not below the
		// column count are not shown. When several entries name the same column, the kind scanned
		// last wins; the scan order is Initial, Time, Change, Readout. For example, an ITime and
		// an IReadout both at col 1 put the readout in slot 1.
		Object[] input = new Object[dataset.getData().getCols()];
		for (int i = 0; i < dataset.getData().getCols(); i++) {
			for (IInitial initial : dataset.getInterpretation().getInitial())
				if (initial.getCol() == i)
					input[i] = initial;
			for (ITime time : dataset.getInterpretation().getTime())
				if (time.getCol() == i)
					input[i] = time;
			for (IChange change : dataset.getInterpretation().getChange())
				if (change.getCol() == i)
					input[i] = change;
			for (IReadout readout : dataset.getInterpretation().getReadout())
				if (readout.getCol() == i)
					input[i] = readout;
		}

		viewer.setInput(input);
		viewer.setCellEditors(editors);
		// The modifier keeps this Dataset object, so it stays valid only while setData has not
		// replaced the element.
		viewer.setCellModifier(new InterpretationCellModifier(viewer, editor,dataset));
		viewer.setColumnProperties(columnNames);

		return viewer;
	}

	/**
	 * Builds the condition table: a blank gutter, then Type, Species, Value and Time. Every
	 * Initial condition is listed first, then every Change condition. Double-clicking a non-gutter
	 * cell deletes the condition after confirmation.
	 */
	private TableViewer createCondition(Group group) {
		Dataset dataset = (Dataset) data.getValue();
		TableViewer viewer = new TableViewer(group, SWT.SINGLE
				| SWT.FULL_SELECTION);
		final Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		String columnNames[] = new String[5];
		int columnWidth[] = new int[5];
		int columnAlignments[] = new int[5];
		CellEditor editors[] = new CellEditor[5];
		columnWidth[0] = 23;
		columnNames[0] = "";
		columnAlignments[0] = SWT.LEFT;
		editors[0] = null;

		columnWidth[1] = 95;
		columnNames[1] = "Type";
		columnAlignments[1] = SWT.LEFT;
		// Combo indexes 0 Initial and 1 Change, the numbers ConditionCellModifier returns and
		// compares.
		editors[1] = new ComboBoxCellEditor(table, new String[] { "Initial",
				"Change" });

		columnWidth[2] = 165;
		columnNames[2] = "Species";
		columnAlignments[2] = SWT.LEFT;
		editors[2] = new TextCellEditor(table);

		columnWidth[3] = 65;
		columnNames[3] = "Value";
		columnAlignments[3] = SWT.LEFT;
		editors[3] = new TextCellEditor(table);
		
		columnWidth[4] = 65;
		columnNames[4] = "Time";
		columnAlignments[4] = SWT.LEFT;
		editors[4] = new TextCellEditor(table);
		

		for (int i = 0; i < columnNames.length; i++) {
			final TableColumn tableColumn = new TableColumn(table,
					columnAlignments[i]);
			tableColumn.setText(columnNames[i]);
			tableColumn.setWidth(columnWidth[i]);
		}
		viewer.setLabelProvider(new ConditionLabelProvider());
		viewer.setContentProvider(new ArrayContentProvider());

		// Without a condition element the table has no input; the add handler in run() creates the
		// element when the first condition is added.
		if (dataset == null || dataset.getCondition() == null) {
			return viewer;
		}

		// One shared counter keeps Changes after Initials. With two Initials and one Change, the
		// input is [Initial 0, Initial 1, Change 0].
		Object[] input = new Object[dataset.getCondition().getInitial().size()
				+ dataset.getCondition().getChange().size()];
		int i = 0;
		for (Initial init : dataset.getCondition().getInitial()) {
			input[i++] = init;
		}
		for (Change change : dataset.getCondition().getChange()) {
			input[i++] = change;
		}
		viewer.setInput(input);
		viewer.setCellEditors(editors);
		viewer.setCellModifier(new ConditionCellModifier(viewer, editor,dataset));
		viewer.setColumnProperties(columnNames);

		// Same left-double-click deletion as the data grid. Here the confirmation text uses the
		// rendered text of column 2, the Species column.
		table.addMouseListener(new MouseListener() {

			@Override
			public void mouseDoubleClick(MouseEvent ev) {

				if (ev.button != 1) {
					return;
				}
				Point coord = new Point(ev.x, ev.y);
				TableItem item = table.getItem(coord);
				if (item == null) {
					return;
				}
				for (int i = 0; i < table.getColumnCount(); i++) {
					Rectangle rect = item.getBounds(i);
					if (rect.contains(coord)) {
						String colName = table.getColumn(i).getText();
						if (colName.trim().equals("")) {
							break;
						}
						if (MessageDialog
								.openConfirm(table.getShell(),
										"Deleting condition",
										"Are you sure yuo want to delete condition "
												+ item.getText(2)
												+ " from experiment?")) {
							// The item's data type chooses the list: anything that is not an
							// Initial is removed from the Change list.
							if (item.getData() instanceof Initial)
								dataset.getCondition()
										.getInitial().remove(item.getData());
							else
								dataset.getCondition()
										.getChange().remove(item.getData());
							// rebuild the input so the removed condition disappears
							List<Object> rest = new ArrayList<Object>(dataset.getCondition().getInitial());
							rest.addAll(dataset.getCondition().getChange());
							viewer.setInput(rest.toArray());
							viewer.refresh();
							editor.modify();
						}
						break;
					}
				}

			}

			@Override
			public void mouseDown(MouseEvent ev) {

			}

			@Override
			public void mouseUp(MouseEvent ev) {

			}
		});

		return viewer;
	}

	/**
	 * Reuses the existing data viewer after the column count changed. It disposes every old column
	 * and non-null cell editor, recreates columns and editors for the current count, and rebinds
	 * input, editors, properties and a new modifier. It must run after deleteColumns and
	 * addColumns so that getCols() is already the new count. The gutter here is right-aligned.
	 */
	private void updateTable(TableViewer old) {
		Dataset dataset = (Dataset) data.getValue();
		final Table table = old.getTable();
		String columnNames[] = new String[dataset.getData().getCols() + 1];
		int columnWidth[] = new int[dataset.getData().getCols() + 1];
		int columnAlignments[] = new int[dataset.getData().getCols() + 1];
		columnWidth[0] = 23;
		columnNames[0] = "";
		columnAlignments[0] = SWT.RIGHT;
		
		// The old columns go first, so the table ends with exactly cols + 1 columns.
		TableColumn[] ocols = old.getTable().getColumns();
		for (int j = 0; j < ocols.length; j++) {
			ocols[j].dispose();
		}
		CellEditor oeditors[] = old.getCellEditors();
		// Slot 0 is null for the gutter, hence the null check.
		for (int i = 0; i < oeditors.length; i++){
			if (oeditors[i] !=null)
				oeditors[i].dispose();
		}
		CellEditor editors[] = new CellEditor[dataset.getData().getCols() + 1];
		editors[0] = null;

		for (int i = 1; i <= dataset.getData().getCols(); i++) {
			columnNames[i] = "Column " + i;
			columnWidth[i] = 95;
			columnAlignments[i] = SWT.LEFT;
			editors[i] = new TextCellEditor(table);
		}
		
		for (int i = 0; i < columnNames.length; i++) {
			final TableColumn tableColumn = new TableColumn(table,
					columnAlignments[i]);
			tableColumn.setText(columnNames[i]);
			tableColumn.setWidth(columnWidth[i]);
		}
		
		old.setInput(dataset.getData().getRow().toArray());
		old.setCellEditors(editors);
		old.setColumnProperties(columnNames);
		old.setCellModifier(new DataCellModifier(old, editor));
	}

	/**
	 * Recomputes the slot array with the same matching rules as createInterpretation and rebinds
	 * it. Columns, cell editors and the modifier are left as they are.
	 */
	private void updateInterpretation(TableViewer old) {
		Dataset dataset = (Dataset) data.getValue();

		Object[] input = new Object[dataset.getData().getCols()];
		for (int i = 0; i < dataset.getData().getCols(); i++) {
			for (IInitial initial : dataset.getInterpretation().getInitial())
				if (initial.getCol() == i)
					input[i] = initial;
			for (ITime time : dataset.getInterpretation().getTime())
				if (time.getCol() == i)
					input[i] = time;
			for (IChange change : dataset.getInterpretation().getChange())
				if (change.getCol() == i)
					input[i] = change;
			for (IReadout readout : dataset.getInterpretation().getReadout())
				if (readout.getCol() == i)
					input[i] = readout;
		}

		old.setInput(input);
		old.refresh();
	}

	/**
	 * oldcol is the column count before the edit; newp holds the names returned by the dialog. The
	 * 0-based column i survives when some name ends with " " + (i + 1). Columns are visited from
	 * the highest down, so the index shifts done after removing column i touch only higher
	 * indexes, which have already been checked. Example: oldcol = 3 and newp = ["Column 1",
	 * "Column 3"]. Index 1 is removed, cols goes from 3 to 2, and elements and interpretation
	 * entries at 2 move to 1.
	 */
	public void deleteColumns(int oldcol, String[] newp) {
		Dataset dataset = (Dataset) data.getValue();
		for (int i = oldcol - 1; i >= 0; i--) {
			boolean found = false;
			for (int j = 0; j < newp.length && !found; j++)
				if (newp[j].endsWith(" " + (i + 1))) {
					found = true;
				}
			if (!found) {
				// The count drops by one for each missing column.
				dataset.getData().setCols(dataset.getData().getCols() - 1);
				List<Row> rows = dataset.getData().getRow();
				for (Row row : rows) {
					List<Element> elements = row.getElement();
					// Only the first element with that index is removed from each row; the next
					// loop then closes the gap.
					for (int j = 0; j < elements.size(); j++)
						if (elements.get(j).getIndex() == i) {
							elements.remove(j);
							break;
						}
					for (int j = 0; j < elements.size(); j++) {
						if (elements.get(j).getIndex() > i)
							elements.get(j).setIndex(
									elements.get(j).getIndex() - 1);
					}
				}

				// Each interpretation kind in turn gets the same step: drop the first entry at col
				// i, then decrement every col above i.
				List<ITime> times = dataset.getInterpretation().getTime();
				for (int j = 0; j < times.size(); j++) {
					if (times.get(j).getCol() == i) {
						times.remove(j);
						break;
					}
				}
				for (int j = 0; j < times.size(); j++) {
					if (times.get(j).getCol() > i)
						times.get(j).setCol(times.get(j).getCol() - 1);
				}

				List<IChange> changes = dataset.getInterpretation().getChange();
				for (int j = 0; j < changes.size(); j++) {
					if (changes.get(j).getCol() == i) {
						changes.remove(j);
						break;
					}
				}
				for (int j = 0; j < changes.size(); j++) {
					if (changes.get(j).getCol() > i)
						changes.get(j).setCol(changes.get(j).getCol() - 1);
				}

				List<IInitial> initials = dataset.getInterpretation()
						.getInitial();
				for (int j = 0; j < initials.size(); j++) {
					if (initials.get(j).getCol() == i) {
						initials.remove(j);
						break;
					}
				}
				for (int j = 0; j < initials.size(); j++) {
					if (initials.get(j).getCol() > i)
						initials.get(j).setCol(initials.get(j).getCol() - 1);
				}
				
				List<IReadout> readouts = dataset.getInterpretation()
						.getReadout();
				for (int j = 0; j < readouts.size(); j++) {
					if (readouts.get(j).getCol() == i) {
						readouts.remove(j);
						break;
					}
				}
				for (int j = 0; j < readouts.size(); j++) {
					if (readouts.get(j).getCol() > i)
						readouts.get(j).setCol(readouts.get(j).getCol() - 1);
				}

			}
		}
		// When the dialog returns no name, no column is left and every row is cleared; the column
		// count stays as the loop above left it.
		if (newp.length == 0) {
			dataset.getData().getRow().clear();
		}
	}

	/**
	 * Each name "Column k" with k greater than oldcol appends one column. The count rises by one,
	 * every row gets an element at the new last index with value 0, and an ITime entry is added at
	 * that col. The new index comes from the running count, not from k. With oldcol = 3 and a name
	 * "Column 4", cols becomes 4 and the new elements get index 3.
	 */
	public void addColumns(int oldcol, String[] newp) {
		Dataset dataset = (Dataset) data.getValue();
		for (int i = 0; i < newp.length; i++) {
			if (newp[i] == null || !newp[i].startsWith("Column")) {
				continue;
			}
			// substring(7) drops the seven characters of "Column ". A bare "Column" throws here
			// and is skipped by the catch below, as are suffixes that do not parse as an integer.
			String sindex = newp[i].substring(7).trim();
			try {
				int index = Integer.parseInt(sindex);
				if (index > oldcol) {
					dataset.getData().setCols(dataset.getData().getCols() + 1);
					List<Row> rows = dataset.getData().getRow();
					ObjectFactory of = new ObjectFactory();
					for (Row row : rows) {
						Element newel = of.createElement();
						newel.setIndex(dataset.getData().getCols() - 1);
						newel.setValue(0);
						row.getElement().add(newel);
					}

					ITime newtime = of.createITime();
					newtime.setCol(dataset.getData().getCols() - 1);
					dataset.getInterpretation().getTime().add(newtime);
				}
			} catch (Exception exc) {
			}

		}
	}

	@Override
	public void run() {
		// Nothing is built until setWidgets has supplied a composite.
		if (composit == null) {
			return;
		}
		// The postponed step runs before the data check, so it happens even when no Dataset can be
		// shown.
		if (editor.isPostponed()){
			editor.updateTextFromForm();
			editor.modify();
		}
		if (data == null || data.getValue() == null
				|| (!(data.getValue() instanceof Dataset))) {
			return;
		}

		// Saved so that the host keeps its size after the pack at the end.
		Rectangle oldBounds = composit.getBounds();
		Dataset dataset = (Dataset) data.getValue();
		// Every previous child is disposed, so each run replaces the whole form, and listeners
		// from earlier runs go with their widgets.
		Control[] children = composit.getChildren();
		if (children != null)
			for (int i = 0; i < children.length; i++) {
				children[i].dispose();
			}

		// FillLayout makes the ScrolledComposite fill the host.
		composit.setLayout(new FillLayout());
		// Create master composite
		final ScrolledComposite scroll = new ScrolledComposite(composit, SWT.V_SCROLL | SWT.H_SCROLL);
		Composite composite = new Composite(scroll, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		composite.setLayout(layout);
		Group group = new Group(composite, SWT.NONE);
		group.setText("Dataset");
		layout = new GridLayout(2, false);
		group.setLayout(layout);
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.END;
		gd.verticalAlignment = GridData.CENTER;

		Label name = new Label(group, SWT.NONE);
		name.setText("Dataset name:");
		name.setLayoutData(gd);
		gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.CENTER;
		gd.grabExcessHorizontalSpace = true;
		final Text tname = new Text(group, SWT.BORDER | SWT.SINGLE);
		// A null or empty name both show an empty field.
		if (dataset.getName() != null && dataset.getName().length() != 0)
			tname.setText(dataset.getName());
		else
			tname.setText("");

		// Added after setText, since a ModifyListener fires on setText and would otherwise write
		// the initial value back and call modify().
		tname.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				dataset.setName(tname.getText());
				editor.modify();
			}
		});

		tname.setLayoutData(gd);

		gd = new GridData();
		gd.horizontalAlignment = GridData.END;
		gd.verticalAlignment = GridData.CENTER;

		Label name2 = new Label(group, SWT.NONE);
		name2.setText("Noise model:");
		name2.setLayoutData(gd);

		NoiseType noise = dataset.getNoise();
		final Combo noisetype = new Combo(group, SWT.DROP_DOWN
				| SWT.READ_ONLY);
		noisetype.setItems(new String[] { "Normal", "Log-Normal" });
		// A null noise and NORMAL both show "Normal".
		if (noise == null)
			noisetype.setText("Normal");
		else {
			if (noise.equals(NoiseType.NORMAL))
				noisetype.setText("Normal");
			else if (noise.equals(NoiseType.LOGNORMAL))
				noisetype.setText("Log-Normal");
			else if (noise.equals(NoiseType.SEPNORMAL))
				noisetype.setText("Separate Normal noise at each timepoint");
			else if (noise.equals(NoiseType.SEPLOGNORMAL))
				noisetype
						.setText("Separate Log-Normal noise at each timepoint");
		}

		// Added after the initial text for the same reason as the name listener. It maps the label
		// back to the enum; a label matching none of the four leaves the noise unchanged but still
		// calls modify().
		noisetype.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				String c = noisetype.getText();
				if (c.equals("Normal"))
					dataset.setNoise(NoiseType.NORMAL);
				else if (c.equals("Log-Normal"))
					dataset.setNoise(NoiseType.LOGNORMAL);
				else if (c.equals("Separate Normal noise at each timepoint"))
					dataset.setNoise(NoiseType.SEPNORMAL);
				else if (c.equals("Separate Log-Normal noise at each timepoint"))
					dataset.setNoise(NoiseType.SEPLOGNORMAL);

				editor.modify();

			}
		});

		gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.CENTER;
		gd.grabExcessHorizontalSpace = true;
		noisetype.setLayoutData(gd);

		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		group.setLayoutData(gd);

		group = new Group(composite, SWT.NONE);
		group.setText("Data");
		layout = new GridLayout(1, false);
		group.setLayout(layout);
		gd = new GridData();
		gd.horizontalAlignment = GridData.BEGINNING;
		gd.verticalAlignment = GridData.CENTER;
		// The listener for this button is attached later, once the interpretation viewer exists,
		// because the handler updates both viewers.
		final Button editColumns = new Button(group, SWT.PUSH);
		editColumns.setText("Edit Columns");
		editColumns.setLayoutData(gd);

		TableViewer viewer = createTable(group);
		gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.CENTER;
		gd.grabExcessHorizontalSpace = true;
		gd.minimumHeight = 100;
		gd.minimumWidth = 350;
		gd.heightHint = 140;
		gd.widthHint = 350;
		viewer.getTable().setLayoutData(gd);
		Label addrow = new Label(group, SWT.NONE);
		// The icon is loaded from this bundle's icons/add.png and labels both the add-row and
		// add-condition controls.
		URL url = Platform.getBundle("org.melroza.bisb").getEntry(
				"icons/add.png");
		Image image = ImageDescriptor.createFromURL(url).createImage();
		addrow.setImage(image);
		// The add icon serves both add labels and is disposed with the form.
		composite.addDisposeListener(e -> image.dispose());
		addrow.addMouseListener(new MouseListener() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}

			@Override
			public void mouseDown(MouseEvent e) {
				// add new row with a zero in every column
				Dataset newdata = dataset;
				// One element per column, with indexes 0 to cols - 1, the same 0-based scheme
				// DataCellModifier derives from "Column k". With cols = 3, the new row holds
				// indexes 0, 1 and 2, each valued 0. A single mouse press adds the row.
				Element[] newels = new Element[newdata.getData().getCols()];
				Row el = new ObjectFactory().createRow();
				for (int i = 0; i < newels.length; i++){
					newels[i] = new ObjectFactory().createElement();
					newels[i].setValue(0);
					newels[i].setIndex(i);
					el.getElement().add(newels[i]);
				}
				newdata.getData()
				.getRow().add(el);
				// The input is an array snapshot, so it is rebuilt from the list after the add.
				viewer.setInput(newdata.getData().getRow().toArray());
				viewer.refresh();
				editor.modify();
			}

			@Override
			public void mouseUp(MouseEvent e) {

			}});


		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.BEGINNING;

		group.setLayoutData(gd);

		group = new Group(composite, SWT.NONE);
		group.setText("Data Interpretation");
		layout = new GridLayout(1, false);
		group.setLayout(layout);
		TableViewer interpretation = createInterpretation(group);
		gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.heightHint = 150;

		interpretation.getTable().setLayoutData(gd);
		gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;

		group.setLayoutData(gd);
		editColumns.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				String[] newp = null;
				// These are the header names set on the data viewer, including the blank gutter
				// name.
				String[] oldp = viewer.getColumnProperties();
				Shell shell = composit.getShell();
				// The dialog gets the current column count; a null result leaves the model
				// untouched.
				EditColumnDialog dx = new EditColumnDialog(shell, dataset.getData().getCols());
				newp = dx.open();
				if (newp != null) {
					// oldp includes the blank first column name, so for the current table
					// oldp.length is cols + 1. A result of cols names that starts with "Column 1"
					// is treated as no structural change, each name compared with the one after
					// the blank. The loop only decides whether to mark the editor modified.
					if (oldp != null && newp.length == oldp.length - 1
							&& newp.length > 0 && newp[0].equals("Column 1")) {
						boolean modified = false;
						for (int i = 0; i < newp.length; i++) {
							if (newp[i] == null || newp[i].length() == 0
									|| oldp[i + 1] == null
									|| !newp[i].equals(oldp[i + 1])) {
								modified = true;
								break;
							}
						}
						if (modified) {
							editor.modify();
						}
						return;
					} else {
						if (oldp != null) {
							// deleteColumns runs before addColumns, and both receive the pre-edit
							// count, so new names are judged against the columns that existed
							// before the edit. Only after both have reshaped the model are the two
							// viewers rebound, and only when oldp is non-null.
							int oldcol = dataset.getData().getCols();
							deleteColumns(oldcol, newp);
							addColumns(oldcol, newp);
							updateTable(viewer);
							updateInterpretation(interpretation);
							editor.modify();
						}
					}
				}
				
			}});

		group = new Group(composite, SWT.NONE);
		group.setText("Experimental Condition");
		layout = new GridLayout(1, false);
		group.setLayout(layout);
		TableViewer conditions = createCondition(group);
		gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.heightHint = 150;

		conditions.getTable().setLayoutData(gd);

		Label addl = new Label(group, SWT.NONE);
		addl.setImage(image);
		// Unlike the add-row label, this one acts on a double-click.
		addl.addMouseListener(new MouseListener() {

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				AddConditionDialog dialog = new AddConditionDialog(addl
						.getShell());
				Object[] newel = dialog.open();
				if (newel != null && newel[0] != null && newel[1] != null) {
					// The new condition is appended to the array currently shown, so a new Initial
					// appears after existing Changes until the table is rebuilt. Dialog result:
					// [0] type (0 Initial, 1 Change), [1] species, [2] value, [3] time for a
					// Change.
					// A dataset without conditions has a table without input: both start empty.
					if (dataset.getCondition() == null)
						dataset.setCondition(new ObjectFactory().createCondition());
					Object[] current = conditions.getInput() == null ? new Object[0]
							: (Object[]) conditions.getInput();
					// The shown array is copied into one a slot longer, so the new condition lands
					// in the last slot.
					Object[] newcurrent = new Object[current.length + 1];
					System.arraycopy(current, 0, newcurrent, 0, current.length);
					// newel[0] is compared by equals with Integer literals, so the dialog must
					// return an Integer type code; values and time are cast to Double.
					if (newel[0].equals(0)) {
						Initial newinit = new ObjectFactory()
								.createInitial();
						newinit.setSpecies((String) newel[1]);
						newinit.setValue((Double) newel[2]);
						dataset.getCondition().getInitial().add(newinit);
						newcurrent[current.length] = newinit;
						conditions.setInput(newcurrent);
						conditions.refresh();
					} else if (newel[0].equals(1)) {
						Change newinit = new ObjectFactory()
								.createChange();
						newinit.setSpecies((String) newel[1]);
						newinit.setValue((Double) newel[2]);
						newinit.setTime((Double) newel[3]);
						dataset.getCondition().getChange().add(newinit);
						newcurrent[current.length] = newinit;
						conditions.setInput(newcurrent);
						conditions.refresh();
					}
					editor.modify();
				}
			}

			@Override
			public void mouseDown(MouseEvent e) {

			}

			@Override
			public void mouseUp(MouseEvent e) {

			}
		});

		gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;

		group.setLayoutData(gd);

		//Add master composite content
		scroll.setContent(composite);
		scroll.setExpandHorizontal(true);
		scroll.setExpandVertical(true);
		// With expanding content and these minimum sizes, scroll bars appear once the host is
		// smaller than 600 by 775.
		scroll.setMinHeight(775);
		scroll.setMinWidth(600);
		scroll.getVerticalBar().setIncrement(10);
		//Update size and scroll bars
		composit.pack(true);
		composit.setBounds(oldBounds);
		
		// Focus goes to the name field with the caret after its last character.
		tname.setFocus();
		tname.setSelection(tname.getText().length());
	}

	/**
	 * Maps the property "Column k" to the element with index k - 1 in the row. Values are shown as
	 * strings and parsed back as double.
	 */
	private class DataCellModifier implements ICellModifier {
		private final TableViewer viewer;
		private final DataEditor editor;

		public DataCellModifier(TableViewer viewer, DataEditor editor) {
			this.viewer = viewer;
			this.editor = editor;
		}

		/**
		 * Rejects the gutter's blank property and any other name not starting with "Column ".
		 */
		public boolean canModify(Object element, String property) {
			// Only the numbered data columns are editable
			if (property == null || property.length() == 0
					|| !property.trim().startsWith("Column ")) {
				return false;
			}
			return true;
		}

		public Object getValue(Object element, String property) {
			// Find the index of the column
			String index;
			if (property == null || property.length() == 0
					|| !property.trim().startsWith("Column ")) {
				return null;
			}
			// "Column 2" gives "2", so ind becomes 1.
			index = property.trim().substring(7);
			try {
				int ind = Integer.parseInt(index.trim());
				ind--;
				List<Element> els = ((Row) element).getElement();
				for (Element el : els) {
					if (el.getIndex() != ind)
						continue;
					// Returns the first element with the matching index, or null when the row has
					// none.
					return "" + el.getValue();
				}
			} catch (Exception ex) {
				return null;
			}

			return null;
		}

		/**
		 * element may be the TableItem or the Row itself. A non-String or unparsable value is
		 * ignored.
		 */
		public void modify(Object element, String property, Object value) {
			int ind = -1;
			double val = 0;
			if (property == null || property.length() == 0
					|| !property.trim().startsWith("Column ")) {
				return;
			}
			String index = property.trim().substring(7);
			try {
				ind = Integer.parseInt(index.trim());
				ind--;
				if (!(value instanceof String)) {
					return;
				}
				val = Double.parseDouble((String) value);
			} catch (Exception ex) {
				return;
			}

			Row r = null;
			if (element instanceof Item)
				r = (Row) ((Item) element).getData();
			else if (element instanceof Row)
				r = (Row) element;
			if (r == null) {
				return;
			}

			boolean needupdate = false;
			List<Element> els = r.getElement();
			for (Element el : els) {
				if (el.getIndex() != ind)
					continue;
				// An exact double comparison; an unchanged value neither updates the row nor calls
				// modify().
				if (el.getValue() != val) {
					el.setValue(val);
					needupdate = true;
				}

				break;
			}

			if (needupdate) {
				// A null property list makes the viewer refresh all of this row's labels.
				viewer.update(r, null);
				editor.modify();
			}

		}
	}

	/**
	 * Handles the four interpretation kinds. A change of Type replaces the entry with a new object
	 * of the chosen kind at the same col. The replacement is done both in the Dataset list and in
	 * place in the viewer's input array.
	 */
	private class InterpretationCellModifier implements ICellModifier {
		private final TableViewer viewer;
		private final DataEditor editor;
		private final Dataset dataset;

		public InterpretationCellModifier(TableViewer viewer, DataEditor editor, Dataset dataset) {
			this.viewer = viewer;
			this.editor = editor;
			this.dataset = dataset;
		}

		/**
		 * Type is always editable; Time only for an IChange; Species / Expression for every kind
		 * but ITime; Data Column never.
		 */
		public boolean canModify(Object element, String property) {
			if (property.equals("Type"))
				return true;
			if (property.equals("Time") && element instanceof IChange)
				return true;
			if (property.equals("Species / Expression")
					&& !(element instanceof ITime))
				return true;
			return false;
		}

		/**
		 * Type comes back as the combo index for the element's kind; other properties come back as
		 * strings. An ITime offers only its type.
		 */
		public Object getValue(Object element, String property) {

			if (element instanceof ITime) {
				if (property.equals("Type"))
					return 0;
			} else if (element instanceof IInitial) {
				IInitial initial = (IInitial) element;
				if (property.equals("Type"))
					return 1;
				if (property.equals("Species / Expression"))
					return initial.getSpecies();
			} else if (element instanceof IChange) {
				IChange change = (IChange) element;
				if (property.equals("Type"))
					return 2;
				if (property.equals("Species / Expression"))
					return change.getSpecies();
				if (property.equals("Time"))
					return "" + change.getTime();
			} else if (element instanceof IReadout) {
				IReadout change = (IReadout) element;
				if (property.equals("Type"))
					return 3;
				if (property.equals("Species / Expression"))
					return change.getExpression();

			}

			return null;
		}

		public void modify(Object elem, String property, Object value) {
			Object element;
			if (elem instanceof TableItem)
				element = ((TableItem) elem).getData();
			else
				element = elem;

			if (element instanceof ITime) {
				if (property.equals("Type")) {
					if (value.equals(0)) {
						// no change
						return;
					}
					if (value.equals(1)) {
						// switch to initial
						ObjectFactory of = new ObjectFactory();
						IInitial newel = of.createIInitial();
						newel.setCol(((ITime) element).getCol());
						newel.setSpecies("");
						(dataset).getInterpretation()
								.getTime().remove(element);
						(dataset).getInterpretation()
								.getInitial().add(newel);
						// getInput returns the array set by createInterpretation or
						// updateInterpretation, so replacing the slot in place and refreshing
						// shows the new entry without rebuilding the input.
						Object[] input = (Object[]) viewer.getInput();
						for (int i = 0; i < input.length; i++) {
							if (element.equals(input[i]))
								input[i] = newel;
						}
						viewer.refresh();
						editor.modify();
					} else if (value.equals(2)) {
						// switch to change
						ObjectFactory of = new ObjectFactory();
						// A Change made from a Time starts with an empty species and time 0.
						IChange newel = of.createIChange();
						newel.setCol(((ITime) element).getCol());
						newel.setSpecies("");
						newel.setTime(0);
						(dataset).getInterpretation()
								.getTime().remove(element);
						(dataset).getInterpretation()
								.getChange().add(newel);
						Object[] input = (Object[]) viewer.getInput();
						for (int i = 0; i < input.length; i++) {
							if (element.equals(input[i]))
								input[i] = newel;
						}
						viewer.refresh();
						editor.modify();
					}else if (value.equals(3)) {
						// switch to readout
						ObjectFactory of = new ObjectFactory();
						IReadout newel = of.createIReadout();
						newel.setCol(((ITime) element).getCol());
						newel.setExpression("");
						(dataset).getInterpretation()
								.getTime().remove(element);
						(dataset).getInterpretation().getReadout().add(newel);
						Object[] input = (Object[]) viewer.getInput();
						for (int i = 0; i < input.length; i++) {
							if (element.equals(input[i]))
								input[i] = newel;
						}
						viewer.refresh();
						editor.modify();
					}
				}
			} else if (element instanceof IInitial) {
				IInitial initial = (IInitial) element;
				if (property.equals("Type")) {
					if (value.equals(1)) {
						// no change
						return;
					}
					if (value.equals(0)) {
						// switch initial to time
						ObjectFactory of = new ObjectFactory();
						ITime newel = of.createITime();
						newel.setCol(((IInitial) element).getCol());
						(dataset).getInterpretation()
								.getInitial().remove(element);
						(dataset).getInterpretation()
								.getTime().add(newel);
						Object[] input = (Object[]) viewer.getInput();
						for (int i = 0; i < input.length; i++) {
							if (element.equals(input[i]))
								input[i] = newel;
						}
						viewer.refresh();
						editor.modify();
					} else if (value.equals(2)) {
						// switch initial to change
						ObjectFactory of = new ObjectFactory();
						IChange newel = of.createIChange();
						newel.setCol(((IInitial) element).getCol());
						// Initial to Change keeps the species; Initial to Readout below turns the
						// species into the expression.
						newel.setSpecies(((IInitial) element).getSpecies());
						newel.setTime(0.0);
						(dataset).getInterpretation()
								.getInitial().remove(element);
						(dataset).getInterpretation()
								.getChange().add(newel);
						Object[] input = (Object[]) viewer.getInput();
						for (int i = 0; i < input.length; i++) {
							if (element.equals(input[i]))
								input[i] = newel;
						}
						viewer.refresh();
						editor.modify();
					}else if (value.equals(3)) {
						// switch initial to readout
						ObjectFactory of = new ObjectFactory();
						IReadout newel = of.createIReadout();
						newel.setCol(((IInitial) element).getCol());
						newel.setExpression(((IInitial) element).getSpecies());
						(dataset).getInterpretation()
								.getInitial().remove(element);
						(dataset).getInterpretation()
								.getReadout().add(newel);
						Object[] input = (Object[]) viewer.getInput();
						for (int i = 0; i < input.length; i++) {
							if (element.equals(input[i]))
								input[i] = newel;
						}
						viewer.refresh();
						editor.modify();
					}
				} else if (property.equals("Species / Expression")) {
					// Only a differing value triggers the refresh and modify().
					if (!initial.getSpecies().equals(value)) {
						initial.setSpecies((String) value);
						viewer.refresh();
						editor.modify();
					}
				}
			} else if (element instanceof IChange) {
				IChange change = (IChange) element;
				if (property.equals("Type")) {
					if (value.equals(2)) {
						// no change
						return;
					}
					if (value.equals(0)) {
						// switch change to time
						ObjectFactory of = new ObjectFactory();
						ITime newel = of.createITime();
						newel.setCol(((IChange) element).getCol());
						(dataset).getInterpretation()
								.getChange().remove(element);
						(dataset).getInterpretation()
								.getTime().add(newel);
						Object[] input = (Object[]) viewer.getInput();
						for (int i = 0; i < input.length; i++) {
							if (element.equals(input[i]))
								input[i] = newel;
						}
						viewer.refresh();
						editor.modify();
					} else if (value.equals(1)) {
						// switch change to initial
						ObjectFactory of = new ObjectFactory();
						IInitial newel = of.createIInitial();
						newel.setCol(((IChange) element).getCol());
						newel.setSpecies(((IChange) element).getSpecies());
						(dataset).getInterpretation()
								.getChange().remove(element);
						(dataset).getInterpretation()
								.getInitial().add(newel);
						Object[] input = (Object[]) viewer.getInput();
						for (int i = 0; i < input.length; i++) {
							if (element.equals(input[i]))
								input[i] = newel;
						}
						viewer.refresh();
						editor.modify();
					}else if (value.equals(3)) {
						// switch change to readout
						ObjectFactory of = new ObjectFactory();
						IReadout newel = of.createIReadout();
						newel.setCol(((IChange) element).getCol());
						newel.setExpression(((IChange) element).getSpecies());
						(dataset).getInterpretation()
								.getChange().remove(element);
						(dataset).getInterpretation()
								.getReadout().add(newel);
						Object[] input = (Object[]) viewer.getInput();
						for (int i = 0; i < input.length; i++) {
							if (element.equals(input[i]))
								input[i] = newel;
						}
						viewer.refresh();
						editor.modify();
					}

				} else if (property.equals("Species / Expression")) {
					if (!change.getSpecies().equals(value)) {
						change.setSpecies((String) value);
						viewer.refresh();
						editor.modify();
					}
				} else if (property.equals("Time")) {
					try {
						// An unparsable time is ignored and leaves the entry as it was.
						double newtime = Double.parseDouble((String) value);
						if (change.getTime() != newtime) {
							change.setTime(newtime);
							viewer.refresh();
							editor.modify();
						}
					} catch (Exception e) {
						return;
					}
				}
			}else if (element instanceof IReadout) {
				IReadout readout = (IReadout) element;
				if (property.equals("Type")) {
					if (value.equals(3)) {
						// no change
						return;
					}
					if (value.equals(0)) {
						// switch readout to time
						ObjectFactory of = new ObjectFactory();
						ITime newel = of.createITime();
						newel.setCol(((IReadout) element).getCol());
						(dataset).getInterpretation()
								.getReadout().remove(element);
						(dataset).getInterpretation()
								.getTime().add(newel);
						Object[] input = (Object[]) viewer.getInput();
						for (int i = 0; i < input.length; i++) {
							if (element.equals(input[i]))
								input[i] = newel;
						}
						viewer.refresh();
						editor.modify();
					} else if (value.equals(2)) {
						// switch readout to change
						ObjectFactory of = new ObjectFactory();
						IChange newel = of.createIChange();
						newel.setCol(((IReadout) element).getCol());
						// A Change or Initial made from a Readout starts with an empty species;
						// the expression is not carried over.
						newel.setSpecies("");
						newel.setTime(0.0);
						(dataset).getInterpretation()
								.getReadout().remove(element);
						(dataset).getInterpretation()
								.getChange().add(newel);
						Object[] input = (Object[]) viewer.getInput();
						for (int i = 0; i < input.length; i++) {
							if (element.equals(input[i]))
								input[i] = newel;
						}
						viewer.refresh();
						editor.modify();
					}else if (value.equals(1)) {
						// switch readout to initial
						ObjectFactory of = new ObjectFactory();
						IInitial newel = of.createIInitial();
						newel.setCol(((IReadout) element).getCol());
						newel.setSpecies("");
						(dataset).getInterpretation()
								.getReadout().remove(element);
						(dataset).getInterpretation()
								.getInitial().add(newel);
						Object[] input = (Object[]) viewer.getInput();
						for (int i = 0; i < input.length; i++) {
							if (element.equals(input[i]))
								input[i] = newel;
						}
						viewer.refresh();
						editor.modify();
					}

				} else if (property.equals("Species / Expression")) {
					if (!readout.getExpression().equals(value)) {
						readout.setExpression((String) value);
						viewer.refresh();
						editor.modify();
					}
				} 
			}
		}
	}

	/**
	 * Handles Initial and Change conditions, with Type indexes 0 and 1. Changing Type swaps the
	 * condition between the two model lists. The replacement keeps its row in the shown array,
	 * while in the model it is appended to the other list, so the next rebuild lists it with its
	 * new kind.
	 */
	private class ConditionCellModifier implements ICellModifier {
		private final TableViewer viewer;
		private final DataEditor editor;
		private final Dataset dataset;

		public ConditionCellModifier(TableViewer viewer, DataEditor editor, Dataset dataset) {
			this.viewer = viewer;
			this.editor = editor;
			this.dataset = dataset;
		}

		/**
		 * Type, Species and Value are always editable; Time only for a Change, since an Initial
		 * has no time.
		 */
		public boolean canModify(Object element, String property) {
			if (property.equals("Type"))
				return true;
			if (property.equals("Time") && element instanceof Change)
				return true;
			if (property.equals("Species"))
				return true;
			if (property.equals("Value"))
				return true;
			return false;
		}

		public Object getValue(Object element, String property) {
			if (element instanceof Initial) {
				Initial initial = (Initial) element;
				if (property.equals("Type"))
					return 0;
				if (property.equals("Species"))
					return initial.getSpecies();
				if (property.equals("Value"))
					return "" + initial.getValue();

			} else if (element instanceof Change) {
				Change change = (Change) element;
				if (property.equals("Type"))
					return 1;
				if (property.equals("Species"))
					return change.getSpecies();
				if (property.equals("Value"))
					return "" + change.getValue();
				if (property.equals("Time"))
					return "" + change.getTime();
			}

			return null;
		}

		public void modify(Object elem, String property, Object value) {
			Object element;
			if (elem instanceof TableItem)
				element = ((TableItem) elem).getData();
			else
				element = elem;

			if (element instanceof Initial) {
				Initial initial = (Initial) element;
				if (property.equals("Type")) {
					if (value.equals(0)) {
						// no change
						return;
					}
					if (value.equals(1)) {
						// switch initial to change
						ObjectFactory of = new ObjectFactory();
						// Initial to Change keeps species and value and starts at time 0; Change
						// to Initial below drops the time.
						Change newel = of.createChange();
						newel.setSpecies(initial.getSpecies());
						newel.setValue(initial.getValue());
						newel.setTime(0.0);
						(dataset).getCondition()
								.getInitial().remove(initial);
						(dataset).getCondition()
								.getChange().add(newel);
						Object[] input = (Object[]) viewer.getInput();
						for (int i = 0; i < input.length; i++) {
							if (input[i].equals(element))
								input[i] = newel;
						}
						viewer.refresh();
						editor.modify();
					}
				} else if (property.equals("Species")) {
					if (!initial.getSpecies().equals(value)) {
						initial.setSpecies((String) value);
						viewer.refresh();
						editor.modify();
					}
				} else if (property.equals("Value")) {
					try {
						// An unparsable value is ignored; only a different number updates the
						// condition and calls modify().
						double dvalue = Double.parseDouble((String) value);
						if (initial.getValue() != dvalue) {
							initial.setValue(dvalue);
							viewer.refresh();
							editor.modify();
						}
					} catch (Exception exc) {
						return;
					}
				}
			} else if (element instanceof Change) {
				Change change = (Change) element;
				if (property.equals("Type")) {
					if (value.equals(1)) {
						// no change
						return;
					}
					if (value.equals(0)) {
						// switch change to initial
						ObjectFactory of = new ObjectFactory();
						Initial newel = of.createInitial();
						newel.setSpecies(change.getSpecies());
						newel.setValue(change.getValue());
						(dataset).getCondition()
								.getChange().remove(change);
						(dataset).getCondition().getInitial().add(newel);
						Object[] input = (Object[]) viewer.getInput();
						for (int i = 0; i < input.length; i++) {
							if (input[i].equals(element))
								input[i] = newel;
						}
						viewer.refresh();
						editor.modify();
					}
				} else if (property.equals("Species")) {
					if (!change.getSpecies().equals(value)) {
						change.setSpecies((String) value);
						viewer.refresh();
						editor.modify();
					}
				} else if (property.equals("Time")) {
					try {
						double newtime = Double.parseDouble((String) value);
						if (change.getTime() != newtime) {
							change.setTime(newtime);
							viewer.refresh();
							editor.modify();
						}
					} catch (Exception e) {
						return;
					}
				} else if (property.equals("Value")) {
					try {
						double newvalue = Double.parseDouble((String) value);
						if (change.getValue() != newvalue) {
							change.setValue(newvalue);
							viewer.refresh();
							editor.modify();
						}
					} catch (Exception e) {
						return;
					}
				}
			}
		}
	}
}
