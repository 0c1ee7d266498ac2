/*
 * Opens dataset files in the dataset editor and checks, through its SWT form, what edits, saving,
 * Save As, the repairs made on opening and the column dialog do to the XML. Each test writes a
 * file into project p, opens it with IDE.openEditor, waits for the form and then drives the
 * widgets with synthetic mouse and selection events on the UI thread. After a save the file is
 * unmarshalled with JAXB and flattened into short strings of values, indexed values or column
 * lists, so that one assertEquals checks a whole result. The form is located through its Edit
 * Columns button, and its tables and add icons by their order among the form's controls.
 */
package org.melroza.bisb.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IDE;
import org.junit.Test;
import org.melroza.bisb.dataset.Change;
import org.melroza.bisb.dataset.Dataset;
import org.melroza.bisb.dataset.Element;
import org.melroza.bisb.dataset.IChange;
import org.melroza.bisb.dataset.NoiseType;
import org.melroza.bisb.dataset.Row;
import org.melroza.bisb.editors.DataColumnsDialog;

/** The dataset editor: its form edits, saved and read back, the repairs on opening and the column dialog. */
public class DataEditorTest extends UITest {

	/**
	 * The shared opening of every dataset file here: the XML declaration and a dataset root named
	 * Decay with normal noise, left open for a body.
	 */
	static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
			+ "<dataset xmlns=\"http://bisb.melroza.org/dataset\" name=\"Decay\" noise=\"normal\">\n";

	/** Two columns (time, initial of A), two rows, one initial condition: opens without repairs. */
	static final String DATASET = HEAD + "<data cols=\"2\">\n"
			+ "<row><element index=\"0\" value=\"0.0\"/><element index=\"1\" value=\"1.0\"/></row>\n"
			+ "<row><element index=\"0\" value=\"1.0\"/><element index=\"1\" value=\"0.6\"/></row>\n"
			+ "</data>\n<condition><initial species=\"A\" value=\"1.0\"/></condition>\n"
			+ "<interpretation><initial species=\"A\" col=\"1\"/><time col=\"0\"/></interpretation>\n</dataset>\n";

	@Test
	public void formEditsAreSavedAndReadBack() throws Exception {
		IFile file = file("d.data", DATASET);
		IEditorPart editor = open(file);
		ui(() -> {
			List<Control> form = allControls(form());
			// Tables are picked by their position among the form's controls.
			Table data = tables(form).get(0), interpretation = tables(form).get(1), condition = tables(form).get(2);
			((Text) find(form(), Text.class, null)).setText("Renamed");
			Combo noise = (Combo) find(form(), Combo.class, null);
			// Selecting by index fires no Modify event, so one is sent by hand so the editor
			// notices. Index 1 is read back as LOGNORMAL below.
			noise.select(1);
			noise.notifyListeners(SWT.Modify, new Event());
			// Table column 0 holds the delete icon, so column 2 is the second value: row 1 goes
			// from [1.0, 0.6] to [1.0, 2.5].
			edit(data, 1, 2, "2.5");
			// Adds a third row; once the first row is deleted, it is saved as [0.0, 0.0].
			click(addIcons(form).get(0));
			clickIcon(data, 0); // the first row goes
			edit(interpretation, 1, 1, 2); // Initial A becomes a Change of A
			edit(interpretation, 1, 3, "5");
			click(addIcons(form).get(1)); // a new Change condition
			// Columns 2, 3 and 4 of the condition row hold species, value and time, read back as B
			// 3.0 2.0.
			edit(condition, 1, 2, "B");
			edit(condition, 1, 3, "3");
			edit(condition, 1, 4, "2");
			clickIcon(condition, 0); // the initial condition goes
			return null;
		});
		// The form edits alone must mark the editor dirty before any save.
		assertTrue(ui(() -> editor.isDirty()));
		ui(() -> {
			editor.doSave(new NullProgressMonitor());
			return null;
		});
		assertFalse(ui(() -> editor.isDirty()));

		Dataset d = read(file);
		assertEquals("Renamed", d.getName());
		assertEquals(NoiseType.LOGNORMAL, d.getNoise());
		assertEquals("[[1.0, 2.5], [0.0, 0.0]]", values(d));
		assertEquals(0, d.getCondition().getInitial().size());
		Change c = d.getCondition().getChange().get(0);
		assertEquals("B 3.0 2.0", c.getSpecies() + " " + c.getValue() + " " + c.getTime());
		assertEquals(0, d.getInterpretation().getInitial().size());
		IChange ic = d.getInterpretation().getChange().get(0);
		assertEquals("A 1 5.0", ic.getSpecies() + " " + ic.getCol() + " " + ic.getTime());
		// The time entry still claims column 0.
		assertEquals(0, d.getInterpretation().getTime().get(0).getCol());

		// Reopened, the saved dataset needs no repair and shows as saved.
		String saved = contents(file);
		// Passing false closes without asking to save, which is fine because the file was just
		// saved.
		ui(() -> page().closeAllEditors(false));
		IEditorPart reopened = open(file);
		assertFalse(ui(() -> reopened.isDirty()));
		assertEquals("Renamed", ui(() -> ((Text) find(form(), Text.class, null)).getText()));
		// After the first row was deleted, row 0 holds the edited 2.5 in table column 2.
		assertEquals("2.5", ui(() -> tables(allControls(form())).get(0).getItem(0).getText(2)));
		// Opening must not rewrite the file: its bytes still equal those just saved.
		assertEquals(saved, contents(file));
	}

