/*
 * Estimates the log marginal likelihood of one or more ODE models against experimental datasets.
 * It runs several Metropolis chains, each holding one state per temperature, and integrates the
 * mean log-likelihoods over the temperature schedule. instantiate parses the task and indexes the
 * sampled priors. run then calls internalInit, or restart when resuming, to fill per-model solver
 * pools and build Experiment objects, then burnIn, which adapts proposals until R-hat convergence
 * or a limit, then sample, which accumulates the means. logLikelihood fans solver runs out as
 * MyJob tasks over pooled ODEModel copies, while a fair single-permit semaphore lets
 * getAllDataAsAZip and readFromZip snapshot or restore the shared sampler state between
 * iterations.
 */
package org.melroza.bisb.popmcmc;

import Jama.CholeskyDecomposition;
import Jama.Matrix;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Ellipse2D;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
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
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.melroza.bisb.algorithms.Algorithm;
import org.melroza.bisb.dataset.Change;
import org.melroza.bisb.dataset.Dataset;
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

import java.util.Base64;

/**
 * This is the actual core algorithm  of the system.
 * It implements the Annealing-Melting Integration approach.
 *
 */
public class AMI extends Algorithm {

	/**
	 * Task unmarshalled by instantiate; models, datasets, priors and the mergenoise flag are all
	 * read from it, so instantiate has to succeed before run, the plot label maps or updateCharts
	 * can work.
	 */
	private JAXBElement<Task> content;
	/**
	 * Project whose tree findMember searches to turn model and dataset hrefs into files.
	 */
	private IProject project;

	/**
	 * Run settings read and written by id through getParameter and setParameter; the no-argument
	 * constructor sets 3 chains, R-hat threshold 1.21, 20000 posterior samples, thinning 1, 20
	 * temperatures and a burn-in limit of 25000 iterations.
	 */
	private Integer numberOfChains;
	private Double  convergenceThreshold;
	private Integer posteriorSampleSize;
	private Integer thinning;
	/**
	 * When true, burn-in ends once every R-hat is below convergenceThreshold; when false, it ends
	 * as soon as total reaches burninlimit.
	 */
	private boolean convergence;
	private Integer burninlimit;
	/**
	 * Iteration count of the current phase; burnIn and sample each reset it to 0 on a fresh start,
	 * and it paces progress reporting, swap start, convergence checks, thinning and chart
	 * refreshes.
	 */
	private Integer total;
	private Integer scheduleSteps;

	/**
	 * Temperature per index, ((N - i)/N)^4 with N = scheduleSteps - 1, falling from 1 at index 0
	 * to 0 at the last index. With 20 steps index 1 is (18/19)^4, about 0.805. The last index has
	 * temperature 0, so every acceptance ratio uses only the prior there.
	 */
	private List<Double> schedule;

	/**
	 * Charts are rebuilt whenever total is a multiple of this; setParameter turns a non-positive
	 * value into 50.
	 */
	private int refreshRate;

	/**
	 * Number of sampled parameters, one per prior whose distribution code is not 0; run cancels
	 * when it is 0.
	 */
	private int npar;

	/**
	 * Maps a sampled-parameter index to the prior's position in the task list. parameterNames and
	 * the plot label maps use the same distribution filter, so all three share one order. Example:
	 * priors [code 0, uniform, normal] give [1, 2].
	 */
	private List<Integer> priorIndeces;

	/**
	 * Number of models in the task; topLikelihood and estimates have one outer entry per model.
	 */
	private int nmodels;

	/**
	 * Per chain, the overall acceptance fraction recorded at each adaptation point; at most 21
	 * records are kept per chain.
	 */
	private List<List<Double>> acceptanceHistory;
	/**
	 * Rolling sample store indexed [chain][temperature][offset][parameter], each list depth states
	 * long; R-hat, the covariance factors and the density and trace plots read it.
	 */
	private List<List<List<List<Double>>>> window;
	/**
	 * R-hat snapshots indexed [check][temperature][parameter]; convergence keeps the latest 21.
	 */
	private List<List<List<Double>>> rLog;

	/**
	 * Indexed [model][chain][temperature]; during sample each entry becomes the mean of the kept
	 * log-likelihoods, which the final integration uses.
	 */
	private List<List<List<Double>>> estimates;

	/**
	 * Phase flags: sampling is set during burn-in, inPost during the main sample and finish after
	 * it. They pick the snapshot status written by getAllDataAsAZip and tell run whether to
	 * resume.
	 */
	private boolean sampling;
	private boolean finish;
	private boolean inPost;

	//Plots and Reports
	private List<String>    parameterNames;
	/**
	 * Current state of every chain, indexed [chain][temperature][parameter]; proposals start from
	 * it and accepted candidates replace whole inner lists.
	 */
	private List<List<List<Double>>> topValues;
	/**
	 * Log-likelihood of the current state, indexed [model][chain][temperature]; a null entry makes
	 * logLikelihood recompute that slot even when the parameters match.
	 */
	private List<List<List<Double>>> topLikelihood;
	/**
	 * Log prior of the current state, indexed [chain][temperature].
	 */
	private List<List<Double>> topPrior;

	/**
	 * One prior density series per sampled parameter, in parameter order, built once by
	 * updateCharts and drawn by getVS.
	 */
	private List<XYSeries> priorPlots;

	/**
	 * Proposal standard deviation per chain and temperature, starting at 0.8/sqrt(npar) (0.4 for 4
	 * parameters) and scaled by the burn-in adaptation.
	 */
	private List<List<Double>> stepSize;

	//model and data
	private List<String>  sbmlmodlsref;
	/**
	 * Parsed datasets and their hrefs in matching order; sbmlmodlsref likewise holds model hrefs
	 * in modelPool order, and prepareODEModel compares prior hrefs against it.
	 */
	private List<Dataset> data;
	private List<String>  dataref;

	//priors
	private List<Prior> priors;


	/**
	 * Proposals per chain and temperature since the last adaptation, counting from 1 after each
	 * reset so the acceptance ratio never divides by zero.
	 */
	private List<List<Integer>> local;


	/**
	 * Accepted proposals, plus prior restarts, per chain and temperature since the last
	 * adaptation; also starts at 1.
	 */
	private List<List<Integer>> localAccepted;

	/**
	 * Lower-triangular factor that correlates the log-space proposal steps, per chain and
	 * temperature; it starts as the identity and burn-in replaces it with a Cholesky factor.
	 */
	private List<List<Matrix>> factors; //[number of chains][schedule]

	/**
	 * Perturbations per chain and temperature, growing only while below 1.1*depth; R-hat checks
	 * wait until every entry exceeds depth.
	 */
	private int[][] counter;

	/**
	 * Set once every counter entry exceeds depth; from then on burnIn computes R-hat at regular
	 * intervals.
	 */
	private boolean letthegamebegin;
	/**
	 * Per model, the mean and standard deviation across chains of the integrated log-likelihood.
	 */
	private List<Double> marginals;
	private List<Double> stdevs;	


	/**
	 * Progress units already reported to the monitor, saved in snapshots so a resumed run can
	 * report them again.
	 */
	private int percent;

	/**
	 * Heads-up display widgets created by getHUD; the sampler thread updates them through the
	 * display's event queue.
	 */
	private Label stepIndicator;
	private Label HUDInfo;
	private Composite HUD;
	
	/**
	 * One entry per scan vector or time course found in the datasets; every candidate is solved
	 * once against each.
	 */
	private List<Experiment> experiments;

	/**
	 * True when instantiate or readFromZip left the object runnable and no run is in progress; run
	 * clears it while working and sets it again on exit paths.
	 */
	private boolean ready;

	/**
	 * Window length: posteriorSampleSize/(2*numberOfChains), at least 1000. The defaults give
	 * 20000/6 = 3333.
	 */
	private int depth;

	/**
	 * Utility class
	 * Represents the result of a parallel computation.
	 * Stores the chain and the temperature indexes, as well as the result value.
	 *
	 */
	private class MyPair {
		/**
		 * chain and temperature place the value in the logLikelihood result table; result is one
		 * experiment's contribution.
		 */
		public int    chain;
		public int    temperature;
		public double result;
	}

	/**
	 * Utility class.
	 * Stores an Experiment, the chain, the temperature index, the parameter sample, the model index and
	 * the IProgressMonitor of the main thread.
	 * It implements Callable, can be submitted to the executor and returns a MyPair result.
	 *
	 */
	private class MyJob implements Callable<MyPair> {

		/**
		 * Index into modelPool and sbmlmodlsref for the model this job solves.
		 */
		private int model;
		private int temperature;
		private Experiment experiment;
		private IProgressMonitor monitor;

		//need those to create the models
		private List<List<List<Double>>> parameters;
		private int chain;
		/**
		 * Read at construction because logLikelihood overwrites the shared Experiment's noise for
		 * the next chain and temperature before the jobs run.
		 */
		private double noise;

		/**
		 * Built by logLikelihood right after it sets the experiment's noise, so the captured noise
		 * belongs to this chain and temperature.
		 */
		public MyJob(Experiment experiment, int chain, int tindex, int model, List<List<List<Double>>> parameters, IProgressMonitor mon) {
			this.model = model;
			this.experiment = experiment;
			this.chain = chain;
			this.temperature = tindex;
			this.parameters = parameters;
			noise = experiment.getNoise();
			monitor = mon;
		}

		/**
		 * Prepares the ODEModel object for an experiment
		 * @param modelObject - the ODEModel
		 * @param experiment - the Experiment
		 * @param chain - chain index
		 * @param tindex - temperature index
		 * @param model - model index
		 * @param parameters parameter samples per chain and temperature
		 */
		private void prepareODEModel(ODEModel modelObject, Experiment experiment, int chain, int tindex, int model, List<List<List<Double>>> parameters) {
			// Solver horizon and step count come from the dataset's time grid computed in
			// internalInit; single-point experiments use 0 and 0.
			double maxtime = experiment.getMaxtime();
			int steps = experiment.getSteps();
			modelObject.setTime(maxtime, steps);

			modelObject.setExperiment(experiment);

			// Writes only parameters whose prior href names this model. Types 0 and 2 are set by
			// name, and type 1 prefixes the scope unless the scope is @. Other types, which
			// logLikelihood reads as noise, are not written to the model.
			for (int index = 0; index < npar; index++) {
				Prior prior = priors.get(priorIndeces.get(index).intValue()); 
				if (prior.getHref().equals(sbmlmodlsref.get(model))) {
					if (prior.getType().intValue() == 0)
						modelObject.setValue(prior.getName(), parameters.get(chain).get(tindex).get(index).doubleValue());
					else
						if (prior.getType().intValue() == 1) {
							if (prior.getScope().equals("@"))
								modelObject.setValue(prior.getName(), parameters.get(chain).get(tindex).get(index).doubleValue());
							else
								modelObject.setValue(prior.getScope() + prior.getName(), parameters.get(chain).get(tindex).get(index).doubleValue());
						}
						else
							if (prior.getType().intValue() == 2)
								modelObject.setValue(prior.getName(), parameters.get(chain).get(tindex).get(index).doubleValue());
				}
			}

			//experimental conditions

			List<Object> conditions = experiment.getConditions();
			// vindex walks the scan vector in condition order, and each IInitial or IChange
			// consumes one entry. The scan vector is built from interpretation initials then
			// changes, the same order internalInit adds these conditions, so entry and condition
			// line up. Initial and Change carry fixed values of their own.
			List<Double> vector = experiment.getScanvector();
			int vindex = 0;
			if (conditions != null)
				for (int index = 0; index < conditions.size(); index++) {
					Object condition = conditions.get(index);
					if (condition instanceof IInitial) {
						IInitial initial = (IInitial) condition;
						modelObject.setValue(initial.getSpecies(), vector.get(vindex++).doubleValue());
					}
					else if (condition instanceof Initial) {
						Initial initial = (Initial) condition;
						modelObject.setValue(initial.getSpecies(), initial.getValue());
					}
					else if (condition instanceof IChange)
						vindex++;
				}

			// Second pass for timed changes with vindex reset; IInitial entries are stepped over
			// so each IChange reads the same slot as in the first pass. Example: conditions
			// [IInitial A, IChange B] with scan vector [2.0, 5.0] start A at 2.0 and set B to 5.0
			// at B's change time.
			vindex = 0;
			if (conditions != null)
				for (int index = 0; index < conditions.size(); index++) {
					Object condition = conditions.get(index);
					if (condition instanceof IChange) {
						IChange ichange = (IChange) condition;
						FactualChange fc = new FactualChange();
						fc.setName(ichange.getSpecies());
						fc.setTime(ichange.getTime());
						fc.setValue(vector.get(vindex++));				
						modelObject.addChange(fc);
					}
					else if (condition instanceof Change) {
						Change change = (Change) condition;
						FactualChange fc = new FactualChange();
						fc.setName(change.getSpecies());
						fc.setTime(change.getTime());
						fc.setValue(change.getValue());				
						modelObject.addChange(fc);
					}
					else if (condition instanceof IInitial) {
						vindex++;
					}
				}
		}

		/**
		 * Evaluates parameters, having previously created the model with the prepareODEModel method.
		 * Returns an instance of MyPair
		 */
		@Override
		public MyPair call() throws Exception {
			// A job waits for a free pooled model and gives it back even when the solver fails.
			ODEModel odeModel = modelPool.get(model).take();
			double result;
			try {
				prepareODEModel(odeModel, experiment, chain, temperature, model, parameters);
				odeModel.setMonitor(monitor);
				// The returned value is added as this experiment's log-likelihood; an exception
				// here reaches the Future, and logLikelihood turns it into negative infinity.
				result = odeModel.call(noise);
			} finally {
				modelPool.get(model).put(odeModel);
			}
			// Carries chain and temperature back so results can be summed into the right slot
			// whatever order the futures finish in.
			MyPair ret = new MyPair();
			ret.chain = chain;
			if (schedule != null && schedule.get(temperature) != null)
				ret.result = 1.0*result;
			else
				ret.result = result;
			ret.temperature = temperature;
			return ret;
		}

	}

	/**
	 * Fair single permit that guards sampler state: burnIn and sample hold it while updating one
	 * iteration, and getAllDataAsAZip and readFromZip hold it while copying state out or in.
	 */
	private final Semaphore semaphore = new Semaphore(1,true);
	/**
	 * One blocking queue of interchangeable ODEModel copies per model. internalInit makes
	 * 2*chains*temperatures copies and restart makes one per chain, which caps how many jobs per
	 * model solve at once.
	 */
	private List<ArrayBlockingQueue<ODEModel>> modelPool;

	/**
	 * Creates an XML reader with DTDs and external entities disabled
	 * @param in - the XML input
	 * @return a reader for unmarshalling
	 * @throws XMLStreamException if the reader cannot be created
	 */
	private static XMLStreamReader secureReader(InputStream in) throws XMLStreamException {
		// With DTD support and external entities turned off, task and dataset XML cannot pull in
		// outside content during unmarshalling.
		XMLInputFactory factory = XMLInputFactory.newFactory();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		return factory.createXMLStreamReader(in);
	}

	/**
	 * Plot marginal density for a parameter
	 * @param parameter index of a parameter
	 * @param tindex index of a temperature
	 * @return KDE plot
	 */
	private JFreeChart getPDist(int parameter, int tindex) {
		// Pools one parameter's window values at one temperature across all chains into a Gaussian
		// kernel density estimate.
		double[] X = new double[numberOfChains.intValue()*depth];
		int index = 0;
		for (int chain = 0;chain < numberOfChains.intValue(); chain++)
			for (int offset = 0; offset < depth; offset++) {
				X[index++] = window.get(chain).get(tindex).get(offset).get(parameter).doubleValue();
			}
		// Sorting makes X[0] the minimum, the last entry the maximum and the middle entry the
		// median used below.
		Arrays.sort(X);
		double bandwidth = Stats.estimateBandwidth(X);

		XYSeriesCollection dataset = new XYSeriesCollection();
		XYSeries plot = new XYSeries("Posterior",true,true);

		// The grid extends one bandwidth beyond the data, but stops at 0 when all samples are
		// positive. Example: minimum 0.5 and bandwidth 0.8 give -0.3, clamped to 0.
		double left = X[0]-bandwidth;
		if (X[0] > 0 && left < 0)
			left = 0;

		double right = X[numberOfChains.intValue()*depth-1]+bandwidth;
		// When right passes 1e6 and the span passes 9e5, the range is cut at the median plus one
		// bandwidth and the bandwidth is recomputed from the lower half of the data.
		double length = right-left;
		//if everything is bad
		if (right > 1000*1000 && length > 900*1000) {
			//use median to estimate bandwidth
			right = X[numberOfChains.intValue()*depth/2]+bandwidth;
			length = right-left;
			// Rule-of-thumb factor k = 0.9/(1.34*n^-0.2). For n = 10000, n^-0.2 is about 0.158 and
			// k about 4.24, so the bandwidth becomes 4.24 times the distance from minimum to
			// median.
			double k = 0.9/(1.34*Math.pow(X.length, -1.0/5));
			bandwidth = k*(X[numberOfChains.intValue()*depth/2]-X[0]);
			
			left = X[0]-bandwidth;
			if (X[0] > 0 && left < 0)
				left = 0;

			right = X[numberOfChains.intValue()*depth/2]+bandwidth;
		}

		// The step is length/100, about 100 grid points. Each point averages one Gaussian kernel
		// per sample, weight 1/(chains*depth), so the curve integrates to about 1.
		for (double x = left;x < right; x += length/100) {
			double y = 0;
			for (int offset = 0; offset < numberOfChains.intValue()*depth;offset++)
				y += 1.0/(numberOfChains.intValue()*depth)*Stats.gaussianPDF(X[offset], bandwidth, x);
			plot.add(x, y);
		}

		dataset.addSeries(plot);

		// No legend, tooltips or URLs; a single blue line is drawn.
		JFreeChart chart = ChartFactory.createXYLineChart(null, null, null, dataset, PlotOrientation.VERTICAL, false, false, false);

		XYPlot plt = (XYPlot) chart.getPlot();
		plt.getDomainAxis().setAutoRange(true);
		plt.getRangeAxis().setAutoRange(true);
		plt.getRangeAxis().setTickLabelsVisible(true);
		plt.setDomainCrosshairVisible(false); 
		plt.setRangeCrosshairVisible(false);
		Font fnt = plt.getDomainAxis().getTickLabelFont();
		plt.getDomainAxis().setTickLabelFont(fnt.deriveFont(14.0f));

		chart.setBorderVisible(true);

		XYItemRenderer renderer = new XYLineAndShapeRenderer(true,false);


		renderer.setSeriesPaint(0, Color.BLUE);
		renderer.setSeriesStroke(0, new BasicStroke(1.0f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));


		//Plots
		plt.setRenderer(renderer);

		chart.setAntiAlias(true);
		chart.setTextAntiAlias(true);



		return chart;
	}

