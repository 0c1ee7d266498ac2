/*
 * Rebuilds a task editor's results area and keeps its charts in step with a running algorithm. It
 * first pushes a postponed model into the editor, then disposes the area's old widgets and loads
 * every String result entry into the editor's algorithm through readFromZip. A finished algorithm
 * gets its results view instead of plots. Otherwise each plot gets a group with a chart and
 * parameter controls, and progress listeners fetch new charts on the algorithm's thread and set
 * them on the display thread. On completion, the last String entry of the task's result list is
 * overwritten with the algorithm's zipped data and the editor is marked modified.
 */
package org.melroza.bisb.editors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.JAXBElement;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.melroza.bisb.algorithms.Algorithm;
import org.melroza.bisb.algorithms.AlgorithmDescriptor;
import org.melroza.bisb.algorithms.AlgorithmParameter;
import org.melroza.bisb.algorithms.AlgorithmPlot;
import org.melroza.bisb.algorithms.ProgressListener;
import org.melroza.bisb.tasks.Task;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.experimental.chart.swt.ChartComposite;

/**
 * Builds widgets directly in run, so an instance has to be run on the SWT display thread, for
 * example through Display.asyncExec.
 */
public class TaskResultsUpdate implements Runnable {

	/**
	 * Area that each run empties and refills; after every pack its old bounds are put back.
	 */
	private Composite composite;

	/**
	 * Task whose result list is both read (String entries as zip data) and written (on
	 * completion).
	 */
	private JAXBElement<Task> jtask;

	private TaskEditor editor;

	/**
	 * Captured from the editor at construction; run asks the editor again if this is null.
	 */
	private AlgorithmDescriptor selectedAlgorithm;

	public TaskResultsUpdate(Composite comp, JAXBElement<Task> jt,
			TaskEditor ed) {
		composite = comp;
		jtask = jt;
		editor = ed;
		selectedAlgorithm = ed.getSelectedAlgorithm();
	}