	@Test
	public void saveAsWritesTheFormToTheNewFileAndShowsItSaved() throws Exception {
		IFile file = file("d.data", DATASET);
		IEditorPart editor = open(file);
		ui(() -> {
			((Text) find(form(), Text.class, null)).setText("Copy");
			return null;
		});
		// doSaveAs blocks in a modal dialog, so it runs through async while this thread answers
		// the dialog.
		async(editor::doSaveAs);
		waitFor("the Save As dialog", () -> shell("Save As") != null);
		ui(() -> {
			// The file name field is the Text that currently shows d.data.
			for (Control c : allControls(shell("Save As")))
				if (c instanceof Text && "d.data".equals(((Text) c).getText()))
					((Text) c).setText("copy.data"); // the file name field
			return null;
		});
		answer("Save As", null, "OK");
		IFile copy = project("p").getFile("copy.data");
		waitFor("the copy", () -> copy.exists());
		assertEquals("Copy", read(copy).getName());
		// The original file keeps the unedited DATASET text, which shows that Save As wrote only
		// the copy.
		assertEquals(DATASET, contents(file));
		assertEquals("the editor's tab", "copy.data", ui(() -> tab("copy.data")));
	}

	@Test
	public void missingPartsAndElementsAreRepairedOnOpening() throws Exception {
		// No condition, no interpretation; the row lacks index 1, repeats index 2 and has an index
		// past cols.
		IFile file = file("m.data", HEAD + "<data cols=\"3\"><row><element index=\"0\" value=\"1.0\"/>"
				+ "<element index=\"2\" value=\"3.0\"/><element index=\"2\" value=\"9.0\"/>"
				+ "<element index=\"5\" value=\"9.0\"/></row></data>\n</dataset>\n");
		Dataset d = openAndSave(file);
		// The first index 2 keeps 3.0, while the repeated index 2 and index 5 are dropped. The
		// missing index 1 is appended with 0.0, which gives the order 0, 2, 1.
		assertEquals("[[0:1.0, 2:3.0, 1:0.0]]", indexedValues(d));
		// A missing condition is created empty.
		assertTrue(d.getCondition().getInitial().isEmpty() && d.getCondition().getChange().isEmpty());
		// With no interpretation, each of the three columns is unclaimed and gets a time entry, in
		// order 0, 1, 2.
		assertEquals("[0, 1, 2]", cols(d.getInterpretation().getTime()));
	}

	@Test
	public void clashingInterpretationsAreDroppedOnOpening() throws Exception {
		// Column 0 is claimed by a change, an initial and a time: the change wins; a readout past
		// cols goes; column 1, unclaimed, gets a time.
		IFile file = file("c.data", HEAD + "<data cols=\"3\"/><condition/><interpretation>"
				+ "<initial species=\"A\" col=\"0\"/><change species=\"B\" col=\"0\" time=\"1.0\"/>"
				+ "<time col=\"0\"/><time col=\"2\"/><readout expression=\"X\" col=\"7\"/></interpretation>\n</dataset>\n");
		Dataset d = openAndSave(file);
		assertEquals("[0]", cols(d.getInterpretation().getChange()));
		assertTrue(d.getInterpretation().getInitial().isEmpty() && d.getInterpretation().getReadout().isEmpty());
		// Column 2 keeps its time entry, and unclaimed column 1 gets a new one appended after it,
		// which gives [2, 1].
		assertEquals("[2, 1]", cols(d.getInterpretation().getTime()));
	}

