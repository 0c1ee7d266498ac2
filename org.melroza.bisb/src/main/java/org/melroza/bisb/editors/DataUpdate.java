/*
 * Builds, and rebuilds on each run, an SWT form that edits a Dataset held in a JAXBElement. The
 * form has a header with the name and noise model, a numeric data sheet, a table that interprets
 * each data column, and an experimental-condition table. setWidgets and setData must be called
 * before run, which disposes whatever the target composite holds and lays out all sections again.
 * Each JFace TableViewer gets a label provider for display and a cell modifier that writes edits
 * straight into the Dataset lists, and every accepted edit ends in editor.modify(). The Edit
 * Columns button runs deleteColumns, addColumns, updateTable and updateInterpretation, in that
 * order, to resize the sheet while keeping element indices and interpretation column numbers
 * aligned.
 */
package org.melroza.bisb.editors;

import java.net.URL;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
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

public class DataUpdate implements Runnable {

	/**
	 * Parent whose children run() disposes and replaces; while it is null, run() does nothing.
	 */
	private Composite composit;

	/**
	 * Its value must be a Dataset for run() to build anything, and every builder and column method
	 * reads the Dataset from it again rather than caching it.
	 */
	private JAXBElement data;

	/**
	 * Owner told of every model change through modify(); isPostponed() and updateTextFromForm()
	 * are also called on it before the model is read.
	 */
	private DataEditor editor;

	/**
	 * Must be called before run(): c becomes the parent of the rebuilt form and ed the target of
	 * every change notification.
	 */
	public void setWidgets(Composite c, DataEditor ed) {
		composit = c;
		editor = ed;
	}

	public void setData(JAXBElement el) {
		data = el;
	}

	/*** All the LabelProviders ***/

	private class DataLabelProvider extends LabelProvider implements
			ITableLabelProvider {

		/** The delete icon of every row, made once and disposed with the viewer. */
		private final Image image = ImageDescriptor.createFromURL(Platform.getBundle(
				"org.melroza.bisb").getEntry("icons/del1.png")).createImage();

		/**
		 * Only column 0, the narrow delete column, carries the icon; the data columns show text
		 * alone.
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex == 0) {
				return image;
			} else
				return null;
		}

		public void dispose() {
			image.dispose();
			super.dispose();
		}

		/**
		 * Column c of the sheet shows the element whose zero-based index is c - 1. For example,
		 * columnIndex 2 picks the element with index 1. Column 0 matches no element and so gets
		 * null, as does a row that lacks the wanted index.
		 */
		public String getColumnText(Object element, int columnIndex) {
			Row row = (Row) element;
			List<Element> content = row.getElement();
			for (Element el : content) {
				if (el.getIndex() + 1 == columnIndex)
					return el.getValue() + "";
			}
			return null;
		}
	}

	/**
	 * Turns text edits in the data sheet into element values of a Row. The column properties are
	 * the names "Column k" set by createTable and updateTable, and k - 1 is the element index.
	 */
	private class DataCellModifier implements ICellModifier {

		private final TableViewer viewer;

		private final DataEditor editor;

		public DataCellModifier(TableViewer viewer, DataEditor editor) {
			this.viewer = viewer;
			this.editor = editor;
		}

		/**
		 * Only the numbered data columns are editable; the blank delete column and every other
		 * property are refused.
		 */
		public boolean canModify(Object element, String property) {
			if (property == null || property.length() == 0)
				return false;
			if (property.trim().startsWith("Column "))
				return true;
			return false;
		}

		/**
		 * Parses k from "Column k" and returns the matching element's value as text for the
		 * TextCellEditor. For "Column 3" it looks for index 2; a non-numeric suffix or a missing
		 * element gives null.
		 */
		public Object getValue(Object element, String property) {
			if (property == null || property.length() == 0)
				return null;
			if (property.trim().startsWith("Column "))
				;
			else
				return null;
			String index = property.trim().substring("Column ".length());
			try {
				int ind = Integer.parseInt(index.trim()) - 1;
				List<Element> els = ((Row) element).getElement();
				for (Element el : els) {
					if (el.getIndex() == ind)
						return el.getValue() + "";
				}
				return null;
			} catch (Exception E) {
				return null;
			}
		}

		/**
		 * Parses the edited text as a double and stores it in the element with index k - 1. Values
		 * that are not strings, and text that does not parse, are dropped without touching the
		 * model.
		 */
		public void modify(Object element, String property, Object value) {
			if (property == null || property.length() == 0)
				return;
			if (property.trim().startsWith("Column "))
				;
			else
				return;
			int ind = -1;
			double val = 0;
			String index = property.trim().substring("Column ".length());
			try {
				ind = Integer.parseInt(index.trim()) - 1;
				if (value instanceof String)
					;
				else
					return;
				val = Double.parseDouble((String) value);
			} catch (Exception E) {
				return;
			}
			Row r = null;
			// The viewer may pass the TableItem instead of the row itself, so the Row is then
			// taken from the item's data.
			if (element instanceof Item) {
				r = (Row) ((Item) element).getData();
			} else if (element instanceof Row) {
				r = (Row) element;
			}
			if (r == null)
				return;
			// Only a value that really differs is written, so committing the same number again
			// does not mark the editor dirty.
			boolean needupdate = false;
			List<Element> els = r.getElement();
			for (Element el : els) {
				if (el.getIndex() == ind) {
					if (el.getValue() != val) {
						el.setValue(val);
						needupdate = true;
					}
					// Indices are taken as unique within a row, so the search stops at the first
					// match.
					break;
				}
			}
			if (needupdate) {
				// update with a null property list relabels just this row instead of refreshing
				// the whole table.
				viewer.update(r, null);
				editor.modify();
			}
		}
	}