	/**
	 * Plot prior density vs batched posterior density for a parameter
	 * @param parameter index of a parameter
	 * @return KDE plot
	 */
	private JFreeChart getVS(int parameter) {
		// The prior series goes in first, so series 0 is the red prior and series 1 the blue
		// posterior.
		XYSeriesCollection dataset = new XYSeriesCollection();
		dataset.addSeries(priorPlots.get(parameter));

		XYSeries plot = new XYSeries("Posterior",true,true);
		// Temperature index 0 has schedule value 1, the full likelihood, so these window values
		// stand for the posterior; the density code matches getPDist.
		double[] X = new double[numberOfChains.intValue()*depth];
		int index = 0;
		for (int chain = 0;chain < numberOfChains.intValue(); chain++)
			for (int offset = 0; offset < depth; offset++) {
				X[index++] = window.get(chain).get(0).get(offset).get(parameter).doubleValue();
			}
		Arrays.sort(X);
		double bandwidth = Stats.estimateBandwidth(X);

		double left = X[0]-bandwidth;
		if (X[0] > 0 && left < 0)
			left = 0;

		double right = X[numberOfChains.intValue()*depth-1]+bandwidth;
		double length = right-left;
		//if everything is bad
		if (right > 1000*1000 && length > 900*1000) {
			//use median to estimate bandwidth
			right = X[numberOfChains.intValue()*depth/2]+bandwidth;
			length = right-left;
			double k = 0.9/(1.34*Math.pow(X.length, -1.0/5));
			bandwidth = k*(X[numberOfChains.intValue()*depth/2]-X[0]);
			
			left = X[0]-bandwidth;
			if (X[0] > 0 && left < 0)
				left = 0;

			right = X[numberOfChains.intValue()*depth/2]+bandwidth;
		}

		for (double x = left;x < right; x += length/100) {
			double y = 0;
			for (int offset = 0; offset < numberOfChains.intValue()*depth;offset++)
				y += 1.0/(numberOfChains.intValue()*depth)*Stats.gaussianPDF(X[offset], bandwidth, x);
			plot.add(x, y);
		}

		dataset.addSeries(plot);

		JFreeChart chart = ChartFactory.createXYLineChart(null, null, null, dataset, PlotOrientation.VERTICAL, true, false, false);

		XYPlot plt = (XYPlot) chart.getPlot();
		plt.getDomainAxis().setAutoRange(true);
		plt.getRangeAxis().setAutoRange(true);
		plt.getRangeAxis().setTickLabelsVisible(true);
		plt.setDomainCrosshairVisible(false); 
		plt.setRangeCrosshairVisible(false);
		Font fnt = plt.getDomainAxis().getTickLabelFont();
		plt.getDomainAxis().setTickLabelFont(fnt.deriveFont(14.0f));

		chart.setBorderVisible(true);

		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true,false);