	@Test
	public void columnDialogRemovesTheClickedColumn() throws Exception {
		IFile file = file("d.data", DATASET);
		IEditorPart editor = open(file);
		// The button opens a modal dialog, so its selection event is sent through async.
		async(() -> ((Button) find(form(), Button.class, "Edit Columns")).notifyListeners(SWT.Selection, new Event()));
		waitFor("the column dialog", () -> shell("Edit data columns") != null);
		ui(() -> {
			Table columns = (Table) find(shell("Edit data columns"), Table.class, null);
			// Deleting row 0 removes Column 1 and leaves only Column 2.
			clickIcon(columns, 0);
			assertEquals(1, columns.getItemCount());
			assertEquals("Column 2", columns.getItem(0).getText(1));
			return null;
		});
		answer("Edit data columns", null, "OK");
		ui(() -> {
			editor.doSave(new NullProgressMonitor());
			return null;
		});
		Dataset d = read(file);
		// One column is left: the time entry on column 0 goes with that column, and the initial of
		// A moves from column 1 to column 0.
		assertEquals(1, d.getData().getCols());
		assertEquals("[[1.0], [0.6]]", values(d));
		assertTrue(d.getInterpretation().getTime().isEmpty());
		assertEquals("[0]", cols(d.getInterpretation().getInitial()));
	}

	@Test
	public void columnDialogRemovesTheClickedColumnOfAViewerWithoutTheBlankColumn() throws Exception {
		// A bare shell and a viewer with exactly two column properties test the dialog apart from
		// the editor.
		Shell parent = ui(() -> new Shell(display()));
		try {
			DataColumnsDialog dialog = ui(() -> {
				TableViewer viewer = new TableViewer(parent);
				viewer.setColumnProperties(new String[] { "Column 1", "Column 2" });
				// The constructor is not public, so reflection makes it accessible.
				Constructor<DataColumnsDialog> c = DataColumnsDialog.class.getDeclaredConstructor(Shell.class, TableViewer.class);
				c.setAccessible(true);
				return c.newInstance(parent, viewer);
			});
			async(dialog::open);
			waitFor("the column dialog", () -> shell("Edit data columns") != null);
			ui(() -> {
				clickIcon((Table) find(shell("Edit data columns"), Table.class, null), 0);
				return null;
			});
			answer("Edit data columns", null, "OK");
			// After OK, getProperties lists only the column that was kept.
			assertEquals("[Column 2]", Arrays.toString(dialog.getProperties()));
		} finally {
			ui(() -> {
				parent.dispose();
				return null;
			});
		}
	}

	@Test
	public void textInTheDeclaredEncodingIsReadAsWritten() throws Exception {
		// The accented letters take one byte each in ISO-8859-1, so these bytes are not valid
		// UTF-8.
		String name = "D\u00e9sint\u00e9gration";
		IFile file = project("p").getFile("e.data");
		// Both the declared encoding and the actual bytes are ISO-8859-1, so the name shows
		// correctly only if the editor honours the declaration.
		file.create(new ByteArrayInputStream(DATASET.replace("UTF-8", "ISO-8859-1").replace("Decay", name)
				.getBytes(StandardCharsets.ISO_8859_1)), true, null);
		open(file);
		assertEquals(name, ui(() -> ((Text) find(form(), Text.class, null)).getText()));
	}

	@Test
	public void deleteIconsAreOneImagePerTableDisposedWithTheEditor() throws Exception {
		open(file("d.data", DATASET));
		List<Image> icons = ui(() -> {
			List<Control> form = allControls(form());
			// The condition table starts with one row, and adding one gives the two rows read
			// below.
			click(addIcons(form).get(1)); // a second condition
			List<Image> images = new ArrayList<>();
			// Reads the icon in column 0 of rows 0 and 1 of both the data table and the condition
			// table.
			for (Table table : new Table[] { tables(form).get(0), tables(form).get(2) })
				for (int row = 0; row < 2; row++)
					images.add(table.getItem(row).getImage(0));
			return images;
		});
		assertSame("data rows", icons.get(0), icons.get(1));
		assertSame("condition rows", icons.get(2), icons.get(3));
		// Closing the editor must dispose each shared image.
		ui(() -> page().closeAllEditors(false));
		for (Image icon : icons)
			assertTrue(icon.isDisposed());
	}

	private static IFile file(String name, String text) throws Exception {
		// Always project p, with the text written as UTF-8; create throws if the file already
		// exists.
		IFile file = project("p").getFile(name);
		file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}

	/** Opens the file as a double click does and waits for the form. */
	private static IEditorPart open(IFile file) throws Exception {
		IEditorPart editor = ui(() -> IDE.openEditor(page(), file));
		waitFor("the dataset form", () -> form() != null);
		return editor;
	}

	/**
	 * For files that need repair: the editor must open dirty, and the repaired dataset is then
	 * saved and read back.
	 */
	private static Dataset openAndSave(IFile file) throws Exception {
		IEditorPart editor = open(file);
		assertTrue("a repaired dataset opens modified", ui(() -> editor.isDirty()));
		ui(() -> {
			editor.doSave(new NullProgressMonitor());
			return null;
		});
		return read(file);
	}

