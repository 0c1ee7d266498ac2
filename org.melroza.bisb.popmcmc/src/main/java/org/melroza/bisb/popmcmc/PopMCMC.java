package org.melroza.bisb.popmcmc;

import Jama.CholeskyDecomposition;
import Jama.Matrix;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Ellipse2D;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.melroza.bisb.algorithms.Algorithm;
import org.melroza.bisb.dataset.Change;
import org.melroza.bisb.dataset.Dataset;
import org.melroza.bisb.dataset.Element;
import org.melroza.bisb.dataset.IChange;
import org.melroza.bisb.dataset.IInitial;
import org.melroza.bisb.dataset.IReadout;
import org.melroza.bisb.dataset.ITime;
import org.melroza.bisb.dataset.Initial;
import org.melroza.bisb.dataset.Interpretation;
import org.melroza.bisb.dataset.NoiseType;
import org.melroza.bisb.dataset.Row;
import org.melroza.bisb.odesolver.Experiment;
import org.melroza.bisb.odesolver.FactualChange;
import org.melroza.bisb.odesolver.ODEModel;
import org.melroza.bisb.odesolver.Stats;
import org.melroza.bisb.tasks.Model;
import org.melroza.bisb.tasks.Prior;
import org.melroza.bisb.tasks.Task;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.experimental.chart.swt.ChartComposite;

import java.util.Base64;

public class PopMCMC extends Algorithm {
	/**
	 * Represents the task to be performed.
	 */
	private JAXBElement<Task> content;
	
	/**
	 * Represents the project in which the reconstruction task is being performed.
	 */
	private IProject project;
	
	/**
	 * Progress units reported to the monitor so far. It is used to resume the progress display
	 * after a restart.
	 */
	private int percent;
	
	/**
	 * Refresh rate for the charts.
	 */
	private int refreshRate;
	
	/**
	 * Counter to ensure a minimum number of samples from the local posterior distribution at each
	 * temperature step of each chain before calculating the Gelman - Rubin convergence diagnostic.
	 */
	private int[][] counter;
	
	/**
	 * A flag to indicate that sampling from the local posterior distribution is well underway
	 * for all chains and for every temperature step so that the convergence diagnostic can be calculated.
	 */
	private boolean letthegamebegin;
	
	/**
	 * Pool of models for each possible System Biology model to hold and supply instances of the system biology models
	 * as required by the data.
	 */
	private List<ArrayBlockingQueue<ODEModel>> modelPool;
	
	/**
	 * The number of independent but parallel chains selected for the Gelman - Rubin statistic.
	 */
	private Integer numberOfChains;
	
	/**
	 * The threshold value of the Gelman and Rubin convergence indicator.
	 */
	private Double convergenceThreshold;
	
	/**
	 * The number of samples to be collected for the posterior sample.
	 */
	private Integer posteriorSampleSize;
	
	/**
	 * The interval, in steps, at which samples are collected for the posterior sample.
	 */
	private Integer thinning;
	
	/**
	 * The convergence switch.
	 */
	private boolean convergence;
	
	/**
	 * The number of burn-in steps to be performed when the convergence test is switched off.
	 */
	private Integer burninlimit;
	
	/**
	 * The total number of steps performed during the current phase. It is used in possible updates of the
	 * progress bar.
	 */
	private Integer total;
	
	/**
	 * The number of steps in the temeprature schedule.
	 */
	private Integer scheduleSteps;
	
	/**
	 * The (inverse) temperature schedule entries and length.
	 */
	private List<Double> schedule;
	
	/**
	 * The marginal likelihood estimate (posterior harmonic mean estimator).
	 */
	private Double marginal;
	
	/**
	 * Counter of samples added to the posterior sample. 
	 */
	private int added;
	
	/**
	 * The number of parameters to be inferred.
	 */
	private int npar;
	
	/**
	 * The list of indeces for the elements of @c priors which are to be inferred.
	 */
	private List<Integer> priorIndeces;
	
	/**
	 * The history of the acceptance rate for each chain.
	 */
	private List<List<Double>> acceptanceHistory;
	
	/**
	 * Sliding windows of samples from the local (tempered) posterior distribution.
	 */
	private List<List<List<List<Double>>>> window;
	
	/**
	 * The history of R hat's for each parameter to monitor convergence. 
	 */
	private List<List<List<Double>>> rLog;
	
	/**
	 * The posterior sample (accumulated samples from the posterior distribution).
	 */
	private List<List<Double>> sample;
	
	/**
	 * A switch to indicate if the sampling process from the local posterior distribution is ongoing.
	 */
	private boolean sampling;
	
	/**
	 * A switch to indicate that the whole process is finished and there is a sample to look at.
	 */
	private boolean finish;
	
	/**
	 * A switch to indicate that the main sample is being collected.
	 */
	private boolean inPost;
	
	/**
	 * The displayable names of the parameters to be inferred. 
	 */
	private List<String> parameterNames;
	
	/**
	 * The sampled values that are currently being used. 
	 */
	private List<List<List<Double>>> topValues;
	
	/**
	 * The local log-likelihood of the currently sampled  values.
	 */
	private List<List<Double>> topLikelihood;
	
	/**
	 * The prior log-likelihood of the currently sampled values.
	 */
	private List<List<Double>> topPrior;
	
	/**
	 * Holds for every parameter screen-ready plots of its respective prior distribution
	 */
	private List<XYSeries> priorPlots;
	
	/**
	 * Proposal step sizes, per chain and temperature level
	 */
	private List<List<Double>> stepSize;
	
	/**
	 * List of SBML model references
	 */
	private List<String> sbmlmodlsref;
	
	/**
	 * List of datasets to be included in the inference.
	 */
	private List<Dataset> data;
	
	/**
	 * List of dataset references
	 */
	private List<String> dataref;
	
	/**
	 * List of literature priors.
	 */
	private List<Prior> priors;
		
	/**
	 * Local measure for acceptance rate, per temperature level
	 */
	private List<List<Integer>> local;
	
	/**
	 * Local accepted, used for the local measure for acceptance rate
	 */
	private List<List<Integer>> localAccepted;
	
	/**
	 * Cholesky decomposition factors matching @c window for the use of @c proposal
	 */
	private List<List<Matrix>> factors;
	
	/**
	 * List of experiments
	 */
	private List<Experiment> experiments;
	
	/**
	 * User interface element for the Heads-Up Display of the algorithm.
	 */
	private Label stepIndicator;
	
	/**
	 * Another heads-up display element, per algorithms can give specific information about the activity.
	 */
	private Label HUDInfo;
	
	/**
	 * A heads-up Display of the algorithm, showing the current phase and step.
	 */
	private Composite HUD;
	
	/**
	 * This switch ensures that the algorithm is ready to be used, i.e. it was well initialised
	 */
	private boolean ready;
	
	/**
	 * Used size of windows in @c window
	 */
	private int depth;
	
	/**
	 * Executes the likelihood calculation in the context of a @c Algorithm, i.e. progress monitor and concurrent calculation.
	 * This class calculates the model fit for an @c Experiment, using a @c Model and a set of parameter values from the @c Prior section.
	 */
	private class MyJob implements Callable<MyPair> {
		
		/**
		 * The index of the model
		 */
		private int model;
		
		/**
		 * Index of the temperature level. It selects the tempering factor in schedule and the
		 * result slot.
		 */
		private int temperature;
		
		/**
		 * The relevant experiment
		 */
		private Experiment experiment;
		
		/**
		 * The actual number of the chain which is calculated  
		 */
		private int chain;
		
		/**
		 * The value for the noise, given the parameters
		 */
		private double noise;
		
		/**
		 * The progress monitor provided by the Eclipse Monitor.
		 */
		private IProgressMonitor monitor;
		
		/**
		 * The parameter vectors
		 */
		private List<List<List<Double>>> parameters;
		
		/**
		 * Default constructor and the only constructor of this auxiliary class 
		 * @param experiment The experiment matching the data for this calculation.
		 */
		public MyJob(Experiment experiment, int chain, int tindex, int model, List<List<List<Double>>> parameters, IProgressMonitor mon) {
			this.model = model;
			this.experiment = experiment;
			this.chain = chain;
			this.temperature = tindex;
			this.parameters = parameters;
			// The noise is copied here, when the job is built. logLikelihood overwrites the noise
			// on the shared experiment for every chain and level before it creates that level's
			// jobs, and the jobs run only after all of them exist. Reading the noise later, in
			// call, would pick up the value set for another level.
			this.noise = experiment.getNoise();
			this.monitor = mon;
		}
		
		/**
		 * Prepares an ODEModel for use in this @c Experiment context
		 * @param modelObject The object to be set up
		 * @param experiment The experiment matching the data for this calculation.
		 * @param chain The number of the posterior chain
		 * @param tindex The temperature index
		 * @param model The model Index 
		 * @param parameters A reference to the parameters for the domain and vectors
		 */
		private void prepareODEModel(ODEModel modelObject, Experiment experiment, int chain, int tindex, int model, List<List<List<Double>>> parameters) {
			// set up time and steps
			modelObject.setTime(experiment.getMaxtime(), experiment.getSteps());
			
			// set up esperiment
			modelObject.setExperiment(experiment);
			
			// now run through the parameters
			for (int index = 0; index < npar; index++) {
				// obtain substance
				Prior prior = priors.get(priorIndeces.get(index));
				// Only priors tied to this model's reference are applied. Priors of types 3 and 4
				// serve as noise in logLikelihood and are not set on the model here.
				if (prior.getHref().equals(sbmlmodlsref.get(model))) {
					if (prior.getType() == 0) {
						modelObject.setValue(prior.getName(), parameters.get(chain).get(tindex).get(index));
					} else if (prior.getType() == 1) {
						// A scope of "@" means the name is used alone; any other scope is prefixed
						// to the name.
						if (prior.getScope().equals("@")) {
							modelObject.setValue(prior.getName(), parameters.get(chain).get(tindex).get(index));
						} else {
							modelObject.setValue(prior.getScope()+prior.getName(), parameters.get(chain).get(tindex).get(index));
						}
					} else if (prior.getType() == 2) {
						modelObject.setValue(prior.getName(), parameters.get(chain).get(tindex).get(index));
					}
				}
			}
			
			// process the experiments conditions (not changes)
			List<Object> conditions = experiment.getConditions();
			List<Double> vector = experiment.getScanvector();
			// Scan vector positions follow the order of the IInitial and IChange conditions.
			// internalInit adds interpretation initials before interpretation changes, and the
			// scan columns list initials first too, so a running count of these two kinds indexes
			// the vector. Example: conditions [IInitial A, IChange B] with scan vector [2.0, 5.0]
			// give A the start value 2.0 and B a change to 5.0.
			int vindex = 0;
			if (conditions != null) {
				for (int index=0; index<conditions.size(); index++) {
					Object condition = conditions.get(index);
					if (condition instanceof IInitial) {
						IInitial initial = (IInitial) condition;
						modelObject.setValue(initial.getSpecies(), vector.get(vindex++));
					} else if (condition instanceof Initial) {
						Initial initial = (Initial) condition;
						modelObject.setValue(initial.getSpecies(), initial.getValue());
					} else if (condition instanceof IChange) {
						// An IChange still uses up a scan vector slot, so the count stays aligned
						// for any initial that follows.
						vindex += 1;
					}
				}
			}
			// process the experiments conditions (only changes)
			vindex = 0;
			if (conditions != null) {
				for (int index=0; index < conditions.size(); index++) {
					Object condition = conditions.get(index);
					if (condition instanceof IChange) {
						IChange ichange = (IChange)condition;
						FactualChange fc = new FactualChange();
						fc.setName(ichange.getSpecies());
						fc.setTime(ichange.getTime());
						fc.setValue(vector.get(vindex++));
						modelObject.addChange(fc);
					} else if (condition instanceof Change) {
						Change change = (Change)condition;
						FactualChange fc = new FactualChange();
						fc.setName(change.getSpecies());
						fc.setTime(change.getTime());
						fc.setValue(change.getValue());
						modelObject.addChange(fc);
					} else if (condition instanceof IInitial) {
						// Likewise an IInitial uses up a slot in this pass, which keeps the change
						// values aligned.
						vindex += 1;
					}
				}
			}
		}

		/**
		 * Carries out the calculations, assuming that this will be called within a @java.util.concurrent.FutureTask.
		 */
		@Override
		public MyPair call() throws Exception {
			// package relevant data into model
			ODEModel odeModel = modelPool.get(this.model).take();
			// The instance is set up for this chain and level before it runs. The pool holds
			// numberOfChains instances per model, so a job waits for a free one, and the put below
			// returns this one, even when the solver fails, so a later job for the same model can take it.
			double result;
			try {
				this.prepareODEModel(odeModel, experiment, chain, temperature, this.model, parameters);
				// now process the experiment
				odeModel.setMonitor(monitor);
				// calculate log-likelihood of data, given the distribution
				result = odeModel.call(this.noise);
			} finally {
				modelPool.get(this.model).put(odeModel);
			}
			MyPair ret = new MyPair();
			ret.chain = chain;
			if (schedule != null && schedule.get(temperature) != null) {
				// Multiplies the log-likelihood by this level's inverse temperature. Level 0, with
				// schedule value 1.0, is untempered, and a level with value 0 contributes only its
				// prior. Every stored likelihood is therefore tempered: topLikelihood, the
				// acceptance ratios and the exchange step all use these values.
				ret.result = result * schedule.get(temperature); // temper the log-likelihood
			} else {
				ret.result = result;
			}
			ret.temperature = temperature;
			return ret;
		}
	}
	
	/**
	 * Result of a likelihood job
	 */
	private class MyPair {
		/**
		 * The actual number of the chain which is calculated  
		 */
		public int chain;
		/**
		 * Temperature level index this result belongs to.
		 */
		public int temperature;
		
		/**
		 * The calculated log-likelihood
		 */
		public double result;
	}
	
	/**
	 * Guards the sampler state while it is updated, saved or restored. 
	 */
	private final Semaphore semaphore = new Semaphore(1, true);