		renderer.setSeriesPaint(1, Color.BLUE);
		renderer.setSeriesStroke(1, new BasicStroke(2.0f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
		renderer.setSeriesPaint(0, Color.RED);
		renderer.setSeriesStroke(0, new BasicStroke(2.0f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));


		//Plots
		plt.setRenderer(renderer);

		chart.setAntiAlias(true);
		chart.setTextAntiAlias(true);



		return chart;
	}

	/**
	 * Plot parameter trace for a parameter and position in schedule
	 * @param parameter index of a parameter
	 * @param tindex index of a temperature
	 * @return parameter trace plot
	 */
	private JFreeChart getPMon(int parameter, int tindex) {
		XYSeriesCollection dataset = new XYSeriesCollection();
		XYSeries plot = new XYSeries(parameterNames.get(parameter));
		// All chains go into one series with x equal to the window offset, so the chains' points
		// overlap at each offset and are drawn as markers only.
		int size = window.get(0).get(0).size();
		for (int chain = 0; chain < numberOfChains.intValue(); chain++)
			for (int off = 0; off < size ; off++) {
				plot.add(off,this.window.get(chain).get(tindex).get(off).get(parameter));
			}
		dataset.addSeries(plot);
		JFreeChart chart = ChartFactory.createXYLineChart(null, null, null, dataset, PlotOrientation.VERTICAL, false, false, false);

		XYPlot plt = (XYPlot) chart.getPlot();
		plt.getDomainAxis().setVisible(false);
		plt.getDomainAxis().setAutoRange(true);
		plt.getRangeAxis().setAutoRange(true);
		plt.getRangeAxis().setTickLabelsVisible(true);
		plt.setDomainCrosshairVisible(false); 
		plt.setRangeCrosshairVisible(false);
		Font fnt = plt.getDomainAxis().getTickLabelFont();
		plt.getDomainAxis().setTickLabelFont(fnt.deriveFont(14.0f));

		chart.setBorderVisible(true);


		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(false,true);


		renderer.setSeriesPaint(0, Color.RED);
		renderer.setSeriesShape(0, new Ellipse2D.Double(-1, -1, 1, 1));

		//Plots
		plt.setRenderer(renderer);

		chart.setAntiAlias(true);
		chart.setTextAntiAlias(true);

		return chart;
	}

	/**
	 * Plot acceptance for all chains
	 * @return plot with acceptance rate lines
	 */
	private JFreeChart getAcceptance() {
		XYSeriesCollection dataset = new XYSeriesCollection();

		// One series per chain; before any history exists each series is empty.
		for (int chain = 0; chain < numberOfChains.intValue(); chain++) {
			XYSeries plot = new XYSeries("Acceptance Rate " + (chain+1));
			int size;
			if (acceptanceHistory == null)
				size = 0;
			else
				size = acceptanceHistory.get(chain).size();
			for (int offset = 0; offset < size ; offset++)
				plot.add(offset,acceptanceHistory.get(chain).get(offset));
			dataset.addSeries(plot);
		}

		JFreeChart chart = ChartFactory.createXYLineChart(null, null, null, dataset, PlotOrientation.VERTICAL, false, false, false);

		XYPlot plt = (XYPlot) chart.getPlot();
		plt.getDomainAxis().setVisible(false);
		plt.getDomainAxis().setAutoRange(true);
		plt.getRangeAxis().setAutoRange(true);
		plt.getRangeAxis().setTickLabelsVisible(true);
		plt.setDomainCrosshairVisible(false); 
		plt.setRangeCrosshairVisible(false);
		Font fnt = plt.getDomainAxis().getTickLabelFont();
		plt.getDomainAxis().setTickLabelFont(fnt.deriveFont(14.0f));

		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true,true);

		// Styles numberOfChains*scheduleSteps series, at least one per chain, all blue with round
		// markers.
		for (int series = 0; series < numberOfChains.intValue()*scheduleSteps; series++) {
			renderer.setSeriesPaint(series, Color.BLUE);
			renderer.setSeriesStroke(series, new BasicStroke(2.0f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
			renderer.setSeriesShape(series, new Ellipse2D.Double(-2, -2, 2, 2));
		}

		//Plots
		plt.setRenderer(renderer);

		chart.setBorderVisible(true);

		chart.setAntiAlias(true);
		chart.setTextAntiAlias(true);

		return chart;
	}

	/**
	 * Plot R-hat for all parameters and temperatures together with the convergence threshold,
	 * with a logarithmic Y axis
	 * @return plot with R-hat lines
	 */
	private JFreeChart getRHat() {
		XYSeriesCollection dataset = new XYSeriesCollection();
		int size;
		if (rLog == null)
			size = 0;
		else
			size = rLog.size();

		// Series 0 is the threshold drawn across the recorded checks. With fewer than two checks
		// it spans x 0 to 1, so the line still has length.
		if (size > 1) {
			XYSeries plot = new XYSeries("Acceptance");
			plot.add(0,convergenceThreshold);
			plot.add(size-1,convergenceThreshold);

			dataset.addSeries(plot);
			
		}
		else {
			XYSeries plot = new XYSeries("Acceptance");
			plot.add(0, convergenceThreshold);
			plot.add(1, convergenceThreshold);
			dataset.addSeries(plot);
			
		}
			

		// One series per parameter and temperature, named name-temperatureIndex; series 1 +
		// parameter*scheduleSteps + tindex matches the red styling loop below.
		for (int parameter = 0; parameter < npar; parameter++) {
			for (int tindex = 0; tindex < scheduleSteps.intValue(); tindex++) {
				XYSeries plot = new XYSeries(parameterNames.get(parameter)+"-"+tindex);
				for (int offset = 0; offset < size ; offset++) {
					plot.add(offset,rLog.get(offset).get(tindex).get(parameter));
				}
				dataset.addSeries(plot);
			}
		}

		JFreeChart chart = ChartFactory.createXYLineChart(null, null, null, dataset, PlotOrientation.VERTICAL, false, false, false);

		XYPlot plt = (XYPlot) chart.getPlot();
		plt.getDomainAxis().setVisible(false);
		plt.getDomainAxis().setAutoRange(true);
		// A logarithmic axis spreads out R-hat values close to 1, where the threshold sits.
		plt.setRangeAxis(new LogarithmicAxis(""));
		plt.getRangeAxis().setAutoRange(true);
		plt.getRangeAxis().setLowerBound(0.0);
		plt.getRangeAxis().setTickLabelsVisible(true);
		plt.setDomainCrosshairVisible(false); 
		plt.setRangeCrosshairVisible(false);
		Font fnt = plt.getDomainAxis().getTickLabelFont();
		plt.getDomainAxis().setTickLabelFont(fnt.deriveFont(14.0f));

		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true,true);

		renderer.setSeriesPaint(0, Color.GREEN);
		renderer.setSeriesStroke(0, new BasicStroke(3.0f,BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 
				0.0f,new float[]{9.0f}, 0.0f));
		renderer.setSeriesShape(0, new Ellipse2D.Double(-1, -1, 1, 1));

		for (int series = 1; series < npar*scheduleSteps+1; series++) {
			renderer.setSeriesPaint(series, Color.RED);
			renderer.setSeriesStroke(series, new BasicStroke(2.0f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
			renderer.setSeriesShape(series, new Ellipse2D.Double(-2, -2, 2, 2));
		}

		//Plots
		plt.setRenderer(renderer);

		chart.setBorderVisible(true);

		chart.setAntiAlias(true);
		chart.setTextAntiAlias(true);

		return chart;
	}

	/**
	 * Builds the prior plots if they are missing and notifies that the plots were updated.
	 */
	private void updateCharts() {		
		//plots for priors
		if (priorPlots == null) priorPlots = new ArrayList<XYSeries>(npar);
		// Built only while the list is empty, so the frequent refresh calls just notify. Nothing
		// here clears it, so the curves reflect the priors at first build.
		if (priorPlots.isEmpty()) {
			List<Prior> priors = content.getValue().getPrior();

			for (int parameter = 0; parameter < npar; parameter++) {

				Prior currentPrior = priors.get(priorIndeces.get(parameter));
				XYSeries plot = null;

				if (currentPrior.getDistribution() == 0) {
					plot = new XYSeries("Prior",true,true);
					plot.add(currentPrior.getA()-1, 0);
					plot.add(currentPrior.getA(), 0);
					plot.add(currentPrior.getA(), 1);
					plot.add(currentPrior.getA(), 0);
					plot.add(currentPrior.getA()+1, 0);
				}
				else
					if (currentPrior.getDistribution() == 2) { //normal
						// Normal prior truncated at 0. The density is (1/b)*phi((x-a)/b) divided
						// by 1 - Phi(-a/b), drawn over a +/- 3b. Example a = 1, b = 1: zero points
						// are added just below 0, then x runs from 0 to 4 in steps of 0.03.
						plot = new XYSeries("Prior",true,false);
						double a = currentPrior.getA();
						double b = currentPrior.getB();
						if (b < 0) b = -b; //safeguard
						if (b == 0) b = 1;
						double var = 3*b;
						
						// When the range crosses 0, two zero-density points just below 0 show the
						// cut-off.
						if (a-var < 0) {
							plot.add(-0.02*Math.abs(a) - var/100,0);
							plot.add(-var/10000, 0);
							
						}	
						for (double x=Math.max(a-var,0);x < a+var;x+=var/100) {
							double y = 1/b*Stats.gaussianPDF(0, 1, (x-a)/b);
							double tmp = 1-Stats.standardGaussianCDF(-a/b);
							y = y/tmp;
							plot.add(x, y);
						}
					}
					else
						if (currentPrior.getDistribution() == 1) {
							// Uniform prior drawn as a rectangle of height 1/(b-a) with 10%
							// margins. Example a = 2, b = 4: points at 1.8, 2, (2, 0.5), (4, 0.5),
							// 4, 4.2.
							plot = new XYSeries("Prior",true,true);
							double a = currentPrior.getA();
							double b = currentPrior.getB();
							// Bounds are swapped when reversed, and equal bounds are widened by
							// 0.0001 each way, so 1/(b-a) stays finite.
							if (a > b) { //flip
								double c = a;
								a = b;
								b = c;
							}
							else
								if (a == b) {
									// shift
									b = a + 0.0001;
									a = a - 0.0001;
								}

							plot.add(a-0.1*(b-a), 0);
							plot.add(a, 0);
							plot.add(a, 1/(b-a));
							plot.add(b, 1/(b-a));
							plot.add(b, 0);
							plot.add(b+0.1*(b-a), 0);
						}
						else if (currentPrior.getDistribution() == 3) { //Gamma
							// Gamma prior drawn from 0. The range is 3a when b < 2, otherwise
							// a*b*b, in 100 steps.
							plot = new XYSeries("Prior",true,true);
							double a = currentPrior.getA();
							double b = currentPrior.getB();

							plot.add(-0.02*a, 0);
							plot.add(0, 0);

							// Example a = 2, b = 3: range 18 with step 0.18.
							double var;
							if (b < 2) //exp and nearly exp
								var = 3*a;
							else var = a*b*b; 
							
							for (double x=0;x < var;x+=var/100) {
								double y = Stats.gammaPDF(a, b, x);
								plot.add(x, y);
							}

						}
						else if (currentPrior.getDistribution() == 4) { //LogNormal
							// LogNormal prior drawn up to twice exp(a), with a capped at 20 so the
							// range stays finite; x starts at var/1000 to keep log(x) finite.
							plot = new XYSeries("Prior",true,true);
							double a = currentPrior.getA();
							double b = currentPrior.getB();
							if (b < 0) b = -b;
							if (b == 0) b = 1;
							double var;
							// Example a = 1: range about 5.44, first x about 0.0054, step about
							// 0.054.
							if (a > 20)
								var = Math.exp(20)*2;
							else
								var = Math.exp(a)*2;

							plot.add(-0.02*var, 0);
							plot.add(0, 0);
							double k = 1/(b*Math.sqrt(2*Math.PI));
							for (double x = var/1000;x < var;x+=var/100) {
								double y = k/x*Math.exp(-((Math.log(x)-a)*(Math.log(x)-a))/(2*b*b));
								plot.add(x, y);
							}

						} else if (currentPrior.getDistribution() == 5) {
							// Inverse gamma prior drawn up to 8b/(a+1). Example a = 3, b = 2:
							// range 4, starting at 0.004 with step 0.04.
							plot = new XYSeries("Prior",true,true);
							double a = currentPrior.getA();
							double b = currentPrior.getB();
							double var  = 8*b/(a+1); 
							plot.add(-0.02*var, 0);
							plot.add(0, 0);
							for (double x = var/1000; x < var;x+=var/100) {
								double y = Stats.invgammaPDF(a, b, x);
								plot.add(x, y);
							}

						}
				priorPlots.add(plot);
			}
		}
		// Notifies listeners through the inherited plotsUpdated, even when the prior plots already
		// existed.
		plotsUpdated();
	}

	/**
	 * Default settings; the schedule is built here so the temperature label map works before any
	 * run.
	 */
	public AMI () {
		super("Annealing-Melting Integration");
		thinning = new Integer(1);
		posteriorSampleSize = new Integer(20000);
		convergenceThreshold = new Double(1.21);
		numberOfChains = new Integer(3);
		scheduleSteps  = new Integer(20);
		burninlimit  = new Integer(25000);
		convergence = true;
		content = null;
		refreshRate = 50;
		npar = 0;
		depth = 0;
		sampling = false;
		ready = false;
		finish = false;
		inPost = false;
		// Example with 20 steps: N = 19 gives 1, 0.805, ..., 0 over 20 entries.
		schedule = new ArrayList<Double>(scheduleSteps);
		double N = scheduleSteps-1.0;
		for (int tindex = 0; tindex < scheduleSteps; tindex++)
			schedule.add(new Double(Math.pow((N-tindex)/N,4)));
	}


	/**
	 * Same defaults as the no-argument constructor except burninlimit and convergence, which keep
	 * their field defaults of null and false.
	 */
	public AMI (String name) {
		super(name);
		content = null;
		thinning = new Integer(1);
		posteriorSampleSize = new Integer(20000);
		convergenceThreshold = new Double(1.21);
		numberOfChains = new Integer(3);
		scheduleSteps  = new Integer(20);
		refreshRate = 50;
		npar = 0;
		depth = 0;
		ready = false;
		sampling = false;
		finish = false;
		inPost = false;
		schedule = new ArrayList<Double>(scheduleSteps);
		double N = scheduleSteps-1.0;
		for (int tindex = 0; tindex < scheduleSteps; tindex++)
			schedule.add(new Double(Math.pow((N-tindex)/N,4)));
	}

	/**
	 * Packs the sampler state into a zip holding a one-byte status entry and, for active or
	 * finished phases, a serialized data entry, then Base64-encodes it. The permit keeps an
	 * iteration from changing the state mid-copy.
	 */
	public String getAllDataAsAZip() {

		try {
			semaphore.acquire();
			ByteArrayOutputStream zipout = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(zipout);

			byte[] buf = new byte[2];
			// Checked in order sampling, finish, inPost: status 1 is burn-in, 3 is finished and 2
			// is main sample; anything else gets 0 with no data.
			if (sampling) {
				zip.putNextEntry(new ZipEntry("status"));
				buf[0] = (byte) '1';
				zip.write(buf,0,1);
				zip.closeEntry();

				zip.putNextEntry(new ZipEntry("data"));

				// The write order must match the read order in readFromZip exactly, since the
				// stream holds no field names.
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

				ser.flush();
				buffer.flush();

				buffer.writeTo(zip);

				zip.closeEntry();
			}
			else if (finish) {
				zip.putNextEntry(new ZipEntry("status"));
				buf[0] = (byte) '3';
				zip.write(buf,0,1);
				zip.closeEntry();

				zip.putNextEntry(new ZipEntry("data"));

				// A finished run saves only results and the counts that getResultsView needs.
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				ObjectOutputStream ser = new ObjectOutputStream(buffer);
				ser.writeObject(total);
				ser.writeObject(marginals);
				ser.writeObject(stdevs);
				ser.writeInt(nmodels);
				ser.writeInt(npar);

				ser.flush();
				buffer.flush();

				buffer.writeTo(zip);

				zip.closeEntry();

			}
			else if (inPost) {
				zip.putNextEntry(new ZipEntry("status"));
				buf[0] = (byte) '2';
				zip.write(buf,0,1);
				zip.closeEntry();

				zip.putNextEntry(new ZipEntry("data"));

				// Same fields as the burn-in snapshot plus estimates, which sample needs to keep
				// its running means.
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
				ser.writeObject(estimates);

				ser.flush();
				buffer.flush();

				buffer.writeTo(zip);

				zip.closeEntry();
			}
			else {
				// Status 0 carries no data; restoring it leaves the object ready for a fresh run.
				zip.putNextEntry(new ZipEntry("status"));
				buf[0] = (byte) '0';
				zip.write(buf,0,1);
				zip.closeEntry();
			}
			zip.flush();
			zipout.flush();

			// The MIME encoder yields line-wrapped text that readFromZip decodes with the matching
			// MIME decoder.
			String encodedData = Base64.getMimeEncoder().encodeToString(zipout.toByteArray());

			semaphore.release();
			return encodedData;
		} catch (IOException e) {
		} catch (InterruptedException e) {

		}
		catch (Exception e) {

		}
		// Reached only after an exception; callers get an empty string instead of an error.
		semaphore.release();
		return "";
	}

	/**
	 * Reads each entry fully into memory, keyed by its ZipEntry object; callers find entries by
	 * name, so entry order in the archive does not matter.
	 */
	private static Map readZipFileEntries(ZipInputStream zis) throws IOException {
		Map fileEntryMap = new HashMap();
		ZipEntry entry;
		while((entry = zis.getNextEntry()) != null) {
			int count;
			byte data[] = new byte[1024];
			// Read the entry into memory
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream dest = new BufferedOutputStream(baos,1024);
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
	 * The only class names the snapshot stream may resolve: the list and boxed-number types the
	 * state is built from (Number as their common superclass), Jama.Matrix for the factors, and
	 * the int and double array types.
	 */
	private static final List<String> STATE_CLASSES = Arrays.asList(
			"java.util.ArrayList", "java.util.LinkedList",
			"java.lang.Number", "java.lang.Integer", "java.lang.Double",
			"Jama.Matrix", "[I", "[[I", "[D", "[[D");

	/**
	 * Opens a stream for the saved state that only resolves the classes the state is made of
	 * @param in - the serialized state
	 * @return an object stream limited to the state classes
	 * @throws IOException if the stream header cannot be read
	 */
	private static ObjectInputStream stateInput(InputStream in) throws IOException {
		// Any class outside the list, and every proxy class, is refused with InvalidClassException
		// before it is loaded, which ends the restore.
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// desc.getName() is the binary name, so arrays appear in their JVM descriptor form
				// as listed above.
				if (!STATE_CLASSES.contains(desc.getName()))
					throw new InvalidClassException(desc.getName(), "unexpected class in saved state");
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("proxy", "unexpected class in saved state");
			}
		};
	}

	/**
	 * Restores a snapshot from getAllDataAsAZip and sets the phase flags so the next run resumes
	 * the matching phase. Any failure is swallowed, leaving fields read so far in place, and the
	 * permit is released at the end.
	 */
	@SuppressWarnings("rawtypes")
	public void readFromZip(String zipstrenc) {
		try {
			semaphore.acquire();
			byte[] zipstr = Base64.getMimeDecoder().decode(zipstrenc);
			ByteArrayInputStream zipin = new ByteArrayInputStream(zipstr);
			ZipInputStream zip = new ZipInputStream(zipin);

			byte status[] = null;

			Map fileEntryMap = readZipFileEntries(zip);

			ZipEntry nextZipEntry;
			byte[] dataarray = null;
			// Status and data are found by name whatever their order in the archive.
			for(Iterator it = fileEntryMap.keySet().iterator(); it.hasNext(); ) 
			{
				nextZipEntry = (ZipEntry)it.next();
				if (nextZipEntry.getName().equals("status"))
					status = (byte[]) fileEntryMap.get(nextZipEntry);
				else
					if (nextZipEntry.getName().equals("data"))
						dataarray = (byte[]) fileEntryMap.get(nextZipEntry);
			}

			// A missing status entry changes nothing; status 0 only marks the object ready for a
			// fresh run.
			if (status != null && status[0] == (byte) '0') {
				//no data
				sampling = false;
				inPost = false;
				finish = false;
				ready = true;
			}
			else if (status != null && status[0] == (byte) '1') {
				//read data from zip and prepare to continue the burn-in
				sampling = true;
				inPost = false;
				finish = false;
				ready = true;

				// Burn-in state: run will see sampling, call restart to reload models and
				// experiments, and burnIn will keep the restored total and percent.
				ByteArrayInputStream buffer = new ByteArrayInputStream(dataarray);
				ObjectInputStream ser = stateInput(buffer);
				total = (Integer) ser.readObject();
				acceptanceHistory = (List<List<Double>>) ser.readObject();
				window = (List<List<List<List<Double>>>>) ser.readObject();
				depth = window.get(0).get(0).size(); // every window holds depth entries; the plots read it
				rLog = (List<List<List<Double>>>) ser.readObject();
				counter = (int[][]) ser.readObject();
				letthegamebegin = ser.readBoolean();
				percent = ser.readInt();
				topValues = (List<List<List<Double>>>) ser.readObject();
				topLikelihood = (List<List<List<Double>>>) ser.readObject();
				topPrior = (List<List<Double>>) ser.readObject();
				stepSize = (List<List<Double>>) ser.readObject();
				local = (List<List<Integer>>) ser.readObject();
				localAccepted = (List<List<Integer>>) ser.readObject();
				factors = (List<List<Matrix>>) ser.readObject();
				updateCharts(); // the prior plots that getVS draws beside the restored windows
			}
			else if (status != null && status[0] == (byte) '2') {
				//read data from zip and prepare to continue sampling
				sampling = false;
				inPost = true;
				finish = false;
				ready = true;

				// Main-sample state: inPost makes run skip burn-in, and sample continues the
				// restored estimates and total.
				ByteArrayInputStream buffer = new ByteArrayInputStream(dataarray);
				ObjectInputStream ser = stateInput(buffer);
				total = (Integer) ser.readObject();
				acceptanceHistory = (List<List<Double>>) ser.readObject();
				window = (List<List<List<List<Double>>>>) ser.readObject();
				depth = window.get(0).get(0).size(); // every window holds depth entries; the plots read it
				rLog = (List<List<List<Double>>>) ser.readObject();
				counter = (int[][]) ser.readObject();
				letthegamebegin = ser.readBoolean();
				percent = ser.readInt();
				topValues = (List<List<List<Double>>>) ser.readObject();
				topLikelihood = (List<List<List<Double>>>) ser.readObject();
				topPrior = (List<List<Double>>) ser.readObject();
				stepSize = (List<List<Double>>) ser.readObject();
				local = (List<List<Integer>>) ser.readObject();
				localAccepted = (List<List<Integer>>) ser.readObject();
				factors = (List<List<Matrix>>) ser.readObject();
				estimates = (List<List<List<Double>>>) ser.readObject();
				updateCharts(); // the prior plots that getVS draws beside the restored windows
			}
			else if (status != null && status[0] == (byte) '3') {
				//read the final results from zip
				sampling = false;
				inPost = false;
				finish = true;
				ready = true;

				// Finished state: run will call completed without sampling, and getResultsView
				// shows these marginals.
				ByteArrayInputStream buffer = new ByteArrayInputStream(dataarray);
				ObjectInputStream ser = stateInput(buffer);
				total = (Integer) ser.readObject();
				marginals = (List<Double>) ser.readObject();
				stdevs = (List<Double>) ser.readObject();
				nmodels = ser.readInt();
				npar = ser.readInt();		
			}
		} catch (IOException e) {
		} catch (InterruptedException e) {
		} catch (ClassNotFoundException e) {

		}
		catch (Exception e) {

		}
		semaphore.release();
	}

	/**
	 * Counts the eight setting ids that getParameter and setParameter accept.
	 */
	public int getNumberOfParameters() {
		return 8; 
	}

	public String getType() {
		return "Parameter Inference";
	}

	/**
	 * Parses the task XML, records the project, and indexes the priors to sample. On any exception
	 * ready stays false and run cancels.
	 */
	public void instantiate(String taskDescription, IProject prj) {
		project = prj;
		try {

			ByteArrayInputStream sr = new ByteArrayInputStream(taskDescription.getBytes());
			JAXBContext jc = JAXBContext.newInstance( "org.melroza.bisb.tasks" );

			Unmarshaller unmarshaller = jc.createUnmarshaller();

			// Unmarshalled through secureReader, so DTDs and external entities in the task are
			// refused.
			content = (JAXBElement<Task>) unmarshaller.unmarshal(secureReader(sr));

			priors = content.getValue().getPrior();

			int index = 0;
			int globalIndex = 0;
			parameterNames = new ArrayList<String>(1);
			priorIndeces = new ArrayList<Integer>(1);
			// Priors with distribution code 0 are not sampled; the others get consecutive indexes.
			// Example: three priors with codes 0, 1, 2 give names for the second and third,
			// priorIndeces [1, 2] and npar 2.
			for (Prior param: priors) {
				if (param.getDistribution() != 0) {
					String name = param.getHref()+param.getScope()+param.getName();
					parameterNames.add(name);
					priorIndeces.add(Integer.valueOf(globalIndex));			
					index++;			
				}
				globalIndex++;
			}


			// npar counts sampled parameters only, so it can be smaller than the prior list.
			npar = index;

			ready = true;
		} catch (Exception e) {
			ready = false;
		}
	}

	public boolean isAvailable() {
		return ready;
	}

	/**
	 * Unknown ids return null.
	 */
	public Object getParameter(String id) {
		if (id.equals("org.melroza.bisb.ami.numberofchains")) {
			return numberOfChains;
		}
		if (id.equals("org.melroza.bisb.ami.rhat")) {
			return convergenceThreshold;
		}
		if (id.equals("org.melroza.bisb.ami.ssize")) {
			return posteriorSampleSize;
		}
		if (id.equals("org.melroza.bisb.ami.thinning")) {
			return thinning;
		}
		if (id.equals("org.melroza.bisb.ami.convergence")) {
			return convergence;
		}
		if (id.equals("org.melroza.bisb.ami.burnin")) {
			return burninlimit;
		}
		if (id.equals("org.melroza.bisb.ami.schedule")) {
			return scheduleSteps;
		}
		if (id.equals("org.melroza.bisb.ami.refresh")) {
			return refreshRate;
		}
		return null;
	}

	/**
	 * Same ids as getParameter, with values concatenated into strings; unknown ids return null.
	 */
	public String getParameterAsString(String id) {
		if (id.equals("org.melroza.bisb.ami.numberofchains")) {
			return ""+numberOfChains;
		}
		if (id.equals("org.melroza.bisb.ami.rhat")) {
			return ""+convergenceThreshold;
		}
		if (id.equals("org.melroza.bisb.ami.ssize")) {
			return ""+posteriorSampleSize;
		}
		if (id.equals("org.melroza.bisb.ami.thinning")) {
			return ""+thinning;
		}
		if (id.equals("org.melroza.bisb.ami.convergence")) {
			return ""+convergence;
		}
		if (id.equals("org.melroza.bisb.ami.burnin")) {
			return ""+burninlimit;
		}
		if (id.equals("org.melroza.bisb.ami.schedule")) {
			return ""+scheduleSteps;
		}
		if (id.equals("org.melroza.bisb.ami.refresh")) {
			return ""+refreshRate;
		}
		return null;
	}

	/**
	 * Each value is parsed from text; a value that fails to parse leaves the old setting unchanged
	 * and unknown ids are ignored.
	 */
	public void setParameter(String id, String value) {
		if (id.equals("org.melroza.bisb.ami.numberofchains")) {
			try {
				numberOfChains = new Integer(value);
			}
			catch (Exception t) {
				return;
			}
		}
		else
			if (id.equals("org.melroza.bisb.ami.rhat")) {
				try {
					convergenceThreshold = new Double(value);
				}
				catch (Exception t) {
					return;
				}
			}
			else
				if (id.equals("org.melroza.bisb.ami.ssize")) {
					try {
						posteriorSampleSize = new Integer(value);
					}
					catch (Exception t) {
						return;
					}
				}
				else
					if (id.equals("org.melroza.bisb.ami.thinning")) {
						try {
							thinning = new Integer(value);
						}
						catch (Exception t) {
							return;
						}
					}
					else
						if (id.equals("org.melroza.bisb.ami.convergence")) {
							// Any text other than true, in any case, turns convergence off and
							// makes burninlimit the stopping rule.
							convergence = value.equalsIgnoreCase("true");
						}
						else
							if (id.equals("org.melroza.bisb.ami.burnin")) {
								try {
									burninlimit = new Integer(value);
								}
								catch (Exception t) {
									return;
								}
							}
							else 
								if (id.equals("org.melroza.bisb.ami.schedule")) {
									try {
										// The schedule is rebuilt right away; fewer than one step
										// becomes one step with temperature 1.
										scheduleSteps = new Integer(value);
										if (scheduleSteps == null)
											scheduleSteps = 20;
										if (scheduleSteps<=0)
											scheduleSteps = 1; //at least 1 step
										if (scheduleSteps != 1) {
											schedule = new ArrayList<Double>(scheduleSteps);
											
											double N = scheduleSteps-1.0;
											for (int tindex = 0; tindex < scheduleSteps; tindex++)
												schedule.add(new Double(Math.pow((N-tindex)/N,4)));
										}
										else {
											schedule = new ArrayList<Double>(1);
											schedule.add(new Double(1));
										}
									}
									catch (Exception t) {
										return;
									}
								}
								else if (id.equals("org.melroza.bisb.ami.refresh")) {
									try {
										// Zero and negative rates become 50, since total is taken
										// modulo this value.
										refreshRate = new Integer(value);
										if (refreshRate <= 0)
											refreshRate = 50;
									}
									catch (Exception t) {
										return;
									}

								}
	}

	/**
	 * parameters and values are parallel arrays; the ids are checked in the expected order, and
	 * values are parsed as integers, so non-numeric text throws NumberFormatException to the
	 * caller.
	 */
	public JFreeChart getPlot(String id, String[] parameters, String[] values) {
		//the length of parameters and values is the same - they come in pairs

		if (id.startsWith("org.melroza.bisb.ami.plots.pdist")) {
			//plot value distribution for a given parameter and temperature
			if (parameters == null || parameters.length <= 1 || !parameters[0].equals("org.melroza.bisb.ami.plots.pdist.index")
					|| !parameters[1].equals("org.melroza.bisb.ami.plots.pdist.temperature"))
				return null;
			return getPDist(Integer.parseInt(values[0]), Integer.parseInt(values[1]));
		}
		else
			if (id.startsWith("org.melroza.bisb.ami.plots.priorvsposterior")) {
				//plot value distribution PDF for prior and posterior
				if (parameters == null || parameters.length <= 0 || !parameters[0].equals("org.melroza.bisb.ami.plots.priorvsposterior.index"))
					return null;

				return getVS(Integer.parseInt(values[0]));
			}
			else
				if (id.startsWith("org.melroza.bisb.ami.plots.pmon")) {
					//plot value monitoring trace for a given parameter and temperature
					if (parameters == null || parameters.length <= 1 || !parameters[0].equals("org.melroza.bisb.ami.plots.pmon.index")
							|| !parameters[1].equals("org.melroza.bisb.ami.plots.pmon.temperature"))
						return null;

					return getPMon(Integer.parseInt(values[0]), Integer.parseInt(values[1]));
				}
				else
					if (id.startsWith("org.melroza.bisb.ami.plots.acceptance")) {
						//plot acceptance
						//no parameters for this one
						return getAcceptance();
					}
					else
						if (id.equals("org.melroza.bisb.ami.plots.rhat")) {
							//plot R-statistic by iteration
							return getRHat();
						}
		return null;
	}

	/**
	 * Compares two integer numbers and returns their greatest common divisor
	 * @param a - the first number
	 * @param b - the second number
	 * @return GCD(a,b)
	 */
	private int GCD(int a, int b)
	{
		// Euclid's algorithm. Example GCD(12, 18): GCD(18, 12), GCD(12, 6), GCD(6, 0) = 6; GCD(0,
		// 5) gives 5.
		if(b==0) return a;
		return GCD(b, a%b);
	}

	/**
	 * Reads the models and populates the model pool with ODEModels. Parses experiments.
	 * Prepares the schedule.
	 * Fills the prior plots.
	 * Samples the starting points and the initial windows from the priors.
	 * Initializes proposal covariance factors to identity matrices.
	 * @param monitor - the progressive monitor of the main thread
	 */
	private void internalInit(IProgressMonitor monitor) {
		try {

			// Perturbation counters start at zero; burnIn waits for each to exceed depth before
			// checking R-hat.
			counter = new int [numberOfChains][scheduleSteps];
			for (int i =0;i < numberOfChains;i++)
				for (int j=0;j < scheduleSteps;j++)
					counter[i][j] = 0;


			String newl = System.getProperty("line.separator");

			List<org.melroza.bisb.tasks.Model> models = content.getValue().getModel();

			sbmlmodlsref = new LinkedList<String>(); 
			// Pools and hrefs are appended in the task's model order, so a model index addresses
			// both lists.
			modelPool = new ArrayList<ArrayBlockingQueue<ODEModel>>(models.size());

			for (org.melroza.bisb.tasks.Model model: models) {
				// read the file
				String href = model.getHref();
				// Capacity equals the number of copies made, so filling with put never blocks.
				ArrayBlockingQueue<ODEModel> queue = 
						new ArrayBlockingQueue<ODEModel>(numberOfChains*scheduleSteps*2);

				String modelText = "";


				// A missing file makes findMember return null; the resulting exception ends
				// loading and is printed by the catch below.
				IFile modelFile = findMember(this.project, href);
				BufferedReader reader = new BufferedReader(new InputStreamReader(modelFile.getContents()));
				String line;
				while ((line = reader.readLine()) != null) {
					modelText += line + newl;
				}
				//creating two models per chain and temperature
				//so that we can process them in parallel

				for (int copy = 0; copy < numberOfChains*scheduleSteps*2; copy++) {
					queue.put(new ODEModel(modelText));
				}
				modelPool.add(queue);
				sbmlmodlsref.add(href);
			}

			// Each dataset becomes zero or more Experiments, depending on whether it has scan
			// columns (initials and changes) and time columns.
			List<org.melroza.bisb.tasks.Dataset> datasets = content.getValue().getDataset();
			experiments = new LinkedList<Experiment>();
			
			
			data = new LinkedList<Dataset>();
			dataref = new LinkedList<String>(); 

			for (org.melroza.bisb.tasks.Dataset dataset: datasets) {
				String href = dataset.getHref();
				String datasetText = "";

				IFile datasetFile = findMember(this.project, href);
				BufferedReader reader = new BufferedReader(new InputStreamReader(datasetFile.getContents()) );
				String line;
				while ((line = reader.readLine()) != null) {
					datasetText += line + newl;
				}

				JAXBContext jc = JAXBContext.newInstance( "org.melroza.bisb.dataset" );
				Unmarshaller unmarshaller = jc.createUnmarshaller();

				ByteArrayInputStream sr = new ByteArrayInputStream(datasetText.getBytes());
				JAXBElement<Dataset> lcontent = (JAXBElement<Dataset>) unmarshaller.unmarshal(secureReader(sr));
				Dataset dtst = lcontent.getValue();

				data.add(dtst);
				dataref.add(href);
				
				// Datasets without columns, rows or an interpretation are kept in data but produce
				// no experiment.
				if (dtst.getData() != null && dtst.getData().getCols() > 0 && dtst.getData().getRow() != null && dtst.getData().getRow().size() > 0 && dtst.getInterpretation() != null) {
					//find out which columns are not time
					Interpretation inter = dtst.getInterpretation();
					
					List<IChange> changes = inter.getChange();
					List<IInitial> initials = inter.getInitial();
					
					if (changes == null) changes = new LinkedList<IChange>();
					if (initials == null) initials = new LinkedList<IInitial>();

					// Scan columns, interpretation initials first and changes second; this order
					// sets the layout of each scan vector.
					List<Integer> peculiar = new LinkedList<Integer>();

					for (IInitial one: initials)
						peculiar.add(new Integer(one.getCol()));
					for (IChange one: changes)
						peculiar.add(new Integer(one.getCol()));

					if (peculiar.size() > 0) {
						// Distinct scan vectors across rows, compared with Double.equals; rows
						// whose scan cells cannot be read are skipped. Example: rows with scan
						// values 1, 2, 1 give [[1], [2]].
						List<List<Double>> collection = new LinkedList<List<Double>>();

						//find out the ranges;
						if (dtst.getData()!= null && dtst.getData().getRow() != null && dtst.getData().getRow().size() > 0)
							for (Row row: dtst.getData().getRow()) {
								try {
									List<Double> vector = new ArrayList<Double>(peculiar.size());
									for (Integer index: peculiar)
										vector.add(Double.valueOf(row.getElement().get(index.intValue()).getValue()));

									// found turns true when any earlier vector matches every
									// position.
									boolean found = false;
									for (List<Double> there: collection) {
										boolean all = true;
										for (int ii = 0; ii < there.size() && all; ii++)
											all = all && there.get(ii).equals(vector.get(ii));
										if (all)
											found = true;
									}
									if (!found)
										collection.add(vector);
								} catch (Exception ex) {
									//ignore the error;
								}
							}//if rows present

						//having the ranges
						//iterate in ranges and find out the maxtime
						//start collecting times for maxtime

						List<Integer> times = new LinkedList<Integer>();

						// Columns holding time points; their presence picks the time-course branch
						// below.
						if (inter.getTime().size() > 0) {
							for (ITime time : inter.getTime())
								times.add(new Integer(time.getCol()));
						}

						List<Integer> readouts = new LinkedList<Integer>();
						List<String> ronames = new LinkedList<String>();
						for (IReadout readout : inter.getReadout()) {
							readouts.add(Integer.valueOf(readout.getCol()));
							ronames.add(readout.getExpression());
						}

						// One experiment per distinct scan vector, built from the rows whose scan
						// cells equal it.
						for (List<Double> xvector: collection) {
							if (times.size() > 0) {

								// Change times join the sampled times, so the time grid also lands
								// on each change instant.
								List<Double> vector = new LinkedList<Double>();
								List<Row> rows = dtst.getData().getRow();

								//add changetime
								for (IChange change: dtst.getInterpretation().getChange())
									vector.add(change.getTime());

								for (Row row: rows) {

									//skip rows that are not the same for exp
									boolean included = true;
									// Rows match only when every scan cell equals the vector entry
									// exactly; rows with unreadable cells are skipped.
									try {
										for (int i = 0; i < peculiar.size() && included; i++)
											included = included && 
													(row.getElement().get(peculiar.get(i)).getValue() == xvector.get(i).doubleValue());
										if (included)
											for (Integer index: times)
												vector.add(row.getElement().get(index.intValue()).getValue());
									}
									catch (Exception ex) {
										//ignore the error;
									}
								}
								if (vector.size() > 0) {
									Collections.sort(vector);
									Double maxtime = vector.get(vector.size()-1);

									//compute steps - the step is the greatest common divisor of the time points

									int mult = 1;
									// Finds the smallest power of ten that makes every time an
									// integer. Example: times 0, 0.5, 1.5, 2 need mult 10, giving
									// 0, 5, 15, 20.
									boolean rounded = true;

									for (int offset = 0; offset < vector.size() && rounded; offset++) {
										rounded = rounded && (Math.floor(vector.get(offset)*mult) == vector.get(offset)*mult);
									}

									// Each pass multiplies by 10 and rechecks all times.
									while (!rounded) {
										mult *= 10;

										rounded = true;
										for (int offset = 0; offset < vector.size() && rounded; offset++) {
											rounded = rounded && (Math.floor(vector.get(offset)*mult) == vector.get(offset)*mult);
										}
									}

									List<Integer> scaledTimes = new ArrayList<Integer>(vector.size());
									for (Double d: vector)
										scaledTimes.add(new Integer((int)Math.floor(d*mult)));

									if (scaledTimes == null || scaledTimes.size() <= 0)
										continue; // it seems that we have an issue


									// The step is the GCD of the scaled times. In the example, GCD
									// of 0, 5, 15, 20 is 5, so steps = 20/5 = 4 and the solver
									// steps 0.5 apart up to maxtime 2.
									int gcd = scaledTimes.get(0);

									for (int i=1;i < scaledTimes.size(); i++)
										gcd = GCD(gcd, scaledTimes.get(i));
									int steps = scaledTimes.get(scaledTimes.size()-1)/gcd;
									
									
									// The experiment carries the time grid, the dataset for its
									// noise type and the scan vector that prepareODEModel applies.
									Experiment experiment = new Experiment();
									experiment.setMaxtime(maxtime);
									experiment.setSteps(steps);
									experiment.setDataset(dtst);
									experiment.setScanvector(xvector);

									// Scan-driven conditions go first, interpretation initials
									// then changes, matching the scan vector layout; fixed dataset
									// conditions follow.
									if (dtst != null && dtst.getInterpretation() != null) {
										if  (dtst.getInterpretation().getInitial() != null)
											for (IInitial initial: dtst.getInterpretation().getInitial())
												experiment.addCondition(initial);
										if  (dtst.getInterpretation().getChange() != null)
											for (IChange change: dtst.getInterpretation().getChange())
												experiment.addCondition(change);
									}

									if (dtst != null && dtst.getCondition() != null) {
										if  (dtst.getCondition().getInitial() != null)
											for (Initial initial: dtst.getCondition().getInitial())
												experiment.addCondition(initial);
										if  (dtst.getCondition().getChange() != null)
											for (Change change: dtst.getCondition().getChange())
												experiment.addCondition(change);
									}


									// Adds one readout per readout column and time column of each
									// matching row, paired with that row's time.
									for (Row row: rows) {

										boolean included = true;
										try {
											for (int i = 0; i < peculiar.size() && included; i++)
												included = included && 
														(row.getElement().get(peculiar.get(i)).getValue() == xvector.get(i).doubleValue());
											if (included)
												for (int aa = 0; aa < readouts.size();aa++)
													for (int bb = 0; bb < times.size(); bb++)
														experiment.addReadout(row.getElement().get(times.get(bb)).getValue(), 
																ronames.get(aa),row.getElement().get(readouts.get(aa)).getValue());
										}
										catch (Exception ex) {
											//ignore the error;
										}
									}
									experiment.setHref(href);
									
									//ready and push into list
									experiments.add(experiment);
								}
							}
							else {
								//no time columns
								//here it's easier. check if we have data at all

								if (dtst.getData().getCols() > 0 && dtst.getData().getRow().size() > 0) {
									// Without time columns, each scan vector yields a single-point
									// experiment at time 0 with zero steps.
									Experiment experiment = new Experiment();
									experiment.setMaxtime(0.0);
									experiment.setSteps(0);
									experiment.setDataset(dtst);
									
									if (dtst != null && dtst.getCondition() != null) {
										if  (dtst.getCondition().getInitial() != null)
											for (Initial initial: dtst.getCondition().getInitial())
												experiment.addCondition(initial);
										if  (dtst.getCondition().getChange() != null)
											for (Change change: dtst.getCondition().getChange())
												experiment.addCondition(change);
									}
									
									for (Row row: dtst.getData().getRow()) {

										boolean included = true;
										try {
											for (int i = 0; i < peculiar.size() && included; i++)
												included = included && 
														(row.getElement().get(peculiar.get(i)).getValue() == xvector.get(i).doubleValue());

											if (included)
												for (int aa = 0; aa < readouts.size();aa++)
													experiment.addReadout(0.0, ronames.get(aa),row.getElement().get(readouts.get(aa)).getValue());
										}
										catch (Exception ex) {
											//ignore the error;
										}
									}
									experiment.setHref(href);
									
									//ready and push into list
									experiments.add(experiment);
								}
							}

						}
					} //meaning vector is present
					else {
						//there is no vector
						if (inter.getTime().size() > 0) {
							//time columns present, no scan vector: a single time-course experiment
							List<Integer> times = new LinkedList<Integer>();
							// No scan columns but time columns: the whole dataset forms one time
							// course whose grid is computed the same way.
							List<Integer> readouts = new LinkedList<Integer>();
							List<String> ronames = new LinkedList<String>();
							for (ITime time: inter.getTime()) {
								times.add(new Integer(time.getCol()));
							}

							for (IReadout readout : inter.getReadout()) {
								readouts.add(Integer.valueOf(readout.getCol()));
								ronames.add(readout.getExpression());
							}
							List<Double> vector = new LinkedList<Double>();
							List<Row> rows = dtst.getData().getRow();
							for (Row row: rows) {
								for (Integer index: times) {
									vector.add(row.getElement().get(index.intValue()).getValue());
								}
							}

							// An empty time list produces no experiment.
							if (vector.size() > 0 ) {
								Collections.sort(vector);
								Double maxtime = vector.get(vector.size()-1);

								//compute steps - the step is the greatest common divisor of the time points

								int mult = 1;
								boolean rounded = true;

								for (int offset = 0; offset < vector.size() && rounded; offset++) {
									rounded = rounded && (Math.floor(vector.get(offset)*mult) == vector.get(offset)*mult);
								}

								while (!rounded) {
									mult *= 10;

									rounded = true;
									for (int offset = 0; offset < vector.size() && rounded; offset++) {
										rounded = rounded && (Math.floor(vector.get(offset)*mult) == vector.get(offset)*mult);
									}
								}

								List<Integer> scaledTimes = new ArrayList<Integer>(vector.size());
								for (Double d: vector)
									scaledTimes.add(new Integer((int)Math.floor(d*mult)));

								if (scaledTimes == null || scaledTimes.size() <= 0)
									continue; // it seems that we have an issue


								int gcd = scaledTimes.get(0);

								for (int i=1;i < scaledTimes.size(); i++)
									gcd = GCD(gcd, scaledTimes.get(i));
								int steps = scaledTimes.get(scaledTimes.size()-1)/gcd;

								Experiment experiment = new Experiment();
								experiment.setMaxtime(maxtime);
								experiment.setSteps(steps);
								experiment.setDataset(dtst);

								if (dtst != null && dtst.getCondition() != null) {
									if  (dtst.getCondition().getInitial() != null)
										for (Initial initial: dtst.getCondition().getInitial())
											experiment.addCondition(initial);
									if  (dtst.getCondition().getChange() != null)
										for (Change change: dtst.getCondition().getChange())
											experiment.addCondition(change);
								}

								
								for (Row row: rows) {
									for (int aa = 0; aa < readouts.size();aa++)
										for (int bb = 0; bb < times.size(); bb++)
											experiment.addReadout(row.getElement().get(times.get(bb)).getValue(), 
													ronames.get(aa),row.getElement().get(readouts.get(aa)).getValue());
								}
								experiment.setHref(href);
								
								//ready and push into list
								experiments.add(experiment);
								
							}
						}
						else {
							//no time columns, simply add as an experiment with a single point

							if (dtst.getData().getCols() > 0 && dtst.getData().getRow().size() > 0) {
								// No scan and no time columns: every row's readouts are recorded
								// at time 0 in one experiment.
								Experiment experiment = new Experiment(); 
								//all zeros for a single point
								experiment.setMaxtime(0.0);
								experiment.setSteps(0);
								experiment.setDataset(dtst);

								if (dtst != null && dtst.getCondition() != null) {
									if  (dtst.getCondition().getInitial() != null)
										for (Initial initial: dtst.getCondition().getInitial())
											experiment.addCondition(initial);
									if  (dtst.getCondition().getChange() != null)
										for (Change change: dtst.getCondition().getChange())
											experiment.addCondition(change);
								}

								for (Row row: dtst.getData().getRow()) {

									for (IReadout readout:inter.getReadout()) {
										experiment.addReadout(0.0, readout.getExpression(), row.getElement().get(readout.getCol()).getValue());
									}
								}
								experiment.setHref(href);
								
								//ready and push into list
								experiments.add(experiment);
							}
						}
					}
				}

			}

			// The schedule is rebuilt from scheduleSteps, so setParameter changes made after
			// construction take effect.
			if (scheduleSteps == null)
				scheduleSteps = 20;
			if (scheduleSteps<=0)
				scheduleSteps = 1; //at least 1 step
			if (scheduleSteps != 1) {
				schedule = new ArrayList<Double>(scheduleSteps);
				double N = scheduleSteps-1.0;
				for (int tindex = 0; tindex < scheduleSteps; tindex++)
					schedule.add(new Double(Math.pow((N-tindex)/N,4)));
			}
			else {
				schedule = new ArrayList<Double>(1);
				schedule.add(new Double(1));
			}

			nmodels = content.getValue().getModel().size();

			// Starting likelihoods are negative infinity, so at every non-final temperature the
			// first candidate with a finite likelihood gets logr = +infinity and is accepted.
			topLikelihood = new ArrayList<List<List<Double>>>(nmodels);

			for (int imodel = 0; imodel < nmodels; imodel++) {
				List<List<Double>> ltopLikelihood = new ArrayList<List<Double>>(numberOfChains);

				for (int chain = 0; chain < numberOfChains; chain++) {
					List<Double> line = new ArrayList<Double>(scheduleSteps);
					for (int tindex = 0; tindex < scheduleSteps; tindex++)
						line.add(Double.NEGATIVE_INFINITY);
					ltopLikelihood.add(line);
				}
				topLikelihood.add(ltopLikelihood);
			}

			topPrior = new ArrayList<List<Double>>(numberOfChains);

			//starting points sampled from the priors
			topValues = new ArrayList<List<List<Double>>>(nmodels);
			// Each chain and temperature starts from an independent draw of every sampled prior.
			priors = content.getValue().getPrior();
			for (int chain = 0;chain < numberOfChains; chain++) {
				List<List<Double>> ctop = new ArrayList<List<Double>>(scheduleSteps);
				for (int tindex = 0; tindex < scheduleSteps; tindex++) {

					List<Double> localTop = new ArrayList<Double>(npar);

					for (int j = 0; j < npar; j++) {
						Prior currentPrior = priors.get(priorIndeces.get(j));
						localTop.add(Stats.samplePrior(currentPrior.getDistribution(),
								currentPrior.getA(), currentPrior.getB()));
					}
					ctop.add(localTop);
				}
				topValues.add(ctop);
			}

			for (int imodel=0;imodel < nmodels; imodel++) {
				topLikelihood.add(logLikelihood(topValues, monitor, imodel));
			}

			// Log priors of the starting states, used as the old side of the first acceptance
			// ratios.
			topPrior = logPrior(topValues);

			//window has outer dimension = chain. Chains are separated from one another
			//middle dimension = list over schedule
			//next is the list of parameter samples per chain and step
			//last is a list of parameters per sample 
			window = new ArrayList<List<List<List<Double>>>>(numberOfChains);

			// Example: 20000 samples and 3 chains give 3333; 1000 samples would give 166, raised
			// to 1000.
			depth = posteriorSampleSize / (numberOfChains*2);

			if (depth < 1000) depth = 1000;

			// Windows start full of prior draws, so plots and R-hat have depth entries from the
			// outset; the counter gate holds R-hat checks until each temperature has been
			// perturbed more than depth times.
			for (int chain = 0;chain < numberOfChains; chain++) {
				List<List<List<Double>>> chainWindow = new ArrayList<List<List<Double>>>(scheduleSteps);
				//fill with samples
				for (int tindex = 0; tindex < scheduleSteps; tindex++) {

					List<List<Double>> localWindow = new ArrayList<List<Double>>(depth);

					for (int offset = 0; offset < depth; offset++) {
						List<Double> state = new ArrayList<Double>(npar);

						for (int parameter = 0; parameter < npar; parameter++) {
							Prior currentPrior = priors.get(priorIndeces.get(parameter));
							state.add(Stats.samplePrior(currentPrior.getDistribution(),
									currentPrior.getA(), currentPrior.getB()));
						}
						localWindow.add(state);
					}
					chainWindow.add(localWindow);
				}
				window.add(chainWindow);
			}

			acceptanceHistory = new ArrayList<List<Double>>(numberOfChains);
			for (int i =0;i < numberOfChains;i++)
				acceptanceHistory.add(new ArrayList<Double>(10));

			rLog = new ArrayList<List<List<Double>>>(2);

			// Identity factors make the first proposals independent log-space steps per parameter.
			factors = new ArrayList<List<Matrix>>(numberOfChains);

			for (int chain = 0;chain < numberOfChains; chain++) {
				List<Matrix> factor = new ArrayList<Matrix>(scheduleSteps);

				for (int temp = 0; temp < scheduleSteps; temp++) {
					Matrix A = new Matrix(npar,npar);
					for (int i =0;i < npar;i++) A.set(i, i, 1.0);
					factor.add(A);
				}
				factors.add(factor);
			}


			// Example: npar = 4 gives an initial step of 0.4 at every chain and temperature.
			stepSize = new ArrayList<List<Double>>(numberOfChains);
			for (int i=0;i < numberOfChains; i++) {
				List<Double> step = new ArrayList<Double>(scheduleSteps);
				for (int j=0;j < scheduleSteps; j++)
					step.add(0.8/Math.sqrt(npar));
				stepSize.add(step);
			}
		} catch (Exception e) {
			// Errors are only printed; fields set before the failure keep their new values and the
			// rest keep their old ones.
			e.printStackTrace(System.err);
		}


		// Built outside the try so the adaptation counters exist even when loading failed.
		local = new ArrayList<List<Integer>>(numberOfChains);
		localAccepted = new ArrayList<List<Integer>>(numberOfChains);
		for (int i = 0; i < numberOfChains;i++) {
			List<Integer> l  = new ArrayList<Integer>(scheduleSteps);
			List<Integer> la = new ArrayList<Integer>(scheduleSteps);
			for (int j=0;j < scheduleSteps;j++) {
				l.add(new Integer(1));
				la.add(new Integer(1));
			}
			local.add(l);
			localAccepted.add(la);
		}

		// Builds the prior plots once npar and the priors are known.
		updateCharts();
	}

	/**
	 * Reads the models and populates the model pool with ODEModels. Parses experiments.
	 * Prepares the schedule.
	 * Fills the prior plots.
	 * Called only upon restart.
	 * @param monitor - the progressive monitor of the main thread
	 */
	private void restart(IProgressMonitor monitor) {
		// Used when resuming: reloads models and experiments and rebuilds the schedule, keeping
		// the sampler state that readFromZip restored.
		try {


			String newl = System.getProperty("line.separator");

			List<org.melroza.bisb.tasks.Model> models = content.getValue().getModel();

			sbmlmodlsref = new LinkedList<String>(); 
			modelPool = new ArrayList<ArrayBlockingQueue<ODEModel>>(models.size());

			for (org.melroza.bisb.tasks.Model model: models) {
				// read the file
				String href = model.getHref();
				// One copy per chain, filled with add, which succeeds because the queue's capacity
				// equals the copies made.
				ArrayBlockingQueue<ODEModel> queue = new ArrayBlockingQueue<ODEModel>(numberOfChains);

				String modelText = "";


				IFile modelFile = findMember(this.project, href);
				BufferedReader reader = new BufferedReader(new InputStreamReader(modelFile.getContents()));
				String line;
				while ((line = reader.readLine()) != null) {
					modelText += line + newl;
				}
				//creating a number of models equal to the number of chains
				//so that we can process them in parallel

				for (int copy = 0; copy < numberOfChains; copy++) {
					queue.add(new ODEModel(modelText));
				}
				modelPool.add(queue);
				sbmlmodlsref.add(href);
			}

			List<org.melroza.bisb.tasks.Dataset> datasets = content.getValue().getDataset();

			experiments = new LinkedList<Experiment>();

			data = new LinkedList<Dataset>();
			dataref = new LinkedList<String>(); 

			// Dataset parsing follows the same branches and rules as internalInit, so a resumed
			// run sees the same experiments.
			for (org.melroza.bisb.tasks.Dataset dataset: datasets) {
				String href = dataset.getHref();
				String datasetText = "";

				IFile datasetFile = findMember(this.project, href);
				BufferedReader reader = new BufferedReader(new InputStreamReader(datasetFile.getContents()) );
				String line;
				while ((line = reader.readLine()) != null) {
					datasetText += line + newl;
				}
				JAXBContext jc = JAXBContext.newInstance( "org.melroza.bisb.dataset" );
				Unmarshaller unmarshaller = jc.createUnmarshaller();
				ByteArrayInputStream sr = new ByteArrayInputStream(datasetText.getBytes());
				JAXBElement<Dataset> lcontent = (JAXBElement<Dataset>) unmarshaller.unmarshal(secureReader(sr));
				Dataset dtst = lcontent.getValue();
				data.add(dtst);
				dataref.add(href);

				if (dtst.getData() != null && dtst.getData().getCols() > 0 && dtst.getData().getRow() != null && dtst.getData().getRow().size() > 0 && dtst.getInterpretation() != null) {
					//find out which columns are not time
					Interpretation inter = dtst.getInterpretation();
					
					List<IChange> changes = inter.getChange();
					List<IInitial> initials = inter.getInitial();
					
					if (changes == null) changes = new LinkedList<IChange>();
					if (initials == null) initials = new LinkedList<IInitial>();

					List<Integer> peculiar = new LinkedList<Integer>();

					for (IInitial one: initials)
						peculiar.add(new Integer(one.getCol()));
					for (IChange one: changes)
						peculiar.add(new Integer(one.getCol()));

					if (peculiar.size() > 0) {
						List<List<Double>> collection = new LinkedList<List<Double>>();

						//find out the ranges;
						if (dtst.getData()!= null && dtst.getData().getRow() != null && dtst.getData().getRow().size() > 0)
							for (Row row: dtst.getData().getRow()) {
								try {
									List<Double> vector = new ArrayList<Double>(peculiar.size());
									for (Integer index: peculiar)
										vector.add(Double.valueOf(row.getElement().get(index.intValue()).getValue()));

									boolean found = false;
									for (List<Double> there: collection) {
										boolean all = true;
										for (int ii = 0; ii < there.size() && all; ii++)
											all = all && there.get(ii).equals(vector.get(ii));
										if (all)
											found = true;
									}
									if (!found)
										collection.add(vector);
								} catch (Exception ex) {
									//ignore the error;
								}
							}//if rows present

						//having the ranges
						//iterate in ranges and find out the maxtime
						//start collecting times for maxtime

						List<Integer> times = new LinkedList<Integer>();

						if (inter.getTime().size() > 0) {
							for (ITime time : inter.getTime())
								times.add(new Integer(time.getCol()));
						}

						List<Integer> readouts = new LinkedList<Integer>();
						List<String> ronames = new LinkedList<String>();
						for (IReadout readout : inter.getReadout()) {
							readouts.add(Integer.valueOf(readout.getCol()));
							ronames.add(readout.getExpression());
						}

						for (List<Double> xvector: collection) {
							if (times.size() > 0) {

								//find maxtime
								List<Double> vector = new LinkedList<Double>();
								List<Row> rows = dtst.getData().getRow();

								//add changetime
								for (IChange change: dtst.getInterpretation().getChange())
									vector.add(change.getTime());

								for (Row row: rows) {

									//skip rows that are not the same for exp
									boolean included = true;
									try {
										for (int i = 0; i < peculiar.size() && included; i++)
											included = included && 
													(row.getElement().get(peculiar.get(i)).getValue() == xvector.get(i).doubleValue());
										if (included)
											for (Integer index: times)
												vector.add(row.getElement().get(index.intValue()).getValue());
									}
									catch (Exception ex) {
										//ignore the error;
									}
								}
								if (vector.size() > 0) {
									Collections.sort(vector);
									Double maxtime = vector.get(vector.size()-1);

									//compute steps - the step is the greatest common divisor of the time points

									int mult = 1;
									boolean rounded = true;

									for (int offset = 0; offset < vector.size() && rounded; offset++) {
										rounded = rounded && (Math.floor(vector.get(offset)*mult) == vector.get(offset)*mult);
									}

									while (!rounded) {
										mult *= 10;

										rounded = true;
										for (int offset = 0; offset < vector.size() && rounded; offset++) {
											rounded = rounded && (Math.floor(vector.get(offset)*mult) == vector.get(offset)*mult);
										}
									}

									List<Integer> scaledTimes = new ArrayList<Integer>(vector.size());
									for (Double d: vector)
										scaledTimes.add(new Integer((int)Math.floor(d*mult)));

									if (scaledTimes == null || scaledTimes.size() <= 0)
										continue; // it seems that we have an issue


									int gcd = scaledTimes.get(0);

									for (int i=1;i < scaledTimes.size(); i++)
										gcd = GCD(gcd, scaledTimes.get(i));
									int steps = scaledTimes.get(scaledTimes.size()-1)/gcd;
									Experiment experiment = new Experiment();
									experiment.setMaxtime(maxtime);
									experiment.setSteps(steps);
									experiment.setDataset(dtst);
									experiment.setScanvector(xvector);

									if (dtst != null && dtst.getInterpretation() != null) {
										if  (dtst.getInterpretation().getInitial() != null)
											for (IInitial initial: dtst.getInterpretation().getInitial())
												experiment.addCondition(initial);
										if  (dtst.getInterpretation().getChange() != null)
											for (IChange change: dtst.getInterpretation().getChange())
												experiment.addCondition(change);
									}

									if (dtst != null && dtst.getCondition() != null) {
										if  (dtst.getCondition().getInitial() != null)
											for (Initial initial: dtst.getCondition().getInitial())
												experiment.addCondition(initial);
										if  (dtst.getCondition().getChange() != null)
											for (Change change: dtst.getCondition().getChange())
												experiment.addCondition(change);
									}


									for (Row row: rows) {

										boolean included = true;
										try {
											for (int i = 0; i < peculiar.size() && included; i++)
												included = included && 
														(row.getElement().get(peculiar.get(i)).getValue() == xvector.get(i).doubleValue());
											if (included)
												for (int aa = 0; aa < readouts.size();aa++)
													for (int bb = 0; bb < times.size(); bb++)
														experiment.addReadout(row.getElement().get(times.get(bb)).getValue(), 
																ronames.get(aa),row.getElement().get(readouts.get(aa)).getValue());
										}
										catch (Exception ex) {
											//ignore the error;
										}
									}
									experiment.setHref(href);
									experiments.add(experiment);
								}
							}
							else {
								//no time columns
								//here it's easier. check if we have data at all

								if (dtst.getData().getCols() > 0 && dtst.getData().getRow().size() > 0) {
									Experiment experiment = new Experiment();
									experiment.setMaxtime(0.0);
									experiment.setSteps(0);
									experiment.setDataset(dtst);
									
									if (dtst != null && dtst.getCondition() != null) {
										if  (dtst.getCondition().getInitial() != null)
											for (Initial initial: dtst.getCondition().getInitial())
												experiment.addCondition(initial);
										if  (dtst.getCondition().getChange() != null)
											for (Change change: dtst.getCondition().getChange())
												experiment.addCondition(change);
									}
									
									for (Row row: dtst.getData().getRow()) {

										boolean included = true;
										try {
											for (int i = 0; i < peculiar.size() && included; i++)
												included = included && 
														(row.getElement().get(peculiar.get(i)).getValue() == xvector.get(i).doubleValue());

											if (included)
												for (int aa = 0; aa < readouts.size();aa++)
													experiment.addReadout(0.0, ronames.get(aa),row.getElement().get(readouts.get(aa)).getValue());
										}
										catch (Exception ex) {
											//ignore the error;
										}
									}
									experiment.setHref(href);
									experiments.add(experiment);
								}
							}

						}
					} //meaning vector is present
					else {
						//there is no vector
						if (inter.getTime().size() > 0) {
							//time columns present, no scan vector: a single time-course experiment
							List<Integer> times = new LinkedList<Integer>();
							List<Integer> readouts = new LinkedList<Integer>();
							List<String> ronames = new LinkedList<String>();
							for (ITime time: inter.getTime()) {
								times.add(new Integer(time.getCol()));
							}

							for (IReadout readout : inter.getReadout()) {
								readouts.add(Integer.valueOf(readout.getCol()));
								ronames.add(readout.getExpression());
							}
							List<Double> vector = new LinkedList<Double>();
							List<Row> rows = dtst.getData().getRow();
							for (Row row: rows) {
								for (Integer index: times) {
									vector.add(row.getElement().get(index.intValue()).getValue());
								}
							}

							Collections.sort(vector);
							if (vector.size() > 0) {

								Double maxtime = vector.get(vector.size()-1);

								//compute steps - the step is the greatest common divisor of the time points

								int mult = 1;
								boolean rounded = true;

								for (int offset = 0; offset < vector.size() && rounded; offset++) {
									rounded = rounded && (Math.floor(vector.get(offset)*mult) == vector.get(offset)*mult);
								}

								while (!rounded) {
									mult *= 10;

									rounded = true;
									for (int offset = 0; offset < vector.size() && rounded; offset++) {
										rounded = rounded && (Math.floor(vector.get(offset)*mult) == vector.get(offset)*mult);
									}
								}

								List<Integer> scaledTimes = new ArrayList<Integer>(vector.size());
								for (Double d: vector)
									scaledTimes.add(new Integer((int)Math.floor(d*mult)));

								if (scaledTimes == null || scaledTimes.size() <= 0)
									continue; // it seems that we have an issue


								int gcd = scaledTimes.get(0);

								for (int i=1;i < scaledTimes.size(); i++)
									gcd = GCD(gcd, scaledTimes.get(i));
								int steps = scaledTimes.get(scaledTimes.size()-1)/gcd;
								Experiment experiment = new Experiment();
								experiment.setMaxtime(maxtime);
								experiment.setSteps(steps);
								experiment.setDataset(dtst);

								if (dtst != null && dtst.getCondition() != null) {
									if  (dtst.getCondition().getInitial() != null)
										for (Initial initial: dtst.getCondition().getInitial())
											experiment.addCondition(initial);
									if  (dtst.getCondition().getChange() != null)
										for (Change change: dtst.getCondition().getChange())
											experiment.addCondition(change);
								}

								for (Row row: rows) {
									for (int aa = 0; aa < readouts.size();aa++)
										for (int bb = 0; bb < times.size(); bb++)
											experiment.addReadout(row.getElement().get(times.get(bb)).getValue(), 
													ronames.get(aa),row.getElement().get(readouts.get(aa)).getValue());
								}
								experiment.setHref(href);
								experiments.add(experiment);
							}
						}
						else {
							//no time columns, simply add as an experiment with a single point

							if (dtst.getData().getCols() > 0 && dtst.getData().getRow().size() > 0) {
								Experiment experiment = new Experiment(); 
								//all zeros for a single point
								experiment.setMaxtime(0.0);
								experiment.setSteps(0);
								experiment.setDataset(dtst);
								
								if (dtst != null && dtst.getCondition() != null) {
									if  (dtst.getCondition().getInitial() != null)
										for (Initial initial: dtst.getCondition().getInitial())
											experiment.addCondition(initial);
									if  (dtst.getCondition().getChange() != null)
										for (Change change: dtst.getCondition().getChange())
											experiment.addCondition(change);
								}

								for (Row row: dtst.getData().getRow()) {

									for (IReadout readout:inter.getReadout()) {
										experiment.addReadout(0.0, readout.getExpression(), row.getElement().get(readout.getCol()).getValue());
									}
								}
								experiment.setHref(href);
								experiments.add(experiment);
							}
						}
					}
				}

			}

			if (scheduleSteps == null)
				scheduleSteps = 20;
			if (scheduleSteps<=0)
				scheduleSteps = 1; //at least 1 step
			if (scheduleSteps != 1) {
				schedule = new ArrayList<Double>(scheduleSteps);
				double N = scheduleSteps-1.0;
				for (int tindex = 0; tindex < scheduleSteps; tindex++)
					schedule.add(new Double(Math.pow((N-tindex)/N,4)));
			}
			else {
				schedule = new ArrayList<Double>(1);
				schedule.add(new Double(1));
			}


			// Re-read because resuming skips internalInit, and logPrior and proposals need the
			// prior list.
			priors = content.getValue().getPrior();

			// Recomputed from the settings; with the settings the snapshot was taken under it
			// equals the restored window length.
			depth = posteriorSampleSize / (numberOfChains*2);

			nmodels = content.getValue().getModel().size();

			if (depth < 1000) depth = 1000;

		} catch (Exception e) {
			e.printStackTrace(System.err);
		}


		// Prior plots for the restored run; a no-op apart from notification if readFromZip already
		// built them.
		updateCharts();
	}

	/**
	 * Generates candidate points for Metropolis-Hastings.
	 * For each chain one randomly chosen temperature gets a Gaussian step in log space,
	 * the other temperatures keep their current values.
	 * @return - a 3D array of the parameter candidates
	 */
	private List<List<List<Double>>> proposal() {
		// Builds the candidate state for every chain: one temperature per chain is perturbed and
		// the others are copied, so logLikelihood only re-solves the perturbed slots.
		List<List<List<Double>>> val =  new ArrayList<List<List<Double>>>(numberOfChains);

		for (int chain = 0; chain < numberOfChains; chain++) {
			List<List<Double>> element = new ArrayList<List<Double>>(scheduleSteps);

			// Uniform choice of one temperature index per chain.
			int special = (int) Math.floor(Math.random()*scheduleSteps); //temperature to perturb

			for (int tindex = 0; tindex < scheduleSteps; tindex++) {
				List<Double> vector = new ArrayList<Double>(npar);

				// Copies compare equal to topValues, so logLikelihood and the acceptance loop
				// treat these slots as unchanged.
				if (tindex != special) {
					//take the old values for this chain and temperature
					for (int parameter = 0; parameter < npar; parameter++)
						vector.add(topValues.get(chain).get(tindex).get(parameter));
				}
				else {
					if (npar > 1) {
						// Independent Gaussian components with the slot's step size, later
						// correlated by the factor.
						double[][] g = new double[npar][1];

						for (int parameter = 0; parameter < npar; parameter++)
							g[parameter][0] = Stats.sampleGaussian(0.0, stepSize.get(chain).get(tindex));

						Matrix L = factors.get(chain).get(tindex);
						Matrix x = new Matrix(g);
						// v = L*g, whose covariance is stepSize^2 times L*L^T, which is the
						// log-space covariance estimate once burn-in replaces the identity.
						Matrix v = L.times(x);

						// Multiplicative move x' = x*exp(v), which keeps positive values positive.
						// Example: x = 2, v = 0.1 gives about 2.21.
						for (int parameter = 0; parameter < npar; parameter++)
							vector.add(Double.valueOf(Math.exp(Math.log(topValues.get(chain).get(tindex).get(parameter))+v.get(parameter, 0))));
					}
					else {
						for (int parameter = 0; parameter < npar; parameter++)
							vector.add(Double.valueOf(Math.exp(Math.log(topValues.get(chain).get(tindex).get(parameter)) + Stats.sampleGaussian(0.0, stepSize.get(chain).get(tindex)))));
					}

					// The cap stops counting just past 1.1*depth, enough for the depth test in
					// burnIn.
					if (counter[chain][tindex] < 1.1*depth)
						counter[chain][tindex]++;

				}

				// Infinite or NaN results are replaced by 1.0 and negatives by their magnitude
				// before any density or solver sees them.
				for (int par = 0;par<npar;par++) {
					if (vector.get(par).isInfinite())
						vector.set(par, 1.0);
					if (vector.get(par).isNaN())
						vector.set(par, 1.0);
					if (vector.get(par).doubleValue() < 0)
						vector.set(par, -vector.get(par));
				}

				element.add(vector);
			}

			val.add(element);
		}

		return val;
	}

	/**
	 * Chooses two temperatures and exchanges their parameters
	 * Either chooses two adjacent temperatures (p=0.9)
	 * or, exchanges between two random temperatures (p=0.1)
	 * @return - a 3D array of the parameter candidates
	 */
	private List<List<List<Double>>> exchange() {
		// Builds a candidate where each chain swaps the states of two temperature indexes; the
		// other indexes are copied unchanged.
		List<List<List<Double>>> val =  new ArrayList<List<List<Double>>>(numberOfChains);

		for (int chain = 0; chain < numberOfChains; chain++) {
			List<List<Double>> element = new ArrayList<List<Double>>(scheduleSteps);

			int I;
			int J;

			//different approaches to exchange
			double random = Math.random();

			// With probability 0.9 a random index swaps with a neighbour; with 0.1 any two indexes
			// swap.
			if (random < 0.9) {
				random = Math.random();
				I = (int) Math.floor(random*scheduleSteps);
				if (I == scheduleSteps)
					I = scheduleSteps-1; //edge case				
				J = 0;
				// Interior indexes pick either neighbour with equal chance.
				if (I > 0 && I < scheduleSteps-1) {
					double chance = Math.random();
					if (chance < 0.5)
						J = I - 1;
					else
						J = I + 1;
				}
				else if (I == 0) { //edge case
					if (scheduleSteps > 1)
						J = 1;
					else J = 0;
				} else if (I == scheduleSteps-1) //edge case
						   J = I - 1;
			}
			else {
				//pick two random
				if (scheduleSteps > 3) {
					// Redraws until the indexes differ, which needs more than one temperature; the
					// loop only runs with four or more.
					do {
						random = Math.random();
						I = (int) Math.floor(random*scheduleSteps);
						if (I == scheduleSteps)
							I = scheduleSteps-1; //edge case				
						random = Math.random();
						J = (int) Math.floor(random*scheduleSteps);
						if (J == scheduleSteps)
							J = scheduleSteps-1; //edge case				
					} while (I == J);
				}
				else {
					// With three or fewer temperatures the random branch swaps the two ends; for
					// three that is indexes 0 and 2.
					I = 0; 
					J = scheduleSteps-1;
				}
			}

			for (int tindex = 0; tindex < scheduleSteps; tindex++) {

				if (tindex == I) {
					//take the values from J
					List<Double> vector = new ArrayList<Double>(npar);
					for (int parameter = 0; parameter < npar; parameter++)
						vector.add(topValues.get(chain).get(J).get(parameter));
					element.add(vector);
				}
				else if (tindex == J && I != J) {
					//take the values from I
					List<Double> vector = new ArrayList<Double>(npar);
					for (int parameter = 0; parameter < npar; parameter++)
						vector.add(topValues.get(chain).get(I).get(parameter));
					element.add(vector);
				}
				else {
					//take the old
					List<Double> vector = new ArrayList<Double>(npar);
					for (int parameter = 0; parameter < npar; parameter++)
						vector.add(topValues.get(chain).get(tindex).get(parameter));
					element.add(vector);
				}
			}
			val.add(element);
		}
		return val;
	}

	/**
	 * Finds a file in the project by its project-relative path
	 * @param res - the current resource
	 * @param path - the project-relative path
	 * @return - the matching IFile or null
	 */
	private IFile findMember(IResource res, String path) {
		// Depth-first search of the project tree, comparing each file's project-relative portable
		// path with path; the first match wins, and any error ends the search with null.
		try {
			if (res instanceof IFile) {
				IFile file = (IFile) res;
				if (file.getProjectRelativePath().toPortableString().equals(path))
					return file;
				else
					return null;
			}
			else if (res instanceof IProject) {
				// Projects and folders recurse into their members; other resource types return
				// null.
				IProject prj = (IProject) res;
				IResource[] children = prj.members();
				for (IResource newres: children) {
					IFile tmp = findMember(newres,path);
					if (tmp != null)
						return tmp;
				}
				return null;
			}
			else if (res instanceof IFolder) {
				IFolder folder = (IFolder) res;
				IResource[] children = folder.members();
				for (IResource newres: children) {
					IFile tmp = findMember(newres,path);
					if (tmp != null)
						return tmp;
				}
				return null;
			}
		} catch (Exception e) {
			// skip
		}
		return null;
	}

	/**
	 * Calculates the logarithms of the priors on the parameter candidates
	 * @param parameters - parameter candidates
	 * @return - a 2D array of the logarithms of the priors
	 */
	private List<List<Double>> logPrior(List<List<List<Double>>> parameters){
		// Sums log prior densities of the sampled parameters for every chain and temperature; a
		// zero density gives negative infinity.
		List<List<Double>> results = new ArrayList<List<Double>>(numberOfChains);

		for (int chain = 0; chain < numberOfChains; chain++) {
			List<Double> thisresult =  new ArrayList<Double>(scheduleSteps);
			for (int tindex = 0; tindex < scheduleSteps; tindex++) {
				Double result = 0.0;
				for (int i=0;i < npar;i++) {
					Prior currentPrior = priors.get(priorIndeces.get(i));

					// Uniform bounds are open: a value equal to A or B counts as outside. Example:
					// A = 0, B = 10 adds log(0.1), about -2.303, while 10 gives negative infinity
					// and ends the sum.
					if (currentPrior.getDistribution() == 1) { //uniform
						if (parameters.get(chain).get(tindex).get(i) > currentPrior.getA() && parameters.get(chain).get(tindex).get(i) < currentPrior.getB())
							result = result + Math.log(1/(currentPrior.getB()-currentPrior.getA()));
						else {
							result = Double.NEGATIVE_INFINITY;
							break;			
						}
					}
					else
						if (currentPrior.getDistribution() == 2) { // normal
							// Normal priors use the truncated Gaussian density from Stats,
							// consistent with the truncated curve in updateCharts.
							result = result + Math.log(Stats.truncatedGaussianPDF(currentPrior.getA(), currentPrior.getB(), parameters.get(chain).get(tindex).get(i)));
						}
						else if (currentPrior.getDistribution() == 3) {
							//Gamma
							result = result + Math.log(Stats.gammaPDF(currentPrior.getA(), currentPrior.getB(), parameters.get(chain).get(tindex).get(i)));

						}
						else if (currentPrior.getDistribution() == 4) {
							//LogNormal
							result = result + Math.log(Stats.logNormalPDF(currentPrior.getA(), currentPrior.getB(), parameters.get(chain).get(tindex).get(i)));
						}
						else if (currentPrior.getDistribution() == 5) {
							//Inverse Gamma
							result = result + Math.log(Stats.invgammaPDF(currentPrior.getA(), currentPrior.getB(), parameters.get(chain).get(tindex).get(i)));
						}
				}
				// Distribution codes outside 1 to 5 add nothing, so such a parameter leaves the
				// sum unchanged.
				thisresult.add(result);
			}
			results.add(thisresult);
		}
		return results;
	}

	/**
	 * Evaluates the log-likelihood of the parameter candidates over all experiments.
	 * Only chains and temperatures whose parameters changed are recomputed.
	 * @param parameters - parameter candidates
	 * @param monitor - IProgressMonitor from the main thread
	 * @param imodel - model index
	 * @return 2D array of likelihood values
	 */
	private List<List<Double>> logLikelihood(List<List<List<Double>>> parameters, IProgressMonitor monitor, int imodel) {		
		// Returns log-likelihoods per chain and temperature for one model, re-solving only slots
		// whose parameters differ from topValues or whose stored value is missing or null.
		List<List<Double>> results = new ArrayList<List<Double>>(numberOfChains); 

		for (int chain = 0; chain < numberOfChains; chain++) {
			List<Double> intermediate = new ArrayList<Double>(scheduleSteps);
			for (int tindex = 0; tindex < scheduleSteps; tindex++) {
				// Unchanged slots default to the stored value, so a candidate equal to the current
				// state costs no solver run.
				if (topLikelihood != null && topLikelihood.size() != 0 && topLikelihood.get(imodel) != null &&
						topLikelihood.get(imodel).size() != 0 &&
						topLikelihood.get(imodel).get(chain) != null && topLikelihood.get(imodel).get(chain).size() != 0 &&
						topLikelihood.get(imodel).get(chain).get(tindex) != null)
					intermediate.add(new Double (topLikelihood.get(imodel).get(chain).get(tindex))); //default
				else
					intermediate.add(new Double (0.0)); //default
			}
			results.add(intermediate);
		}

		//map out all experiments and chains/temperatures
		//where we need to compute the likelihood
		List<MyJob> jobs = new LinkedList<MyJob>(); 
		// Decides per slot whether to reuse the stored value or queue one job per experiment.
		for (int chain = 0; chain < numberOfChains; chain++)
			for (Integer tid = 0; tid < scheduleSteps; tid++) {
				// same ends true only when a stored likelihood exists and every parameter equals
				// the current state.
				boolean same = topLikelihood == null ||
						topLikelihood.size() == 0 ||
						topLikelihood.get(imodel) == null ||
						topLikelihood.get(imodel).size() == 0 ||
						topLikelihood.get(imodel).get(chain) == null ||
						topLikelihood.get(imodel).get(chain).size() == 0 ||
						topLikelihood.get(imodel).get(chain).get(tid) == null;
				same = !same;

				int par = 0;
				while (par < npar && same) {
					same = same && topValues.get(chain).get(tid).get(par).equals(parameters.get(chain).get(tid).get(par));
					par++;
				}
				// Changed slots restart from 0, since the job results are added onto them.
				if (same) { //same parameters; proceed to the next temperature
					continue;
				}
				else  //different parameters; skip topLikelihood until other is computed
					results.get(chain).set(tid,new Double(0.0));

				//run each experiment with that particular temperature

				for (int ex = 0; ex < experiments.size(); ex++) {
					// Sets each experiment's noise for this chain and temperature; the jobs
					// created right after copy it.
					Experiment experiment = experiments.get(ex);

					double noise = -1.0;

					// With mergenoise, the first sampled prior of type 3 serves Normal-noise
					// datasets and type 4 serves LogNormal-noise datasets, whatever their href.
					if (content.getValue().isMergenoise()) {
						for (int i = 0; i < npar; i++) {
							Prior currentPrior = priors.get(priorIndeces.get(i));

							if (currentPrior.getType() == 3 && experiment.getDataset().getNoise().equals(NoiseType.NORMAL)) {
								noise = parameters.get(chain).get(tid).get(i);
								break;
							}

							if (currentPrior.getType() == 4 && experiment.getDataset().getNoise().equals(NoiseType.LOGNORMAL)) {
								noise = parameters.get(chain).get(tid).get(i);
								break;
							}
						}
						// A non-positive or missing sampled noise falls back to the A value of the
						// first matching prior in the task list.
						if (noise <= 0) {

							for (Prior prior : content.getValue().getPrior()) {		
								if (prior.getType() == 3 && experiment.getDataset().getNoise().equals(NoiseType.NORMAL)) {
									noise = prior.getA();
									break;
								}
								if (prior.getType() == 4 && experiment.getDataset().getNoise().equals(NoiseType.LOGNORMAL)) {
									noise = prior.getA();
									break;
								}
							}
						}
					}
					else {
						// Without mergenoise, the noise prior must share the experiment's href,
						// and either type 3 or type 4 qualifies.
						for (int i = 0; i < npar; i++) {
							Prior currentPrior = priors.get(priorIndeces.get(i));

							if ( (currentPrior.getType() == 3 || currentPrior.getType() == 4) && currentPrior.getHref().equals(experiment.getHref())) {
								noise = parameters.get(chain).get(tid).get(i);
								break;
							}
						}
						if (noise <= 0) {

							// This fallback has no break, so the last matching prior's A wins.
							for (Prior prior : content.getValue().getPrior()) {		
								if ( (prior.getType() == 3 || prior.getType() == 4) && prior.getHref().equals(experiment.getHref())) {
									noise = prior.getA();
								}
							}

						}

					}
					// With no positive noise found, 100 is used.
					if (noise <= 0)
						noise = 100;

					experiment.setNoise(noise);
				}

				// One job per experiment for this slot, so a slot's result is the sum over all
				// experiments.
				for (Experiment experiment : experiments) {
					jobs.add(new MyJob(experiment, chain, tid, imodel, parameters, monitor));
				}
			}

		// Futures are added in the same order as jobs, which lets the loop below pair each future
		// with its job.
		List<Future<MyPair>> expectations = new LinkedList<Future<MyPair>>(); 
		for (MyJob job: jobs)
			try {
				// Jobs go to the plug-in's shared executor and may run in parallel, limited by the
				// free copies in the model pool.
				expectations.add(org.melroza.bisb.Activator.getDefault().getQueue().submit(job));

			} catch (Exception e) {
				expectations.add(CompletableFuture.failedFuture(e)); // fails below as a job that threw
			}


		// Results add up per chain and temperature, since the log-likelihood of independent
		// experiments is a sum. A job that fails, or that could not be submitted, makes it
		// -infinity, as an unsolvable model does, so the proposal is rejected.
		Iterator<MyJob> submitted = jobs.iterator();
		// Each future is read in submission order; get blocks until that job finishes.
		for (Future<MyPair> F: expectations) {
			MyJob job = submitted.next();
			try {
				MyPair res = F.get();
				List<Double> thisChain = results.get(res.chain);
				thisChain.set(res.temperature, thisChain.get(res.temperature)+ res.result);
			} catch (Exception ex) {
				// Once a slot is negative infinity, later jobs for it add onto that and it stays
				// negative infinity.
				results.get(job.chain).set(job.temperature, Double.NEGATIVE_INFINITY);
			}
		}
		return results;
	}

	/**
	 * Checks convergence between chains and temperatures
	 * @return true or false
	 */
	private boolean convergence() {
		// Gelman-Rubin R-hat per temperature and parameter, computed over the chains' windows,
		// logged in rLog and compared with convergenceThreshold.
		List<List<Double>> totalRhat = new ArrayList<List<Double>>(scheduleSteps);

		for (int tindex = 0; tindex < scheduleSteps; tindex++) {
			List<Double> Rhat = new ArrayList<Double>(npar);

			for (int p = 0; p < npar; p++) {
				double[] psij = new double[numberOfChains];

				// psij[j] is chain j's window mean.
				for (int j = 0; j < numberOfChains; j++) {
					psij[j] = 0.0;
					for (int i=0;i < depth;i++)
						psij[j] += 1.0/depth*window.get(j).get(tindex).get(i).get(p).doubleValue();
				}
				double psi = 0.0;
				for (int j = 0;j < numberOfChains; j++)
					psi += 1.0/numberOfChains*psij[j];

				// B = depth/(m-1) times the summed squared deviations of chain means from the
				// grand mean; W is the mean within-chain variance.
				double B = 0.0;
				double W = 0.0;
				for (int j=0; j < numberOfChains; j++) {
					B += depth/(numberOfChains-1.0)*((psij[j]-psi)*(psij[j]-psi));

					double sj = 0.0;
					for (int i=0; i < depth; i++) {
						double psiij = window.get(j).get(tindex).get(i).get(p).doubleValue();
						sj += 1.0/(depth-1.0)*((psiij-psij[j])*(psiij-psij[j]));						
					}
					W += 1.0/numberOfChains*sj;
				}
				// Pooled variance (n-1)/n*W + B/n. Example n = 1000, W = 1, B = 10: about 1.009,
				// so R is about 1.0045, below 1.21.
				double n = depth;
				double var = (n-1.0)/n*W + 1.0/n*B;

				// A window whose values are all equal gives W = 0, and the resulting NaN fails the
				// below-threshold test.
				double R = Math.sqrt(var/W);
				Rhat.add(Double.valueOf(R));
			}
			totalRhat.add(Rhat);
		}

		// Removing before adding keeps at most 21 snapshots.
		if (rLog.size() > 20)
			rLog.remove(0);

		rLog.add(totalRhat);

		// Converged only when every temperature and parameter is below the threshold.
		boolean converged = true;
		for (int tindex = 0; tindex < scheduleSteps && converged; tindex++) {
			for (int p = 0; p < npar && converged; p++)
				converged = converged && totalRhat.get(tindex).get(p)<convergenceThreshold;
		}

		return converged;
	}

	/**
	 * Adaptive burn-in: adjusts step sizes and proposal covariance factors
	 * until the chains converge or the burn-in limit is reached
	 * @param monitor - IProgressMonitor from the main thread
	 * @return false if cancelled or interrupted
	 */
	private boolean burnIn(IProgressMonitor monitor) {
		//here we also check the convergence condition


		boolean converged = false;

		// A fresh burn-in zeroes the counters; a resumed one reports the restored progress to the
		// new monitor instead.
		if (!sampling) {
			percent = 0;
			total = 0;
			letthegamebegin = false;
		} else {
			monitor.worked(percent); //restore the monitor
		}

		// Per chain, counts adaptations since the covariance factors were last recomputed.
		int[] hitcounter = new int[numberOfChains];
		for (int i=0; i< numberOfChains;i++)
			hitcounter[i] = 0;

		// Consecutive negative-infinity likelihoods per chain and temperature; they live only for
		// this call.
		int[][] failures = new int[numberOfChains][scheduleSteps];

		for (int i=0;i < numberOfChains; i++)
			for (int j=0;j < scheduleSteps; j++)
				failures[i][j] = 0; //the amount of unsatisfiable steps. If exceeding the maximum amount, reset and continue

		// From here snapshots record status 1 with the full sampler state.
		sampling = true;

		//now another loop for each step of annealing
		while (!converged) {
			//per-chain block
			if (monitor.isCanceled()) {
				return false;
			}

			// Every iteration proposes, evaluates and runs a Metropolis step for every perturbed
			// slot, then tries a swap.
			List<List<List<Double>>> newValues = proposal();

			List<List<Double>> newPrior = logPrior(newValues); 

			boolean useless = false;

			// Any negative-infinity prior, such as a value outside a uniform range, discards the
			// whole iteration before any model is solved, and total does not advance.
			for (int chain = 0; chain < numberOfChains && !useless; chain++) {
				int tindex = 0;
				while (tindex < scheduleSteps && !useless) {
					useless = newPrior.get(chain).get(tindex).equals(Double.NEGATIVE_INFINITY);
					tindex++;
				}
			}

			if (useless)
				continue;

			// Likelihoods are computed per model and summed below, so the chains target the
			// product of all models' likelihoods.
			List<List<List<Double>>> newLikelihood = new ArrayList<List<List<Double>>>(nmodels);

			for (int imodel=0;imodel < nmodels; imodel++) {
				newLikelihood.add(logLikelihood(newValues, monitor, imodel));
			}

			// Per chain and temperature, the sum of the candidate log-likelihoods over all models.
			List<List<Double>> newLikelihoodSum = new ArrayList<List<Double>>(numberOfChains);
			for (int ic = 0; ic < numberOfChains; ic++) {
				List<Double> chainSums = new ArrayList<Double>(scheduleSteps);

				for (int stp = 0; stp < scheduleSteps; stp++) {
					Double value = 0.0;
					for (int imodel=0;imodel < nmodels; imodel++)
						value += newLikelihood.get(imodel).get(ic).get(stp);
					chainSums.add(value);
				}
				newLikelihoodSum.add(chainSums);
			}

			if (newLikelihood != null) {
				//acceptance result here; per-chain accept/reject step
				//decisions about schedule are taken later in corresponding blocks;
				try {
					// The permit is held while the shared state changes, so snapshots never see a
					// half-updated iteration.
					semaphore.acquire();
					try {
						total = total + 1; //total number of sampled points
						for (int chain=0; chain < numberOfChains;chain++) {
							for (int tindex = 0; tindex < scheduleSteps; tindex++) {

								// same ends true only when every model has a stored value here and
								// the parameters are unchanged, which holds for all slots except
								// the perturbed one.
								boolean same = false;
								for (int imodel=0;imodel < nmodels; imodel++)
									same = same || topLikelihood == null ||
									topLikelihood.size() == 0 ||
									topLikelihood.get(imodel) == null ||
									topLikelihood.get(imodel).size() == 0 ||
									topLikelihood.get(imodel).get(chain) == null ||
									topLikelihood.get(imodel).get(chain).size() == 0 ||
									topLikelihood.get(imodel).get(chain).get(tindex) == null;

								same = !same;

								int par = 0;
								while (par < npar && same) {
									same = same && topValues.get(chain).get(tindex).get(par).equals(newValues.get(chain).get(tindex).get(par));
									par++;
								}

								// Only the perturbed slot of each chain gets a counted proposal, a
								// Metropolis step and a window update.
								if (!same) {
									local.get(chain).set(tindex,local.get(chain).get(tindex)+1); //local counter for this temperature and chain

									// After failures, a finite candidate only clears the counter;
									// the Metropolis step resumes with the next proposal for this
									// slot.
									if (failures[chain][tindex] > 0 && newLikelihoodSum.get(chain).get(tindex) > Double.NEGATIVE_INFINITY)
										failures[chain][tindex] = 0; //reset the counter if we've had satisfiable states in the meantime
									else
										if (failures[chain][tindex] > 10) { //if we've had at least that much failures, reset
											// After more than 10 failures the slot jumps to a
											// fresh prior draw, which is taken unconditionally.
											failures[chain][tindex] = 0;
											//sampling new initial point (actually doing restart on failures)
											List<Double> state = new ArrayList<Double>(npar);

											for (int parameter = 0; parameter < npar; parameter++) {
												Prior currentPrior = priors.get(priorIndeces.get(parameter));
												state.add(Stats.samplePrior(currentPrior.getDistribution(), currentPrior.getA(), currentPrior.getB()));
											}

											topValues.get(chain).set(tindex, state);

											localAccepted.get(chain).set(tindex, localAccepted.get(chain).get(tindex)+1);

											// the new state's own likelihood (a cleared one is computed) and prior; the proposal's
											// values stay for the other chains
											for (int imodel=0;imodel < nmodels; imodel++) {
												topLikelihood.get(imodel).get(chain).set(tindex, null);
												// Nulling the stored value forces logLikelihood to
												// solve this slot alone; every other slot matches
												// topValues and reuses its value.
												topLikelihood.get(imodel).get(chain).set(tindex,new Double(logLikelihood(topValues, monitor, imodel).get(chain).get(tindex)));
											}

											// The prior of the fresh state is recomputed over all
											// slots, but only this slot's value is kept.
											topPrior.get(chain).set(tindex,new Double(logPrior(topValues).get(chain).get(tindex)));
										}
										else 
											if (newLikelihoodSum.get(chain).get(tindex) > Double.NEGATIVE_INFINITY) {
												double logr;	 
												// Tempered ratio: s*(new likelihood - old
												// likelihood) + new prior - old prior. Example: s =
												// 0.5, likelihoods -10 against -14, equal priors:
												// logr = 2, so the step is accepted.
												if (tindex != (scheduleSteps-1)) {
													logr = newLikelihoodSum.get(chain).get(tindex)*schedule.get(tindex) + newPrior.get(chain).get(tindex) - topPrior.get(chain).get(tindex);
													for (int imodel=0;imodel < nmodels; imodel++)
														logr -= topLikelihood.get(imodel).get(chain).get(tindex)*schedule.get(tindex);

												}
												else	
													logr = newPrior.get(chain).get(tindex) - topPrior.get(chain).get(tindex);
												//correct for the log-transformed proposal
												for (int par1 = 0; par1 < npar; par1++) {
													// Adds log(x'/x) for each parameter, the Jacobian of
													// the multiplicative log-space move, so the chain
													// targets the density in the original scale.
													logr = logr + Math.log(newValues.get(chain).get(tindex).get(par1));
													logr = logr - Math.log(topValues.get(chain).get(tindex).get(par1));
												}

												//cap the log acceptance probability at 0
												double prob = logr>=0.0?0.0:logr; 
												double random = Math.random();

												// Metropolis step
												if (Math.log(random) <= prob) {
													//acceptance step
													localAccepted.get(chain).set(tindex, localAccepted.get(chain).get(tindex)+1);

													for (int imodel=0;imodel < nmodels; imodel++)
														topLikelihood.get(imodel).get(chain).set(tindex,new Double(newLikelihood.get(imodel).get(chain).get(tindex)));

													topPrior.get(chain).set(tindex,new Double(newPrior.get(chain).get(tindex)));
													topValues.get(chain).set(tindex, new ArrayList<Double>(newValues.get(chain).get(tindex)));
												}
											} 
											else failures[chain][tindex]++;

									//replace the values in the window
									window.get(chain).get(tindex).remove(0);
									// The slot's current state, accepted or not, goes to the
									// window and the oldest entry is dropped, keeping the length
									// at depth.
									window.get(chain).get(tindex).add(new ArrayList<Double>(topValues.get(chain).get(tindex)));
								}

								//update annealing schedule per-chain
								int sumloc = 0;
								// Sums over all temperatures of the chain; adaptation runs when
								// the chain has 300 counted proposals per temperature (6000 for 20
								// temperatures), counting from the reset value of 1 per
								// temperature.
								int sumacc = 0;
								for (int temp = 0; temp < scheduleSteps; temp++) {
									sumloc += local.get(chain).get(temp);
									sumacc += localAccepted.get(chain).get(temp);
								}
							
								if (sumloc >= 300*scheduleSteps) {

									if (npar > 1) {
										// Factors are recomputed at every fifth adaptation of the
										// chain, and only when there are at least two parameters.
										if (hitcounter[chain] == 4) {
											hitcounter[chain] = 0;

											//reset the covariance factors using the current window
											//computed on log-transformed values
											for (int temp = 0; temp < scheduleSteps; temp++) {
												// Covariance of the log-transformed window, matching
												// the log-space proposal.
												double[][] matrix = new double[npar][npar];

												// Entries below the diagonal are copied from the
												// upper part filled on earlier rows, so the matrix
												// is symmetric.
												for (int i = 0; i < npar; i++) {
													for (int j = 0; j < i; j++)
														matrix[i][j] = matrix[j][i];
													//get cov between parameter pairs;
													for (int j = i; j < npar; j++) {

														double[] X1 = new double[depth];
														double[] X2 = new double[depth];
														for (int off = 0; off < depth; off++) {
															X1[off] = Math.log(this.window.get(chain).get(temp).get(off).get(i));
															X2[off] = Math.log(this.window.get(chain).get(temp).get(off).get(j));
														}

														// 1e-6 is added to every entry, including the
														// off-diagonal ones.
														matrix[i][j] = Stats.cov(X1,X2)+1e-6;
													} //j

												} //i

												Matrix M = new Matrix(matrix);
												// A non-positive determinant keeps the previous
												// factor for this temperature instead of
												// decomposing.
												if (M.det() > 0) {

													factors.get(chain).set(temp, new CholeskyDecomposition(M).getL());

												}
											}
										}
										else
											hitcounter[chain]++;
									} //otherwise keep the factor

									//adjust step sizes for every temperature
									for (int temp = 0; temp < scheduleSteps; temp++) {
										// Step sizes grow by 15% above 40% acceptance and shrink
										// by 10% below 25%. Example: 90 of 300 accepted is 0.3, so
										// the size stays.
										Double ratio = (double)localAccepted.get(chain).get(temp)/local.get(chain).get(temp);
										if (ratio > 0.4)
											stepSize.get(chain).set(temp, stepSize.get(chain).get(temp)*1.15);
										else
											if (ratio < 0.25)
												stepSize.get(chain).set(temp, stepSize.get(chain).get(temp)*0.9);
									}

									//update acceptance history
									if (acceptanceHistory.get(chain).size() > 20)
										acceptanceHistory.get(chain).remove(0);

									// The chain's overall acceptance fraction over all
									// temperatures since the last reset, recorded for the
									// acceptance plot.
									double fr = (double) sumacc/sumloc;

									acceptanceHistory.get(chain).add(Double.valueOf(fr));

									// Counters restart at 1 so the next ratio never divides by
									// zero.
									for (int temp = 0; temp < scheduleSteps; temp++) {
										local.get(chain).set(temp,new Integer(1));
										localAccepted.get(chain).set(temp,new Integer(1));
									}

								}
							}//tindex

						} //chain

						//try swapping

						if (total > 50*scheduleSteps) {

							//swapping
							newValues = exchange();

							//we need to know the mapping first; 
							newPrior = logPrior(newValues); 

							// Swaps start once total exceeds 50 iterations per temperature (1000
							// for 20 temperatures); a negative-infinity prior in any swapped
							// candidate cancels the whole swap for every chain.
							useless = false;

							for (int chain = 0; chain < numberOfChains && !useless; chain++) {
								int tindex = 0;
								while (tindex < scheduleSteps && !useless) {
									useless = newPrior.get(chain).get(tindex).equals(Double.NEGATIVE_INFINITY);
									tindex++;
								}
							}
							if (!useless) {


								// Only the two swapped slots per chain differ from the current
								// state, so only they are re-solved.
								newLikelihood = new ArrayList<List<List<Double>>>(nmodels);

								for (int imodel=0;imodel < nmodels; imodel++) {
									newLikelihood.add(logLikelihood(newValues, monitor, imodel));
								}

								newLikelihoodSum = new ArrayList<List<Double>>(numberOfChains);
								for (int ic = 0; ic < numberOfChains; ic++) {
									List<Double> chainSums = new ArrayList<Double>(scheduleSteps);

									for (int stp = 0; stp < scheduleSteps; stp++) {
										Double value = 0.0;
										for (int imodel=0;imodel < nmodels; imodel++)
											value += newLikelihood.get(imodel).get(ic).get(stp);
										chainSums.add(value);
									}
									newLikelihoodSum.add(chainSums);
								}

								if (newLikelihood != null) {
									for (int chain = 0; chain < this.numberOfChains; chain++) {
										// Sums the tempered changes over all temperatures, with no
										// Jacobian since states are moved, not transformed.
										// Example: states with likelihoods -10 and -20 at
										// temperatures 1 and 0.5 swapped: new -25, old -20, logr =
										// -5, acceptance about 0.0067.
										double logr = 0.0;
										for (int tindex = 0; tindex < scheduleSteps; tindex++) {
											if (tindex != (scheduleSteps-1)) {
												logr += newLikelihoodSum.get(chain).get(tindex)*schedule.get(tindex) + newPrior.get(chain).get(tindex) - topPrior.get(chain).get(tindex);
												for (int imodel=0;imodel < nmodels; imodel++)
													logr -= topLikelihood.get(imodel).get(chain).get(tindex)*schedule.get(tindex);
											}
											else	logr += newPrior.get(chain).get(tindex) - topPrior.get(chain).get(tindex);
										}

										double prob = logr>=0.0?0.0:logr; //cap the log acceptance probability at 0

										double r = Math.random();

										// An accepted swap replaces the chain's whole ladder of
										// values, likelihoods and priors.
										if (Math.log(r) <= prob)
										{
											//acceptance step
											for (int tindex = 0; tindex < scheduleSteps; tindex++) {

												for (int imodel=0;imodel < nmodels; imodel++)
													topLikelihood.get(imodel).get(chain).set(tindex,new Double(newLikelihood.get(imodel).get(chain).get(tindex)));

												topPrior.get(chain).set(tindex,new Double(newPrior.get(chain).get(tindex)));
												topValues.get(chain).set(tindex, new ArrayList<Double>(newValues.get(chain).get(tindex)));
											}
										}
									}
								}
							}
						} //swapping

						// During the first 20*posteriorSampleSize iterations progress grows by one
						// unit per 20 iterations, reaching posteriorSampleSize units.
						if (total < 20*posteriorSampleSize) {
							//advance the progress monitor during burn-in
							int newpercent = total/20;
							if (newpercent > percent) {
								monitor.worked(newpercent - percent);
								percent = newpercent;
							}
						}
						else {
							//afterwards approach the limit asymptotically
							int newpercent = (posteriorSampleSize) + (int)Math.floor(posteriorSampleSize*(1.0-Math.exp(-0.1*((double) total- 20*posteriorSampleSize))));
							// Beyond that, reported progress approaches 2*posteriorSampleSize
							// units, each iteration closing about 10% of the remaining gap.
							if (newpercent > percent) {
								monitor.worked(newpercent - percent);
								percent = newpercent;
							}
						}

						// With convergence on, R-hat decides the end; otherwise the iteration
						// limit does.
						if (convergence) {
							//update the current state and check the convergence condition
							if (total % (300*scheduleSteps) == 0 && !letthegamebegin) {
								// Checked only every 300*scheduleSteps iterations until it first
								// passes; it then stays true, including when restored from a
								// snapshot.
								letthegamebegin = true;
								for (int chain = 0; chain < numberOfChains && letthegamebegin; chain++)
									for (int tindex = 0; tindex < scheduleSteps && letthegamebegin; tindex++)
										letthegamebegin = letthegamebegin && (counter[chain][tindex] > depth); 
							}

							// R-hat is computed every depth*scheduleSteps/10 iterations. Example:
							// depth 3333 and 20 temperatures give every 6666 iterations.
							if (letthegamebegin)
								if (total % (depth*scheduleSteps/10) == 0) {
									converged = convergence();
								}
						} else if (total >= burninlimit) {
							// Without convergence checks, burn-in stops at burninlimit iterations
							// whatever the chains look like.
							converged = true;
						}
					} finally {
						// Released before the HUD and chart updates, and when the update fails, so snapshots
						// and restores do not wait forever.
						semaphore.release();
					}

					//if we have HUD, show it
					if (this.HUD != null && !this.HUD.isDisposed())
						this.HUD.getDisplay().asyncExec(new Runnable() {

							@Override
							public void run() {
								if (HUD.isDisposed()) return; // the results page may have been rebuilt meanwhile
								// Runs later on the display thread; bounds are kept so the label
								// update does not resize the display area.
								Rectangle oldBounds = HUD.getBounds();
								stepIndicator.setText(""+total);
								HUD.pack();
								HUD.setBounds(oldBounds);

							}
						});

					// Charts refresh every refreshRate iterations; a garbage collection is
					// requested first.
					if (total % refreshRate == 0) {
						//update plots every now and then
						System.gc();//this takes time
						updateCharts();
					}
				} catch (InterruptedException e) {
					// Interruption ends burn-in with the state left as it is, so a snapshot can
					// still capture it.
					return false;	//terminate the thread
				}
			} //if null; proceed with the next step
		}
		//mark the rest as done
		if (percent < 2*posteriorSampleSize) {
			// Fills burn-in's share of the monitor, 2*posteriorSampleSize units, when it converged
			// early.
			int rest = 2*posteriorSampleSize - percent;
			monitor.worked(rest);
			percent = 2*posteriorSampleSize;
		}
		return true;
	}

	/**
	 * Collects samples and estimates the log marginal likelihood of each model
	 * @param monitor - IProgressMonitor from the main thread
	 */
	private void sample(IProgressMonitor monitor) {
		//main loop for sampling

		if (!inPost) {
			// A fresh main sample restarts total and zeroes the running means; a resumed one keeps
			// the restored values.
			total = 0;
			estimates = new ArrayList<List<List<Double>>>(nmodels);
			for (int imodel = 0; imodel < nmodels; imodel++) {
				List<List<Double>> mdl = new ArrayList<List<Double>>(numberOfChains);

				for (int chain = 0; chain < numberOfChains; chain++) {
					List<Double> tmp = new ArrayList<Double>(scheduleSteps);
					for (int tindex = 0; tindex < scheduleSteps; tindex++)
						tmp.add(0.0);
					mdl.add(tmp);
				}
				estimates.add(mdl);
			}

		} else {
			// Reports the restored progress to the new monitor.
			monitor.worked(percent); //restore the monitor
		}

		// Failure counters for this call only; they restart at zero on resume.
		int[][] failures = new int[numberOfChains][scheduleSteps];

		for (int i=0;i < numberOfChains; i++)
			for (int j=0;j < scheduleSteps; j++)
				failures[i][j] = 0; //the amount of unsatisfiable steps. If exceeding the maximum amount, reset and continue

		// Snapshots taken from now record status 2, including the estimates.
		sampling = false;
		inPost = true;

		// Runs until posteriorSampleSize kept iterations. Example: thinning 5 and 20000 samples
		// take 100000 iterations.
		while (total/thinning < posteriorSampleSize) {
			//per-chain block
			if (monitor.isCanceled()) {
				return;
			}
			//proposal update
			List<List<List<Double>>> newValues = proposal();

			List<List<Double>> newPrior = logPrior(newValues); 

			// As in burn-in, a candidate with any negative-infinity prior is dropped without
			// counting an iteration.
			boolean useless = false;

			for (int chain = 0; chain < numberOfChains && !useless; chain++) {
				int tindex = 0;
				while (tindex < scheduleSteps && !useless) {
					useless = newPrior.get(chain).get(tindex).equals(Double.NEGATIVE_INFINITY);
					tindex++;
				}
			}

			if (useless)
				continue;


			List<List<List<Double>>> newLikelihood = new ArrayList<List<List<Double>>>(nmodels);

			for (int imodel=0;imodel < nmodels; imodel++) {
				newLikelihood.add(logLikelihood(newValues, monitor, imodel));
			}

			List<List<Double>> newLikelihoodSum = new ArrayList<List<Double>>(numberOfChains);
			for (int ic = 0; ic < numberOfChains; ic++) {
				List<Double> chainSums = new ArrayList<Double>(scheduleSteps);

				for (int stp = 0; stp < scheduleSteps; stp++) {
					Double value = 0.0;
					for (int imodel=0;imodel < nmodels; imodel++)
						value += newLikelihood.get(imodel).get(ic).get(stp);
					chainSums.add(value);
				}
				newLikelihoodSum.add(chainSums);
			}

			if (newLikelihood != null) {
				//acceptance result here; per-chain accept/reject step
				//decisions about schedule are taken later in corresponding blocks;
				try {
					semaphore.acquire();
					// The permit stays held until the swap finishes, covering the whole state
					// update.
					total = total + 1;
					for (int chain=0; chain < numberOfChains;chain++) {
						for (int tindex = 0; tindex < scheduleSteps; tindex++) {

							boolean same = false;
							for (int imodel=0;imodel < nmodels; imodel++)
								same = same || topLikelihood == null ||
								topLikelihood.size() == 0 ||
								topLikelihood.get(imodel) == null ||
								topLikelihood.get(imodel).size() == 0 ||
								topLikelihood.get(imodel).get(chain) == null ||
								topLikelihood.get(imodel).get(chain).size() == 0 ||
								topLikelihood.get(imodel).get(chain).get(tindex) == null;

							same = !same; 

							int par = 0;
							while (par < npar && same) {
								same = same && topValues.get(chain).get(tindex).get(par).equals(newValues.get(chain).get(tindex).get(par));
								par++;
							}

							// Same Metropolis step as in burnIn, with step sizes and factors
							// frozen at their burn-in values.
							if (!same) {
								local.get(chain).set(tindex,local.get(chain).get(tindex)+1); //local counter for this temperature and chain

								if (failures[chain][tindex] > 0 && newLikelihoodSum.get(chain).get(tindex) > Double.NEGATIVE_INFINITY)
									failures[chain][tindex] = 0; //reset the counter if we've had satisfiable states in the meantime
								else
									if (failures[chain][tindex] > 10) { //if we've had at least that much failures, reset
										failures[chain][tindex] = 0;
										//sampling new initial point (actually doing restart on failures)
										List<Double> state = new ArrayList<Double>(npar);

										for (int parameter = 0; parameter < npar; parameter++) {
											Prior currentPrior = priors.get(priorIndeces.get(parameter));
											state.add(Stats.samplePrior(currentPrior.getDistribution(), currentPrior.getA(), currentPrior.getB()));
										}

										topValues.get(chain).set(tindex, state);
										localAccepted.get(chain).set(tindex, localAccepted.get(chain).get(tindex)+1);

										// the new state's own likelihood (a cleared one is computed) and prior; the proposal's
										// values stay for the other chains
										for (int imodel=0;imodel < nmodels; imodel++) {
											topLikelihood.get(imodel).get(chain).set(tindex, null);
											topLikelihood.get(imodel).get(chain).set(tindex,new Double(logLikelihood(topValues, monitor, imodel).get(chain).get(tindex)));
										}

										topPrior.get(chain).set(tindex,new Double(logPrior(topValues).get(chain).get(tindex)));
									}
									else 
										if (newLikelihoodSum.get(chain).get(tindex) > Double.NEGATIVE_INFINITY) {
											double logr;	 
											if (tindex != (scheduleSteps-1)) {
												logr = newLikelihoodSum.get(chain).get(tindex)*schedule.get(tindex) + newPrior.get(chain).get(tindex) - topPrior.get(chain).get(tindex);
												for (int imodel=0;imodel < nmodels; imodel++)
													logr -= topLikelihood.get(imodel).get(chain).get(tindex)*schedule.get(tindex);
											}
											else	
												logr = newPrior.get(chain).get(tindex) - topPrior.get(chain).get(tindex);
											//correct for the log-transformed proposal
											for (int par1 = 0; par1 < npar; par1++) {
												logr += Math.log(newValues.get(chain).get(tindex).get(par1));
												logr -= Math.log(topValues.get(chain).get(tindex).get(par1));
											}
											//cap the log acceptance probability at 0
											double prob = logr>=0.0?0.0:logr; 
											double random = Math.random();

											// Metropolis step
											if (Math.log(random) <= prob) {
												//acceptance step
												localAccepted.get(chain).set(tindex, localAccepted.get(chain).get(tindex)+1);

												for (int imodel=0;imodel < nmodels; imodel++)
													topLikelihood.get(imodel).get(chain).set(tindex,new Double(newLikelihood.get(imodel).get(chain).get(tindex)));

												topPrior.get(chain).set(tindex,new Double(newPrior.get(chain).get(tindex)));
												topValues.get(chain).set(tindex, new ArrayList<Double>(newValues.get(chain).get(tindex)));
											}
										} 
										else failures[chain][tindex]++;

								//replace the values in the window
								window.get(chain).get(tindex).remove(0);
								window.get(chain).get(tindex).add(new ArrayList<Double>(topValues.get(chain).get(tindex)));
							}

							//update acceptance history per-chain
							int sumloc = 0;
							int sumacc = 0;
							for (int temp = 0; temp < scheduleSteps; temp++) {
								sumloc += local.get(chain).get(temp);
								sumacc += localAccepted.get(chain).get(temp);
							}

							// Acceptance history is still recorded, but no adaptation happens
							// during the main sample.
							if (sumloc >= 300*scheduleSteps) {
								if (acceptanceHistory.get(chain).size() > 20)
									acceptanceHistory.get(chain).remove(0);

								double fr = (double) sumacc/sumloc;

								acceptanceHistory.get(chain).add(Double.valueOf(fr));

								for (int temp = 0; temp < scheduleSteps; temp++) {
									local.get(chain).set(temp,new Integer(1));
									localAccepted.get(chain).set(temp,new Integer(1));
								}
							}
						}//tindex

						// Every thinning-th iteration adds likelihood/posteriorSampleSize for each
						// model and temperature, so after posteriorSampleSize additions each entry
						// is the mean log-likelihood at that temperature.
						if (total % thinning == 0) {
							for (int imodel = 0; imodel < nmodels; imodel++)
								for (int tindex = 0; tindex < scheduleSteps; tindex++)
									estimates.get(imodel).get(chain).set(tindex, estimates.get(imodel).get(chain).get(tindex) + topLikelihood.get(imodel).get(chain).get(tindex)/posteriorSampleSize);
							//update progress indeed
							if (chain == 0) {
								// One progress unit per kept iteration, counted once through chain
								// 0.
								monitor.worked(1);
								percent++;
							}
						}
					} //chain

					//did all chains. Perform swapping

					//swapping
					newValues = exchange();

					//we need to know the mapping first; 
					newPrior = logPrior(newValues); 

					// Swaps are tried on every iteration of the main sample; a negative-infinity
					// prior cancels the swap as in burnIn.
					useless = false;

					for (int chain = 0; chain < numberOfChains && !useless; chain++) {
						int tindex = 0;
						while (tindex < scheduleSteps && !useless) {
							useless = newPrior.get(chain).get(tindex).equals(Double.NEGATIVE_INFINITY);
							tindex++;
						}
					}
					if (!useless) {

						newLikelihood = new ArrayList<List<List<Double>>>(nmodels);
						for (int imodel=0;imodel < nmodels; imodel++) {
							newLikelihood.add(logLikelihood(newValues, monitor, imodel));
						}

						newLikelihoodSum = new ArrayList<List<Double>>(numberOfChains);
						for (int ic = 0; ic < numberOfChains; ic++) {
							List<Double> chainSums = new ArrayList<Double>(scheduleSteps);

							for (int stp = 0; stp < scheduleSteps; stp++) {
								Double value = 0.0;
								for (int imodel=0;imodel < nmodels; imodel++)
									value += newLikelihood.get(imodel).get(ic).get(stp);
								chainSums.add(value);
							}
							newLikelihoodSum.add(chainSums);
						}

						if (newLikelihood != null) {
							for (int chain = 0; chain < numberOfChains; chain++) {
								// Same swap ratio as in burnIn: tempered likelihood changes plus
								// prior changes summed over all temperatures.
								double logr = 0.0;
								for (int tindex = 0; tindex < scheduleSteps; tindex++) {
									if (tindex != (scheduleSteps-1)) {
										logr += newLikelihoodSum.get(chain).get(tindex)*schedule.get(tindex) + newPrior.get(chain).get(tindex) - topPrior.get(chain).get(tindex);
										for (int imodel=0; imodel < nmodels; imodel++)
											logr -= topLikelihood.get(imodel).get(chain).get(tindex)*schedule.get(tindex);
									}
									else
										logr += newPrior.get(chain).get(tindex) - topPrior.get(chain).get(tindex);
								}

								double prob = logr>=0.0?0.0:logr; //cap the log acceptance probability at 0

								double r = Math.random();

								if (Math.log(r) <= prob)
								{
									//acceptance step
									for (int tindex = 0; tindex < scheduleSteps; tindex++) {
										for (int imodel=0; imodel < nmodels; imodel++)
											topLikelihood.get(imodel).get(chain).set(tindex,new Double(newLikelihood.get(imodel).get(chain).get(tindex)));
										topPrior.get(chain).set(tindex,new Double(newPrior.get(chain).get(tindex)));
										topValues.get(chain).set(tindex, new ArrayList<Double>(newValues.get(chain).get(tindex)));
									}
								}
							}
						}	
					}

					// Released before the display and chart updates so snapshots are not held up
					// by them.
					semaphore.release();
					//if we have HUD, show it
					if (this.HUD != null && !this.HUD.isDisposed())
						this.HUD.getDisplay().asyncExec(new Runnable() {

							@Override
							public void run() {
								if (HUD.isDisposed()) return; // the results page may have been rebuilt meanwhile
								Rectangle oldBounds = HUD.getBounds();
								stepIndicator.setText(""+total);
								HUD.pack();
								HUD.setBounds(oldBounds);

							}
						});

					if (total % refreshRate == 0) {
						//update plots every now and then
						System.gc();//this takes time
						updateCharts();
					}

				} catch (InterruptedException e) {
					// terminate if we are interrupted
					semaphore.release();
					return;
				}
				catch ( Exception e) {
					// Any other failure releases the permit and drops the rest of this iteration;
					// the loop continues.
					semaphore.release();
				}
			} //if null, skip
		} //while
		System.gc();

		if (estimates != null) {

			//integrate the mean log-likelihoods over the schedule
			List<List<Double>> integrals = new ArrayList<List<Double>>(nmodels);
			// Thermodynamic integration over the schedule, per model and chain, of the mean
			// log-likelihoods.
			for (int imodel = 0; imodel < nmodels; imodel++) {
				List<Double> est = new ArrayList<Double>(numberOfChains);
				for (int chain = 0; chain < numberOfChains; chain++) {
					Double fin = 0.0;
					// Temperatures decrease, so each width schedule[i]-schedule[i+1] is positive.
					// Example with 3 temperatures [1, 0.0625, 0]: 0.9375*(E0+E1)/2 + 0.0625*E1.
					// With 2 temperatures the single interval uses E0 alone.
					for (int i=0;i < scheduleSteps-1; i++) {
						if (i+1 == scheduleSteps - 1)
							//last interval: use the left value only
							fin += (schedule.get(i)-schedule.get(i+1))*(estimates.get(imodel).get(chain).get(i));
						else //trapezoidal rule
							fin += (schedule.get(i)-schedule.get(i+1))*(estimates.get(imodel).get(chain).get(i)+estimates.get(imodel).get(chain).get(i+1))/2.0;
					}
					est.add(fin);
				}
				integrals.add(est);
			}

			marginals = new ArrayList<Double>(nmodels);
			stdevs = new ArrayList<Double>(nmodels);

			for (int imodel = 0; imodel < nmodels; imodel++) {

				// The spread across chains' integrals is reported as the standard deviation next
				// to each marginal.
				double[] A = new double[numberOfChains]; 
				for (int chain = 0; chain < numberOfChains; chain++) 
					A[chain] = integrals.get(imodel).get(chain).doubleValue();

				// Mean and standard deviation come from Stats over the per-chain integrals.
				marginals.add(Stats.mean(A));	
				stdevs.add(Stats.stDev(A));	
			}
		}
		System.gc();
	}

	/**
	 * Prints the experiment tree to stderr
	 */
	public void printExperiments() {
		// Diagnostic dump of each experiment's time grid, condition count and scan vector.
		if (experiments == null || experiments.size() == 0)
			System.err.println("There are no experiments defined.");
		else {
			for (Experiment experiment : experiments) {
				System.err.println("EXPERIMENT");
				System.err.println("    maxtime = "+experiment.getMaxtime());
				System.err.println("    steps = "+experiment.getSteps());
				System.err.println("    conditions = "+experiment.getConditions().size());
				List<Double> scan = experiment.getScanvector();
				if (scan != null) {
					System.err.print("Scanvector:");
					for (Double x : scan)
						System.err.print(" "+x);
					System.err.println();
				}
				
			}
		}
		
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			// Runs only after a successful instantiate or restore, and not while another run is
			// active.
			if (!ready)
				return Status.CANCEL_STATUS;

			// With no sampled parameters there is nothing to sample.
			if (this.npar == 0) return Status.CANCEL_STATUS;
			this.ready = false;
			// Work units: 99 for loading, 2*posteriorSampleSize for burn-in, posteriorSampleSize
			// for the main sample and 1 at the end.
			monitor.beginTask("Annealing-Melting Integration", 100+posteriorSampleSize*3);

			// A restored burn-in or main sample needs models and experiments reloaded but keeps
			// its sampler state.
			if (this.sampling || this.inPost) { //we might be resuming
				restart(monitor);
			}
			else { 
				// A restored finished run only reports completion.
				if (finish) {
					completed();	
					ready = true;
					monitor.done();
					return Status.OK_STATUS;
				}
				//we need to perform the initialization
				internalInit(monitor);
			}
		
			// The loading share is reported in one step after init or restart.
			monitor.worked(99);
			if (monitor.isCanceled()) {
				ready = true;
				completed();
				return Status.CANCEL_STATUS;
			}

			// syncExec waits for the display thread, so the label reads as burn-in before sampling
			// starts.
			if (this.HUD != null) {
				this.HUD.getDisplay().syncExec(new Runnable() {

					@Override
					public void run() {
						Rectangle oldBounds = HUD.getBounds();
						HUDInfo.setText("Burn-In using "+numberOfChains+" chains. Current step: ");
						stepIndicator.setText(""+total);
						HUD.pack();
						HUD.setBounds(oldBounds);
					}
				});
			}
			// A run restored in the main-sample phase skips burn-in.
			if (!inPost) {
				//run burnin
				burnIn(monitor);
			}
			if (monitor.isCanceled()) {
				ready = true;
				completed();
				return Status.CANCEL_STATUS;
			}

			// Switches the display label to the main sample before sampling starts.
			if (this.HUD != null) {
				this.HUD.getDisplay().syncExec(new Runnable() {

					@Override
					public void run() {
						Rectangle oldBounds = HUD.getBounds();
						HUDInfo.setText("Performing main sample. Current step: ");
						stepIndicator.setText(""+total);
						HUD.pack();
						HUD.setBounds(oldBounds);
					}
				});
			}
			//run main
			sample(monitor);
			if (monitor.isCanceled()) {
				ready = true;
				completed();
				return Status.CANCEL_STATUS;
			}
			// Clearing inPost and setting finish makes later snapshots save status 3 and
			// getResultsView show the marginals.
			inPost = false; //for completed
			finish = true; //this is done
			monitor.worked(1);
			monitor.done();
			completed();
			ready = true;
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
			return Status.CANCEL_STATUS;
		}

		return Status.OK_STATUS;
	}

	@Override
	public Map<String, String> getPlotParameterValues(String plotId, String parameter) {
		// Returns label-to-index maps for the plot selectors; labels are href:name, with the scope
		// inserted unless it is @.
		if (content == null)
			return null;
		if (content.getValue() == null || !(content.getValue() instanceof Task))
			return null;

		Map<String, String> result = new HashMap<String,String>(1);

		// Indexes follow the same distribution filter as priorIndeces, so a chosen label selects
		// the matching window column.
		if (plotId.equals("org.melroza.bisb.ami.plots.pdist")) {
			if (parameter.equals("org.melroza.bisb.ami.plots.pdist.index")) {
				//create for each parameter
				//key = label, value = index
				List<Prior> params = content.getValue().getPrior();
				int index = 0;

				for (Prior param: params)
					if (param.getDistribution() != 0) {
						String name = "";
						if (param.getScope().equals("@"))
							name = param.getHref()+":"+param.getName();
						else
							name = param.getHref()+":"+param.getScope()+param.getName();
						result.put(name, ""+index);
						index++;
					}
				return result;
			}
			else if (parameter.equals("org.melroza.bisb.ami.plots.pdist.temperature")) {
				// Temperature labels are schedule values as text, mapped to their index.
				for (int tindex = 0; tindex < scheduleSteps; tindex++) {
					result.put(""+schedule.get(tindex), ""+tindex);
				}
				return result;
			}
		}
		if (plotId.equals("org.melroza.bisb.ami.plots.pmon")) {
			if (parameter.equals("org.melroza.bisb.ami.plots.pmon.index")) {
				List<Prior> params = content.getValue().getPrior();
				int index = 0;

				for (Prior param: params)
					if (param.getDistribution() != 0) {
						String name = "";
						if (param.getScope().equals("@"))
							name = param.getHref()+":"+param.getName();
						else
							name = param.getHref()+":"+param.getScope()+param.getName();
						result.put(name, ""+index);
						index++;
					}
				return result;
			}
			else if (parameter.equals("org.melroza.bisb.ami.plots.pmon.temperature")) {
				for (int tindex = 0; tindex < scheduleSteps; tindex++) {
					result.put(""+schedule.get(tindex), ""+tindex);
				}
				return result;
			}
		}
		if (plotId.equals("org.melroza.bisb.ami.plots.priorvsposterior")) {
			if (parameter.equals("org.melroza.bisb.ami.plots.priorvsposterior.index")) {
				List<Prior> params = content.getValue().getPrior();
				int index = 0;

				for (Prior param: params)
					if (param.getDistribution() != 0) {
						String name = "";
						if (param.getScope().equals("@"))
							name = param.getHref()+":"+param.getName();
						else
							name = param.getHref()+":"+param.getScope()+param.getName();
						result.put(name, ""+index);
						index++;
					}
				return result;
			}
		}
		return null; //no such plot or no such index/temp
	}

	@Override
	public Composite getResultsView(Composite parent) {
		// Shows each model's log marginal likelihood and spread after a finished run, or a
		// cancelled notice otherwise; the parent's bounds are restored after packing.
		Rectangle oldBounds = parent.getBounds();
		parent.setLayout(new FillLayout());
		// create scrolled composite
		final ScrolledComposite scroll = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);

		//create composite on that
		Composite result = new Composite(scroll, SWT.NONE);
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		result.setLayoutData(gd);
		result.setLayout(new GridLayout(1, true));

		// Missing marginals after a finished run mean the final integration did not run, which is
		// reported as errors.
		if (finish) {
			if (marginals != null && stdevs != null)
				for (int imodel = 0; imodel < nmodels; imodel++) {
					Label text = new Label(result, SWT.NONE);
					text.setText("Logarithm of the marginal likelihood for "+content.getValue().getModel().get(imodel).getHref()+" is "+marginals.get(imodel)+" stdev:" + stdevs.get(imodel));
					gd = new GridData();
					gd.horizontalAlignment = GridData.BEGINNING;
					gd.verticalAlignment = GridData.BEGINNING;
					gd.grabExcessHorizontalSpace = true;
					text.setLayoutData(gd);				
				}
			else {
				Label text = new Label(result, SWT.NONE);
				text.setText("There were errors during the task execution. Marginal likelihoods cannot be computed.");
			}
		}
		else {
			Label text = new Label(result, SWT.NONE);
			text.setText("The algorithm execution has been cancelled, no results available. Current state has been saved.");
		}

		scroll.setContent(result);		
		scroll.setExpandHorizontal(true);
		scroll.setExpandVertical(true);

		// Minimum size grows by 240 pixels per parameter beyond a 50-pixel base.
		scroll.setMinHeight(50+240*npar);
		scroll.setMinWidth(600);
		scroll.getVerticalBar().setIncrement(10);
		parent.pack();
		parent.setBounds(oldBounds);
		return scroll;
	}

	@Override
	public Composite getHUD(Composite parent) {
		// Created once and reused until disposed; the labels start from the current phase flags.
		if (this.HUD == null || this.HUD.isDisposed()) {
			//create the status composite on parent
			GridData gd;

			this.HUD = new Composite(parent,SWT.NONE);
			HUD.setLayout(new GridLayout(2,false));

			gd = new GridData();
			gd.horizontalAlignment = GridData.FILL;
			gd.verticalAlignment = GridData.BEGINNING;
			gd.heightHint = 30;
			HUD.setLayoutData(gd);

			HUDInfo = new Label(HUD,SWT.NONE);
			// The label text follows the phase: burn-in, main sample or idle.
			if (this.sampling)
				HUDInfo.setText("Burn-In using "+numberOfChains+" chains. Current step: ");
			else
				if (this.inPost)
					HUDInfo.setText("Performing main sample. Current step: ");
				else
					HUDInfo.setText("Idle");
			gd = new GridData();
			gd.horizontalAlignment = GridData.END;
			gd.verticalAlignment = GridData.BEGINNING;
			HUDInfo.setLayoutData(gd);

			stepIndicator = new Label(HUD,SWT.NONE);
			if (!this.sampling && !this.inPost)
				stepIndicator.setText("");
			else
				stepIndicator.setText(""+total);
			gd = new GridData();
			gd.horizontalAlignment = GridData.END;
			gd.verticalAlignment = GridData.BEGINNING;
			stepIndicator.setLayoutData(gd);
		}
		return HUD;
	}

	@Override
	public boolean isFinished() {
		// True after a completed main sample or a restored finished snapshot.
		return finish;
	}
}