	/**
	 * Display for the interpretation table. Column 0 names the data column one-based, column 1 the
	 * type, column 2 the species or expression, and column 3 a change's time; cells a type has no
	 * use for get null.
	 */
	private class InterpretationLabelProvider extends LabelProvider implements
			ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof ITime) {
				ITime time = (ITime) element;
				switch (columnIndex) {
				case 0:
					return "Column " + (time.getCol() + 1);
				case 1:
					return "Time";
				default:
					return null;
				}
			} else if (element instanceof IInitial) {
				IInitial initial = (IInitial) element;
				switch (columnIndex) {
				case 0:
					return "Column " + (initial.getCol() + 1);
				case 1:
					return "Initial";
				case 2:
					return initial.getSpecies();
				default:
					return null;
				}
			} else if (element instanceof IChange) {
				IChange change = (IChange) element;
				switch (columnIndex) {
				case 0:
					return "Column " + (change.getCol() + 1);
				case 1:
					return "Change";
				case 2:
					return change.getSpecies();
				case 3:
					return change.getTime() + "";
				default:
					return null;
				}
			} else if (element instanceof IReadout) {
				IReadout readout = (IReadout) element;
				switch (columnIndex) {
				case 0:
					return "Column " + (readout.getCol() + 1);
				case 1:
					return "Readout";
				case 2:
					return readout.getExpression();
				default:
					return null;
				}
			} else
				return null;
		}
	}

	/**
	 * Shows initial and change conditions. Column 0 holds only the delete icon, column 3 the
	 * value, and column 4 the time, which only a change has.
	 */
	private class ConditionLabelProvider extends LabelProvider implements
			ITableLabelProvider {

		/** The delete icon of every row, made once and disposed with the viewer. */
		private final Image image = ImageDescriptor.createFromURL(Platform.getBundle(
				"org.melroza.bisb").getEntry("icons/del1.png")).createImage();

		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex == 0) {
				return image;
			} else
				return null;
		}

		public void dispose() {
			image.dispose();
			super.dispose();
		}

		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof Initial) {
				Initial initial = (Initial) element;
				switch (columnIndex) {
				case 0:
					return "";
				case 1:
					return "Initial";
				case 2:
					return initial.getSpecies();
				case 3:
					return initial.getValue() + "";
				default:
					return null;
				}
			} else if (element instanceof Change) {
				Change change = (Change) element;
				switch (columnIndex) {
				case 0:
					return "";
				case 1:
					return "Change";
				case 2:
					return change.getSpecies();
				case 3:
					return change.getValue() + "";
				case 4:
					return change.getTime() + "";
				default:
					return null;
				}
			} else
				return null;
		}
	}

	/**
	 * Edits the interpretation entry of one data column. The four entry types live in four
	 * separate lists of the dataset's interpretation. A Type edit replaces the entry with a fresh
	 * object of the new type in another list, while all other edits change fields in place.
	 */
	private class InterpretationCellModifier implements ICellModifier {

		private final TableViewer viewer;

		private final DataEditor editor;

		private final Dataset dataset;

		public InterpretationCellModifier(TableViewer viewer,
				DataEditor editor, Dataset dataset) {
			this.viewer = viewer;
			this.editor = editor;
			this.dataset = dataset;
		}

		/**
		 * Type is always editable and Time only for a change; Species / Expression is editable for
		 * every type except time, which has no such field.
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
		 * The Type value is the ComboBoxCellEditor index: 0 time, 1 initial, 2 change, 3 readout,
		 * matching the item order given in createInterpretation. Time comes back as text because
		 * column 3 uses a TextCellEditor.
		 */
		public Object getValue(Object element, String property) {
			if (element instanceof ITime) {
				if (property.equals("Type"))
					return 0;
			} else if (element instanceof IInitial) {
				IInitial initial = (IInitial) element;
				if (property.equals("Type"))
					return 1;
				else if (property.equals("Species / Expression"))
					return initial.getSpecies();
			} else if (element instanceof IChange) {
				IChange change = (IChange) element;
				if (property.equals("Type"))
					return 2;
				else if (property.equals("Species / Expression"))
					return change.getSpecies();
				else if (property.equals("Time"))
					return change.getTime() + "";
			} else if (element instanceof IReadout) {
				IReadout readout = (IReadout) element;
				if (property.equals("Type"))
					return 3;
				else if (property.equals("Species / Expression"))
					return readout.getExpression();
			}
			return null;
		}

		/**
		 * value is an Integer combo index for Type and a String otherwise. Choosing the current
		 * type returns at once. Any other type builds a new entry for the same column, moves it
		 * from the old list to the target list, and swaps it into the viewer's input array in
		 * place.
		 */
		public void modify(Object elem, String property, Object value) {
			Object element;
			if (elem instanceof TableItem) {
				element = ((TableItem) elem).getData();
			} else
				element = elem;
			if (element instanceof ITime) {
				if (property.equals("Type")) {
					if (value.equals(0))
						return;
					else if (value.equals(1)) {
						ObjectFactory of = new ObjectFactory();
						IInitial newel = of.createIInitial();
						newel.setCol(((ITime) element).getCol());
						newel.setSpecies("");
						dataset.getInterpretation().getTime().remove(element);
						dataset.getInterpretation().getInitial().add(newel);
						if (true) {
							// ArrayContentProvider uses the elements of the array that was given
							// to setInput, so overwriting the slot and refreshing shows the new
							// entry in the same row without building a new array.
							Object[] input = (Object[]) viewer.getInput();
							for (int i = 0; i < input.length; i++) {
								if (element.equals(input[i]))
									input[i] = newel;
							}
						}
						viewer.refresh();
						editor.modify();
						return;
					} else if (value.equals(2)) {
						ObjectFactory of = new ObjectFactory();
						IChange newel = of.createIChange();
						newel.setCol(((ITime) element).getCol());
						newel.setSpecies("");
						// A change made from a time entry has no time to carry over, so it starts
						// at 0.0.
						newel.setTime(0.0);
						dataset.getInterpretation().getTime().remove(element);
						dataset.getInterpretation().getChange().add(newel);
						if (true) {
							Object[] input = (Object[]) viewer.getInput();
							for (int i = 0; i < input.length; i++) {
								if (element.equals(input[i]))
									input[i] = newel;
							}
							
						}
						viewer.refresh();
						editor.modify();
						return;
					} else if (value.equals(3)) {
						ObjectFactory of = new ObjectFactory();
						IReadout newel = of.createIReadout();
						newel.setCol(((ITime) element).getCol());
						newel.setExpression("");
						dataset.getInterpretation().getTime().remove(element);
						dataset.getInterpretation().getReadout().add(newel);
						if (true) {
							Object[] input = (Object[]) viewer.getInput();
							for (int i = 0; i < input.length; i++) {
								if (element.equals(input[i]))
									input[i] = newel;
							}
							
						}
						viewer.refresh();
						editor.modify();
						return;
					}
				}
			} else if (element instanceof IInitial) {
				IInitial initial = (IInitial) element;
				if (property.equals("Type")) {
					if (value.equals(1))
						return;
					else if (value.equals(0)) {
						ObjectFactory of = new ObjectFactory();
						ITime newel = of.createITime();
						newel.setCol(((IInitial) element).getCol());
						dataset.getInterpretation().getInitial().remove(element);
						dataset.getInterpretation().getTime().add(newel);
						if (true) {
							Object[] input = (Object[]) viewer.getInput();
							for (int i = 0; i < input.length; i++) {
								if (element.equals(input[i]))
									input[i] = newel;
							}
							
						}
						viewer.refresh();
						editor.modify();
						return;
					} else if (value.equals(2)) {
						ObjectFactory of = new ObjectFactory();
						IChange newel = of.createIChange();
						newel.setCol(((IInitial) element).getCol());
						// Turning an initial into a change keeps the species; turning it into a
						// readout, further down, reuses the species as the expression.
						newel.setSpecies(((IInitial) element).getSpecies());
						newel.setTime(0.0);
						dataset.getInterpretation().getInitial().remove(element);
						dataset.getInterpretation().getChange().add(newel);
						if (true) {
							Object[] input = (Object[]) viewer.getInput();
							for (int i = 0; i < input.length; i++) {
								if (element.equals(input[i]))
									input[i] = newel;
							}
						}
						viewer.refresh();
						editor.modify();
						return;
					} else if (value.equals(3)) {
						ObjectFactory of = new ObjectFactory();
						IReadout newel = of.createIReadout();
						newel.setCol(((IInitial) element).getCol());
						newel.setExpression(((IInitial) element).getSpecies());
						dataset.getInterpretation().getInitial().remove(element);
						dataset.getInterpretation().getReadout().add(newel);
						if (true) {
							Object[] input = (Object[]) viewer.getInput();
							for (int i = 0; i < input.length; i++) {
								if (element.equals(input[i]))
									input[i] = newel;
							}
						}
						viewer.refresh();
						editor.modify();
						return;
					}
				} else if (property.equals("Species / Expression")) {
					// The species is only written, and the editor only signalled, when the text
					// differs from the stored one.
					if (!initial.getSpecies().equals(value)) {
						initial.setSpecies((String) value);
						viewer.refresh();
						editor.modify();
					}
					return;
				}
			} else if (element instanceof IChange) {
				IChange change = (IChange) element;
				if (property.equals("Type")) {
					if (value.equals(2))
						return;
					else if (value.equals(0)) {
						ObjectFactory of = new ObjectFactory();
						ITime newel = of.createITime();
						newel.setCol(((IChange) element).getCol());
						dataset.getInterpretation().getChange().remove(element);
						dataset.getInterpretation().getTime().add(newel);
						if (true) {
							Object[] input = (Object[]) viewer.getInput();
							for (int i = 0; i < input.length; i++) {
								if (element.equals(input[i]))
									input[i] = newel;
							}
							
						}
						viewer.refresh();
						editor.modify();
						return;
					} else if (value.equals(1)) {
						ObjectFactory of = new ObjectFactory();
						IInitial newel = of.createIInitial();
						newel.setCol(((IChange) element).getCol());
						newel.setSpecies(((IChange) element).getSpecies());
						dataset.getInterpretation().getChange().remove(element);
						dataset.getInterpretation().getInitial().add(newel);
						if (true) {
							Object[] input = (Object[]) viewer.getInput();
							for (int i = 0; i < input.length; i++) {
								if (element.equals(input[i]))
									input[i] = newel;
							}
							
						}
						viewer.refresh();
						editor.modify();
						return;
					} else if (value.equals(3)) {
						ObjectFactory of = new ObjectFactory();
						IReadout newel = of.createIReadout();
						newel.setCol(((IChange) element).getCol());
						newel.setExpression(((IChange) element).getSpecies());
						dataset.getInterpretation().getChange().remove(element);
						dataset.getInterpretation().getReadout().add(newel);
						if (true) {
							Object[] input = (Object[]) viewer.getInput();
							for (int i = 0; i < input.length; i++) {
								if (element.equals(input[i]))
									input[i] = newel;
							}
							
						}
						viewer.refresh();
						editor.modify();
						return;
					}
				} else if (property.equals("Species / Expression")) {
					if (!change.getSpecies().equals(value)) {
						change.setSpecies((String) value);
						viewer.refresh();
						editor.modify();
					}
					return;
				} else if (property.equals("Time")) {
					// Time text that does not parse as a double is ignored and leaves the stored
					// time as it was; an equal value causes no refresh.
					try {
						double newtime = Double.parseDouble((String) value);
						if (change.getTime() != newtime) {
							change.setTime(newtime);
							viewer.refresh();
							editor.modify();
						}
					} catch (Exception E) {
					}
					return;
				}
			} else if (element instanceof IReadout) {
				IReadout readout = (IReadout) element;
				if (property.equals("Type")) {
					if (value.equals(3))
						return;
					else if (value.equals(0)) {
						ObjectFactory of = new ObjectFactory();
						ITime newel = of.createITime();
						newel.setCol(((IReadout) element).getCol());
						dataset.getInterpretation().getReadout().remove(element);
						dataset.getInterpretation().getTime().add(newel);
						if (true) {
							Object[] input = (Object[]) viewer.getInput();
							for (int i = 0; i < input.length; i++) {
								if (element.equals(input[i]))
									input[i] = newel;
							}
							
						}
						viewer.refresh();
						editor.modify();
						return;
					} else if (value.equals(2)) {
						ObjectFactory of = new ObjectFactory();
						IChange newel = of.createIChange();
						newel.setCol(((IReadout) element).getCol());
						// A readout's expression is not carried over: the new change or initial
						// starts with an empty species.
						newel.setSpecies("");
						newel.setTime(0.0);
						dataset.getInterpretation().getReadout().remove(element);
						dataset.getInterpretation().getChange().add(newel);
						if (true) {
							Object[] input = (Object[]) viewer.getInput();
							for (int i = 0; i < input.length; i++) {
								if (element.equals(input[i]))
									input[i] = newel;
							}
							
						}
						viewer.refresh();
						editor.modify();
						return;
					} else if (value.equals(1)) {
						ObjectFactory of = new ObjectFactory();
						IInitial newel = of.createIInitial();
						newel.setCol(((IReadout) element).getCol());
						newel.setSpecies("");
						dataset.getInterpretation().getReadout().remove(element);
						dataset.getInterpretation().getInitial().add(newel);
						if (true) {
							Object[] input = (Object[]) viewer.getInput();
							for (int i = 0; i < input.length; i++) {
								if (element.equals(input[i]))
									input[i] = newel;
							}
							
						}
						viewer.refresh();
						editor.modify();
						return;
					}
				} else if (property.equals("Species / Expression")) {
					if (!readout.getExpression().equals(value)) {
						readout.setExpression((String) value);
						viewer.refresh();
						editor.modify();
					}
					return;
				}
			}
		}
	}

	/**
	 * Edits experimental conditions, each an initial or a change kept in one of two lists of the
	 * dataset's condition. A type switch moves the entry between those lists and keeps its species
	 * and value.
	 */
	private class ConditionCellModifier implements ICellModifier {

		private final TableViewer viewer;

		private final DataEditor editor;

		private final Dataset dataset;

		public ConditionCellModifier(TableViewer viewer, DataEditor editor,
				Dataset dataset) {
			this.viewer = viewer;
			this.editor = editor;
			this.dataset = dataset;
		}

		/**
		 * Species, value and type are editable for both kinds and time only for a change; the
		 * blank delete column matches none of these names.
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

		/**
		 * Type maps to the index of createCondition's combo items, 0 for initial and 1 for change;
		 * numbers go back as text for the text editors.
		 */
		public Object getValue(Object element, String property) {
			if (element instanceof Initial) {
				Initial initial = (Initial) element;
				if (property.equals("Type"))
					return 0;
				else if (property.equals("Species"))
					return initial.getSpecies();
				else if (property.equals("Value"))
					return initial.getValue() + "";
			} else if (element instanceof Change) {
				Change change = (Change) element;
				if (property.equals("Type"))
					return 1;
				else if (property.equals("Species"))
					return change.getSpecies();
				else if (property.equals("Value"))
					return change.getValue() + "";
				else if (property.equals("Time"))
					return change.getTime() + "";
			}
			return null;
		}

		public void modify(Object elem, String property, Object value) {
			Object element;
			if (elem instanceof TableItem) {
				element = ((TableItem) elem).getData();
			} else
				element = elem;
			if (element instanceof Initial) {
				Initial initial = (Initial) element;
				if (property.equals("Type")) {
					if (value.equals(0))
						return;
					else if (value.equals(1)) {
						// A change made from an initial keeps its species and value and starts at
						// time 0.0.
						ObjectFactory of = new ObjectFactory();
						Change newel = of.createChange();
						newel.setSpecies(initial.getSpecies());
						newel.setValue(initial.getValue());
						newel.setTime(0.0);
						dataset.getCondition().getInitial().remove(initial);
						dataset.getCondition().getChange().add(newel);
						if (true) {
							Object[] input = (Object[]) viewer.getInput();
							for (int i = 0; i < input.length; i++) {
								if (input[i].equals(element))
									input[i] = newel;
							}
							
						}
						viewer.refresh();
						editor.modify();
						return;
					}
				} else if (property.equals("Species")) {
					if (!initial.getSpecies().equals(value)) {
						initial.setSpecies((String) value);
						viewer.refresh();
						editor.modify();
					}
					return;
				} else if (property.equals("Value")) {
					// A value that fails to parse leaves the model unchanged and skips both the
					// refresh and the dirty signal.
					try {
						double dvalue = Double.parseDouble((String) value);
						if (initial.getValue() != dvalue) {
							initial.setValue(dvalue);
							viewer.refresh();
							editor.modify();
						}
					} catch (Exception E) {
					}
					return;
				}
			} else if (element instanceof Change) {
				Change change = (Change) element;
				if (property.equals("Type")) {
					if (value.equals(1))
						return;
					else if (value.equals(0)) {
						// Going back to an initial drops the time, which initials do not hold.
						ObjectFactory of = new ObjectFactory();
						Initial newel = of.createInitial();
						newel.setSpecies(change.getSpecies());
						newel.setValue(change.getValue());
						dataset.getCondition().getChange().remove(change);
						dataset.getCondition().getInitial().add(newel);
						if (true) {
							Object[] input = (Object[]) viewer.getInput();
							for (int i = 0; i < input.length; i++) {
								if (input[i].equals(element))
									input[i] = newel;
							}
							
						}
						viewer.refresh();
						editor.modify();
						return;
					}
				} else if (property.equals("Species")) {
					if (!change.getSpecies().equals(value)) {
						change.setSpecies((String) value);
						viewer.refresh();
						editor.modify();
					}
					return;
				} else if (property.equals("Time")) {
					try {
						double newtime = Double.parseDouble((String) value);
						if (change.getTime() != newtime) {
							change.setTime(newtime);
							viewer.refresh();
							editor.modify();
						}
					} catch (Exception E) {
					}
					return;
				} else if (property.equals("Value")) {
					try {
						double newvalue = Double.parseDouble((String) value);
						if (change.getValue() != newvalue) {
							change.setValue(newvalue);
							viewer.refresh();
							editor.modify();
						}
					} catch (Exception E) {
					}
					return;
				}
			}
		}
	}

	/** Create Data Table **/

	private TableViewer createTable(Group group) {

		// Builds the data sheet: a blank delete column, then one TextCellEditor column per data
		// column named "Column 1" to "Column n". These names are also the viewer's column
		// properties that DataCellModifier parses. For n = 3 the arrays have 4 slots and the
		// properties are "", "Column 1", "Column 2" and "Column 3".
		Dataset dataset = (Dataset) data.getValue();

		// When the editor reports a postponed update, it is asked to update its text from the form
		// and is marked modified before the table reads the dataset.
		if (editor.isPostponed()) {
			editor.updateTextFromForm();
			editor.modify();
		}

		TableViewer tableViewer = new TableViewer(group, SWT.SINGLE
				| SWT.FULL_SELECTION);
		Table table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		/** Add list of columns **/
		String[] columnNames = new String[dataset.getData().getCols() + 1];
		int[] columnWidth = new int[dataset.getData().getCols() + 1];
		int[] columnAlignments = new int[dataset.getData().getCols() + 1];
		columnWidth[0] = 23;
		columnNames[0] = "";
		columnAlignments[0] = SWT.LEFT;
		CellEditor[] editors = new CellEditor[dataset.getData().getCols() + 1];
		// Column 0 has no cell editor, so a click there is handled by the delete listener below
		// rather than opening an editor.
		editors[0] = null;
		for (int i = 1; i <= dataset.getData().getCols(); i++) {
			columnNames[i] = "Column " + i;
			columnWidth[i] = 95;
			columnAlignments[i] = SWT.LEFT;
			editors[i] = new TextCellEditor(table);
		}

		for (int i = 0; i < columnNames.length; i++) {
			TableColumn tableColumn = new TableColumn(table,
					columnAlignments[i]);
			tableColumn.setText(columnNames[i]);
			tableColumn.setWidth(columnWidth[i]);
		}

		tableViewer.setLabelProvider(new DataLabelProvider());
		tableViewer.setContentProvider(new ArrayContentProvider());
		// Without rows the viewer is returned with its columns but with no input, cell editors or
		// modifier, so the sheet shows but cannot be edited.
		if (dataset == null || dataset.getData() == null
				|| dataset.getData().getRow() == null)
			return tableViewer; // Will crash otherwise

		// The input is an array copy of the row list, so each later change to that list is
		// followed by a new setInput for the viewer to see it.
		tableViewer.setInput(dataset.getData().getRow().toArray());
		tableViewer.setCellEditors(editors);
		tableViewer.setCellModifier(new DataCellModifier(tableViewer, editor));
		tableViewer.setColumnProperties(columnNames);

		table.addMouseListener(new MouseListener() {

			public void mouseDoubleClick(MouseEvent e) {
			}

			public void mouseDown(MouseEvent e) {
			}

			// Only a left-button release counts, and only inside an item's column-0 bounds. Item i
			// shows row i because the input array follows the list order, so removing index i from
			// the list deletes the clicked row.
			public void mouseUp(MouseEvent e) {
				if (e.button != 1)
					return;
				Point where = new Point(e.x, e.y);
				for (int i = 0; i < table.getItemCount(); i++) {
					Rectangle rect = table.getItem(i).getBounds(0);
					if (rect.contains(where)) {
						dataset.getData().getRow().remove(i);
						tableViewer.setInput(dataset.getData().getRow()
								.toArray());
						tableViewer.refresh();
						editor.modify();
						return;
					}
				}
			}
		});

		return tableViewer;
	}

	/**
	 * Builds the interpretation table with four fixed columns; the order of the Type combo items
	 * defines the indices that InterpretationCellModifier reads and writes.
	 */
	private TableViewer createInterpretation(Group group) {

		Dataset dataset = (Dataset) data.getValue();

		TableViewer tableViewer = new TableViewer(group, SWT.SINGLE
				| SWT.FULL_SELECTION);
		Table table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		/** Add list of columns **/
		String[] columnNames = new String[4];
		int[] columnWidth = new int[4];
		int[] columnAlignments = new int[4];
		CellEditor[] editors = new CellEditor[4];
		columnWidth[0] = 135;
		columnNames[0] = "Data Column";
		columnAlignments[0] = SWT.LEFT;
		editors[0] = null;
		columnWidth[1] = 95;
		columnNames[1] = "Type";
		columnAlignments[1] = SWT.LEFT;
		editors[1] = new ComboBoxCellEditor(table, new String[] { "Time",
				"Initial", "Change", "Readout" });
		columnWidth[2] = 165;
		columnNames[2] = "Species / Expression";
		columnAlignments[2] = SWT.LEFT;
		editors[2] = new TextCellEditor(table);
		columnWidth[3] = 65;
		columnNames[3] = "Time";
		columnAlignments[3] = SWT.LEFT;
		editors[3] = new TextCellEditor(table);

		for (int i = 0; i < columnNames.length; i++) {
			TableColumn tableColumn = new TableColumn(table,
					columnAlignments[i]);
			tableColumn.setText(columnNames[i]);
			tableColumn.setWidth(columnWidth[i]);
		}

		tableViewer.setLabelProvider(new InterpretationLabelProvider());
		tableViewer.setContentProvider(new ArrayContentProvider());
		// A missing interpretation leaves the table without input, editors or modifier.
		if (dataset == null || dataset.getInterpretation() == null)
			return tableViewer; // Will crash otherwise
		// There is one slot per data column, so table row i always stands for column i. Each entry
		// list is scanned for a matching col, and later scans overwrite earlier ones: a column
		// with both a time and a readout entry shows the readout. A column with no entry leaves
		// its slot null.
		Object[] input = new Object[dataset.getData().getCols()];
		for (int i = 0; i < dataset.getData().getCols(); i++) {
			for (IInitial initial : dataset.getInterpretation().getInitial()) {
				if (initial.getCol() == i)
					input[i] = initial;
			}
			for (ITime time : dataset.getInterpretation().getTime()) {
				if (time.getCol() == i)
					input[i] = time;
			}
			for (IChange change : dataset.getInterpretation().getChange()) {
				if (change.getCol() == i)
					input[i] = change;
			}
			for (IReadout readout : dataset.getInterpretation().getReadout()) {
				if (readout.getCol() == i)
					input[i] = readout;
			}
		}
		tableViewer.setInput(input);
		tableViewer.setCellEditors(editors);
		tableViewer.setCellModifier(new InterpretationCellModifier(
				tableViewer, editor, dataset));
		tableViewer.setColumnProperties(columnNames);

		return tableViewer;
	}

	/**
	 * Builds the condition table with a delete column, a two-item Type combo and text editors for
	 * species, value and time.
	 */
	private TableViewer createCondition(Group group) {

		Dataset dataset = (Dataset) data.getValue();

		TableViewer tableViewer = new TableViewer(group, SWT.SINGLE
				| SWT.FULL_SELECTION);
		Table table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		/** Add list of columns **/
		String[] columnNames = new String[5];
		int[] columnWidth = new int[5];
		int[] columnAlignments = new int[5];
		CellEditor[] editors = new CellEditor[5];
		columnWidth[0] = 23;
		columnNames[0] = "";
		columnAlignments[0] = SWT.LEFT;
		editors[0] = null;
		columnWidth[1] = 95;
		columnNames[1] = "Type";
		columnAlignments[1] = SWT.LEFT;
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
			TableColumn tableColumn = new TableColumn(table,
					columnAlignments[i]);
			tableColumn.setText(columnNames[i]);
			tableColumn.setWidth(columnWidth[i]);
		}

		tableViewer.setLabelProvider(new ConditionLabelProvider());
		tableViewer.setContentProvider(new ArrayContentProvider());
		if (dataset == null || dataset.getCondition() == null)
			return tableViewer; // Will crash otherwise
		// Initials come first and changes after them; the delete listener and the add label
		// rebuild the input in the same order.
		Object[] input = new Object[dataset.getCondition().getInitial().size()
				+ dataset.getCondition().getChange().size()];
		int i = 0;
		for (Initial initial : dataset.getCondition().getInitial()) {
			input[i++] = initial;
		}
		for (Change change : dataset.getCondition().getChange()) {
			input[i++] = change;
		}
		tableViewer.setInput(input);
		tableViewer.setCellEditors(editors);
		tableViewer.setCellModifier(new ConditionCellModifier(tableViewer,
				editor, dataset));
		tableViewer.setColumnProperties(columnNames);

		table.addMouseListener(new MouseListener() {

			public void mouseDoubleClick(MouseEvent e) {
			}

			public void mouseDown(MouseEvent e) {
			}

			public void mouseUp(MouseEvent e) {
				if (e.button != 1)
					return;
				Point where = new Point(e.x, e.y);
				for (int i = 0; i < table.getItemCount(); i++) {
					Rectangle rect = table.getItem(i).getBounds(0);
					if (rect.contains(where)) {
						boolean changed = false;
						// Unlike on the data sheet, the entry is removed by its object, taken from
						// the item's data, from whichever list holds it, so its position in the
						// table does not matter.
						if (table.getItem(i).getData() instanceof Initial) {
							dataset.getCondition().getInitial().remove(
									table.getItem(i).getData());
							changed = true;
						} else if (table.getItem(i).getData() instanceof Change) {
							dataset.getCondition().getChange().remove(
									table.getItem(i).getData());
							changed = true;
						}
						if (changed) {
							/* Set up newinput */
							Object[] input = new Object[dataset.getCondition()
									.getInitial().size()
									+ dataset.getCondition().getChange().size()];
							int zz = 0;
							for (Initial initial : dataset.getCondition()
									.getInitial()) {
								input[zz++] = initial;
							}
							for (Change change : dataset.getCondition()
									.getChange()) {
								input[zz++] = change;
							}
							tableViewer.setInput(input);
							tableViewer.refresh();
							editor.modify();
						}
						return;
					}
				}
			}
		});

		return tableViewer;
	}

	/**
	 * Refits an existing data viewer to a changed column count. Old columns and cell editors are
	 * disposed first, so that after the rebuild the table holds exactly cols + 1 columns and no
	 * stale editors.
	 */
	private void updateTable(TableViewer old) {

		Dataset dataset = (Dataset) data.getValue();

		TableViewer tableViewer = old;
		Table table = tableViewer.getTable();

		/** Add list of columns **/
		String[] columnNames = new String[dataset.getData().getCols() + 1];
		int[] columnWidth = new int[dataset.getData().getCols() + 1];
		int[] columnAlignments = new int[dataset.getData().getCols() + 1];
		columnWidth[0] = 23;
		columnNames[0] = "";
		// Here the delete column is created right-aligned, whereas createTable aligns it left.
		columnAlignments[0] = SWT.RIGHT;

		/* Dispose old columns */
		TableColumn[] ocols = tableViewer.getTable().getColumns();
		for (int j = 0; j < ocols.length; j++) {
			ocols[j].dispose();
		}

		/* Dispose old cell editors */
		CellEditor[] editors = tableViewer.getCellEditors();
		for (int i = 0; i < editors.length; i++) {
			if (editors[i] != null)
				editors[i].dispose();
		}

		// New editors are built on the same table, and the properties, editors and a new
		// DataCellModifier are all set again so edits map to the new "Column k" names.
		editors = new CellEditor[dataset.getData().getCols() + 1];
		editors[0] = null;

		for (int i = 1; i <= dataset.getData().getCols(); i++) {
			columnNames[i] = "Column " + i;
			columnWidth[i] = 95;
			columnAlignments[i] = SWT.LEFT;
			editors[i] = new TextCellEditor(table);
		}

		/* Create columns */
		for (int i = 0; i < columnNames.length; i++) {
			TableColumn tableColumn = new TableColumn(table,
					columnAlignments[i]);
			tableColumn.setText(columnNames[i]);
			tableColumn.setWidth(columnWidth[i]);
		}

		/* Set input of new information */
		tableViewer.setInput(dataset.getData().getRow().toArray());
		tableViewer.setCellEditors(editors);
		tableViewer.setColumnProperties(columnNames);
		tableViewer.setCellModifier(new DataCellModifier(tableViewer, editor));
	}

	/**
	 * Rebuilds the interpretation input with the same per-column scan as createInterpretation, so
	 * that after column edits row i again shows column i; the viewer's columns stay as they are.
	 */
	private void updateInterpretation(TableViewer old) {

		Dataset dataset = (Dataset) data.getValue();

		Object[] input = new Object[dataset.getData().getCols()];
		for (int i = 0; i < dataset.getData().getCols(); i++) {
			for (IInitial initial : dataset.getInterpretation().getInitial()) {
				if (initial.getCol() == i)
					input[i] = initial;
			}
			for (ITime time : dataset.getInterpretation().getTime()) {
				if (time.getCol() == i)
					input[i] = time;
			}
			for (IChange change : dataset.getInterpretation().getChange()) {
				if (change.getCol() == i)
					input[i] = change;
			}
			for (IReadout readout : dataset.getInterpretation().getReadout()) {
				if (readout.getCol() == i)
					input[i] = readout;
			}
		}
		old.setInput(input);
		old.refresh();
	}

	/**
	 * Removes each data column whose one-based number no longer ends any name in newp, together
	 * with its row elements and interpretation entries, and shifts higher indices down by one.
	 * Columns are visited from the highest down, so each removal only renumbers columns already
	 * checked and newp's numbers stay valid for the rest. Example: with oldcol 3 and newp {"",
	 * "Column 1", "Column 3"}, index 1 goes, cols becomes 2 and old index 2 becomes 1.
	 */
	public void deleteColumns(int oldcol, String[] newp) {

		Dataset dataset = (Dataset) data.getValue();

		for (int i = oldcol - 1; i >= 0; i--) {
			boolean found = false;
			for (int j = 0; j < newp.length && !found; j++) {
				// The match includes the space before the number, so " 1" does not match "Column
				// 11".
				if (newp[j].endsWith(" " + (i + 1)))
					found = true;
			}
			if (!found) {
				/* Delete the column - add the new ones later */
				dataset.getData().setCols(dataset.getData().getCols() - 1);
				List<Row> rows = dataset.getData().getRow();
				for (Row row : rows) {
					List<Element> elements = row.getElement();
					// From each row only the first element with the removed index is dropped; then
					// every element above it is renumbered.
					for (int j = 0; j < elements.size(); j++) {
						if (elements.get(j).getIndex() == i) {
							elements.remove(j);
							break;
						}
					}
					for (int j = 0; j < elements.size(); j++) {
						if (elements.get(j).getIndex() > i)
							elements.get(j).setIndex(
									elements.get(j).getIndex() - 1);
					}
				}

				/* Also delete any data interpretation information */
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

		// A list with a single entry clears every row of data.
		if (newp.length == 1) {
			dataset.getData().getRow().clear();
		}

	}

	/**
	 * Appends one new column for each "Column k" with k greater than oldcol, placed at the current
	 * end rather than at k. Its index is cols - 1 once the count has been raised. Each row gets a
	 * 0.0 element and the interpretation gets a time entry for it. After deleteColumns has cut 3
	 * columns to 2, "Column 4" becomes index 2.
	 */
	public void addColumns(int oldcol, String[] newp) {

		Dataset dataset = (Dataset) data.getValue();

		/* Check all the new columns - index > oldcol should be added */
		for (int i = 0; i < newp.length; i++) {
			// Entries that do not start with "Column", such as the blank delete column, are
			// skipped; a suffix that is not an integer is dropped by the catch below.
			if (newp[i] == null || !newp[i].startsWith("Column"))
				continue;
			String sindex = newp[i].substring("Column ".length()).trim();
			try {
				int index = Integer.parseInt(sindex);
				if (index > oldcol) {
					/* Add this to the end of the array */
					dataset.getData().setCols(dataset.getData().getCols() + 1);
					List<Row> rows = dataset.getData().getRow();
					ObjectFactory of = new ObjectFactory();
					for (Row row : rows) {
						Element newel = of.createElement();
						newel.setIndex(dataset.getData().getCols() - 1);
						newel.setValue(0.0);
						row.getElement().add(newel);
					}
					/* Default data interpretation for this */
					ITime newtime = of.createITime();
					newtime.setCol(dataset.getData().getCols() - 1);
					dataset.getInterpretation().getTime().add(newtime);
				}
			} catch (Exception E) {
			}
		}
	}

	/**
	 * Rebuilds the whole form from the current Dataset; it creates widgets, so SWT requires it to
	 * run on the display's UI thread.
	 */
	@Override
	public void run() {
		if (composit == null)
			return;

		if (editor.isPostponed()) {
			editor.updateTextFromForm();
			editor.modify();
		}

		// Nothing is built unless the wrapped value is a Dataset; the old widgets then stay,
		// because disposal only happens after this check.
		if (data == null || data.getValue() == null
				|| !(data.getValue() instanceof Dataset))
			return;

		// The bounds are saved so the pack() at the end can be undone and the parent keeps its
		// size.
		Rectangle oldBounds = composit.getBounds();

		final Dataset dataset = (Dataset) data.getValue();
		// Each previous child is disposed so that a repeated run does not stack a new form on the
		// old one; listeners on the old widgets go with them.
		Control[] children = composit.getChildren();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				children[i].dispose();
			}
		}
		composit.setLayout(new FillLayout());
		final ScrolledComposite scroll = new ScrolledComposite(composit,
				SWT.H_SCROLL | SWT.V_SCROLL);
		Composite composite = new Composite(scroll, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));

		/** Dataset information **/
		Group group = new Group(composite, SWT.NONE);
		group.setText("Dataset");
		GridLayout layout = new GridLayout(2, false);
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
		if (dataset.getName() == null || dataset.getName().length() == 0) {
			tname.setText("");
		} else
			tname.setText(dataset.getName());
		// Each keystroke writes the name straight into the dataset and marks the editor dirty.
		tname.addModifyListener(new ModifyListener() {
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

		final NoiseType noise = dataset.getNoise();

		final Combo noisetype = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
		noisetype.setItems(new String[] { "Normal", "Log-Normal" });
		// A missing noise type is shown as Normal without being written to the dataset.
		if (noise == null)
			noisetype.setText("Normal");
		else if (noise.equals(NoiseType.NORMAL))
			noisetype.setText("Normal");
		else if (noise.equals(NoiseType.LOGNORMAL))
			noisetype.setText("Log-Normal");
		else if (noise.equals(NoiseType.SEPNORMAL))
			noisetype.setText("Separate Normal noise at each timepoint");
		else if (noise.equals(NoiseType.SEPLOGNORMAL))
			noisetype.setText("Separate Log-Normal noise at each timepoint");

		noisetype.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// The selection index picks the enum constant in item order. Any other index, such
				// as -1 with nothing selected, leaves the noise as it is but still calls modify().
				switch (noisetype.getSelectionIndex()) {
				case 0:
					dataset.setNoise(NoiseType.NORMAL);
					break;
				case 1:
					dataset.setNoise(NoiseType.LOGNORMAL);
					break;
				case 2:
					dataset.setNoise(NoiseType.SEPNORMAL);
					break;
				case 3:
					dataset.setNoise(NoiseType.SEPLOGNORMAL);
					break;
				}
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

		/** Table section **/
		group = new Group(composite, SWT.NONE);
		group.setText("Data");
		group.setLayout(new GridLayout(1, false));

		gd = new GridData();
		gd.horizontalAlignment = GridData.BEGINNING;
		gd.verticalAlignment = GridData.CENTER;
		final Button editColumns = new Button(group, SWT.PUSH);
		editColumns.setText("Edit Columns");
		editColumns.setLayoutData(gd);

		/* Add the table - data sheet */

		final TableViewer viewer = createTable(group);

		gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.CENTER;
		gd.grabExcessHorizontalSpace = true;
		// The table is kept at least 350 by 100 pixels and asks for 350 by 140, so a sheet with
		// few rows still shows a usable area.
		gd.minimumHeight = 100;
		gd.minimumWidth = 350;
		gd.heightHint = 140;
		gd.widthHint = 350;
		viewer.getTable().setLayoutData(gd);

		/* Add the add image */
		final Label addrow = new Label(group, SWT.NONE);
		URL url = Platform.getBundle("org.melroza.bisb").getEntry("icons/add.png");
		Image image = ImageDescriptor.createFromURL(url).createImage();
		addrow.setImage(image);
		// The add icons, plain and pressed, serve both add labels and are disposed with the form.
		Image pressed = ImageDescriptor.createFromURL(
				Platform.getBundle("org.melroza.bisb").getEntry("icons/addp.png")).createImage();
		composite.addDisposeListener(e -> {
			image.dispose();
			pressed.dispose();
		});

		addrow.addMouseListener(new MouseAdapter() {

			// A double-click only shows the pressed icon; the row is added by the release that
			// follows.
			public void mouseDoubleClick(MouseEvent e) {
				this.mouseDown(e);
			}

			public void mouseDown(MouseEvent e) {
				addrow.setImage(pressed);
			}

			// The release restores the plain icon and appends a row with one 0.0 element per
			// current column, indices 0 to cols - 1, then resets the viewer input from the list.
			public void mouseUp(MouseEvent e) {
				addrow.setImage(image);
				ObjectFactory of = new ObjectFactory();
				Row newrow = of.createRow();
				for (int i = 0; i < dataset.getData().getCols(); i++) {
					Element newel = of.createElement();
					newel.setIndex(i);
					newel.setValue(0.0);
					newrow.getElement().add(newel);
				}
				dataset.getData().getRow().add(newrow);
				viewer.setInput(dataset.getData().getRow().toArray());
				viewer.refresh();
				editor.modify();
			}
		});

		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.BEGINNING;
		group.setLayoutData(gd);

		/** Data Interpretation **/
		group = new Group(composite, SWT.NONE);
		group.setText("Data Interpretation");
		group.setLayout(new GridLayout(1, false));

		/* Add the table */
		final TableViewer interpretation = createInterpretation(group);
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

		/* Edit Listener */

		editColumns.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				/*
				 * Open our editor and see what changes we need to add
				 */
				DataColumnsDialog dialog = new DataColumnsDialog(composit
						.getShell(), viewer);
				// Cancelling the dialog leaves the model and the tables as they were.
				if (dialog.open() != Dialog.OK) {
					return;
				}
				String[] newp = dialog.getProperties();
				// This compares array identity, so it only returns early when the dialog hands
				// back the very array the viewer holds.
				if (newp == viewer.getColumnProperties())
					return;
				// The count is read before deleteColumns lowers it, since both passes compare newp
				// with the original numbering.
				int oldcol = dataset.getData().getCols();
				deleteColumns(oldcol, newp);
				addColumns(oldcol, newp);
				// The data table is rebuilt before the interpretation table, and both read the
				// dataset already changed by the two passes.
				updateTable(viewer);
				updateInterpretation(interpretation);
				viewer.refresh();
				editor.modify();
			}
		});

		/* Conditions */

		group = new Group(composite, SWT.NONE);
		group.setText("Experimental Condition");
		group.setLayout(new GridLayout(1, false));

		/* Add the table */
		final TableViewer conditions = createCondition(group);
		gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.heightHint = 150;
		conditions.getTable().setLayoutData(gd);

		/* Add the add image */
		final Label addl = new Label(group, SWT.NONE);
		addl.setImage(image);

		addl.addMouseListener(new MouseListener() {

			public void mouseDoubleClick(MouseEvent e) {
			}

			public void mouseDown(MouseEvent e) {
				addl.setImage(pressed);
			}

			// Each release appends a blank change, with empty species and value and time 0.0, and
			// rebuilds the input with initials first, so the new entry appears last.
			public void mouseUp(MouseEvent e) {
				addl.setImage(image);
				ObjectFactory of = new ObjectFactory();
				Change change = of.createChange();
				change.setSpecies("");
				change.setValue(0.0);
				change.setTime(0.0);

				dataset.getCondition().getChange().add(change);

				/* Set up newinput */
				Object[] input = new Object[dataset.getCondition().getInitial()
						.size()
						+ dataset.getCondition().getChange().size()];
				int i = 0;
				for (Initial initial : dataset.getCondition().getInitial()) {
					input[i++] = initial;
				}
				for (Change chnge : dataset.getCondition().getChange()) {
					input[i++] = chnge;
				}

				conditions.setInput(input);
				conditions.refresh();
				editor.modify();
			}
		});

		gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;
		group.setLayoutData(gd);

		/** Finish up **/

		scroll.setContent(composite);
		scroll.setExpandHorizontal(true);
		scroll.setExpandVertical(true);
		scroll.setMinHeight(775);
		scroll.setMinWidth(600);

		scroll.getVerticalBar().setIncrement(10);

		// Packing lays out the new widgets; restoring the saved bounds then stops the parent from
		// taking their preferred size.
		composit.pack(true);
		composit.setBounds(oldBounds);

		// Focus goes to the name field with the caret placed after its last character.
		tname.setFocus();
		tname.setSelection(tname.getText().length());
	}
}
