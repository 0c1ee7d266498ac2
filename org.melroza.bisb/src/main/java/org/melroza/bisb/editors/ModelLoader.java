/*
 * Runs as an Eclipse background Job that parses SBML text with a native solver, simulates it over
 * a given time and number of points, and charts the result. run parses the model into a native
 * handle and submits an ODETask to the plugin's queue, blocking until it finishes. buildChart
 * turns the resulting TimeCourse into a JFreeChart line chart. The chart, the species and
 * parameter counts and the document name go into a ModelUpdate, which is posted to the UI thread
 * to refresh the widgets. The native handle in model is shared by run and buildChart and must stay
 * valid until both are done with it.
 */
package org.melroza.bisb.editors;

import java.util.List;
import java.util.concurrent.Future;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.melroza.bisb.Activator;
import org.melroza.bisb.odesolver.NativeSolver;
import org.melroza.bisb.odesolver.ODETask;
import org.melroza.bisb.odesolver.TimeCourse;
import org.melroza.bisb.odesolver.TimePoint;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;

public class ModelLoader extends Job {
	/**
	 * Native handle returned by parseSBMLModel, where 0 means the parse failed. It is freed at the
	 * end of a successful run.
	 */
	private long model;

	private NativeSolver solver;
	private double max;
	private int steps;
	private Text maxtime;
	private Text simsteps;

	private TimeCourse trace;
	private String modelxml;
	private Composite composite;
	private Label info;

	public ModelLoader(String name) {
		super(name);
	}

	public ModelLoader(String model, Composite composite, Label info, Text maxtime,
			Text simsteps, double max, int steps) {
		super("Loading model...");
		this.modelxml = model;
		this.composite = composite;
		this.info = info;
		this.maxtime = maxtime;
		this.simsteps = simsteps;
		this.max = max;
		this.steps = steps;
	}

	protected JFreeChart buildChart(TimeCourse trace) {
		XYSeriesCollection dataset = new XYSeriesCollection();

		// A null trace means the simulation threw, so an empty chart is returned with its title
		// replaced by the failure message.
		if (trace == null) {
			JFreeChart chart = ChartFactory.createXYLineChart(
					"Simulation",
					"Time",
					"Concentration",
					dataset,
					PlotOrientation.VERTICAL,
					true,
					false,
					false);
			chart.setTitle("Model cannot be integrated with the given set of parameters");
			return chart;
		}

		if (trace.getPoints().size() > 0) {
			List<TimePoint> list = trace.getPoints();
			// Series names come from the first point only, and every point is assumed to list
			// values in the same order.
			List<String> names = list.get(0).getNames();
			int index = 0;

			// index advances for every name, even ones skipped as non-species, so values stay
			// aligned. With names A, B, C where B is not a species, series A reads values[0] and C
			// reads values[2].
			for (String name : names) {
				if (solver.speciesExists(model, name)) {
					XYSeries plot = new XYSeries(name, true, false);
					for (TimePoint p : list) {
						plot.add(p.getTime(), p.getValues().get(index));
					}
					dataset.addSeries(plot);
				}
				index++;
			}
			JFreeChart chart = ChartFactory.createXYLineChart(
					"Simulation",
					"Time",
					"Concentration",
					dataset,
					PlotOrientation.VERTICAL,
					true,
					false,
					false);

			XYPlot plot1 = (XYPlot) chart.getPlot();
			plot1.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
			plot1.setDomainCrosshairVisible(true);
			plot1.setRangeCrosshairVisible(true);
			return chart;

		}

		// A trace with no points yields no chart, and ModelUpdate then leaves the existing chart
		// in place.
		return null;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		String modelcont;
		// If the editor's label is already gone, there is nothing to update, so the job ends
		// quietly.
		if (info.isDisposed()) {
			return Status.OK_STATUS;
		}
		monitor.beginTask("Loading SBML model", 100 + steps);
		monitor.worked(1);
		monitor.subTask("Reading SBML file");
		try {
			solver = new NativeSolver();
			model = solver.parseSBMLModel(modelxml);
			// A zero handle is turned into an exception carrying the solver's error text, so that
			// the catch below shows it in the editor.
			if (model == 0) {
				throw new Exception(solver.getErrors(modelxml));
			}
			monitor.worked(29);
		} catch (Error e) {
			return new Status(IStatus.ERROR, "org.melroza.bisb", 1, "Error while loading SBML model: " + e.getMessage(), e);
		} catch (Exception e) {
			// The error text goes to the info label through asyncExec because SWT widgets may only
			// be changed on the display thread.
			ModelUpdate update = new ModelUpdate();
			monitor.worked(60);
			update.setWidgets(composite, info, maxtime, simsteps);
			update.setText("Error in model definition. Use XML tab to correct.\n" + e.getMessage());
			monitor.worked(10);
			info.getDisplay().asyncExec(update);
			monitor.worked(1);
			return new Status(IStatus.ERROR, "org.melroza.bisb", 1, "Error while loading SBML model: " + e.getMessage(), e);
		}
		ModelUpdate update = new ModelUpdate();
		monitor.worked(20);
		modelcont = solver.getDocumentName(model);
		monitor.worked(1);
		monitor.worked(1);
		ODETask odetask = new ODETask();
		odetask.setModelxml(modelxml);
		odetask.setMonitor(monitor);
		odetask.setPoints(steps);
		odetask.setTo(max);
		odetask.setPriority(1);
		monitor.worked(1);
		monitor.subTask("Simulating");
		try {
			// get blocks this job until the queued simulation finishes. Any failure, including
			// interruption, leaves trace null.
			Future<TimeCourse> res = Activator.getDefault().getQueue().submit(odetask);
			trace = res.get();
		} catch (Exception e) {
			trace = null;
		}
		monitor.worked(17);
		// buildChart calls speciesExists on the native handle, so it must run before freeSBMLModel
		// below.
		JFreeChart chrt = buildChart(trace);
		monitor.worked(29);
		update.setWidgets(composite, info, maxtime, simsteps);
		monitor.subTask("Building a plot");
		update.setFreeChart(chrt);
		update.setRunning(false);
		// The counts are read before the handle is freed, because the handle is not used after
		// freeSBMLModel.
		update.setEq("" + solver.getNumberOfSpecies(model));
		update.setPar("" + solver.getNumberOfParameters(model));
		update.setText(modelcont);
		this.solver.freeSBMLModel(this.model);
		if (!info.isDisposed()) {
			info.getDisplay().asyncExec(update);
		}
		monitor.worked(1);
		return Status.OK_STATUS;
	}

}