	/** The composite holding the groups of the shown form, or null before it is built. */
	private static Composite form() {
		// The button sits inside a group whose parent is the form, so two getParent steps reach
		// it. A hidden button counts as no form yet.
		Control edit = find(page().getWorkbenchWindow().getShell(), Button.class, "Edit Columns");
		return edit == null || !edit.isVisible() ? null : edit.getParent().getParent();
	}

	/** Data, interpretation and condition tables, in this order. */
	private static List<Table> tables(List<Control> form) {
		List<Table> tables = new ArrayList<>();
		for (Control c : form)
			if (c instanceof Table)
				tables.add((Table) c);
		return tables;
	}

	/** The add icons below the data and below the condition table. */
	private static List<Label> addIcons(List<Control> form) {
		List<Label> icons = new ArrayList<>();
		// Only labels that carry an image count, so text labels are skipped.
		for (Control c : form)
			if (c instanceof Label && ((Label) c).getImage() != null)
				icons.add((Label) c);
		return icons;
	}

	private static void click(Control c) {
		// The add icon is sent only a MouseUp, at (1, 1) inside it.
		mouseUp(c, 1, 1);
	}

	/** A click on the delete icon of a row. */
	private static void clickIcon(Table table, int row) {
		// Column 0 holds the delete icon, and the event goes to the table at the centre of that
		// cell.
		Rectangle r = table.getItem(row).getBounds(0);
		mouseUp(table, r.x + r.width / 2, r.y + r.height / 2);
	}

	private static void mouseUp(Control c, int x, int y) {
		Event e = new Event();
		e.button = 1;
		e.x = x;
		e.y = y;
		c.notifyListeners(SWT.MouseUp, e);
	}

	/** Clicks the cell to open its editor, enters the value (text, or the item index of a combo) and presses Enter. */
	private static void edit(Table table, int row, int col, Object value) {
		// The row is selected first, then a single MouseDown at the cell's centre opens its
		// editor.
		table.setSelection(row);
		Rectangle r = table.getItem(row).getBounds(col);
		Event e = new Event();
		e.button = 1;
		e.count = 1;
		e.x = r.x + r.width / 2;
		e.y = r.y + r.height / 2;
		table.notifyListeners(SWT.MouseDown, e);
		// The visible child of the table is the active cell editor: a Text gets the string, a
		// CCombo the index, and DefaultSelection commits the value as Enter does.
		for (Control c : table.getChildren())
			if (c.getVisible()) {
				if (c instanceof Text)
					((Text) c).setText((String) value);
				else
					((CCombo) c).select((Integer) value);
				c.notifyListeners(SWT.DefaultSelection, new Event());
				return;
			}
		// Reached only when no cell editor became visible.
		fail("no cell editor at row " + row + ", column " + col);
	}

	private static Dataset read(IFile file) throws Exception {
		// Unmarshalls with Dataset as the declared type, then unwraps the JAXBElement.
		return JAXBContext.newInstance("org.melroza.bisb.dataset").createUnmarshaller()
				.unmarshal(new StreamSource(file.getContents()), Dataset.class).getValue();
	}

	private static String contents(IFile file) throws Exception {
		// Decodes as UTF-8, which matches the encoding the saved files are compared in.
		return new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Flattens the rows into a list of lists of values, e.g. [[1.0, 2.5], [0.0, 0.0]].
	 */
	private static String values(Dataset d) {
		List<List<Double>> rows = new ArrayList<>();
		for (Row row : d.getData().getRow()) {
			List<Double> values = new ArrayList<>();
			for (Element e : row.getElement())
				values.add(e.getValue());
			rows.add(values);
		}
		return rows.toString();
	}

	/**
	 * Like values, but prefixes each value with its index, to show element order after repair.
	 */
	private static String indexedValues(Dataset d) {
		List<List<String>> rows = new ArrayList<>();
		for (Row row : d.getData().getRow()) {
			List<String> values = new ArrayList<>();
			for (Element e : row.getElement())
				values.add(e.getIndex() + ":" + e.getValue());
			rows.add(values);
		}
		return rows.toString();
	}

	/** The col of each interpretation entry, in list order. */
	private static String cols(List<?> entries) throws Exception {
		// The entry types differ, so getCol is looked up reflectively on each entry.
		List<Object> cols = new ArrayList<>();
		for (Object o : entries)
			cols.add(o.getClass().getMethod("getCol").invoke(o));
		return cols.toString();
	}
}