	/**
	 * Provides a kernel density estimate of a parameter from the sliding windows of all chains
	 * at the given temperature level.
	 * @param parameter The current parameter indices for chart to be generated for.
	 * @param tindex The temperature level.
	 * @return Probability density of the parameter.
	 */
	private JFreeChart getPDist(int parameter, int tindex) {
		// build input and sort
		double[] X = new double[numberOfChains * depth];
		int index = 0;
		for (int chain = 0; chain < numberOfChains; chain++) {
			for (int offset = 0; offset < depth; offset++) {
				// All chains at the chosen level are pooled: 3 chains with depth 1666 give 4998
				// values.
				X[index++] = this.window.get(chain).get(tindex).get(offset).get(parameter);
			}
		}
		// Sorted so X[0] is the minimum, the last entry the maximum and X[n/2] the median, which
		// the range logic below relies on.
		Arrays.sort(X);
		double bandWidth = Stats.estimateBandwidth(X);
		XYSeriesCollection dataset = new XYSeriesCollection();
		XYSeries plot = new XYSeries("Posterior", true, true);
		double left = X[0] - bandWidth;
		// When all draws are positive, the plot starts at 0 rather than below it.
		if (X[0] > 0 && left < 0) left = 0;
		double right = X[numberOfChains * depth - 1] + bandWidth;
		double length = right - left;
		// special case for very wide ranges: plot only up to the median
		if (right > 1e6 && length > 9e5) {
			right = X[numberOfChains * depth / 2] + bandWidth;
			length = right - left;
			// adjust bandwidth
			double k = 0.9/(1.34*Math.pow(X.length, -1.0/5.0));
			bandWidth = k * (X[numberOfChains * depth / 2] - X[0]);
			left = X[0] - bandWidth;
			if (X[0] > 0 && left < 0) left = 0;
			right = X[numberOfChains * depth / 2] + bandWidth;
		}
		// About 100 evaluation points. Each draw contributes a Gaussian kernel weighted 1/n, so
		// the curve integrates to about 1.
		for (double x = left; x < right; x += length/100.0) {
			double y = 0.0;
			for (int offset = 0; offset < numberOfChains * depth; offset++) {
				y += 1.0/(numberOfChains * depth) * Stats.gaussianPDF(X[offset], bandWidth, x);
			}
			plot.add(x, y);
		}
		dataset.addSeries(plot);
		// create the chart itself
		JFreeChart chart = ChartFactory.createXYLineChart(null, null, null, dataset, PlotOrientation.VERTICAL, false, false, false);
		XYPlot plt = (XYPlot)chart.getPlot();
		plt.getDomainAxis().setAutoRange(true);
		plt.getRangeAxis().setAutoRange(true);
		plt.getRangeAxis().setTickLabelsVisible(true);
		plt.setDomainCrosshairVisible(false);
		plt.setRangeCrosshairVisible(false);
		plt.getDomainAxis().setTickLabelFont(plt.getDomainAxis().getTickLabelFont().deriveFont(14.0f));
		chart.setBorderVisible(true);
		XYItemRenderer renderer = new XYLineAndShapeRenderer(true, false);
		renderer.setSeriesPaint(0, Color.BLUE);
		renderer.setSeriesStroke(0, new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		plt.setRenderer(renderer);
		chart.setAntiAlias(true);
		chart.setTextAntiAlias(true);
		return chart;
	}
	
	/**
	 * Supplies a chart, comparing a density estimate of the posterior distribution with 
	 * the prior density.
	 * @param parameter The current parameter indices for chart to be generated for.
	 * @return The prior VS posterior chart.
	 */
	private JFreeChart getVS(int parameter) {
		XYSeriesCollection dataset = new XYSeriesCollection();
		// The prior series is added first, so it is series 0 (red) and the posterior is series 1
		// (blue) in the renderer below. updateCharts must have filled priorPlots.
		dataset.addSeries(priorPlots.get(parameter));
		XYSeries plot = new XYSeries("Posterior", true, true);
		double[] X = new double[numberOfChains * depth];
		int index = 0;
		for (int chain = 0; chain < numberOfChains; chain++) {
			for (int offset = 0; offset < depth; offset++) {
				// Level 0 only, whose tempering factor is 1.0, so this is the untempered
				// posterior.
				X[index++] = this.window.get(chain).get(0).get(offset).get(parameter);
			}
		}
		Arrays.sort(X);
		double bandWidth = Stats.estimateBandwidth(X);
		double left = X[0] - bandWidth;
		if (X[0] > 0 && left < 0) left = 0;
		double right = X[numberOfChains * depth - 1] + bandWidth;
		double length = right - left;
		// special case for very wide ranges: plot only up to the median
		if (right > 1e6 && length > 9e5) {
			right = X[numberOfChains * depth / 2] + bandWidth;
			length = right - left;
			// adjust bandwidth
			double k = 0.9/(1.34*Math.pow(X.length, -1.0/5.0));
			bandWidth = k * (X[numberOfChains * depth / 2] - X[0]);
			left = X[0] - bandWidth;
			if (X[0] > 0 && left < 0) left = 0;
			right = X[numberOfChains * depth / 2] + bandWidth;
		}
		for (double x = left; x < right; x += length/100.0) {
			double y = 0.0;
			for (int offset = 0; offset < numberOfChains * depth; offset++) {
				y += 1.0/(numberOfChains * depth) * Stats.gaussianPDF(X[offset], bandWidth, x);
			}
			plot.add(x, y);
		}
		dataset.addSeries(plot);
		// setup chart
		JFreeChart chart = ChartFactory.createXYLineChart(null, null, null, dataset, PlotOrientation.VERTICAL, true, false, false);
		XYPlot plt = (XYPlot)chart.getPlot();
		plt.getDomainAxis().setAutoRange(true);
		plt.getRangeAxis().setAutoRange(true);
		plt.getRangeAxis().setTickLabelsVisible(true);
		plt.setDomainCrosshairVisible(false);
		plt.setRangeCrosshairVisible(false);
		plt.getDomainAxis().setTickLabelFont(plt.getDomainAxis().getTickLabelFont().deriveFont(14.0f));
		chart.setBorderVisible(true);
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
		renderer.setSeriesPaint(1, Color.BLUE);
		renderer.setSeriesStroke(1, new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		renderer.setSeriesPaint(0, Color.RED);
		renderer.setSeriesStroke(0, new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		plt.setRenderer(renderer);
		chart.setAntiAlias(true);
		chart.setTextAntiAlias(true);
		return chart;
	}
	/**
	 * Supplies a chart showing in red the sampled values of the parameter for which the chart is 
	 * requested. This can be used to see if the sampler has converged and how large the steps of the walk are.
	 * @param parameter The current parameter indices for chart to be generated for.
	 * @return The plot.
	 */
	private JFreeChart getPMon(int parameter, int tindex){
		XYSeriesCollection dataset = new XYSeriesCollection();
		XYSeries plot = new XYSeries(parameterNames.get(parameter));
		// Every window has exactly depth entries, so chain 0 at level 0 gives the length for all.
		// All chains go into one series over the same x range, drawn as dots only.
		int size = this.window.get(0).get(0).size();
		for (int chain = 0; chain < numberOfChains; chain++) {
			for (int off = 0; off < size; off++) plot.add(off, this.window.get(chain).get(tindex).get(off).get(parameter));
		}
		dataset.addSeries(plot);
		JFreeChart chart = ChartFactory.createXYLineChart(null, null, null, dataset, PlotOrientation.VERTICAL, false, false, false);
		XYPlot plt = (XYPlot)chart.getPlot();
		plt.getDomainAxis().setVisible(false);
		plt.getDomainAxis().setAutoRange(true);
		plt.getRangeAxis().setAutoRange(true);
		plt.getRangeAxis().setTickLabelsVisible(true);
		plt.setDomainCrosshairVisible(false);
		plt.setRangeCrosshairVisible(false);
		plt.getDomainAxis().setTickLabelFont(plt.getDomainAxis().getTickLabelFont().deriveFont(14.0f));
		chart.setBorderVisible(true);
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(false, true);
		renderer.setSeriesPaint(0, Color.RED);
		renderer.setSeriesShape(0, new Ellipse2D.Double(-1,-1,1,1));
		plt.setRenderer(renderer);
		chart.setAntiAlias(true);
		chart.setTextAntiAlias(true);
		return chart;
	}
	
	
	/**
	 * Plots a density estimate of the posterior distribution of the parameter specified by @c parameter.
	 * @param parameter index of the parameter to be plotted.
	 * @return a lineplot of the posterior distribution.
	 */
	private JFreeChart getPosterior(int parameter) {
		// build input and sort
		double[] X = new double[posteriorSampleSize];
		int index = 0;
		for (int offset = 0; offset < posteriorSampleSize; offset++) {
			X[index++] = sample.get(offset).get(parameter);
		}
		Arrays.sort(X);
		double bandWidth = Stats.estimateBandwidth(X);
		XYSeriesCollection dataset = new XYSeriesCollection();
		XYSeries plot = new XYSeries("Posterior", true, true);
		double left = X[0] - bandWidth;
		if (X[0] > 0 && left < 0) left = 0;
		double right = X[posteriorSampleSize - 1] + bandWidth;
		double length = right - left;
		// special case for very wide ranges: plot only up to the median
		if (right > 1e6 && length > 9e5) {
			right = X[posteriorSampleSize / 2] + bandWidth;
			length = right - left;
			// adjust bandwidth
			double k = 0.9/(1.34*Math.pow(X.length, -1.0/5.0));
			bandWidth = k * (X[posteriorSampleSize / 2] - X[0]);
			left = X[0] - bandWidth;
			if (X[0] > 0 && left < 0) left = 0;
			right = X[posteriorSampleSize / 2] + bandWidth;
		}

		for (double x = left; x < right; x += length/100.0) {
			double y = 0.0;
			for (int offset = 0; offset < posteriorSampleSize; offset++) {
				y += 1.0/posteriorSampleSize * Stats.gaussianPDF(X[offset], bandWidth, x);
			}
			plot.add(x, y);
		}
		dataset.addSeries(plot);
		// create the chart itself
		JFreeChart chart = ChartFactory.createXYLineChart(null, null, null, dataset, PlotOrientation.VERTICAL, false, false, false);
		XYPlot plt = (XYPlot)chart.getPlot();
		plt.getDomainAxis().setAutoRange(true);
		plt.getRangeAxis().setAutoRange(true);
		plt.getRangeAxis().setTickLabelsVisible(true);
		plt.setDomainCrosshairVisible(false);
		plt.setRangeCrosshairVisible(false);
		plt.getDomainAxis().setTickLabelFont(plt.getDomainAxis().getTickLabelFont().deriveFont(14.0f));
		chart.setBorderVisible(true);
		XYItemRenderer renderer = new XYLineAndShapeRenderer(true, false);
		renderer.setSeriesPaint(0, Color.BLUE);
		renderer.setSeriesStroke(0, new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		plt.setRenderer(renderer);
		chart.setAntiAlias(true);
		chart.setTextAntiAlias(true);
		return chart;
	}
	
	/**
	 * Generates a chart which displays the acceptance rates per chain. Useful to judge
	 * the quality of the scan.
	 * @return the acceptance rate per chain
	 */
	private JFreeChart getAcceptance() {
		XYSeriesCollection dataset = new XYSeriesCollection();
		for (int chain=0; chain < this.numberOfChains; chain++) {
			XYSeries plot = new XYSeries("Acceptance Rate "+(chain+1));
			int size;
			// Before initialisation there is no history, and the chart shows empty series.
			if (this.acceptanceHistory == null) {
				size = 0;
			} else {
				size = this.acceptanceHistory.get(chain).size();
			}
			for (int offset = 0; offset < size; offset++) {
				plot.add(offset, this.acceptanceHistory.get(chain).get(offset)); 
			}
			dataset.addSeries(plot);
		}
		JFreeChart chart = ChartFactory.createXYLineChart(null, null, null, dataset, PlotOrientation.VERTICAL, false, false, false);
		XYPlot plt = (XYPlot)chart.getPlot();
		plt.getDomainAxis().setVisible(false);
		plt.getDomainAxis().setAutoRange(true);
		plt.getRangeAxis().setAutoRange(true);
		plt.getRangeAxis().setTickLabelsVisible(true);
		plt.setDomainCrosshairVisible(false);
		plt.setRangeCrosshairVisible(false);
		plt.getDomainAxis().setTickLabelFont(plt.getDomainAxis().getTickLabelFont().deriveFont(14.0f));
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true);
        for (int series=0; series < this.numberOfChains*this.scheduleSteps; series++) {
        	renderer.setSeriesPaint(series, Color.BLUE);
            renderer.setSeriesStroke(series, new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            renderer.setSeriesShape(series, new Ellipse2D.Double(-2,-2,2,2));
        }
		plt.setRenderer(renderer);
		chart.setBorderVisible(true);
		chart.setAntiAlias(true);
		chart.setTextAntiAlias(true);
		return chart;
	}
	
	/**
	 * Generates a chart which displays the R^Hat statistic for all parameters.
	 * @return the R^Hat statistic
	 */
	private JFreeChart getRHat() {
		XYSeriesCollection dataset = new XYSeriesCollection();
		int size;
		XYSeries plot;
		if (this.rLog == null) {
			size = 0;
		} else {
			size = this.rLog.size();
		}
		// The threshold line needs two points; with fewer than two log entries it spans 0 to 1.
		if (size > 1) {
			plot = new XYSeries("Acceptance");
			plot.add(0, this.convergenceThreshold);
			plot.add(size-1, this.convergenceThreshold);
			dataset.addSeries(plot);
		} else {
			plot = new XYSeries("Acceptance");
			plot.add(0, this.convergenceThreshold);
			plot.add(1, this.convergenceThreshold);
			dataset.addSeries(plot);
		}
		for (int i = 0; i < this.npar; i++) {
			for (int tindex = 0; tindex < 1; tindex++) { // we only display the first level
				plot = new XYSeries(parameterNames.get(i)+"-"+tindex);
				for (int offset = 0; offset < size; offset++) {
					plot.add(offset, this.rLog.get(offset).get(tindex).get(i)); 
				}
				dataset.addSeries(plot);
			}
		}
		JFreeChart chart = ChartFactory.createXYLineChart(null, null, null, dataset, PlotOrientation.VERTICAL, false, false, false);
		XYPlot plt = (XYPlot)chart.getPlot();
		plt.getDomainAxis().setVisible(false);
		plt.getDomainAxis().setAutoRange(true);
		// A logarithmic axis needs positive values; R-hat is a square root of a variance ratio.
		plt.setRangeAxis(new LogarithmicAxis(""));
		plt.getRangeAxis().setAutoRange(true);
		plt.getRangeAxis().setLowerBound(0.0);
		plt.getRangeAxis().setTickLabelsVisible(true);
		plt.setDomainCrosshairVisible(false);
		plt.setRangeCrosshairVisible(false);
		plt.getDomainAxis().setTickLabelFont(plt.getDomainAxis().getTickLabelFont().deriveFont(14.0f));
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true);
		renderer.setSeriesPaint(0, Color.GREEN);
        renderer.setSeriesStroke(0, new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0.0f, new float[]{9f}, 0.0f));
        renderer.setSeriesShape(0, new Ellipse2D.Double(-1,-1,1,1));
        for (int series=1; series < this.npar * 1 + 1; series++) {
        	renderer.setSeriesPaint(series, Color.RED);
            renderer.setSeriesStroke(series, new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            renderer.setSeriesShape(series, new Ellipse2D.Double(-2,-2,2,2));
        }
		plt.setRenderer(renderer);
		chart.setBorderVisible(true);
		chart.setAntiAlias(true);
		chart.setTextAntiAlias(true);
		return chart;
	}
	
	/**
	 * Builds the prior plots if they are missing and marks the plots as updated.
	 */
	private void updateCharts() {
		if (priorPlots == null) priorPlots = new ArrayList<XYSeries>(npar);
		// Prior plots are built once, on the first call with an empty list. Later calls only
		// signal that the charts changed.
		if (priorPlots.isEmpty()) {
			List<Prior> priors = content.getValue().getPrior();
			for (int index=0; index < npar; index++) {
				Prior currentPrior = priors.get(priorIndeces.get(index));
				XYSeries plot = null;
				if (currentPrior.getDistribution() == 0) {
					// point distribution
					plot = new XYSeries("Prior", true, true);
					// a chart that draws a single vertical line
					plot.add(currentPrior.getA() - 1, 0);
					// Point prior: a spike of height 1 at A, with flat segments one unit to either
					// side.
					plot.add(currentPrior.getA(), 0);
					plot.add(currentPrior.getA(), 1);
					plot.add(currentPrior.getA(), 0);
					plot.add(currentPrior.getA() + 1, 0);
				} else if (currentPrior.getDistribution() == 2) {
					// truncated gaussian
					plot = new XYSeries("Prior", true, false);
					double a = currentPrior.getA();
					double b = currentPrior.getB();
					// A negative B is taken as its absolute value, and 0 becomes 1. The curve
					// spans A ± 3B, clipped at 0.
					if (b < 0) b = -b;
					if (b == 0.0) b = 1.0;
					double var = 3.0 * b;
					// draw the density function on the positive semi-axis
					if (a - var < 0.0) {
						// if necessary add a few members to make the plot clearer
						plot.add(- 0.02 * ((a < 0)?-a:a) - var/100.0, 0.0);
						plot.add(- var/10000.0, 0.0);
					}
					
					for (double x = ((a - var < 0.0)?.0:a - var); x < a + var; x += var/100.0) {
						double y = 1/b*Stats.gaussianPDF(0.0, 1.0, (x-a)/b); // correct density
						// Dividing by 1 - Phi(-A/B), the probability mass above zero, normalises
						// the truncated density. Example A = 1, B = 1: 1 - Phi(-1) is about 0.841,
						// so the peak at x = 1 is 0.399 / 0.841, about 0.474.
						y /= 1 - Stats.standardGaussianCDF(-a/b); // normalise it
						plot.add(x, y);
					}
				} else if ( currentPrior.getDistribution() == 1) {
					// uniform continuum
					// a chart that draws a the starcase function
					plot = new XYSeries("Prior", true, true);
					double a = currentPrior.getA(), b = currentPrior.getB();
					// Bounds are put in order, and equal bounds are widened by 1e-4 on each side
					// so 1/(B - A) stays finite, at a height of 5000. Example A = 2, B = 4: height
					// 0.5, drawn from 1.8 to 4.2.
					if (a > b) {
						double c = a;
						a = b;
						b = c;
					} else if (a == b) {
						b = a + 0.0001;
						a = a - 0.0001;
					}
					plot.add(a - 0.1*(b - a), 0);
					plot.add(a, 0);
					plot.add(a, 1/(b-a));
					plot.add(b, 1/(b-a));
					plot.add(b, 0);
					plot.add(b + 0.1*(b - a), 0);
				} else if (currentPrior.getDistribution() == 3) {
					// gamma
					plot = new XYSeries("Prior", true, true);
					double a = currentPrior.getA();
					double b = currentPrior.getB();
					plot.add(-0.02 * a, 0.0);
					plot.add(0.0, 0.0);
					double var;
					// Plotted range: 3A when B < 2, else A * B * B.
					if (b < 2) var = 3.0*a; else var = a*b*b;
					for (double x = 0.0; x < var; x += var/100.0) {
						double y = Stats.gammaPDF(a, b, x);
						plot.add(x, y);
					}
				} else if (currentPrior.getDistribution() == 4) {
					// log Normal
					// build the chart from calculations of it
					plot = new XYSeries("Prior", true, true);
					double a = currentPrior.getA();
					double b = currentPrior.getB();
					if (b < 0) b = -b;
					if (b == 0.0) b = 1.0;
					double var;
					// The upper end is 2 e^A, with A capped at 20 so e^A stays about 4.85e8. The
					// mode e^(A - B^2) lies below e^A, so the peak falls inside the range.
					if (a > 20.0) var = Math.exp(20) * 2.0;
					else var = Math.exp(a) * 2.0; // greater than mode!
					plot.add(-0.02 * var, 0.0);
					plot.add(0.0, 0.0);
					double k = 1.0/(b*Math.sqrt(2.0*Math.PI));
					// Starts at var/1000 because the density needs log x, which is undefined at 0.
					for (double x = var/1000.0 ; x < var; x += var/100.0) {
						double y = k/x*Math.exp(-((Math.log(x)-a)*(Math.log(x)-a))/(2.0*b*b));
						plot.add(x, y);
					}
				} else if (currentPrior.getDistribution() == 5) {
					// Inverse gammaPDF
					plot = new XYSeries("Prior", true, true);
					double a = currentPrior.getA();
					double b = currentPrior.getB();
					double var;
					// b / a + 1 is the mode of the distribution
					// we arbitrarily take the mode times 8
					var = (b*8.0)/(a+1.0);
					plot.add(-0.02 * var, 0.0);
					plot.add(0.0, 0.0);
					for (double x = var/1000.0; x < var; x += var/100.0) {
						double y = Stats.invgammaPDF(a, b, x);
						plot.add(x, y);
					}
				}
				// add to list of plots
				priorPlots.add(plot); 
			}
		}
		// mark plots as updated
		this.plotsUpdated();
	}
	
	/**
	 * Default constructor, initialises all parameters of the algorithm
	 */
	public PopMCMC() {
		super("Population MCMC");
		content = null;
		thinning = new Integer(1);
		posteriorSampleSize = new Integer(10000);
		convergenceThreshold = new Double(1.21);
		numberOfChains = new Integer(3);
		scheduleSteps = new Integer(20);
		burninlimit = new Integer(25000);
		refreshRate = 50;
		convergence = true;
		npar = 0;
		depth = 0;
		sampling = false;
		ready = false;
		finish = false;
		inPost = false;
		schedule = new ArrayList<Double>(scheduleSteps);
		double N = scheduleSteps - 1;
		for (int tindex=0; tindex < scheduleSteps; tindex++) {
			// (N - t)/N cubed. With 20 steps N = 19, so level 0 is 1.0, level 1 is about 0.850 and
			// level 19 is 0.
			schedule.add(new Double(Math.pow((N - tindex) / N, 3)));
		}
	}

	/**
	 * Constructor, initialises the name.
	 * @param name The name of the algorithm.
	 */
	public PopMCMC(String name) {
		super(name);
		content = null;
		thinning = new Integer(1);
		posteriorSampleSize = new Integer(10000);
		convergenceThreshold = new Double(1.21);
		numberOfChains = new Integer(3);
		scheduleSteps = new Integer(20);
		burninlimit = new Integer(25000);
		refreshRate = 50;
		convergence = true;
		npar = 0;
		depth = 0;
		ready = false;
		sampling = false;
		finish = false;
		inPost = false;
		schedule = new ArrayList<Double>(scheduleSteps);
		double N = scheduleSteps - 1;
		for (int tindex=0; tindex < scheduleSteps; tindex++) {
			schedule.add(new Double(Math.pow((N - tindex) / N, 3)));
		}
	}

	/**
	 * Saves the current algorithm state and data to a zip file, encoded as a BASE64 string. The string
	 * can later be used to reinitialise the algorithm by means of the @c readFromZip method.
	 * A non initialised algorithm only stores its status; on errors an empty string is returned.
	 * @return A BASE64 string containing the zipped algorithm state and data.
	 */
	public String getAllDataAsAZip() {
		try {
			// Holding the permit keeps the sampler loops from changing the state between the
			// individual writes. Every exit path below releases it.
			semaphore.acquire();
			ByteArrayOutputStream zipout = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(zipout);
			byte[] buf = new byte[2];
			// Status byte '1' means burn-in, '2' the main sample, '3' finished and '0' nothing to
			// resume. sampling is tested first, then finish, then inPost. The object stream
			// carries no field names, so the order of writes in each branch must match the reads
			// in readFromZip exactly.
			if (sampling) {
				zip.putNextEntry(new ZipEntry("status"));
				buf[0] = (byte)'1';
				zip.write(buf, 0, 1);
				zip.closeEntry();
				zip.putNextEntry(new ZipEntry("data"));
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				ObjectOutputStream ser = new ObjectOutputStream(buffer);
				ser.writeObject(total);
				ser.writeObject(acceptanceHistory);
				ser.writeObject(window);
				ser.writeObject(rLog);
				ser.writeObject(counter);
				// Written as a primitive boolean and int, so stateReader needs no wrapper class
				// for them.
				ser.writeBoolean(letthegamebegin);
				ser.writeInt(percent);
				ser.writeObject(topValues);
				ser.writeObject(topLikelihood);
				ser.writeObject(topPrior);
				ser.writeObject(stepSize);
				ser.writeObject(local);
				ser.writeObject(localAccepted);
				ser.writeObject(factors);
				ser.flush();
				buffer.flush();
				buffer.writeTo(zip);
				zip.closeEntry();
			} else if (finish) {
				zip.putNextEntry(new ZipEntry("status"));
				buf[0] = (byte)'3';
				zip.write(buf, 0, 1);
				zip.closeEntry();
				zip.putNextEntry(new ZipEntry("data"));
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				ObjectOutputStream ser = new ObjectOutputStream(buffer);
				ser.writeObject(total);
				ser.writeObject(sample);
				ser.writeObject(marginal);
				ser.flush();
				buffer.flush();
				buffer.writeTo(zip);
				zip.closeEntry();
			} else if (inPost) {
				zip.putNextEntry(new ZipEntry("status"));
				buf[0] = (byte)'2';
				zip.write(buf, 0, 1);
				zip.closeEntry();
				zip.putNextEntry(new ZipEntry("data"));
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				ObjectOutputStream ser = new ObjectOutputStream(buffer);
				ser.writeObject(total);
				ser.writeObject(acceptanceHistory);
				ser.writeObject(window);
				ser.writeObject(rLog);
				ser.writeObject(counter);
				ser.writeBoolean(letthegamebegin);
				ser.writeInt(percent);
				ser.writeObject(topValues);
				ser.writeObject(topLikelihood);
				ser.writeObject(topPrior);
				ser.writeObject(stepSize);
				ser.writeObject(local);
				ser.writeObject(localAccepted);
				ser.writeObject(factors);
				ser.writeObject(sample);
				ser.writeObject(marginal);
				ser.writeInt(added);
				ser.flush();
				buffer.flush();
				buffer.writeTo(zip);
				zip.closeEntry();
			} else {
				zip.putNextEntry(new ZipEntry("status"));
				buf[0] = (byte)'0';
				zip.write(buf, 0, 1);
				zip.closeEntry();
			}
			zip.flush();
			zipout.flush();
			String encodedData = Base64.getMimeEncoder().encodeToString(zipout.toByteArray());
			semaphore.release();
			return encodedData;
		} catch (IOException ex) {
			semaphore.release();
			// On any failure the caller gets an empty string rather than an exception.
			return "";
		} catch (InterruptedException ex) {
			semaphore.release();
			return "";
		} catch (Exception ex) {
			semaphore.release();
			return "";
		}
	}
	
	/**
	 * Auxiliary method used by @c readFromZip. Retrieves the byte data from a zip stream and 
	 * sets it into entries of a @c ZipEntry - @c byte array mapping.
	 * @param zis A zip stream.
	 * @return a mapping of @c ZipEntry objects to the entries' data.
	 * @throws IOException
	 */
    private static Map readZipFileEntries(ZipInputStream zis) throws IOException {
        Map fileEntryMap = new HashMap();
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            byte[] data = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedOutputStream dest = new BufferedOutputStream(baos, 1024);
            int count;
            // read returns -1 at the end of the current entry, not of the whole archive, so each
            // entry's bytes are collected separately.
            while ((count = zis.read(data, 0, 1024)) != -1) {
                dest.write(data, 0, count);
            }
            dest.flush();
            dest.close();
            baos.flush();
            fileEntryMap.put(entry, baos.toByteArray());
        }
        return fileEntryMap;
    }
	
    /**
     * Wraps a stream in an XML reader that does not resolve external entities.
     * @param in The stream to be read.
     * @return The XML reader.
     * @throws XMLStreamException
     */
    private static XMLStreamReader secureReader(ByteArrayInputStream in) throws XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // Entity references in the task or dataset XML are not fetched from outside the document.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        return factory.createXMLStreamReader(in);
    }
    
    /**
     * Classes which may occur in the serialised algorithm state.
     */
    private static final List<String> STATE_CLASSES = Arrays.asList(
            "java.lang.Integer", "java.lang.Double", "java.lang.Number",
            "java.util.ArrayList", "java.util.LinkedList",
            "Jama.Matrix", "[I", "[[I", "[D", "[[D");
    
    /**
     * Opens an object stream on the serialised algorithm state which only accepts the classes
     * the state is made of.
     * @param in The stream to be read.
     * @return The object stream.
     * @throws IOException
     */
    private static ObjectInputStream stateReader(ByteArrayInputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Only the classes listed in STATE_CLASSES resolve, and anything else fails with
                // InvalidClassException, which readFromZip catches. java.lang.Number is listed
                // because Integer and Double are read through it as their superclass. The array
                // codes cover int[], int[][], double[] and double[][]. Any new type added to the
                // saved state must be added to that list.
                if (!STATE_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "unexpected class in algorithm state");
                }
                return super.resolveClass(desc);
            }
        };
    }
	
    /**
	 * Re-initialises the algorithm from a zip file information.
	 * @param zipstrenc A BASE64 encoded zip file from which the re-initialisation is to be obtained.
	 */
	public void readFromZip(String zipstrenc) {
		try {
			semaphore.acquire();
			byte[] zipstr = Base64.getMimeDecoder().decode(zipstrenc);
			ByteArrayInputStream zipin = new ByteArrayInputStream(zipstr);
			ZipInputStream zip = new ZipInputStream(zipin);
			byte []status = null;
			// the entries may come in any order, so all of them are read first
			Map fileEntryMap = readZipFileEntries(zip);
			// now we look at the status entry and get the flag
			byte[] dataarray = null;
			Iterator it = fileEntryMap.keySet().iterator();
			while (it.hasNext()) {
				ZipEntry nextZipEntry = (ZipEntry)it.next();
				if (nextZipEntry.getName().equals("status")) {
					status = (byte[])fileEntryMap.get(nextZipEntry);
				} else if (nextZipEntry.getName().equals("data")) {
					dataarray = (byte[])fileEntryMap.get(nextZipEntry);
				} else {
					// we ignore the rest
				}
			}
			// A missing status entry or an unknown byte leaves the algorithm state untouched. Each
			// recognised status marks the algorithm as ready.
			if (status != null && status[0] == (byte)'0') {
				// no data
				sampling = false;
				inPost = false;
				finish = false;
				ready = true;
			} else if (status != null && status[0] == (byte)'1') {
				// sampling only
				sampling = true;
				inPost = false;
				finish = false;
				ready = true;
				ByteArrayInputStream buffer = new ByteArrayInputStream(dataarray);
				ObjectInputStream ser = stateReader(buffer);
				// These reads mirror the write order of status '1' in getAllDataAsAZip.
				total = (Integer)ser.readObject();
				acceptanceHistory = (List<List<Double>>)ser.readObject();
				window = (List<List<List<List<Double>>>>)ser.readObject();
				depth = window.get(0).get(0).size(); // every window holds depth entries; the plots read it
				rLog = (List<List<List<Double>>>)ser.readObject();
				counter = (int[][])ser.readObject();
				letthegamebegin = ser.readBoolean();
				percent = ser.readInt();
				topValues = (List<List<List<Double>>>)ser.readObject();
				topLikelihood = (List<List<Double>>)ser.readObject();
				topPrior = (List<List<Double>>)ser.readObject();
				stepSize = (List<List<Double>>)ser.readObject();
				local = (List<List<Integer>>)ser.readObject();
				localAccepted = (List<List<Integer>>)ser.readObject();
				factors = (List<List<Matrix>>)ser.readObject();
				updateCharts(); // the prior plots that getVS draws beside the restored windows
			} else if (status != null && status[0] == (byte)'2') {
				// sampling, intermediate parameter sample
				sampling = false;
				inPost = true;
				finish = false;
				ready = true;
				ByteArrayInputStream buffer = new ByteArrayInputStream(dataarray);
				ObjectInputStream ser = stateReader(buffer);
				// Same sequence as status '1', followed by the sample, the marginal estimate and
				// the added counter.
				total = (Integer)ser.readObject();
				acceptanceHistory = (List<List<Double>>)ser.readObject();
				window = (List<List<List<List<Double>>>>)ser.readObject();
				depth = window.get(0).get(0).size(); // every window holds depth entries; the plots read it
				rLog = (List<List<List<Double>>>)ser.readObject();
				counter = (int[][])ser.readObject();
				letthegamebegin = ser.readBoolean();
				percent = ser.readInt();
				topValues = (List<List<List<Double>>>)ser.readObject();
				topLikelihood = (List<List<Double>>)ser.readObject();
				topPrior = (List<List<Double>>)ser.readObject();
				stepSize = (List<List<Double>>)ser.readObject();
				local = (List<List<Integer>>)ser.readObject();
				localAccepted = (List<List<Integer>>)ser.readObject();
				factors = (List<List<Matrix>>)ser.readObject();
				sample = (List<List<Double>>)ser.readObject();
				marginal = (Double)ser.readObject();
				added = ser.readInt();
				updateCharts(); // the prior plots that getVS draws beside the restored windows
			} else if (status != null && status[0] == (byte)'3') {
				// sampling, finish and posterior sample
				sampling = false;
				inPost = false;
				finish = true;
				ready = true;
				ByteArrayInputStream buffer = new ByteArrayInputStream(dataarray);
				ObjectInputStream ser = stateReader(buffer);
				// A finished run keeps only total, the sample and the marginal estimate.
				total = (Integer)ser.readObject();
				sample = (List<List<Double>>)ser.readObject();
				marginal = (Double)ser.readObject();
			}
			semaphore.release();
		} catch (IOException ex) {
			semaphore.release();
		} catch (ClassNotFoundException ex) {
			semaphore.release();
		} catch (InterruptedException ex) {
			semaphore.release();
		} catch (Exception ex) {
			semaphore.release();
		}
	}
	
	/**
	 * Returns the number of parameters the algorithm expects to get from the user.
	 * @return the number of parameters the algorithm expects to get from the user.
	 */ 
	public int getNumberOfParameters() {
		// Matches the eight ids handled by getParameter and setParameter.
		return 8;
	}
	
	/**
	 * Returns the type of the algorithm. May for example be needed for cross linking
	 * the demonstrator which displays the algorithms description. 
	 * @return the type of the algorithm.
	 */ 
	public String getType() {
		return "Parameter Inference";
	}
	
	/**
	 * Initialise the algorithm from an input String. 
	 *  @param taskDescription the description, which might be XML or CSV or other plain form String. 
	 *  @param prj The project associated with this task so that the required files can be opened for
	 *  calculation.
	 */
	public void instantiate(String taskDescription, IProject prj) {
		this.project = prj;
		try {
			// now we have to instantiate a task object
			ByteArrayInputStream sr = new ByteArrayInputStream(taskDescription.getBytes());
			JAXBContext jc = JAXBContext.newInstance("org.melroza.bisb.tasks");
			Unmarshaller unmarshaller = jc.createUnmarshaller();
			content = (JAXBElement<Task>)unmarshaller.unmarshal(secureReader(sr));
			// now scan the priors for the parameters to be inferred
			this.priors = content.getValue().getPrior();
			int index = 0;
			int globalIndex = 0;
			this.parameterNames = new ArrayList<String>(1);
			this.priorIndeces = new ArrayList<Integer>(1);
			for (Prior param : priors) {
				// Point priors (distribution 0) are fixed values and are not inferred.
				// priorIndeces maps an inferred index to the prior's position: priors [point,
				// uniform, gamma] give priorIndeces [1, 2] and npar 2.
				if (param.getDistribution() != 0) { // not a point distribution
					// The display name joins reference, scope and name with no separator.
					String name = param.getHref()+param.getScope()+param.getName();
					this.parameterNames.add(name);
					this.priorIndeces.add(globalIndex);
					index++;
				}
				globalIndex += 1;
			}
			this.npar = index;
			this.ready = true;
			// no need to initialise at this point, may do so later
		} catch(Exception ex) {
			// Any parse failure leaves the algorithm unavailable.
			this.ready = false;
		}
	}
	
	/**
	 * Returns true if @c this is initialised and ready to be executed. If this
	 * returns true, then there is no guarantee that @c execute can be called as
	 * there are potentially more things to check in @c execute before its execution.  
	 * @return The readiness of the algorithm.
	 */
	public boolean isAvailable() {
		return ready;
	}
	
	/**
	 * Gets parameters which are exported by the algorithm to be made available through 
	 * the corresponding algorithm component.
	 * @param id The ID of the parameter.
	 * @return an object which might be a literal or a complex object exported by the algorithm.
	 */
	public Object getParameter(String id) {
		if (id.equals("org.melroza.bisb.popmcmc.numberofchains")) {
			return numberOfChains;
		} else if (id.equals("org.melroza.bisb.popmcmc.rhat")) {
			return convergenceThreshold;
		} else if (id.equals("org.melroza.bisb.popmcmc.ssize")) {
			return posteriorSampleSize;
		} else if (id.equals("org.melroza.bisb.popmcmc.thinning")) {
			return thinning;
		} else if (id.equals("org.melroza.bisb.popmcmc.convergence")) {
			return convergence;
		} else if (id.equals("org.melroza.bisb.popmcmc.burnin")) {
			return burninlimit;
		} else if (id.equals("org.melroza.bisb.popmcmc.schedule")) {
			return scheduleSteps;
		} else if (id.equals("org.melroza.bisb.popmcmc.refresh")) {
			return refreshRate;
		}
		return null;
	}
	
	/**
	 * Overloaded static version of @c getParameter for the case where the handling
	 * component requires/expects a String representation of the value. Not all
	 * parameters which can be obtained with @c getParameter must be convertible to a
	 * String, therefore this function can return null.
	 * @param id The ID of the parameter.
	 * @return A String representation or null if this is not applicable.
	 */
	public String getParameterAsString(String id) {
		if (id.equals("org.melroza.bisb.popmcmc.numberofchains")) {
			return (new StringBuilder()).append(numberOfChains).toString();
		} else if (id.equals("org.melroza.bisb.popmcmc.rhat")) {
			return (new StringBuilder()).append(convergenceThreshold).toString();
		} else if (id.equals("org.melroza.bisb.popmcmc.ssize")) {
			return (new StringBuilder()).append(posteriorSampleSize).toString();
		} else if (id.equals("org.melroza.bisb.popmcmc.thinning")) {
			return (new StringBuilder()).append(thinning).toString();
		} else if (id.equals("org.melroza.bisb.popmcmc.convergence")) {
			return (new StringBuilder()).append(convergence).toString();
		} else if (id.equals("org.melroza.bisb.popmcmc.burnin")) {
			return (new StringBuilder()).append(burninlimit).toString();
		} else if (id.equals("org.melroza.bisb.popmcmc.schedule")) {
			return (new StringBuilder()).append(scheduleSteps).toString();
		} else if (id.equals("org.melroza.bisb.popmcmc.refresh")) {
			return (new StringBuilder()).append(refreshRate).toString();
		}
		return null;
	}
	
	/**
	 * Gets parameters which are provided by the algorithm for example through the
	 * corresponding algorithm component.
	 * @param id The ID of the parameter.
	 * @param value Value of the parameter.
	 */
	public void setParameter(String id, String value) {
		if (id.equals("org.melroza.bisb.popmcmc.numberofchains")) {
			try {
				numberOfChains = new Integer(value);
			} catch (Exception ex) {
				// An unparseable value keeps the previous setting.
				return;
			}
		} else if (id.equals("org.melroza.bisb.popmcmc.rhat")) {
			try {
				convergenceThreshold = new Double(value);
			} catch (Exception ex) {
				return;
			}
		} else if (id.equals("org.melroza.bisb.popmcmc.ssize")) {
			try {
				posteriorSampleSize = new Integer(value);
			} catch (Exception ex) {
				return;
			}
		} else if (id.equals("org.melroza.bisb.popmcmc.thinning")) {
			try {
				thinning = new Integer(value);
			} catch (Exception ex) {
				return;
			}
		} else if (id.equals("org.melroza.bisb.popmcmc.convergence")) {
			convergence = value.equalsIgnoreCase("true");
		} else if (id.equals("org.melroza.bisb.popmcmc.burnin")) {
			try {
				burninlimit = new Integer(value);
			} catch (Exception ex) {
				return;
			}
		} else if (id.equals("org.melroza.bisb.popmcmc.schedule")) {
			try {
				scheduleSteps = new Integer(value);
				if (scheduleSteps == null) scheduleSteps = new Integer(20);
				// Non-positive step counts become 1. Their schedule is the single untempered value
				// 1.0, which also avoids N = 0 in the division below.
				if (scheduleSteps <= 0) scheduleSteps = 1;
				if (scheduleSteps == 1) {
					this.schedule = new ArrayList<Double>(1);
					this.schedule.add(new Double(1.0));
				} else {
					this.schedule = new ArrayList<Double>(scheduleSteps);
					double N = scheduleSteps - 1;
					for (int tindex=0; tindex < scheduleSteps; tindex++) {
						schedule.add(new Double(Math.pow((N - tindex) / N, 3)));
					}
				}
			} catch (Exception ex) {
				return;
			}
		} else if (id.equals("org.melroza.bisb.popmcmc.refresh")) {
			try {
				refreshRate = new Integer(value);
				// we make sure we do not crash, but this might be automatically a bad choice
				if (refreshRate <= 0) refreshRate = 50;
			} catch (Exception ex) {
				return;
			}
		}
	}
	
	/**
	 * Gets a plot handle from the algorithm, given the plot ID and the input parameters. 
	 * This function is only to be called if the
	 * @c getPlots() function of this algorithm indicates that the plot is available.
	 * @param id The ID of the plot to be obtained.
	 * @param parameters A positionally identical set of parameter IDs of the required properties.
	 * @param values A positionally identical set of values of the required properties.
	 * @return a JFreeChart ready to be plotted or null if the title is not supported.
	 */
	public JFreeChart getPlot(String id, String[] parameters, String[] values) {
		if (id.startsWith("org.melroza.bisb.popmcmc.plots.pdist")) {
			// the plot ID must be matched to one of the id strings for the algorithms plots.
			// a series of if clauses follows naturally, an appropriate plot is chosen
			// and returned. Parameters as enumerated by the appropriate call to getPlotParameters
			// are given in two positinally identical String arrays and it is up to the algorithms
			// to make sure all required arguments are there, but the algorithm can safely assume
			// that all the arguments are correctly formatted so no additional syntax checking
			// must be performed.
			if (parameters == null || parameters.length <= 1 ||
					!parameters[0].equals("org.melroza.bisb.popmcmc.plots.pdist.index") ||
					!parameters[1].equals("org.melroza.bisb.popmcmc.plots.pdist.temperature")) return null;
			// values are read by position: index first, temperature second.
			return getPDist(Integer.parseInt(values[0]), Integer.parseInt(values[1]));
		} else if (id.startsWith("org.melroza.bisb.popmcmc.plots.priorvsposterior")) {
			if (parameters == null || parameters.length <= 0 ||
					!parameters[0].equals("org.melroza.bisb.popmcmc.plots.priorvsposterior.index")) return null;
			return getVS(Integer.parseInt(values[0]));
		} else if (id.startsWith("org.melroza.bisb.popmcmc.plots.pmon")) {
			if (parameters == null || parameters.length <= 1 ||
					!parameters[0].equals("org.melroza.bisb.popmcmc.plots.pmon.index") ||
					!parameters[1].equals("org.melroza.bisb.popmcmc.plots.pmon.temperature")) return null;
			return getPMon(Integer.parseInt(values[0]), Integer.parseInt(values[1]));
		} else if (id.startsWith("org.melroza.bisb.popmcmc.plots.acceptance")) {
			return getAcceptance();
		} else if (id.equals("org.melroza.bisb.popmcmc.plots.rhat")) {
			return getRHat();
		}
		return null;
	}
	
	/**
	 * Auxiliary method to help in reducing a discrete set of known values.
	 * @param a One integer
	 * @param b The other integer.
	 * @return the gcd of both integers.
	 */
	private int GCD(int a, int b) {
		// Euclid's algorithm: GCD(12, 18) -> GCD(18, 12) -> GCD(12, 6) -> GCD(6, 0) = 6. GCD(0, b)
		// returns b, so a time point of 0 does not change the result.
		if (b == 0) return a;
		return GCD(b, a%b);
	}

	/**
	 * Initialises lists.
	 */
	private void internalInit(IProgressMonitor monitor) {
		try {
			this.added = 0;
			// counter is kept per chain and level, and burnIn compares it with depth before the
			// convergence test may start.
			counter = new int[numberOfChains][scheduleSteps];
			for (int i = 0; i < numberOfChains; i++) {
				for (int j = 0; j < scheduleSteps; j++) {
					counter[i][j] = 0;
				}
			}
			String newl = System.getProperty("line.separator");
			List<Model> models = content.getValue().getModel();
			// we keep an ordered list of all model references
			sbmlmodlsref = new LinkedList<String>();
			// a pool of model instances per model, one instance per chain
			this.modelPool = new ArrayList<ArrayBlockingQueue<ODEModel>>(models.size());
			for (Model model: models) {
				String href = model.getHref();
				// The capacity is numberOfChains, and one instance per chain is created below.
				// Each job borrows an instance for the length of its call.
				ArrayBlockingQueue<ODEModel> queue = new ArrayBlockingQueue<ODEModel>(numberOfChains);
				// get model
				IFile modelFile = this.findMember(project, href);
				BufferedReader reader = new BufferedReader(new InputStreamReader(modelFile.getContents()));
				String modelText = "";
				String line;
				while ((line = reader.readLine()) != null) {
					modelText += line+newl;
				}
				// now create the model objects on this text
				for (int copy = 0; copy < numberOfChains; copy++) {
					queue.add(new ODEModel(modelText));
				}
				this.modelPool.add(queue);
				this.sbmlmodlsref.add(href);
			}
			// now we do the datasets
			List<org.melroza.bisb.tasks.Dataset> datasets = content.getValue().getDataset();
			experiments = new LinkedList<Experiment>();
			data = new LinkedList<Dataset>();
			dataref = new LinkedList<String>();
			for (org.melroza.bisb.tasks.Dataset dataset: datasets) {
				String href = dataset.getHref();
				// get dataset
				IFile datasetFile = this.findMember(project, href);
				BufferedReader reader = new BufferedReader(new InputStreamReader(datasetFile.getContents()));
				String datasetText = "";
				String line;
				while ((line = reader.readLine()) != null) {
					datasetText += line+newl;
				}
				// read the text
				JAXBContext jc = JAXBContext.newInstance("org.melroza.bisb.dataset");
				Unmarshaller unmarshaller = jc.createUnmarshaller();
				ByteArrayInputStream sr = new ByteArrayInputStream(datasetText.getBytes());
				JAXBElement<Dataset> lcontent = (JAXBElement<Dataset>)unmarshaller.unmarshal(secureReader(sr));
				Dataset dtst = lcontent.getValue();
				data.add(dtst);
				dataref.add(href);
				// create the experiments for this dataset
				if (dtst.getData() != null && dtst.getData().getCols() > 0 && dtst.getData().getRow() != null && dtst.getData().getRow().size() > 0) {
					if (dtst.getInterpretation() != null) {
						Interpretation inter = dtst.getInterpretation();
						
						List<IChange> changes = inter.getChange();
						List<IInitial> initials = inter.getInitial();
						if (changes == null) changes = new LinkedList<IChange>();
						if (initials == null) initials = new LinkedList<IInitial>();
						// peculiar set of properties
						List<Integer> peculiar = new LinkedList<Integer>();
						for (IInitial one : initials) {
							peculiar.add(new Integer(one.getCol()));
						}
						for (IChange one : changes) {
							peculiar.add(new Integer(one.getCol()));
						}
						// Columns named by interpretation initials and changes are scan columns.
						// Each distinct combination of their values becomes its own experiment.
						if (peculiar.size() > 0) {
							// if we have changes or initial concentration types, we're doing scans
							// first, you have to find all the vector settings of the variable properties
							List<List<Double>> collection = new LinkedList<List<Double>>();
							if (dtst.getData() != null && dtst.getData().getRow() != null && dtst.getData().getRow().size() > 0) {
								for (Row row: dtst.getData().getRow()) {
									try {
										List<Double> vector = new ArrayList<Double>(peculiar.size());
										// get the peculiar values for this row
										for (Integer index: peculiar) {
											vector.add(row.getElement().get(index).getValue());
										}
										// scan the collection for it
										boolean found = false;
										for (List<Double> there: collection) {
											boolean all = true;
											for (int ii = 0; ii < there.size() && all; ii++) {
												// Combinations are compared with Double.equals, so
												// each distinct value vector is kept once, in
												// first-seen order. Rows lacking a scan column are
												// skipped by the catch.
												all = all && (there.get(ii).equals(vector.get(ii)));
											}
											if (all) {
												found = true;
												break;
											}
										}
										if (!found) collection.add(vector);
									} catch (Exception ex) {
										// dummy catcher, if we find no value, we skip it
									}
								}
							}
							// now go through the collection
							// use the interpretation in order to interpret the rows which match
							List<Integer> times = new LinkedList<Integer>();
							if (inter.getTime().size() > 0) {
								for (ITime time : inter.getTime()) {
									times.add(new Integer(time.getCol()));
								}
							}
							List<Integer> readouts = new LinkedList<Integer>();
							List<String> ronames = new LinkedList<String>();
							for (IReadout readout : inter.getReadout()) {
								readouts.add(readout.getCol());
								ronames.add(readout.getExpression());
							}
							for (List<Double> xvector: collection) {
								// first case: we have a time series
								if (times.size() > 0) {
									// time series and scans, one experiment each, if we have an initial condition
									// search for the maximum
									List<Double> vector = new LinkedList<Double>();
									List<Row> rows = dtst.getData().getRow();
									// Change times join the data time points, so the step grid
									// computed below also lands on each change time.
									for (IChange change : dtst.getInterpretation().getChange()) {
										vector.add(change.getTime());
									}
									for (Row row: rows) {
										boolean included = true;
										// but only if it belongs to the row
										try {
											for (int i = 0; i < peculiar.size() && included; i++) {
												included = included && row.getElement().get(peculiar.get(i)).getValue() == xvector.get(i);
											}
											if (included) {
												for (Integer index: times) {
													vector.add(row.getElement().get(index).getValue());
												}
											}
										} catch (Exception ex) {
											// dummy catcher, if we find no value, we skip it
										}
									}
									if (vector.size() > 0) {
										//sort vector and get the maximum
										Collections.sort(vector);
										Double maxtime = vector.get(vector.size()-1);
										// now we get the GCD for all vectors
										// first we iterate over the set, to get integer vectors
										int multiplier = 1;
										boolean rounded = true;
										// Times are multiplied by 10 until every one is a whole
										// number, and their GCD becomes the grid step. Example:
										// times 0, 0.5, 1.5, 2 need multiplier 10, giving 0, 5,
										// 15, 20, GCD 5 and steps = 20 / 5 = 4, that is a step of
										// 0.5 up to maxtime 2.0.
										for (int offset = 0; offset < vector.size() && rounded; offset++) {
											rounded = rounded && (Math.floor(vector.get(offset) * multiplier) == vector.get(offset) * multiplier);
										}
										while (!rounded) {
											multiplier *= 10;
											rounded = true;
											for (int offset = 0; offset < vector.size() && rounded; offset++) {
												rounded = rounded && (Math.floor(vector.get(offset) * multiplier) == vector.get(offset) * multiplier);
											}
										}
										// second, we get the gcd of that integer set
										List<Integer> scaledTimes = new ArrayList<Integer>(vector.size());
										for (Double d : vector) {
											scaledTimes.add(new Integer((int)Math.floor(d * multiplier)));
										}
										if (scaledTimes != null && scaledTimes.size() > 0) {
											int gcd = scaledTimes.get(0);
											for (int i = 1; i < scaledTimes.size(); i++) {
												gcd = GCD(gcd, scaledTimes.get(i));
											}
											// The list is sorted, so the last entry is the largest
											// time.
											int steps = scaledTimes.get(scaledTimes.size()-1) / gcd;
											// now we have all informations to set up the experiment
											Experiment experiment = new Experiment();
											experiment.setMaxtime(maxtime);
											experiment.setSteps(steps);
											experiment.setDataset(dtst);
											experiment.setScanvector(xvector);
											// Interpretation initials are added before
											// interpretation changes. prepareODEModel relies on
											// this order matching the scan vector, which lists
											// initial columns first.
											if (dtst != null && dtst.getInterpretation() != null && dtst.getInterpretation().getInitial() != null) {
												for (IInitial initial : dtst.getInterpretation().getInitial()) {
													experiment.addCondition(initial);
												}
												}
											if (dtst != null && dtst.getInterpretation() != null && dtst.getInterpretation().getChange() != null) {
												for (IChange change : dtst.getInterpretation().getChange()) {
													experiment.addCondition(change);
												}
											}
											if (dtst != null && dtst.getCondition() != null && dtst.getCondition().getInitial() != null) {
												for (Initial initial : dtst.getCondition().getInitial()) {
													experiment.addCondition(initial);
												}
												}
											if (dtst != null && dtst.getCondition() != null && dtst.getCondition().getChange() != null) {
												for (Change change : dtst.getCondition().getChange()) {
													experiment.addCondition(change);
												}
											}
											for (Row row: rows) {
												boolean included = true;
												// but only if it belongs to the row
												try {
													for (int i = 0; i < peculiar.size() && included; i++) {
														included = included && row.getElement().get(peculiar.get(i)).getValue() == xvector.get(i);
													}
													if (included) {
														for (int aa = 0; aa < readouts.size(); aa++) {
															for (int bb = 0; bb < times.size(); bb++) {
																experiment.addReadout(row.getElement().get(times.get(bb)).getValue(), ronames.get(aa),
																		row.getElement().get(readouts.get(aa)).getValue());
															}
														}
													}
												} catch (Exception ex) {
													// dummy catcher, if we find no value, we skip it
												}
											}
											experiment.setHref(href);
											experiments.add(experiment);
										}
									}
								} else if (dtst.getData().getCols() > 0 && dtst.getData().getRow().size() > 0) {
									// steady state - experiments
									Experiment experiment = new Experiment();
									// Steady-state experiments have no time course: maxtime and
									// steps are 0, and every readout is recorded at time 0.
									experiment.setMaxtime(0.0);
									experiment.setSteps(0);
									experiment.setDataset(dtst);
									if (dtst != null && dtst.getCondition() != null && dtst.getCondition().getInitial() != null) {
										for (Initial initial : dtst.getCondition().getInitial()) {
											experiment.addCondition(initial);
										}
										}
									if (dtst != null && dtst.getCondition() != null && dtst.getCondition().getChange() != null) {
										for (Change change : dtst.getCondition().getChange()) {
											experiment.addCondition(change);
										}
									}
									for (Row row: dtst.getData().getRow()) {
										boolean included = true;
										// but only if it belongs to the row
										try {
											for (int i = 0; i < peculiar.size() && included; i++) {
												included = included && row.getElement().get(peculiar.get(i)).getValue() == xvector.get(i);
											}
											if (included) {
												for (int aa = 0; aa < readouts.size(); aa++) {
													experiment.addReadout(0.0, ronames.get(aa), row.getElement().get(readouts.get(aa)).getValue());
												}
											}
										} catch (Exception ex) {
											// dummy catcher, if we find no value, we skip it
										}
									}
									experiment.setHref(href);
									experiments.add(experiment);
								}
							}
						} else if (inter.getTime().size() > 0) {
							// build the vector of times
							List<Integer> times = new LinkedList<Integer>();
							List<Integer> readouts = new LinkedList<Integer>();
							List<String> ronames = new LinkedList<String>();
							for (ITime time : inter.getTime()) {
								times.add(new Integer(time.getCol()));
							}
							for (IReadout readout : inter.getReadout()) {
								readouts.add(readout.getCol());
								ronames.add(readout.getExpression());
							}
							// look for the maximum in the times vector 
							List<Double> vector = new LinkedList<Double>();
							List<Row> rows = dtst.getData().getRow();
							for (Row row: rows) {
								for (Integer index: times) {
									vector.add(row.getElement().get(index).getValue());
								}
							}
							// Without scan columns, all rows form a single experiment on one time
							// grid.
							if (vector.size() > 0) {
								//sort vector and get the maximum
								Collections.sort(vector);
								Double maxtime = vector.get(vector.size()-1);
								// now we get the GCD for all vectors
								// first we iterate over the set, to get integer vectors
								int multiplier = 1;
								boolean rounded = true;
								for (int offset = 0; offset < vector.size() && rounded; offset++) {
									rounded = rounded && (Math.floor(vector.get(offset) * multiplier) == vector.get(offset) * multiplier);
								}
								while (!rounded) {
									multiplier *= 10;
									rounded = true;
									for (int offset = 0; offset < vector.size() && rounded; offset++) {
										rounded = rounded && (Math.floor(vector.get(offset) * multiplier) == vector.get(offset) * multiplier);
									}
								}
								// second, we get the gcd of that integer set
								List<Integer> scaledTimes = new ArrayList<Integer>(vector.size());
								for (Double d : vector) {
									scaledTimes.add(new Integer((int)Math.floor(d * multiplier)));
								}
								if (scaledTimes != null && scaledTimes.size() > 0) {
									int gcd = scaledTimes.get(0);
									for (int i = 1; i < scaledTimes.size(); i++) {
										gcd = GCD(gcd, scaledTimes.get(i));
									}
									int steps = scaledTimes.get(scaledTimes.size()-1) / gcd;
									// now we have all informations to set up the experiment
									Experiment experiment = new Experiment();
									experiment.setMaxtime(maxtime);
									experiment.setSteps(steps);
									experiment.setDataset(dtst);
									if (dtst != null && dtst.getCondition() != null && dtst.getCondition().getInitial() != null) {
										for (Initial initial : dtst.getCondition().getInitial()) {
											experiment.addCondition(initial);
										}
										}
									if (dtst != null && dtst.getCondition() != null && dtst.getCondition().getChange() != null) {
										for (Change change : dtst.getCondition().getChange()) {
											experiment.addCondition(change);
										}
									}
									for (Row row: rows) {
										for (int aa = 0; aa < readouts.size(); aa++) {
											for (int bb = 0; bb < times.size(); bb++) {
												experiment.addReadout(row.getElement().get(times.get(bb)).getValue(), 
														ronames.get(aa), row.getElement().get(readouts.get(aa)).getValue());
											}
										}
									}
									experiment.setHref(href);
									experiments.add(experiment);
								}
							}
						} else if (dtst.getData().getCols() > 0 && dtst.getData().getRow().size() > 0) {
							// steady state - experiments
							Experiment experiment = new Experiment();
							experiment.setMaxtime(0.0);
							experiment.setSteps(0);
							experiment.setDataset(dtst);
							if (dtst != null && dtst.getCondition() != null && dtst.getCondition().getInitial() != null) {
								for (Initial initial : dtst.getCondition().getInitial()) {
									experiment.addCondition(initial);
								}
								}
							if (dtst != null && dtst.getCondition() != null && dtst.getCondition().getChange() != null) {
								for (Change change : dtst.getCondition().getChange()) {
									experiment.addCondition(change);
								}
							}
							for (Row row: dtst.getData().getRow()) {
								for (IReadout readout : inter.getReadout()) {
									experiment.addReadout(0.0, readout.getExpression(), row.getElement().get(readout.getCol()).getValue());
								}
							}
							experiment.setHref(href);
							experiments.add(experiment);
						}
					}
				}
			}
			if (scheduleSteps == null) scheduleSteps = new Integer(20);
			if (scheduleSteps <= 0) scheduleSteps = 1;
			if (scheduleSteps == 1) {
				this.schedule = new ArrayList<Double>(1);
				this.schedule.add(new Double(1.0));
			} else {
				this.schedule = new ArrayList<Double>(scheduleSteps);
				double N = scheduleSteps - 1;
				for (int tindex = 0; tindex < scheduleSteps; tindex++) {
					// Rebuilt with the fourth power, so this is the schedule in effect during a
					// run. With 20 steps, level 0 is 1.0, level 1 is about 0.806 and level 19 is
					// 0.
					schedule.add(new Double(Math.pow((N - tindex) / N, 4)));
				}
			}
			this.topValues = new ArrayList<List<List<Double>>>(numberOfChains);
			this.topLikelihood = new ArrayList<List<Double>>(numberOfChains);
			this.topPrior = new ArrayList<List<Double>>(numberOfChains);
			priors = content.getValue().getPrior();
			for (int chain=0; chain<numberOfChains; chain++) {
				List<List<Double>> ctop =  new ArrayList<List<Double>>(scheduleSteps);
				// for each parameter sample a hypothesis from the prior
				for (int tindex = 0; tindex < scheduleSteps; tindex++) {
					List<Double> localTop = new ArrayList<Double>(npar);
					for (int j = 0; j < npar; j++) { 
						Prior currentPrior = priors.get(priorIndeces.get(j));
						localTop.add(Stats.samplePrior(currentPrior.getDistribution(), currentPrior.getA(), currentPrior.getB()));
					}
					ctop.add(localTop);
				}
				topValues.add(ctop);
			}
			// topLikelihood was just replaced by an empty list, which makes logLikelihood compute
			// every chain and level from scratch.
			topLikelihood = logLikelihood(topValues, monitor);
			topPrior = logPrior(topValues);
			window = new ArrayList<List<List<List<Double>>>>(numberOfChains);
			// the window length is half of each chain's share of the sample, at least 1000
			depth = posteriorSampleSize / (2*numberOfChains);
			if (depth < 1000) depth = 1000;
			for (int chain = 0; chain < numberOfChains; chain++) {
				List<List<List<Double>>> chainWindow = new ArrayList<List<List<Double>>>(scheduleSteps);
				for (int tindex = 0; tindex < scheduleSteps; tindex++) {
					// setup the browsing window with samples from the prior
					List<List<Double>> localWindow = new ArrayList<List<Double>>(depth);
					// Windows are seeded with prior draws, so the charts and the R-hat estimate
					// have full windows from the start. burnIn waits for the counters before
					// testing convergence.
					for (int offset = 0; offset < depth; offset++) {
						List<Double> state = new ArrayList<Double>(npar);
						// take a new sample
						for (int parameter = 0; parameter < npar; parameter++) {
							Prior currentPrior = priors.get(priorIndeces.get(parameter));
							state.add(Stats.samplePrior(currentPrior.getDistribution(), currentPrior.getA(), currentPrior.getB()));
						}
						localWindow.add(state);
					}
					chainWindow.add(localWindow);
				}
				this.window.add(chainWindow);
			}
			this.acceptanceHistory = new ArrayList<List<Double>>(numberOfChains);
			for (int chain=0; chain<numberOfChains; chain++) this.acceptanceHistory.add(new ArrayList<Double>(10));
			this.rLog = new ArrayList<List<List<Double>>>(2);
			this.factors = new ArrayList<List<Matrix>>(numberOfChains);
			for (int chain=0; chain<numberOfChains; chain++) {
				List<Matrix> factor = new ArrayList<Matrix>(scheduleSteps);
				for (int temp = 0; temp < scheduleSteps; temp++) {
					Matrix A =  new Matrix(npar, npar);
					// Identity factors make the first proposals independent per parameter until
					// the first covariance refit.
					for (int i = 0; i < npar; i++) A.set(i, i, 1.0);
					factor.add(A);
				}
				this.factors.add(factor);
			}
			this.stepSize = new ArrayList<List<Double>>(numberOfChains);
			for (int i=0; i<numberOfChains; i++) {
				List<Double> step = new ArrayList<Double>(scheduleSteps);
				// Initial step 0.8 / sqrt(npar), on the log scale: 4 parameters give 0.4.
				for (int j = 0; j<scheduleSteps; j++) step.add(0.8 / Math.sqrt(npar));
				this.stepSize.add(step);
			}
		} catch(Exception ex) {
			ex.printStackTrace(System.err);
		}
		// Built outside the try, so these counters exist even if reading the models or data
		// failed. Starting at 1 keeps the acceptance ratios defined.
		this.local = new ArrayList<List<Integer>>(numberOfChains);
		this.localAccepted = new ArrayList<List<Integer>>(numberOfChains);
		for (int i=0; i<numberOfChains; i++) {
			List<Integer> l = new ArrayList<Integer>(scheduleSteps);
			List<Integer> la = new ArrayList<Integer>(scheduleSteps);
			for (int j=0; j<scheduleSteps; j++) {
				l.add(new Integer(1));
				la.add(new Integer(1));
			}
			this.local.add(l);
			this.localAccepted.add(la);
		}
		this.updateCharts();
	}
	
	/**
	 * Re-initialises the models, experiments and schedule when resuming from a saved state.
	 */
	private void restart(IProgressMonitor monitor) {
		try {
			String newl = System.getProperty("line.separator");
			List<Model> models = content.getValue().getModel();
			// we keep an ordered list of all model references
			sbmlmodlsref = new LinkedList<String>();
			// a pool of model instances per model, one instance per chain
			this.modelPool = new ArrayList<ArrayBlockingQueue<ODEModel>>(models.size());
			for (Model model: models) {
				String href = model.getHref();
				ArrayBlockingQueue<ODEModel> queue = new ArrayBlockingQueue<ODEModel>(numberOfChains);
				// get model
				IFile modelFile = this.findMember(project, href);
				BufferedReader reader = new BufferedReader(new InputStreamReader(modelFile.getContents()));
				String modelText = "";
				String line;
				while ((line = reader.readLine()) != null) {
					modelText += line+newl;
				}
				// now create the model objects on this text
				for (int copy = 0; copy < numberOfChains; copy++) {
					queue.add(new ODEModel(modelText));
				}
				this.modelPool.add(queue);
				this.sbmlmodlsref.add(href);
			}
			// now we do the datasets
			List<org.melroza.bisb.tasks.Dataset> datasets = content.getValue().getDataset();
			experiments = new LinkedList<Experiment>();
			data = new LinkedList<Dataset>();
			dataref = new LinkedList<String>();
			for (org.melroza.bisb.tasks.Dataset dataset: datasets) {
				String href = dataset.getHref();
				// get dataset
				IFile datasetFile = this.findMember(project, href);
				BufferedReader reader = new BufferedReader(new InputStreamReader(datasetFile.getContents()));
				String datasetText = "";
				String line;
				while ((line = reader.readLine()) != null) {
					datasetText += line+newl;
				}
				// read the text
				JAXBContext jc = JAXBContext.newInstance("org.melroza.bisb.dataset");
				Unmarshaller unmarshaller = jc.createUnmarshaller();
				ByteArrayInputStream sr = new ByteArrayInputStream(datasetText.getBytes());
				JAXBElement<Dataset> lcontent = (JAXBElement<Dataset>)unmarshaller.unmarshal(secureReader(sr));
				Dataset dtst = lcontent.getValue();
				data.add(dtst);
				dataref.add(href);
				// create the experiments for this dataset
				if (dtst.getData() != null && dtst.getData().getCols() > 0 && dtst.getData().getRow() != null && dtst.getData().getRow().size() > 0) {
					if (dtst.getInterpretation() != null) {
						Interpretation inter = dtst.getInterpretation();
						
						List<IChange> changes = inter.getChange();
						List<IInitial> initials = inter.getInitial();
						if (changes == null) changes = new LinkedList<IChange>();
						if (initials == null) initials = new LinkedList<IInitial>();
						// peculiar set of properties
						List<Integer> peculiar = new LinkedList<Integer>();
						for (IInitial one : initials) {
							peculiar.add(new Integer(one.getCol()));
						}
						for (IChange one : changes) {
							peculiar.add(new Integer(one.getCol()));
						}
						if (peculiar.size() > 0) {
							// if we have changes or initial concentration types, we're doing scans
							// first, you have to find all the vector settings of the variable properties
							List<List<Double>> collection = new LinkedList<List<Double>>();
							if (dtst.getData() != null && dtst.getData().getRow() != null && dtst.getData().getRow().size() > 0) {
								for (Row row: dtst.getData().getRow()) {
									try {
										List<Double> vector = new ArrayList<Double>(peculiar.size());
										// get the peculiar values for this row
										for (Integer index: peculiar) {
											vector.add(row.getElement().get(index).getValue());
										}
										// scan the collection for it
										boolean found = false;
										for (List<Double> there: collection) {
											boolean all = true;
											for (int ii = 0; ii < there.size() && all; ii++) {
												all = all && (there.get(ii).equals(vector.get(ii)));
											}
											if (all) {
												found = true;
												break;
											}
										}
										if (!found) collection.add(vector);
									} catch (Exception ex) {
										// dummy catcher, if we find no value, we skip it
									}
								}
							}
							// now go through the collection
							// use the interpretation in order to interpret the rows which match
							List<Integer> times = new LinkedList<Integer>();
							if (inter.getTime().size() > 0) {
								for (ITime time : inter.getTime()) {
									times.add(new Integer(time.getCol()));
								}
							}
							List<Integer> readouts = new LinkedList<Integer>();
							List<String> ronames = new LinkedList<String>();
							for (IReadout readout : inter.getReadout()) {
								readouts.add(readout.getCol());
								ronames.add(readout.getExpression());
							}
							for (List<Double> xvector: collection) {
								// first case: we have a time series
								if (times.size() > 0) {
									// time series and scans, one experiment each, if we have an initial condition
									// search for the maximum
									List<Double> vector = new LinkedList<Double>();
									List<Row> rows = dtst.getData().getRow();
									for (IChange change : dtst.getInterpretation().getChange()) {
										vector.add(change.getTime());
									}
									for (Row row: rows) {
										boolean included = true;
										// but only if it belongs to the row
										try {
											for (int i = 0; i < peculiar.size() && included; i++) {
												included = included && row.getElement().get(peculiar.get(i)).getValue() == xvector.get(i);
											}
											if (included) {
												for (Integer index: times) {
													vector.add(row.getElement().get(index).getValue());
												}
											}
										} catch (Exception ex) {
											// dummy catcher, if we find no value, we skip it
										}
									}
									if (vector.size() > 0) {
										//sort vector and get the maximum
										Collections.sort(vector);
										Double maxtime = vector.get(vector.size()-1);
										// now we get the GCD for all vectors
										// first we iterate over the set, to get integer vectors
										int multiplier = 1;
										boolean rounded = true;
										for (int offset = 0; offset < vector.size() && rounded; offset++) {
											rounded = rounded && (Math.floor(vector.get(offset) * multiplier) == vector.get(offset) * multiplier);
										}
										while (!rounded) {
											multiplier *= 10;
											rounded = true;
											for (int offset = 0; offset < vector.size() && rounded; offset++) {
												rounded = rounded && (Math.floor(vector.get(offset) * multiplier) == vector.get(offset) * multiplier);
											}
										}
										// second, we get the gcd of that integer set
										List<Integer> scaledTimes = new ArrayList<Integer>(vector.size());
										for (Double d : vector) {
											scaledTimes.add(new Integer((int)Math.floor(d * multiplier)));
										}
										if (scaledTimes != null && scaledTimes.size() > 0) {
											int gcd = scaledTimes.get(0);
											for (int i = 1; i < scaledTimes.size(); i++) {
												gcd = GCD(gcd, scaledTimes.get(i));
											}
											int steps = scaledTimes.get(scaledTimes.size()-1) / gcd;
											// now we have all informations to set up the experiment
											Experiment experiment = new Experiment();
											experiment.setMaxtime(maxtime);
											experiment.setSteps(steps);
											experiment.setDataset(dtst);
											experiment.setScanvector(xvector);
											if (dtst != null && dtst.getInterpretation() != null && dtst.getInterpretation().getInitial() != null) {
												for (IInitial initial : dtst.getInterpretation().getInitial()) {
													experiment.addCondition(initial);
												}
												}
											if (dtst != null && dtst.getInterpretation() != null && dtst.getInterpretation().getChange() != null) {
												for (IChange change : dtst.getInterpretation().getChange()) {
													experiment.addCondition(change);
												}
											}
											if (dtst != null && dtst.getCondition() != null && dtst.getCondition().getInitial() != null) {
												for (Initial initial : dtst.getCondition().getInitial()) {
													experiment.addCondition(initial);
												}
												}
											if (dtst != null && dtst.getCondition() != null && dtst.getCondition().getChange() != null) {
												for (Change change : dtst.getCondition().getChange()) {
													experiment.addCondition(change);
												}
											}
											for (Row row: rows) {
												boolean included = true;
												// but only if it belongs to the row
												try {
													for (int i = 0; i < peculiar.size() && included; i++) {
														included = included && row.getElement().get(peculiar.get(i)).getValue() == xvector.get(i);
													}
													if (included) {
														for (int aa = 0; aa < readouts.size(); aa++) {
															for (int bb = 0; bb < times.size(); bb++) {
																experiment.addReadout(row.getElement().get(times.get(bb)).getValue(), ronames.get(aa),
																		row.getElement().get(readouts.get(aa)).getValue());
															}
														}
													}
												} catch (Exception ex) {
													// dummy catcher, if we find no value, we skip it
												}
											}
											experiment.setHref(href);
											experiments.add(experiment);
										}
									}
								} else if (dtst.getData().getCols() > 0 && dtst.getData().getRow().size() > 0) {
									// steady state - experiments
									Experiment experiment = new Experiment();
									experiment.setMaxtime(0.0);
									experiment.setSteps(0);
									experiment.setDataset(dtst);
									if (dtst != null && dtst.getCondition() != null && dtst.getCondition().getInitial() != null) {
										for (Initial initial : dtst.getCondition().getInitial()) {
											experiment.addCondition(initial);
										}
										}
									if (dtst != null && dtst.getCondition() != null && dtst.getCondition().getChange() != null) {
										for (Change change : dtst.getCondition().getChange()) {
											experiment.addCondition(change);
										}
									}
									for (Row row: dtst.getData().getRow()) {
										boolean included = true;
										// but only if it belongs to the row
										try {
											for (int i = 0; i < peculiar.size() && included; i++) {
												included = included && row.getElement().get(peculiar.get(i)).getValue() == xvector.get(i);
											}
											if (included) {
												for (int aa = 0; aa < readouts.size(); aa++) {
													experiment.addReadout(0.0, ronames.get(aa), row.getElement().get(readouts.get(aa)).getValue());
												}
											}
										} catch (Exception ex) {
											// dummy catcher, if we find no value, we skip it
										}
									}
									experiment.setHref(href);
									experiments.add(experiment);
								}
							}
						} else if (inter.getTime().size() > 0) {
							// build the vector of times
							List<Integer> times = new LinkedList<Integer>();
							List<Integer> readouts = new LinkedList<Integer>();
							List<String> ronames = new LinkedList<String>();
							for (ITime time : inter.getTime()) {
								times.add(new Integer(time.getCol()));
							}
							for (IReadout readout : inter.getReadout()) {
								readouts.add(readout.getCol());
								ronames.add(readout.getExpression());
							}
							// look for the maximum in the times vector 
							List<Double> vector = new LinkedList<Double>();
							List<Row> rows = dtst.getData().getRow();
							for (Row row: rows) {
								for (Integer index: times) {
									vector.add(row.getElement().get(index).getValue());
								}
							}
							if (vector.size() > 0) {
								//sort vector and get the maximum
								Collections.sort(vector);
								Double maxtime = vector.get(vector.size()-1);
								// now we get the GCD for all vectors
								// first we iterate over the set, to get integer vectors
								int multiplier = 1;
								boolean rounded = true;
								for (int offset = 0; offset < vector.size() && rounded; offset++) {
									rounded = rounded && (Math.floor(vector.get(offset) * multiplier) == vector.get(offset) * multiplier);
								}
								while (!rounded) {
									multiplier *= 10;
									rounded = true;
									for (int offset = 0; offset < vector.size() && rounded; offset++) {
										rounded = rounded && (Math.floor(vector.get(offset) * multiplier) == vector.get(offset) * multiplier);
									}
								}
								// second, we get the gcd of that integer set
								List<Integer> scaledTimes = new ArrayList<Integer>(vector.size());
								for (Double d : vector) {
									scaledTimes.add(new Integer((int)Math.floor(d * multiplier)));
								}
								if (scaledTimes != null && scaledTimes.size() > 0) {
									int gcd = scaledTimes.get(0);
									for (int i = 1; i < scaledTimes.size(); i++) {
										gcd = GCD(gcd, scaledTimes.get(i));
									}
									int steps = scaledTimes.get(scaledTimes.size()-1) / gcd;
									// now we have all informations to set up the experiment
									Experiment experiment = new Experiment();
									experiment.setMaxtime(maxtime);
									experiment.setSteps(steps);
									experiment.setDataset(dtst);
									if (dtst != null && dtst.getCondition() != null && dtst.getCondition().getInitial() != null) {
										for (Initial initial : dtst.getCondition().getInitial()) {
											experiment.addCondition(initial);
										}
										}
									if (dtst != null && dtst.getCondition() != null && dtst.getCondition().getChange() != null) {
										for (Change change : dtst.getCondition().getChange()) {
											experiment.addCondition(change);
										}
									}
									for (Row row: rows) {
										for (int aa = 0; aa < readouts.size(); aa++) {
											for (int bb = 0; bb < times.size(); bb++) {
												experiment.addReadout(row.getElement().get(times.get(bb)).getValue(), 
														ronames.get(aa), row.getElement().get(readouts.get(aa)).getValue());
											}
										}
									}
									experiment.setHref(href);
									experiments.add(experiment);
								}
							}
						} else if (dtst.getData().getCols() > 0 && dtst.getData().getRow().size() > 0) {
							// steady state - experiments
							Experiment experiment = new Experiment();
							experiment.setMaxtime(0.0);
							experiment.setSteps(0);
							experiment.setDataset(dtst);
							if (dtst != null && dtst.getCondition() != null && dtst.getCondition().getInitial() != null) {
								for (Initial initial : dtst.getCondition().getInitial()) {
									experiment.addCondition(initial);
								}
								}
							if (dtst != null && dtst.getCondition() != null && dtst.getCondition().getChange() != null) {
								for (Change change : dtst.getCondition().getChange()) {
									experiment.addCondition(change);
								}
							}
							for (Row row: dtst.getData().getRow()) {
								for (IReadout readout : inter.getReadout()) {
									experiment.addReadout(0.0, readout.getExpression(), row.getElement().get(readout.getCol()).getValue());
								}
							}
							experiment.setHref(href);
							experiments.add(experiment);
						}
					}
				}
			}
			if (scheduleSteps == null) scheduleSteps = new Integer(20);
			if (scheduleSteps <= 0) scheduleSteps = 1;
			if (scheduleSteps == 1) {
				this.schedule = new ArrayList<Double>(1);
				this.schedule.add(new Double(1.0));
			} else {
				this.schedule = new ArrayList<Double>(scheduleSteps);
				double N = scheduleSteps - 1;
				for (int tindex = 0; tindex < scheduleSteps; tindex++) {
					schedule.add(new Double(Math.pow((N - tindex) / N, 4)));
				}
			}
			priors = content.getValue().getPrior();
			// the window length is half of each chain's share of the sample, at least 1000
			depth = posteriorSampleSize / (2*numberOfChains);
			if (depth < 1000) depth = 1000;
		} catch(Exception ex) {
			ex.printStackTrace(System.err);
		}
		this.updateCharts();
	}
	
	
	/**
	 * Proposal distribution, selects a new solution, given the current values for the parameters.
	 * For each chain one randomly chosen temperature level takes a Gaussian random walk step on the
	 * log scale, correlated through the Cholesky factors in @c factors and scaled by @c stepSize;
	 * all other levels keep their current values.
	 * @return The new parameter value set
	 */
	private List<List<List<Double>>> proposal() {
		List<List<List<Double>>> val = new ArrayList<List<List<Double>>>(numberOfChains);
		for (int chain = 0; chain < numberOfChains; chain++) {  // this initialises a value vector for each separate chain, starting with the current sample set
			List<List<Double>> element = new ArrayList<List<Double>>(scheduleSteps);
			// select one of the tempered posteriors
			int special = (int)Math.floor(Math.random()*scheduleSteps); // we only jump for this one
			for (int tindex = 0; tindex < scheduleSteps; tindex++) {
				List<Double> vector = new ArrayList<Double>(npar);  // this initialises another vector for each element which gets appended per replica
				if (tindex != special) {
					// simply copy
					for (int parameter = 0; parameter < npar; parameter++) {
						vector.add(topValues.get(chain).get(tindex).get(parameter));
					}
				} else { // jump only for the special one
					if (npar > 1) {
						// build a vector of parameter jumps in one biig array
						double [][] g = new double[npar][1];
						// generate a sequence of i.i.d. Gaussian distributed random numbers to be used as the base for the Walk Matrix
						for (int parameter = 0; parameter < npar; parameter++) {
							// Each component is N(0, stepSize^2). Multiplied by the lower Cholesky
							// factor, the jump has covariance stepSize^2 times the fitted
							// log-scale covariance, or the identity until the first refit.
							g[parameter][0] = Stats.sampleGaussian(0.0, stepSize.get(chain).get(tindex));
						}
						Matrix L = factors.get(chain).get(tindex);
						Matrix x = new Matrix(g);
						Matrix v = L.times(x);
						for (int parameter = 0; parameter < npar; parameter++) {
							// The step is taken on log x, so a positive value stays positive.
							// Example: x = 2 with a jump of 0.1 becomes 2 * e^0.1, about 2.21.
							vector.add(Math.exp(Math.log(topValues.get(chain).get(tindex).get(parameter)) + v.get(parameter, 0)));
						}
					} else {
						// same, but simpler
						for (int parameter = 0; parameter < npar; parameter++) {
							vector.add(Math.exp(Math.log(topValues.get(chain).get(tindex).get(parameter)) + Stats.sampleGaussian(0.0, stepSize.get(chain).get(tindex))));
						}
					}
					// counter tracks the moves proposed per level for the start of the convergence
					// test. The cap at 1.1 * depth (1833 for depth 1666) still exceeds depth,
					// which is all that test needs, and stops further growth.
					if (counter[chain][tindex] < 1.1 * depth) counter[chain][tindex]++;  // cap at 1.1*depth
				}
				for (int par = 0; par < npar; par++) {
					// Non-finite results become 1.0 and negative ones are mirrored, so logPrior
					// and the next log step receive a finite, non-negative value.
					if (vector.get(par).isInfinite()) vector.set(par,  1.0);
					if (vector.get(par).isNaN()) vector.set(par,  1.0);					
					if (vector.get(par) < 0) vector.set(par, -vector.get(par)); // and reflect
				}
				element.add(vector);
			}
			val.add(element);
		}
		return val;
	}

	/**
	 * Proposal distribution, selects a swap of the states of two temperature levels, mostly neighbours.
	 * @return The new parameter value set
	 */
	private List<List<List<Double>>> exchange() {
		List<List<List<Double>>> val = new ArrayList<List<List<Double>>>(numberOfChains);
		int I, J;
		for (int chain = 0; chain < numberOfChains; chain++) {  // this initialises a value vector for each separate chain, starting with the current sample set
			List<List<Double>> element = new ArrayList<List<Double>>(scheduleSteps);
			double random = Math.random();
			// 90 per cent of proposals swap a level with a neighbour; the rest swap two arbitrary
			// distinct levels.
			if (random < 0.9) { // 90 per cent of the time, simply swap neighbours
				random = Math.random();
				I = (int)Math.floor(random*scheduleSteps);
				// clamp to the last level
				if (I == scheduleSteps) I = scheduleSteps - 1;
				J = 0;
				if (I > 0 && I < scheduleSteps - 1) {
					double chance = Math.random();
					if (chance < 0.5) {
						J = I - 1;
					} else {
						J = I + 1;
					}
				} else if (I == 0) {
					// swap with neighbour
					if (scheduleSteps > 1) {
						J = 1;
					} else {
						J = 0;
					}
				} else if (I == scheduleSteps - 1){
					J = I - 1;
				} 
			} else {
				// perform a "global" exchange
				if (scheduleSteps > 3) {
					// we need two i.i.d. random numbers for I and J  which are different
					do {
						random = Math.random();
						I = (int)Math.floor(random*scheduleSteps);
						if (I == scheduleSteps) I = scheduleSteps - 1;
						random = Math.random();
						J = (int)Math.floor(random*scheduleSteps);
						if (J == scheduleSteps) J = scheduleSteps - 1;
					} while (I == J);
				} else {
					// the whole thing has lost its charm, just use the first and last position, no need to be smart about it
					I = 0;
					J = scheduleSteps - 1;
				}
			}
			for (int tindex = 0; tindex < scheduleSteps; tindex++) {
				// add the tindex-th position as obtained swapped vector
				if (tindex == I) {  // obtain vector from position J
					List<Double> vector = new ArrayList<Double>(npar);
					for (int parameter = 0; parameter < npar; parameter++) {
						vector.add(new Double(topValues.get(chain).get(J).get(parameter)));
					}
					element.add(vector);
				} else if (tindex == J) {  // obtain vector from position I
					List<Double> vector = new ArrayList<Double>(npar);
					for (int parameter = 0; parameter < npar; parameter++) {
						vector.add(new Double(topValues.get(chain).get(I).get(parameter)));
					}
					element.add(vector);
				} else { 
					// get the vector unchanged
					List<Double> vector = new ArrayList<Double>(npar);  // this initialises another vector for each element which gets appended per replica
					for (int parameter = 0; parameter < npar; parameter++) {
						vector.add(new Double(topValues.get(chain).get(tindex).get(parameter)));
					}
					element.add(vector);
				}
			}
			val.add(element);
		}
		return val;
	}
	
	/** 
	 * Auxiliary function that scans the current project resource set.
	 * @param res The resource to be scanned, typically this is the project
	 * @param path The project relative path of the component to be found encoded as portable string.
	 * @return An handle to a corresponding file, or null, if there is no such file.
	 */	
	private IFile findMember(IResource res, String path) {
		try {
			if (res instanceof IFile) {
				IFile file = (IFile)res;
				// Matches on the project-relative portable path. The search is depth first and
				// returns the first match; errors while listing members give null.
				if (file.getProjectRelativePath().toPortableString().equals(path))
					return file;
				else
					return null;
			} else if (res instanceof IProject) {
				IProject prj = (IProject)res;
				IResource[] children = prj.members();
				for (IResource newres : children) {
					IFile tmp = findMember(newres, path);
					if (tmp != null) return tmp;
				}
				return null;
			} else if (res instanceof IFolder) {
				IFolder folder = (IFolder)res;
				IResource[] children = folder.members();
				for (IResource newres : children) {
					IFile tmp = findMember(newres, path);
					if (tmp != null) return tmp;
				}
				return null;
			} else 
				return null;
		} catch(Exception ex) {
			return null;
		}
	}
	
	/**
	 * Returns an array corresponding positionally to a log prior density for every parameter vector 
	 * of the array.
	 * @param parameters The (proposed) parameter values for which the log prior needs to be calculated.
	 * @return an array of log prior densities in the order of the parameter set. 
	 */
	private List<List<Double>> logPrior(List<List<List<Double>>> parameters) {
		List<List<Double>> results = new ArrayList<List<Double>>(numberOfChains);
		for (int chain = 0; chain  < numberOfChains; chain++) {
			List<Double> thisresult = new ArrayList<Double>(scheduleSteps);
			for (int tindex = 0; tindex < scheduleSteps; tindex++) {
				// The prior is product of univariate priors
				Double result = 0.0;
				for (int i=0; i<npar; i++) {
					Prior currentPrior = priors.get(priorIndeces.get(i));
					// Only inferred priors are visited, so point priors (distribution 0) never
					// reach this sum. A zero density gives log 0 = -infinity, which the sampler
					// treats as an invalid proposal.
					if (currentPrior.getDistribution() == 1) { 
						// Uniform priors need the value strictly inside (A, B); the negated
						// comparisons also reject NaN. A value outside gives -infinity and skips
						// the remaining parameters.
						if (!(parameters.get(chain).get(tindex).get(i) > currentPrior.getA()) || !(parameters.get(chain).get(tindex).get(i) < currentPrior.getB())) {
							result = Double.NEGATIVE_INFINITY;
							break;
						}
						result += Math.log(1/(currentPrior.getB()-currentPrior.getA()));
					} else if (currentPrior.getDistribution() == 2) { 
						result += Math.log(Stats.truncatedGaussianPDF(currentPrior.getA(), currentPrior.getB(), parameters.get(chain).get(tindex).get(i)));
					} else if (currentPrior.getDistribution() == 3) { 
						result += Math.log(Stats.gammaPDF(currentPrior.getA(), currentPrior.getB(), parameters.get(chain).get(tindex).get(i)));
					} else if (currentPrior.getDistribution() == 4) { 
						result+= Math.log(Stats.logNormalPDF(currentPrior.getA(), currentPrior.getB(), parameters.get(chain).get(tindex).get(i)));
					} else if (currentPrior.getDistribution() == 5) { 
						result += Math.log(Stats.invgammaPDF(currentPrior.getA(), currentPrior.getB(), parameters.get(chain).get(tindex).get(i)));
					}
				}
				thisresult.add(result);
			}
			results.add(thisresult);
		}
		return results;
	}
	
	/**
	 * Returns an array corresponding positionally to a likelihood value for every parameter vector 
	 * of the array.
	 * @param parameters The (proposed) parameter values for which the log-likelihood needs to be calculated.
	 * @return an array of log-likelihoods in the order of the parameter set. 
	 */
	private List<List<Double>> logLikelihood(List<List<List<Double>>> parameters, IProgressMonitor monitor) {
		// calculate the log-likelihood only for those vectors in @c parameters which are different from the current @c topValues
		// build the result array
		List<List<Double>> results = new ArrayList<List<Double>>(numberOfChains);
		for (int chain = 0; chain < numberOfChains; chain++) {  // one array per chain
			List<Double> intermediate  = new ArrayList<Double>(scheduleSteps);
			for (int tindex = 0; tindex < scheduleSteps; tindex++) {
				// copy the likelihood from the previous top if nothing changed, else substitute with a pending result
				if (topLikelihood == null || topLikelihood.size() == 0 || topLikelihood.get(chain) == null || topLikelihood.get(chain).size() == 0 
						|| topLikelihood.get(chain).get(tindex) == null) {
					// Results start as the current tempered log-likelihoods, so unchanged levels
					// are not recomputed. A missing entry starts at 0, and the same null or empty
					// test below marks it as changed, so it is then computed.
					intermediate.add(new Double(0.0));
				} else {
					intermediate.add(new Double(topLikelihood.get(chain).get(tindex)));
				}
			}
			results.add(intermediate);
		}
		List<MyJob> jobs = new LinkedList<MyJob>();
		for (int chain = 0; chain < numberOfChains; chain++) {
			for (int tindex = 0; tindex < scheduleSteps; tindex++) {
				// test for change
				boolean same = !(topLikelihood == null || topLikelihood.size() == 0 || topLikelihood.get(chain) == null || topLikelihood.get(chain).size() == 0 
						|| topLikelihood.get(chain).get(tindex) == null);
				for (int par = 0; par < npar && same; par++) {
					same = same && topValues.get(chain).get(tindex).get(par).equals(parameters.get(chain).get(tindex).get(par));
				}
				if (!same) {
					// we must calculate how well the model fits all datapoints for all experiments
					results.get(chain).set(tindex, new Double(0.0));
					/*
					 * The noise term is an unknown parameter which must be derived from the 
					 * model parameters by looking up the noise type, searching in data for the same
					 * noise type and getting the parameter from the parameters array, if available.
					 * Otherwise a fixed noise prior is used, and failing that a default value.
					 */
					for (int ex = 0; ex < experiments.size(); ex++) {
						Experiment experiment = experiments.get(ex);
						double noise = -1.0;
						// With merged noise, a type 3 prior supplies the noise for datasets with
						// NORMAL noise and type 4 for LOGNORMAL, whatever its reference. An
						// inferred value is preferred to the A value of any such prior.
						if (content.getValue().isMergenoise()) {
							for (int i  = 0; i < npar; i++) {
								Prior currentPrior = priors.get(priorIndeces.get(i));
								if (currentPrior.getType() == 3 && experiment.getDataset().getNoise().equals(NoiseType.NORMAL)) {
									noise = parameters.get(chain).get(tindex).get(i);
									break;  // skip rest
								} else if (currentPrior.getType() == 4 && experiment.getDataset().getNoise().equals(NoiseType.LOGNORMAL)) {
									noise = parameters.get(chain).get(tindex).get(i);
									break;  // skip rest
								} 
							}
							if (noise <= 0.0) {
								// look for statically fixed noise
								for (Prior prior: content.getValue().getPrior()) {
									if (prior.getType() == 3 && experiment.getDataset().getNoise().equals(NoiseType.NORMAL)) {
										noise = prior.getA();
										break;
									} else if (prior.getType() == 4 && experiment.getDataset().getNoise().equals(NoiseType.LOGNORMAL)) {
										noise = prior.getA();
										break;
									}
								}
							}
						} else {
							// obtain the sigma parameter
							for (int i  = 0; i < npar; i++) {
								Prior currentPrior = priors.get(priorIndeces.get(i));
								if ((currentPrior.getType() == 3 || currentPrior.getType() == 4) && currentPrior.getHref().equals(experiment.getHref())) {
									noise = parameters.get(chain).get(tindex).get(i);
									break;
								} 
							}
							if (noise <= 0.0) {
								// look for statically fixed noise
								for (Prior prior: content.getValue().getPrior()) {
									if ((prior.getType() == 3 || prior.getType() == 4) && prior.getHref().equals(experiment.getHref())) {
										noise = prior.getA();
									}
								}
							}
						}
						// A noise that is still not positive falls back to 100.
						if (noise <= 0.0) noise = 100.0; // a high, but not taxing standard noise value
						// The noise is stored on the experiment object, which is shared by all
						// chains and levels. It is overwritten for each changed level. MyJob
						// copies it in its constructor, so the jobs for this level must be created
						// right after this loop, before the next level sets a new value.
						experiment.setNoise(noise);
					}
					// one job per model and experiment
					for (int model=0; model < content.getValue().getModel().size(); model++) {
						for (Experiment experiment: experiments) {
							jobs.add(new MyJob(experiment, chain, tindex, model, parameters, monitor));
						}
					}
				}
			}
		}
		List<Future<MyPair>> expectations = new LinkedList<Future<MyPair>>(); // we will only need the future, indeed we can forget about the containing structure
		for (MyJob job : jobs) {
			try {
				expectations.add(org.melroza.bisb.Activator.getDefault().getQueue().submit(job));
			} catch (Exception ex) {
				expectations.add(CompletableFuture.failedFuture(ex)); // fails below as a job that threw
			}
		}
		Iterator<MyJob> submitted = jobs.iterator();
		for (Future<MyPair> F : expectations) {
			MyJob job = submitted.next();
			try {
				MyPair res = F.get();
				List<Double> thisChain = results.get(res.chain);
				// Each result is added to the chain and level slot it was computed for, so jobs
				// may finish in any order.
				thisChain.set(res.temperature, thisChain.get(res.temperature)+res.result);
			} catch (Exception ex) {
				// A failed job gives its level -infinity, as an unsolvable model does, so the
				// proposal is rejected and not taken for a perfect fit.
				results.get(job.chain).set(job.temperature, Double.NEGATIVE_INFINITY);
			}
		}
		return results;
	}
	
	/**
	 * Calculates the Gelman and Rubin convergence criterion and tests for convergence.
	 */
	private boolean convergence() {
		List<List<Double>> totalRhat = new ArrayList<List<Double>>(1);
		for (int tindex = 0; tindex < 1; tindex++) {  // while the sampler is in principle multitemperature, the convergence test is performed only for the BASE temperature, i.e. @p tindex = 0; 
			// once per parameter
			// first we get the parameter means
			List<Double> Rhat = new ArrayList<Double>(npar);
			for (int p = 0; p < npar; p++) {
				double[] psij = new double[numberOfChains];  // this array holds the per chain averages
				for (int j=0; j < numberOfChains; j++) {
					// average over the depth
					psij[j] = 0.0;
					for (int i = 0; i < depth; i++) {
						psij[j] += 1.0/depth*window.get(j).get(tindex).get(i).get(p);
					}
				}
				double psi = 0.0;
				for (int j=0; j < numberOfChains; j++) {
					psi += 1.0/numberOfChains*psij[j];
				}
				double B = 0.0;
				double W = 0.0;
				for (int j=0; j < numberOfChains; j++) {
					// Gelman-Rubin with m chains of n = depth draws: B = n/(m-1) * sum (mean_j -
					// mean)^2, and W is the mean of the within-chain variances. V = (n-1)/n W +
					// B/n and R = sqrt(V/W). Example: n = 1000, W = 1, B = 200 gives V = 0.999 +
					// 0.2 = 1.199 and R about 1.095, below the default threshold 1.21.
					B += depth/(numberOfChains-1.0) * ( (psij[j] - psi) * (psij[j] - psi) );
					double sj = 0.0;
					for (int i = 0; i < depth; i++) {
						double psiij = window.get(j).get(tindex).get(i).get(p);
						sj += 1.0/(depth-1.0) * ( (psiij - psij[j]) * (psiij - psij[j]));
					}
					W += 1.0/numberOfChains * sj;
				}
				double n = depth;
				double var = (n-1.0)/n * W + 1.0/n * B;
				// If a parameter's windows hold one constant value, W is 0 and R is NaN. NaN <
				// threshold is false, so the run is not counted as converged.
				double R = Math.sqrt(var/W);
				Rhat.add(R);
			}
			totalRhat.add(Rhat);
		}
		// append the vector of values to the log, possible removing the first one
		if (rLog.size() > 20) rLog.remove(0);
		rLog.add(totalRhat);
		// calculate the convergence criterion on the basis of the threshold value
		boolean converged = true;  // first, start from a clean slate of convergence
		for (int tindex = 0; tindex < 1 && converged; tindex++) {
			for (int p = 0; p < npar && converged; p++) {
				converged = converged && (totalRhat.get(tindex).get(p) < convergenceThreshold);
			}
		}
		return converged;
	}
	
	/** 
	 * Performs the burn in (and convergence diagnosis) phase of MCMC sampling. It is not supposed to be
	 * used outside of @c run. This method returns @c true when the burn-in has finished and @c false
	 * when it was cancelled or interrupted.
	 */
	private boolean burnIn(IProgressMonitor monitor) {
		boolean converged = false;  // the stopping criterion
		if (!sampling) {
			percent = 0;
			total = 0;
			letthegamebegin = false;
		} else {
			// On a resumed burn-in the restored progress units are reported to the monitor again.
			monitor.worked(percent);  // in case we are recovering from an execution abort
		}
		int[] hitcounter = new int[numberOfChains];
		for (int i = 0; i < numberOfChains; i++) hitcounter[i] = 0;
		int[][] failures = new int[numberOfChains][scheduleSteps];
		// just to be sure, reset them before going into the multiverse
		for (int i = 0; i < numberOfChains; i++)
			for (int j = 0; j < scheduleSteps; j++)
				failures[i][j] = 0;
		// Set before the loop, so a state saved from now on is written with status '1'.
		sampling = true;  // we are now in sampling mode
		while (!converged) {
			if (monitor.isCanceled()) 
				return false;
			// get a new value to test using a simple Gaussian proposal distribution
			List<List<List<Double>>> newValues = proposal();
			// get the prior
			List<List<Double>> newPrior = logPrior(newValues);
			// check if the prior is defined for all peoposed parameter valueys
			boolean useless = false;
			for (int chain = 0; chain < numberOfChains && !useless; chain++) {
				for (int tindex = 0; tindex < scheduleSteps && !useless; tindex++) {
					useless = newPrior.get(chain).get(tindex).equals(Double.NEGATIVE_INFINITY);
				}
			}
			// A -infinity prior at any single level discards the whole proposal for all chains,
			// and total does not advance.
			if (useless) continue;
			// get the likelihood, according to our SBML and data models
			// NB: the likelihood also contains the temperate treatment, as this is the most convenient place to include it
			List<List<Double>> newLikelihood = logLikelihood(newValues, monitor);
			if (newLikelihood == null) continue;
			try {
				semaphore.acquire();
				try {
					total += 1;
					for (int chain=0; chain < numberOfChains; chain++) {
						// reappy the acceptance criterion, chain-wise
						for (int tindex=0; tindex < scheduleSteps; tindex++) {
							// copy-paste test for change
							boolean same = !(topLikelihood == null || topLikelihood.size() == 0 || topLikelihood.get(chain) == null || topLikelihood.get(chain).size() == 0 
									|| topLikelihood.get(chain).get(tindex) == null);
							for (int par = 0; par < npar && same; par++) {
								same = same && topValues.get(chain).get(tindex).get(par).equals(newValues.get(chain).get(tindex).get(par));
							}
							if (!same) {
								// proposal moves one level per chain, so this branch runs for at most
								// one level per chain in each iteration. Levels that did not move are
								// not counted and do not enter the window.
								local.get(chain).set(tindex, local.get(chain).get(tindex) + 1); // again, we cycle here only through proposed changes
								if (failures[chain][tindex] > 0 && newLikelihood.get(chain).get(tindex) > Double.NEGATIVE_INFINITY) {
									failures[chain][tindex] = 0;
								} else if (failures[chain][tindex] > 10) {  // give the sampler a second chance after a constant failure inside a temperature
									failures[chain][tindex] = 0;
									List<Double> state = new ArrayList<Double>(npar);
									// take a new sample
									for (int parameter = 0; parameter < npar; parameter++) {
										Prior currentPrior = priors.get(priorIndeces.get(parameter));
										state.add(Stats.samplePrior(currentPrior.getDistribution(), currentPrior.getA(), currentPrior.getB()));
									}
									topValues.get(chain).set(tindex, state);
									localAccepted.get(chain).set(tindex, localAccepted.get(chain).get(tindex) + 1);
									// and recalculate likelihood and prior of the new state (a cleared likelihood is computed);
									// the proposal's values stay for the other chains
									topLikelihood.get(chain).set(tindex, null);
									topLikelihood.get(chain).set(tindex, new Double(logLikelihood(topValues, monitor).get(chain).get(tindex)));
									topPrior.get(chain).set(tindex, new Double(logPrior(topValues).get(chain).get(tindex)));
								} else {
									if (newLikelihood.get(chain).get(tindex) > Double.NEGATIVE_INFINITY) {
										// as usual, get log-ratio and compare
										double logr = newLikelihood.get(chain).get(tindex) + newPrior.get(chain).get(tindex) - topLikelihood.get(chain).get(tindex) - topPrior.get(chain).get(tindex);
										// Jacobian of the random walk on the log scale
										for (int par = 0; par < npar; par++) {
											logr += Math.log(newValues.get(chain).get(tindex).get(par));
											logr -= Math.log(topValues.get(chain).get(tindex).get(par));
										}
										// Capping at 0 turns the ratio into min(1, r) in log form.
										// Acceptance needs log u <= that value, which always holds
										// when logr >= 0.
										double prob = (logr >= 0) ? 0.0 : logr;
										if (Math.log(Math.random()) <= prob) {
											// accept
											localAccepted.get(chain).set(tindex, localAccepted.get(chain).get(tindex) + 1);
											topLikelihood.get(chain).set(tindex, new Double(newLikelihood.get(chain).get(tindex)));
											topPrior.get(chain).set(tindex, new Double(newPrior.get(chain).get(tindex)));
											topValues.get(chain).set(tindex,  new ArrayList<Double>(newValues.get(chain).get(tindex)));
										}
									} else {
										failures[chain][tindex] += 1;
									}
								}
								// expand the browsing window
								window.get(chain).get(tindex).remove(0);
								window.get(chain).get(tindex).add(new ArrayList<Double>(topValues.get(chain).get(tindex)));
							}
							int sumloc = 0, sumacc = 0;
							for (int temp = 0; temp < scheduleSteps; temp++) {
								sumloc += local.get(chain).get(temp);
								sumacc += localAccepted.get(chain).get(temp);
							}
							// Adaptation fires once this chain's counts reach 300 per level. The
							// counts restart at 1 per level, so with 20 levels the sum starts at 20
							// and reaches the threshold 6000 after 5980 proposals.
							if (sumloc >= 300 * scheduleSteps) {
								if (npar > 1) {
									// hitcounter runs from 0 to 4 between refits, so the covariance is
									// re-estimated on every fifth adaptation, and only when there is
									// more than one parameter.
									if (hitcounter[chain] == 4) {
										hitcounter[chain] = 0;
										for (int temp = 0; temp < scheduleSteps; temp++) {
											// re-do factorisation
											double [][] matrix = new double[npar][npar];
											// compute the properly defined covariance matrix
											for (int i = 0; i < npar; i++) {
												for (int j  = 0; j < i; j++) {
													matrix[i][j] = matrix[j][i];
												}
												for (int j = i; j < npar; j++) {
													double [] X1 = new double[depth];
													double [] X2 = new double[depth];
													for (int off=0; off<depth; off++) {
														X1[off] = Math.log(window.get(chain).get(temp).get(off).get(i));
														X2[off] = Math.log(window.get(chain).get(temp).get(off).get(j));
													}
													// Covariance of the log values, since proposals step
													// on the log scale. 1e-6 is added to every
													// upper-triangle entry, including the diagonal. The
													// lower triangle is copied from rows already filled,
													// so the matrix stays symmetric.
													matrix[i][j] = Stats.cov(X1, X2)+0.000001;
												}
											}
											Matrix M = new Matrix(matrix);
											// Cholesky needs a positive definite matrix, so a
											// non-positive determinant keeps the previous factor for
											// that level. The factor L satisfies L L^T = M, so L times
											// i.i.d. Gaussians has a covariance proportional to M.
											if (M.det() > 0) {
												factors.get(chain).set(temp, new CholeskyDecomposition(M).getL());
											}
										}
									} else {
										hitcounter[chain]++;
									}
								}
								for (int temp = 0; temp < scheduleSteps; temp++) {
									Double ratio = (double)localAccepted.get(chain).get(temp) / (double)local.get(chain).get(temp);
									// Step sizes grow by 15 per cent above 40 per cent acceptance and
									// shrink by 10 per cent below 25 per cent. The counts start at 1,
									// so a level with no acceptance in 299 proposals reads 1/300, and
									// the ratio never divides by zero.
									if (ratio > 0.4) {
										stepSize.get(chain).set(temp, stepSize.get(chain).get(temp) * 1.15);
									} else if (ratio < 0.25) {  // low acceptance rate
										stepSize.get(chain).set(temp, stepSize.get(chain).get(temp) * 0.9);
									}
								}
								// Keeps at most 21 entries: the oldest is dropped once there are more
								// than 20, then the new one is added.
								if (acceptanceHistory.get(chain).size() > 20) acceptanceHistory.get(chain).remove(0);
								acceptanceHistory.get(chain).add((double)sumacc/(double)sumloc);
								// don't forget to reset
								for (int temp = 0; temp < scheduleSteps; temp++) {
									// Resetting to 1 rather than 0 keeps the per-level ratio defined
									// for the next round.
									local.get(chain).set(temp, new Integer(1));
									localAccepted.get(chain).set(temp, new Integer(1));
								}
							}
						}
					}
					// possibly exchange levels with uniform probability
					// this is performed unconditionally on the acceptance criterion
					if (total > 320 * scheduleSteps) {
						newValues = exchange();
						// see above
						newPrior = logPrior(newValues);
						// check if the prior is defined for all peoposed parameter valueys
						useless = false;
						for (int chain = 0; chain < numberOfChains && !useless; chain++) {
							for (int tindex = 0; tindex < scheduleSteps && !useless; tindex++) {
								useless = newPrior.get(chain).get(tindex).equals(Double.NEGATIVE_INFINITY);
							}
						}
						if (!useless) {
							newLikelihood = logLikelihood(newValues, monitor);
							if (newLikelihood != null) {
								for (int chain = 0; chain < numberOfChains; chain++) {
									// Sums new minus old over all levels, but only the two swapped
									// levels differ. Their prior terms cancel. With untempered
									// log-likelihoods l and inverse temperatures b the sum is (b_I -
									// b_J)(l_J - l_I). Example: b_I = 1, b_J = 0.5, l_I = -10, l_J =
									// -4 gives 0.5 * 6 = 3, so the swap is always accepted.
									double logr = 0.0;
									for (int tindex = 0; tindex < scheduleSteps; tindex++) {
										logr += newLikelihood.get(chain).get(tindex) + newPrior.get(chain).get(tindex) - topLikelihood.get(chain).get(tindex) - topPrior.get(chain).get(tindex);
									}
									double prob = (logr >= 0) ? 0.0 : logr;
									if (Math.log(Math.random()) <= prob) {
										// possible swap
										for (int tindex = 0; tindex < scheduleSteps; tindex++) {
											topLikelihood.get(chain).set(tindex, new Double(newLikelihood.get(chain).get(tindex)));
											topPrior.get(chain).set(tindex, new Double(newPrior.get(chain).get(tindex)));
											topValues.get(chain).set(tindex,  new ArrayList<Double>(newValues.get(chain).get(tindex)));
										}
									}
								}
							}
						}
					}
					if (total < 20*posteriorSampleSize) {
						// Progress units: the first 20 * posteriorSampleSize steps report one unit per
						// 20 steps, reaching posteriorSampleSize units. After that the figure
						// approaches 2 * posteriorSampleSize geometrically. Example with
						// posteriorSampleSize 10000: step 200000 gives 10000 units, and step 200010
						// gives 10000 + floor(10000 * (1 - e^-1)) = 16321.
						int newpercent = (int)Math.floor(total / 20.0);
						if (newpercent > percent) {
							monitor.worked(newpercent - percent);
							percent = newpercent;
						}
					} else {
						int newpercent = posteriorSampleSize + (int) Math.floor(posteriorSampleSize * (1.0 - Math.exp(-0.1*(total - 20*posteriorSampleSize))));
						if (newpercent > percent) {
							monitor.worked(newpercent - percent);
							percent = newpercent;
						}
					}
					if (convergence) {
						// This is checked only at multiples of 300 * scheduleSteps, and only until it
						// first becomes true. Every chain and level must by then have had more than
						// depth moves proposed, roughly one window length.
						if ((total % (300 * scheduleSteps) == 0) && !letthegamebegin) {
							letthegamebegin = true;
							for (int chain = 0; chain < numberOfChains && letthegamebegin; chain++) {
								for (int tindex = 0; tindex < scheduleSteps && letthegamebegin; tindex++) {
									letthegamebegin = letthegamebegin && (counter[chain][tindex] > depth);
								}
							}
						}
						// Once started, R-hat is computed every depth * scheduleSteps / 10 steps. With
						// depth 1666 and 20 levels that is every 3332 steps. depth is at least 1000,
						// so the modulus is never zero.
						if (letthegamebegin && (total % (depth * scheduleSteps / 10)) == 0)
							converged = convergence();
					} else {
						// run at least the specified minimum number of iterations
						if (total >= burninlimit)
							converged = true;
					}
				} finally {
					// released even when the update fails, so snapshots and restores do not wait forever
					semaphore.release();
				}
				// update the heads-up display
				if (HUD != null && !HUD.isDisposed()) {
					// Widgets may only be touched on the SWT UI thread, so the update is queued
					// with asyncExec and the sampler does not wait for it.
					HUD.getDisplay().asyncExec(new Runnable() {public void run() {
						if (HUD.isDisposed()) return; // the results page may have been rebuilt meanwhile
						Rectangle oldBounds = HUD.getBounds();
						stepIndicator.setText((new StringBuilder()).append(total).toString());
						HUD.pack();
						HUD.setBounds(oldBounds);
					}});
				}
				if ((total % refreshRate) == 0) {
					// refreshRate is at least 1, because setParameter replaces non-positive
					// values, so this modulus is defined.
					System.gc();
					updateCharts();
				}
			} catch (InterruptedException ex) {
				return false;
			}
		}
		// Tops the burn-in share up to 2 * posteriorSampleSize units. Together with the 99 setup
		// units, posteriorSampleSize units from the main sample and the final 1, this fills the
		// total announced to the monitor.
		if (percent < 2 * posteriorSampleSize) {
			monitor.worked(2 * posteriorSampleSize - percent);
			percent = 2 * posteriorSampleSize;
		}
		return true;
	}
	
	/**
	 * Performs the main sample once the burn-in has finished, collecting the base temperature
	 * states and the marginal likelihood estimate.
	 */
	private void sample(IProgressMonitor monitor) {
		// On resume, the sample, marginal, added and total all come from the saved state, and
		// progress is reported again.
		if (!inPost) {  // we are not restrting execution in the main sample
			total = 0;
			added = 0;
			this.sample = new LinkedList<List<Double>>();
			this.marginal = new Double(0.0);
		} else {
			monitor.worked(percent);
		}
		int[][] failures = new int[numberOfChains][scheduleSteps];
		for (int i = 0; i < numberOfChains; i++)
			for (int j = 0; j < scheduleSteps; j++)
				failures[i][j] = 0;
		// Set before the loop, so a state saved from now on is written with status '2', including
		// the partial sample.
		sampling = false;
		inPost = true;
		// the sampler is continuing from its last position
		// select only the lowest temperature replica for the sample
		while (added < posteriorSampleSize) {
			if (monitor.isCanceled()) 
				return;
			// get a new value to test using a simple Gaussian proposal distribution
			List<List<List<Double>>> newValues = proposal();
			// get the prior
			List<List<Double>> newPrior = logPrior(newValues);
			// check if the prior is defined for all peoposed parameter valueys
			boolean useless = false;
			for (int chain = 0; chain < numberOfChains && !useless; chain++) {
				for (int tindex = 0; tindex < scheduleSteps && !useless; tindex++) {
					useless = newPrior.get(chain).get(tindex).equals(Double.NEGATIVE_INFINITY);
				}
			}
			if (useless) continue;
			// get the likelihood, according to our SBML and data models
			// NB: the likelihood also contains the temperate treatment, as this is the most convenient place to include it
			List<List<Double>> newLikelihood = logLikelihood(newValues, monitor);
			if (newLikelihood == null) continue;
			try {
				semaphore.acquire();
				total += 1;
				for (int chain=0; chain < numberOfChains; chain++) {
					// reappy the acceptance criterion, chain-wise
					for (int tindex=0; tindex < scheduleSteps; tindex++) {
						// copy-paste test for change
						boolean same = !(topLikelihood == null || topLikelihood.size() == 0 || topLikelihood.get(chain) == null || topLikelihood.get(chain).size() == 0 
								|| topLikelihood.get(chain).get(tindex) == null);
						for (int par = 0; par < npar && same; par++) {
							same = same && topValues.get(chain).get(tindex).get(par).equals(newValues.get(chain).get(tindex).get(par));
						}
						if (!same) {
							local.get(chain).set(tindex, local.get(chain).get(tindex) + 1); // again, we cycle here only through proposed changes
							if (failures[chain][tindex] > 0 && newLikelihood.get(chain).get(tindex) > Double.NEGATIVE_INFINITY) {
								failures[chain][tindex] = 0;
							} else if (failures[chain][tindex] > 10) {  // give the sampler a second chance after a constant failure inside a temperature
								failures[chain][tindex] = 0;
								List<Double> state = new ArrayList<Double>(npar);
								// take a new sample
								for (int parameter = 0; parameter < npar; parameter++) {
									Prior currentPrior = priors.get(priorIndeces.get(parameter));
									state.add(Stats.samplePrior(currentPrior.getDistribution(), currentPrior.getA(), currentPrior.getB()));
								}
								topValues.get(chain).set(tindex, state);
								localAccepted.get(chain).set(tindex, localAccepted.get(chain).get(tindex) + 1);
								// and recalculate likelihood and prior of the new state (a cleared likelihood is computed);
								// the proposal's values stay for the other chains
								topLikelihood.get(chain).set(tindex, null);
								topLikelihood.get(chain).set(tindex, new Double(logLikelihood(topValues, monitor).get(chain).get(tindex)));
								topPrior.get(chain).set(tindex, new Double(logPrior(topValues).get(chain).get(tindex)));
							} else {
								if (newLikelihood.get(chain).get(tindex) > Double.NEGATIVE_INFINITY) {
									// as usual, get log-ratio and compare
									double logr = newLikelihood.get(chain).get(tindex) + newPrior.get(chain).get(tindex) - topLikelihood.get(chain).get(tindex) - topPrior.get(chain).get(tindex);
									// Jacobian of the random walk on the log scale
									for (int par = 0; par < npar; par++) {
										logr += Math.log(newValues.get(chain).get(tindex).get(par));
										logr -= Math.log(topValues.get(chain).get(tindex).get(par));
									}
									double prob = (logr >= 0) ? 0.0 : logr;
									if (Math.log(Math.random()) <= prob) {
										// accept
										localAccepted.get(chain).set(tindex, localAccepted.get(chain).get(tindex) + 1);
										topLikelihood.get(chain).set(tindex, new Double(newLikelihood.get(chain).get(tindex)));
										topPrior.get(chain).set(tindex, new Double(newPrior.get(chain).get(tindex)));
										topValues.get(chain).set(tindex,  new ArrayList<Double>(newValues.get(chain).get(tindex)));
									}
								} else {
									failures[chain][tindex] += 1;
								}
							}
							// expand the browsing window
							window.get(chain).get(tindex).remove(0);
							window.get(chain).get(tindex).add(new ArrayList<Double>(topValues.get(chain).get(tindex)));
						}
						int sumloc = 0, sumacc = 0;
						for (int temp = 0; temp < scheduleSteps; temp++) {
							sumloc += local.get(chain).get(temp);
							sumacc += localAccepted.get(chain).get(temp);
						}
						// The main sample records acceptance only. Step sizes and Cholesky factors
						// stay as burn-in left them.
						if (sumloc >= 300 * scheduleSteps) {
							if (acceptanceHistory.get(chain).size() > 20) acceptanceHistory.get(chain).remove(0);
							acceptanceHistory.get(chain).add((double)sumacc/(double)sumloc);
							// don't forget to reset
							for (int temp = 0; temp < scheduleSteps; temp++) {
								local.get(chain).set(temp, new Integer(1));
								localAccepted.get(chain).set(temp, new Integer(1));
							}
						}
					}
					// Up to one draw per chain is kept on every thinning-th step, always from
					// level 0. With thinning 1 and 3 chains, 10000 draws take about 3334 steps.
					if ((total % thinning == 0) && (added < posteriorSampleSize)) {
						added += 1;
						this.sample.add(new ArrayList<Double>(topValues.get(chain).get(0)));
						percent += 1;
						// Accumulates the mean of 1/likelihood at level 0, whose tempering factor
						// is 1.0; the inversion after the loop turns it into the harmonic mean.
						// Example with two draws of log-likelihood -1 and -3: (e^1 + e^3)/2 is
						// about 11.40, giving an estimate of about 0.0877. A log-likelihood below
						// about -709 makes the term overflow to infinity and the estimate 0.
						marginal += Math.exp(-topLikelihood.get(chain).get(0)) / posteriorSampleSize;
						monitor.worked(1);
					}
				}
				// do a Metropolis Hastings on the complete set (unconditional of acceptance)
				newValues = exchange();
				newPrior = logPrior(newValues);
				// check if the prior is defined for all peoposed parameter valueys
				useless = false;
				for (int chain = 0; chain < numberOfChains && !useless; chain++) {
					for (int tindex = 0; tindex < scheduleSteps && !useless; tindex++) {
						useless = newPrior.get(chain).get(tindex).equals(Double.NEGATIVE_INFINITY);
					}
				}
				if (!useless) {
					newLikelihood = logLikelihood(newValues, monitor);
					if (newLikelihood != null) {
						for (int chain = 0; chain < numberOfChains; chain++) {
							double logr = 0.0;
							for (int tindex = 0; tindex < scheduleSteps; tindex++) {
								logr += newLikelihood.get(chain).get(tindex) + newPrior.get(chain).get(tindex) - topLikelihood.get(chain).get(tindex) - topPrior.get(chain).get(tindex);
							}
							double prob = (logr >= 0) ? 0.0 : logr;
							if (Math.log(Math.random()) <= prob) {
								// possible swap
								for (int tindex = 0; tindex < scheduleSteps; tindex++) {
									topLikelihood.get(chain).set(tindex, new Double(newLikelihood.get(chain).get(tindex)));
									topPrior.get(chain).set(tindex, new Double(newPrior.get(chain).get(tindex)));
									topValues.get(chain).set(tindex,  new ArrayList<Double>(newValues.get(chain).get(tindex)));
								}
							}
						}
					}
				}
				semaphore.release();
				// update the heads-up display
				if (HUD != null && !HUD.isDisposed()) {
					HUD.getDisplay().asyncExec(new Runnable() {public void run() {
						if (HUD.isDisposed()) return; // the results page may have been rebuilt meanwhile
						Rectangle oldBounds = HUD.getBounds();
						stepIndicator.setText((new StringBuilder()).append(added).toString());
						HUD.pack();
						HUD.setBounds(oldBounds);
					}});
				}
				if ((total % refreshRate) == 0) {
					System.gc();
					updateCharts();
				}
			} catch (InterruptedException ex) {
				semaphore.release();
				return;
			} catch (Exception ex) {
				semaphore.release();
			}
		}
		// Runs only when the loop completes, because cancelling returns earlier.
		this.marginal = 1.0/this.marginal;
	}
	
	
	/**
	 * Prints a summary of the experiments to the standard error stream.
	 */
	public void printExperiments() {
		if (experiments == null || experiments.size() == 0) {
			System.err.println("There are no experiments defined.");
			return;
		}
		for (Experiment experiment : experiments) {
			System.err.println("EXPERIMENT");
			System.err.println("    maxtime = "+experiment.getMaxtime());
			System.err.println("    steps = "+experiment.getSteps());
			System.err.println("    conditions = "+experiment.getConditions().size());
			List<Double> scan = experiment.getScanvector();
			if (scan != null) {
				System.err.print("Scanvector:");
				for (Double x : scan) System.err.print(" "+x);
				System.err.println();
			}
		}
			}
	
	/**
	 * Starts or resumes the algorithm execution. Running algorithms can be cancelled through an Eclipse progress monitor.
	 * @param monitor a reference to an Eclipse monitor that reports progress and allows cancelling of the algorithm.
	 * @return a status to be used as a cancellation signal to Eclipse. Must return a @c Status.CANCEL_STATUS when 
	 * the algorithm has been cancelled through the Eclipse monitor. Otherwise, this method can return an @c OK_STATUS or another 
	 * Eclipse status.  
	 */
	protected IStatus run(IProgressMonitor monitor) {
		try {
			// make sure we have at least one parameter
			if (!ready || npar == 0) return Status.CANCEL_STATUS;
			// Cleared while running, so isAvailable reports false until the run ends.
			this.ready = false;
			// Announced units: 99 for setup, 2 * posteriorSampleSize for burn-in,
			// posteriorSampleSize for the main sample and 1 at the end.
			monitor.beginTask("Population MCMC", 100 + 3 * this.posteriorSampleSize);
			// A fresh run initialises everything. A run saved during burn-in or the main sample
			// rebuilds only the models, data and schedule, and keeps the restored chains.
			if (!sampling && !inPost) {
				// A finished run returns at once and keeps its sample.
				if (finish) {
					// should we get called again, just return as if we're done
					this.completed();
					this.ready = true;
					monitor.done();
					return Status.OK_STATUS;
				}
				// read the relevant configuration files and set the arrays up
				internalInit(monitor);
			} else {
				restart(monitor);
			}
			monitor.worked(99);
			if (monitor.isCanceled()) {
				this.ready = true;
				this.completed();
				return Status.CANCEL_STATUS;
			}
			// update the heads-up display
			if (this.HUD != null) {
				// syncExec waits for the UI thread, so the HUD text is set before sampling starts.
				this.HUD.getDisplay().syncExec(new Runnable() {public void run() {
					Rectangle oldBounds = HUD.getBounds();
					HUDInfo.setText("Burn-In using " + numberOfChains + " chains. Current step: ");
					stepIndicator.setText((new StringBuilder()).append(total).toString());
					HUD.pack();
					HUD.setBounds(oldBounds);
				}});
			}
			// A run resumed in the main sample skips burn-in.
			if (!inPost) this.burnIn(monitor); // runs the burn-in and convergence diagnosis
			if (monitor.isCanceled()) {
				this.ready = true;
				this.completed();
				return Status.CANCEL_STATUS;
			}
			if (this.HUD != null) {
				this.HUD.getDisplay().syncExec(new Runnable() {public void run() {
					Rectangle oldBounds = HUD.getBounds();
					HUDInfo.setText("Performing main sample. Current step: ");
					stepIndicator.setText((new StringBuilder()).append(added).toString());
					HUD.pack();
					HUD.setBounds(oldBounds);
				}});
			}
			this.sample(monitor); // runs the main sampling period
			// return the correct return flag, depending on whether we are finished or were aborted
			if (monitor.isCanceled()) {
				this.ready = true;
				this.completed();
				return Status.CANCEL_STATUS;
			}
			this.inPost = false;
			this.finish = true;
			monitor.worked(1);
			monitor.done();
			this.completed();
			this.ready = true;
			} catch (Exception ex) {
				ex.printStackTrace(System.err);
			return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
	}
	
	/**
	 * Returns a set of name and value pairs of parameters for a plot supplied by this algorithm
	 * by @c getplots(). This function will only be called for a plot
	 * if the algorithm has produced a reference task and the WF definition contains the reference
	 * task. In addition the supplied ID must have been supplied by the algorithm through
	 * the @c getPlots() function.
	 * @param plotId ID of the plot for which the parameter values are queried. 
	 * @param parameter The parameter for which the values are queried.
	 * @return An instance of @java.util.Map which contains a mapping of displayable names to
	 * the values to be supplied upon plot generation by @c getPlot().
	 */
	public Map<String, String> getPlotParameterValues(String plotId, String parameter) {
		if (content == null) return null;
		if (content.getValue() != null && content.getValue() instanceof Task) {
			Map<String, String> result = new HashMap<String, String>(1);
			if (plotId.equals("org.melroza.bisb.popmcmc.plots.pdist")) {
				if (parameter.equals("org.melroza.bisb.popmcmc.plots.pdist.index")) {
					// we have to supply the user with the parameter names
					List<Prior> params = content.getValue().getPrior();
					int index = 0;
					for (Prior param : params) {
						// Same filter and order as instantiate, so the index sent back matches the
						// parameter's position among the inferred ones. If two parameters share a
						// display name, only the later index is kept.
						if (param.getDistribution() != 0) {  // not a point distribution
							String name = "";
							if (param.getScope().equals("@")) {
								name = param.getName();
							} else {
								name = param.getScope()+param.getName();
							}
							 // this works as the parameter names also get indeced by their name, so the index should just be
							// the respective element of the pair
							result.put(name, ""+index);
							index += 1;
						}
					}
					return result;
				} else if (parameter.equals("org.melroza.bisb.popmcmc.plots.pdist.temperature")) {
					// we have to supply the user with the temperatures for selection
					for (int tindex = 0; tindex < this.scheduleSteps; tindex++) {
						// Keys are the inverse temperatures as strings; values are the level
						// indices.
						result.put(schedule.get(tindex)+"", tindex+"");
					}
					return result;
				}
			}
			if (plotId.equals("org.melroza.bisb.popmcmc.plots.pmon")) {
				if (parameter.equals("org.melroza.bisb.popmcmc.plots.pmon.index")) {
					// we have to supply the user with the parameter names
					List<Prior> params = content.getValue().getPrior();
					int index = 0;
					for (Prior param : params) {
						if (param.getDistribution() != 0) {  // not a point distribution
							String name = "";
							if (param.getScope().equals("@")) {
								name = param.getName();
							} else {
								name = param.getScope()+param.getName();
							}
							 // this works as the parameter names also get indeced by their name, so the index should just be
							// the respective element of the pair
							result.put(name, ""+index);
							index += 1;
						}
					}
					return result;
				} else if (parameter.equals("org.melroza.bisb.popmcmc.plots.pmon.temperature")) {
					// we have to supply the user with the temperatures for selection
					for (int tindex = 0; tindex < this.scheduleSteps; tindex++) {
						result.put(schedule.get(tindex)+"", tindex+"");
					}
					return result;
				}
			} 
			if (plotId.equals("org.melroza.bisb.popmcmc.plots.priorvsposterior")) {
				if (parameter.equals("org.melroza.bisb.popmcmc.plots.priorvsposterior.index")) {
					// we have to supply the user with the parameter names
					List<Prior> params = content.getValue().getPrior();
					int index = 0;
					for (Prior param : params) {
						if (param.getDistribution() != 0) {  // not a point distribution
							String name = "";
							if (param.getScope().equals("@")) {
								name = param.getName();
							} else {
								name = param.getScope()+param.getName();
							}
							// this works as the parameter names also get indeced by their name, so the index should just be
							// the respective element of the pair
							result.put(name, ""+index);
							index += 1;
						}
					}
					return result;
				}
			}
			return null;
		}
		return null;
	}
	
	/**
	 * Creates a results view containing controls and plots, placed in a scrolled composite
	 * on the given parent.
	 * @param parent The parent composite on which the new view will be placed. 
	 */
	public Composite getResultsView(Composite parent) {
		Rectangle oldBounds = parent.getBounds();
		parent.setLayout(new FillLayout());
		ScrolledComposite scroll = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		Composite result = new Composite(scroll, SWT.NONE);
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		result.setLayoutData(gd);
		result.setLayout(new GridLayout(1, true));
		final Composite finalParent = parent;
		if (this.finish) {
			Button exportbtn = new Button(result, SWT.PUSH);
			exportbtn.setText("Export sample");
			exportbtn.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					// do nothing
				}
				public void widgetSelected(SelectionEvent e) {
					FileDialog dialog = new FileDialog(finalParent.getDisplay().getActiveShell(), SWT.SAVE);
					dialog.setText("Select the export destiation");
					String selected = dialog.open();
					if (selected != null) {
						try {
							PrintStream fout = new PrintStream(selected);
							// print header
							for (int i=0; i<npar; i++) {
								Prior prior = priors.get(priorIndeces.get(i));
								fout.print(prior.getScope()+prior.getName()+"    ");
							}
							fout.println();
							// print columns
							for (int row=0; row < posteriorSampleSize; row++) {
								for (int i=0; i<npar; i++) {
									fout.print(sample.get(row).get(i).doubleValue()); fout.print("    ");
								}
								fout.println();
							}
							fout.close();
						} catch (FileNotFoundException ex) {
							String []buttons = {"OK"};
							MessageDialog dia = new MessageDialog(finalParent.getShell(), "Error while exporting the sample", null, "An error occured while exporting the sample: "+ex.getMessage(), MessageDialog.ERROR, buttons, 0);
							dia.setBlockOnOpen(true);
							dia.open();
						}
					}
				}
			});
			for (int parameter = 0; parameter < this.npar; parameter++) {
				Label text = new Label(result, SWT.NONE);
				text.setText("Marginalised posterior distribution for "+parameterNames.get(parameter));
				gd = new GridData();
				gd.horizontalAlignment = GridData.BEGINNING;
				gd.verticalAlignment = GridData.BEGINNING;
				gd.grabExcessHorizontalSpace = true;
				text.setLayoutData(gd);
				JFreeChart chart = this.getPosterior(parameter);
				final ChartComposite panel = new ChartComposite(result, SWT.NONE, chart, true);
				chart.removeChangeListener(panel);  // clean up, old style
				chart.removeChangeListener(panel);
				chart.removeProgressListener(panel);
				chart.removeProgressListener(panel);
				gd = new GridData();
				gd.grabExcessHorizontalSpace = true;
				gd.horizontalAlignment = GridData.FILL;
				gd.verticalAlignment = GridData.BEGINNING;
				gd.widthHint = 300;
				gd.heightHint = 210;
				panel.setLayoutData(gd);
			}
			Label marg = new Label(result, SWT.NONE);
			marg.setText("Marginal likelihood estimate using the posterior harmonic mean estimator is "+marginal);
		} else {
			Label text = new Label(result, SWT.NONE);
			text.setText("The algorithm execution has been cancelled, no results available. Current state has been saved.");
		}
		scroll.setContent(result);
		scroll.setExpandHorizontal(true);
		scroll.setExpandVertical(true);
		// About 240 pixels per parameter: the 210-pixel chart plus its label.
		scroll.setMinHeight(50+npar * 240);
		scroll.setMinWidth(600);
		scroll.getVerticalBar().setIncrement(10);
		parent.pack();
		// Restores the parent's bounds after pack, so the view keeps its size.
		parent.setBounds(oldBounds);
		return scroll;
	}
	
	/**
	 * Indicates that the algorithm has finished and a posterior sample is available.
	 * @return true if the algorithm has finished.
	 */
	public boolean isFinished() {
		return finish;
	}
	
	/**
	 * Returns a heads-up display indicating the algorithm's state.
	 * @param parent The parent of the supplied component
	 * @return The composite. The implementation is free to extend or assume any type of layout manager.
	 */
	public Composite getHUD(Composite parent) {
		// Built once per parent and rebuilt only after disposal.
		if (HUD == null || HUD.isDisposed()) {
			HUD = new Composite(parent, SWT.NONE);
			HUD.setLayout(new GridLayout(2, false));
			GridData gd = new GridData();
			gd.horizontalAlignment = GridData.FILL;
			gd.verticalAlignment = GridData.BEGINNING;
			gd.heightHint = 30;
			HUD.setLayoutData(gd);
			HUDInfo = new Label(HUD, SWT.NONE);
			if (sampling) {
				HUDInfo.setText("Burn-In using " + this.numberOfChains + " chains. Current step: ");
			} else if (inPost) {
				HUDInfo.setText("Performing main sample. Current step: ");
			} else {
				HUDInfo.setText("Idle");
			}
			gd = new GridData();
			gd.horizontalAlignment = GridData.END;
			gd.verticalAlignment = GridData.BEGINNING;
			HUDInfo.setLayoutData(gd);
			stepIndicator = new Label(HUD, SWT.NONE);
			if (!sampling && !inPost) {
				stepIndicator.setText("");
			} else {
				stepIndicator.setText((new StringBuilder()).append(total).toString());
			}
			gd = new GridData();
			gd.horizontalAlignment = GridData.END;
			gd.verticalAlignment = GridData.BEGINNING;
			stepIndicator.setLayoutData(gd);
		}
		return HUD;
	}
}