	@Override
	public void run() {
		if (composite == null)
			return;

		// Checked before the editor update: a disposed composite means the editor was closed,
		// with its text. getBounds and getChildren on a disposed widget would throw.
		if (composite.isDisposed())
			return;

		// A postponed editor first receives the task model, regenerates its text from the form and
		// is marked modified, before any widget is rebuilt.
		if (editor.isPostponed()) {
			editor.setModel(jtask);
			editor.updateTextFromForm();
			editor.modify();
		}

		// Saved because pack at the end resizes the composite to its preferred size; setBounds
		// with these bounds keeps its place and size.
		Rectangle oldBounds = composite.getBounds();
		Control[] children = composite.getChildren();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				children[i].dispose();
			}
		}
		// A single scrolled composite is the only child, so FillLayout makes it cover the whole
		// area.
		composite.setLayout(new FillLayout());

		final ScrolledComposite scroll = new ScrolledComposite(composite,
				SWT.H_SCROLL | SWT.V_SCROLL);
		final Composite container = new Composite(scroll, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		container.setLayout(layout);

		// Without an algorithm instance (no plug-in made one) the area stays empty. Otherwise this
		// listener is added on every run, including runs that return early below.
		final Algorithm alg = editor.getAlgorithm();
		if (alg == null)
			return;

		// Completion does three things: it schedules the results view in place of all children,
		// overwrites the last String result with the algorithm's zipped data, and then schedules
		// setModel and modify so the editor picks up the changed task.
		alg.addProgressListener(new ProgressListener() {

			public void completed(Algorithm source) {

				if (composite != null && !composite.isDisposed()) {
					composite.getDisplay().asyncExec(new Runnable() {

						public void run() {

							if (composite != null && !composite.isDisposed()) {
								Rectangle oldBounds = composite.getBounds();
								Control[] children = composite.getChildren();
								if (children != null) {
									for (int i = 0; i < children.length; i++) {
										children[i].dispose();
									}
								}
								composite.setLayout(new GridLayout(1, false));
								alg.getResultsView(composite);
								composite.pack();
								composite.setBounds(oldBounds);
							}

						}
					});
				}

				List<Object> results = jtask.getValue().getResult()
						.getChecksumAndContent();
				// Walks backwards so only the last String entry is replaced, e.g. [x, "a", y, "b"]
				// changes index 3 only; a list without any String is left as is.
				for (int i = results.size() - 1; i >= 0; i--) {
					if (results.get(i) instanceof String) {

						results.set(i, source.getAllDataAsAZip());
						break;
					}
				}

				if (composite != null && !composite.isDisposed()) {
					composite.getDisplay().asyncExec(new Runnable() {

						public void run() {

							editor.setModel(jtask);
							editor.modify();
						}
					});
				}

			}

			// Plot refreshes are left to the per-plot listeners added further down.
			public void plotsUpdated(Algorithm source) {

			}
		});

		if (selectedAlgorithm == null)
			selectedAlgorithm = editor.getSelectedAlgorithm();

		// Without a descriptor there is no plot list, so run returns before the container becomes
		// scroll content and before the sizes are set.
		if (selectedAlgorithm == null)
			return;

		List<Object> results = jtask.getValue().getResult()
				.getChecksumAndContent();

		// Entries are loaded in list order and non-String entries are skipped; an empty list loads
		// nothing.
		for (Object ores : results) {
			if (ores instanceof String) {
				String result = (String) ores;
				alg.readFromZip(result);

			}

		}

		// A finished algorithm shows its results view and no plots; the view replaces the
		// just-built scrolled area later, when the display thread runs the queued Runnable.
		if (alg.isFinished()) {

			if (composite != null && !composite.isDisposed()) {
				composite.getDisplay().asyncExec(new Runnable() {

					public void run() {

						if (composite != null && !composite.isDisposed()) {
							Rectangle oldBounds = composite.getBounds();
							Control[] children = composite.getChildren();
							if (children != null) {
								for (int i = 0; i < children.length; i++) {
									children[i].dispose();
								}
							}
							composite.setLayout(new GridLayout(1, false));
							alg.getResultsView(composite);
							composite.pack();
							composite.setBounds(oldBounds);
						}

					}
				});
			}
			return;

		}

		// Each plot becomes a two-column group: the chart panel on the left and, if the plot has
		// parameters, a column of labelled controls on the right.
		List<AlgorithmPlot> plots = selectedAlgorithm.getPlots();

		// get the HUD display
		alg.getHUD(container);

		for (AlgorithmPlot plot : plots) {
			final AlgorithmPlot finalPlot = plot;
			Group group = new Group(container, SWT.NONE);
			group.setText(plot.getName());
			group.setLayout(new GridLayout(2, false));
			GridData gd = new GridData();
			gd.grabExcessHorizontalSpace = true;
			gd.horizontalAlignment = GridData.FILL;
			gd.verticalAlignment = GridData.BEGINNING;
			group.setLayoutData(gd);

			// Null parameter arrays ask for the default chart; when none comes back, an empty
			// vertical XY line chart is used so the panel always has a chart.
			JFreeChart chart = alg.getPlot(plot.getId(), null, null);
			if (chart == null)
				chart = ChartFactory.createXYLineChart(null, null, null, null, // title, axis labels, dataset
						PlotOrientation.VERTICAL, false, false, false);
			final ChartComposite panel = new ChartComposite(group, SWT.NONE,
					chart, true);
			// Detaching the panel from the chart's change and progress events leaves repainting to
			// the explicit redraw calls below.
			chart.removeChangeListener(panel);
			chart.removeChangeListener(panel);
			chart.removeProgressListener(panel);
			chart.removeProgressListener(panel);

			gd = new GridData();
			gd.grabExcessHorizontalSpace = true;
			gd.horizontalAlignment = GridData.FILL;
			gd.verticalAlignment = GridData.BEGINNING;
			// A preferred chart size of 300 by 210 pixels; the width can still grow because the
			// cell grabs extra horizontal space.
			gd.widthHint = 300;
			gd.heightHint = 210;
			panel.setLayoutData(gd);

			List<AlgorithmParameter> pars = plot.getParameters();
			// Both callbacks fetch the chart with null parameters and do nothing when the
			// algorithm returns no chart.
			if (pars == null || pars.isEmpty()) {
				// plots without parameters are refreshed with default values
				alg.addProgressListener(new ProgressListener() {

					public void completed(Algorithm source) {
						if (!panel.isDisposed()) {
							final JFreeChart updatedChart = alg.getPlot(
									finalPlot.getId(), null, null);
							if (updatedChart == null)
								return;

							// Listeners run on the algorithm's thread, so the chart is set on the display
							// thread. Packing and then restoring the bounds lays out the panel again
							// without changing its size.
							panel.getDisplay().asyncExec(new Runnable() {
								public void run() {
									if (!panel.isDisposed()) {
										panel.setChart(updatedChart);
										updatedChart.removeChangeListener(panel);
										updatedChart.removeProgressListener(panel);
										updatedChart.removeChangeListener(panel);
										updatedChart.removeProgressListener(panel);
										panel.redraw();
										Rectangle old = panel.getBounds();
										panel.pack();
										panel.setBounds(old);
									}
								}
							});
						}
					}

					public void plotsUpdated(Algorithm source) {
						if (!panel.isDisposed()) {
							final JFreeChart updatedChart = alg.getPlot(
									finalPlot.getId(), null, null);
							if (updatedChart == null)
								return;

							// Listeners run on the algorithm's thread, so the chart is set on the display
							// thread.
							panel.getDisplay().asyncExec(new Runnable() {
								public void run() {
									if (!panel.isDisposed()) {
										panel.setChart(updatedChart);
										updatedChart.removeChangeListener(panel);
										updatedChart.removeProgressListener(panel);
										updatedChart.removeChangeListener(panel);
										updatedChart.removeProgressListener(panel);
										panel.redraw();
										Rectangle old = panel.getBounds();
										panel.pack();
										panel.setBounds(old);
									}
								}
							});
						}
					}
				});
				// Skips the controls column, so these groups hold only the chart.
				continue;
			}

			// One value per parameter, indexed like pars and shared by every control and listener
			// of this plot, so changing one control sends the other parameters' latest values
			// along with it.
			final List<String> localValues = new ArrayList<String>(pars.size());
			for (int sv = 0; sv < pars.size(); sv++)
				localValues.add(pars.get(sv).getCurrentValue());

			Composite controls = new Composite(group, SWT.NONE);
			gd = new GridData();
			gd.grabExcessHorizontalSpace = false;
			gd.horizontalAlignment = GridData.END;
			gd.verticalAlignment = GridData.BEGINNING;
			controls.setLayoutData(gd);
			controls.setLayout(new GridLayout(2, false));

			for (int pindex = 0; pindex < pars.size(); pindex++) {

				AlgorithmParameter par = pars.get(pindex);
				Label parname = new Label(controls, SWT.NONE);
				final AlgorithmParameter finalPar = par;
				parname.setText(par.getName());
				gd = new GridData();
				gd.grabExcessHorizontalSpace = false;
				gd.horizontalAlignment = GridData.END;
				gd.verticalAlignment = GridData.CENTER;
				parname.setLayoutData(gd);

				// A class name of java.lang.Enum gets a read-only combo; any other class name gets
				// a free text field.
				if (par.getClassName().equals("java.lang.Enum")) {

					final Combo enumselect = new Combo(controls, SWT.DROP_DOWN
							| SWT.READ_ONLY);
					gd = new GridData();
					gd.grabExcessHorizontalSpace = true;
					gd.horizontalAlignment = GridData.BEGINNING;
					gd.verticalAlignment = GridData.CENTER;
					gd.widthHint = 100;
					enumselect.setLayoutData(gd);

					// No value map counts as an empty one.
					final Map<String, String> values = Objects.requireNonNullElse(alg.getPlotParameterValues(
							plot.getId(), par.getId()), Map.of());
					// With no values the only item is "Default value"; the map has no such key, so
					// the value stored for the parameter becomes null.
					if (values == null || values.isEmpty())
						enumselect.setItems(new String[] { "Default value" });

					Set<String> keys = values.keySet();
					if (keys != null && !keys.isEmpty()) {
						// Keys are sorted to build the item labels, and the map value behind the
						// chosen label is what getPlot receives, e.g. {"b":"2","a":"1"} shows a,
						// b, selects a and stores "1".
						SortedSet<String> skeys = new TreeSet<String>(keys);
						String[] items = new String[keys.size()];
						skeys.toArray(items);
						enumselect.setItems(items);
					} else
						enumselect.setItems(new String[] { "Default value" });
					enumselect.select(0);
					// Selecting the first item replaces the parameter's current value copied at
					// the top.
					localValues.set(pindex, values.get(enumselect.getText()));

					enumselect.addModifyListener(new ModifyListener() {
						public void modifyText(ModifyEvent e) {
							// Rebuilds the id and value arrays from pars on every change, then
							// fetches and sets the chart at once; only the redraw and relayout are
							// deferred.
							String[] parameters = new String[pars.size()];
							String[] parameterValues = new String[pars.size()];

							for (int i = 0; i < pars.size(); i++) {

								// Entries are matched by id, not by index, so every parameter
								// sharing this id takes the selected value.
								if (finalPar.getId().equals(pars.get(i).getId()))
									localValues.set(i, values.get(enumselect.getText()));

								parameters[i] = pars.get(i).getId();
								parameterValues[i] = localValues.get(i);

							}

							if (!panel.isDisposed()) {
								final JFreeChart updatedChart = alg.getPlot(
										finalPlot.getId(), parameters, parameterValues);
								if (updatedChart != null && !panel.isDisposed())
									panel.setChart(updatedChart);
								else
									return;

								updatedChart.removeChangeListener(panel);
								updatedChart.removeProgressListener(panel);
								updatedChart.removeChangeListener(panel);
								updatedChart.removeProgressListener(panel);

								// Deferred so the relayout happens after the modify event has been
								// handled.
								panel.getDisplay().asyncExec(new Runnable() {
									public void run() {
										if (!panel.isDisposed()) {
											panel.redraw();
											Rectangle old = panel.getBounds();
											panel.pack();
											panel.setBounds(old);
										}
									}
								});

							}
						}
					});
				} else {
					final Text teditor = new Text(controls, SWT.BORDER
							| SWT.SINGLE);
					gd = new GridData();
					gd.grabExcessHorizontalSpace = true;
					gd.horizontalAlignment = GridData.BEGINNING;
					gd.verticalAlignment = GridData.CENTER;
					gd.widthHint = 100;
					teditor.setLayoutData(gd);

					// The field starts from the parameter's current value, and each change to its
					// text asks for a new chart, including partly typed input.
					localValues.set(pindex, par.getCurrentValue());
					teditor.setText(localValues.get(pindex));

					teditor.addModifyListener(new ModifyListener() {
						public void modifyText(ModifyEvent e) {
							String[] parameters = new String[pars.size()];
							String[] parameterValues = new String[pars.size()];

							for (int i = 0; i < pars.size(); i++) {
								if (finalPar.getId().equals(pars.get(i).getId()))
									localValues.set(i, teditor.getText());

								parameters[i] = pars.get(i).getId();
								parameterValues[i] = localValues.get(i);

							}

							if (!panel.isDisposed()) {

								final JFreeChart updatedChart = alg.getPlot(
										finalPlot.getId(), parameters, parameterValues);
								if (updatedChart != null && !panel.isDisposed())
									panel.setChart(updatedChart);
								else
									return;

								updatedChart.removeChangeListener(panel);
								updatedChart.removeProgressListener(panel);
								updatedChart.removeChangeListener(panel);
								updatedChart.removeProgressListener(panel);

								panel.getDisplay().asyncExec(new Runnable() {
									public void run() {
										if (!panel.isDisposed()) {
											panel.redraw();
											Rectangle old = panel.getBounds();
											panel.pack();
											panel.setBounds(old);
										}
									}
								});

							}

						}
					});
				}

				// Added inside the parameter loop, so a plot with three parameters gets three such
				// listeners, each fetching the chart with the same values.
				alg.addProgressListener(new ProgressListener() {

					public void completed(Algorithm source) {

						if (composite != null && !composite.isDisposed()) {
							composite.getDisplay().asyncExec(new Runnable() {

								public void run() {

									// Besides refreshing the chart, completion marks the editor
									// modified on the display thread.
									editor.modify();
								}
							});
						}

						String[] parameters = new String[pars.size()];
						String[] parameterValues = new String[pars.size()];

						for (int i = 0; i < pars.size(); i++) {

							parameters[i] = pars.get(i).getId();
							parameterValues[i] = localValues.get(i);

						}

						if (!panel.isDisposed()) {

							final JFreeChart updatedChart = alg.getPlot(
									finalPlot.getId(), parameters, parameterValues);

							if (updatedChart == null)
								return;

							// Listeners run on the algorithm's thread, so the chart is set on the display
							// thread.
							panel.getDisplay().asyncExec(new Runnable() {
								public void run() {
									if (!panel.isDisposed()) {
										panel.setChart(updatedChart);
										updatedChart.removeChangeListener(panel);
										updatedChart.removeProgressListener(panel);
										updatedChart.removeChangeListener(panel);
										updatedChart.removeProgressListener(panel);
										panel.redraw();
										Rectangle old = panel.getBounds();
										panel.pack();
										panel.setBounds(old);
									}
								}
							});

						}

					}

					public void plotsUpdated(Algorithm source) {
						String[] parameters = new String[pars.size()];
						String[] parameterValues = new String[pars.size()];

						for (int i = 0; i < pars.size(); i++) {

							parameters[i] = pars.get(i).getId();
							parameterValues[i] = localValues.get(i);

						}

						if (!panel.isDisposed()) {

							final JFreeChart updatedChart = alg.getPlot(
									finalPlot.getId(), parameters, parameterValues);

							if (updatedChart == null)
								return;

							// Listeners run on the algorithm's thread, so the chart is set on the display
							// thread.
							panel.getDisplay().asyncExec(new Runnable() {
								public void run() {
									if (!panel.isDisposed()) {
										panel.setChart(updatedChart);
										updatedChart.removeChangeListener(panel);
										updatedChart.removeProgressListener(panel);
										updatedChart.removeChangeListener(panel);
										updatedChart.removeProgressListener(panel);
										panel.redraw();
										// Painting is switched off while pack and setBounds run,
										// so the intermediate packed size is not drawn.
										panel.setRedraw(false);
										Rectangle old = panel.getBounds();
										panel.pack();
										panel.setBounds(old);
										panel.setRedraw(true);
									}
								}
							});

						}

					}
				});

			}
		}

		scroll.setContent(container);
		scroll.setExpandHorizontal(true);
		scroll.setExpandVertical(true);

		// 50 pixels plus 240 per plot, e.g. 3 plots give 770; scrollbars appear once the area is
		// smaller than this or narrower than 600.
		scroll.setMinHeight(50 + plots.size() * 240);
		scroll.setMinWidth(600);
		// Each click on the vertical scroll arrows moves the view 10 pixels.
		scroll.getVerticalBar().setIncrement(10);

		// Pack lays the new children out and resizes the composite; restoring the saved bounds
		// keeps it where the editor had placed it.
		composite.pack();
		composite.setBounds(oldBounds);

	}

}
