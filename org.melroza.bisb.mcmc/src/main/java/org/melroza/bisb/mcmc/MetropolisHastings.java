package org.melroza.bisb.mcmc;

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
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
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
import org.melroza.bisb.Activator;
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

/**
 * 
 * Generic Metropolis-Hastings sampling algorithm.
 * The algorithm includes an adapative step size mechanism based on the acceptance 
 * probability and uses a pool of workers to perform the likelihood calculations.
 * 
 *
 */
public class MetropolisHastings extends Algorithm {

	private JAXBElement<Task> content;                   ///< jaxb content description
	private IProject project;                            ///< the project that this algorithm is ran on
	private Integer numberOfChains;                      ///< the number of chains to keep record of, the total number of chains
	private Double convergenceThreshold;                 ///< the R^ value required for convergence
	private Integer posteriorSampleSize;                 ///< the desired size of the posterior sample
	private Integer thinning;                            ///< thinning
	private boolean convergence;                         ///< use the convergence criteria (R^)
	private Integer burninlimit;                         ///< maximum number of steps allowed during burnin stage
	private Integer total;                               ///< total number of steps performed
	private int refreshRate;                             ///< refresh rate of charts
	private int npar;                                    ///< number of active parameters in the analysis
	private List<Integer> priorIndeces;                  ///< the priors with indices in this list are the active parameters
	private int added;                                   ///< the number of points in the final posterior sample
	private Double marginal;                             ///< marginal likelihood estimate (posterior harmonic mean)
	private List<List<Double>> acceptanceHistory;        ///< acceptance ratio for each chain per 300 steps
	private List<List<List<Double>>> window;              ///< last m samples for each chain (each sample of size B parameters)
	private List<List<Double>>  rLog;                    ///< log of R^
	private List<List<Double>>  sample;                  ///< samples needed for the posterior sample
	private boolean sampling;                            ///< is sampling stage in progress?
	private boolean finish;                              ///< has the algorithm finished?
	private boolean inPost;                              ///< is the main sampling stage in progress?
	private int percent;                                 ///< percentage of work done
	private List<ArrayBlockingQueue<ODEModel>> modelPool;///< pool of workers
	private List<Matrix>  factor;                        ///< matrix multiptication coefficient for each chain (of size B B)
	private List<String> parameterNames;
	private List<List<Double>>  topValues;               ///< current values for each chain
	private List<Double> topLikelihood;                  ///< current log likelihood
	private List<Double> topPrior;                       ///< current log prior of parameters
	private List<XYSeries> priorPlots;                   ///< list of pre-calculated (x,y) prior distribution plots 
	private List<Double> stepSize;                       ///< step size for each chain
	private List<String> sbmlmodlsref;
	private List<Dataset> data;                          ///< DATA extensions
	private List<String> dataref;                        ///< reference for each DATA extension
	private List<Prior> priors;                          ///< list of prior distributions
	private List<Integer> local;                         ///< step number in the current adaptation window for each chain 
	private List<Integer> localAccepted;                 ///< number of accepted steps in the current adaptation window for each chain
	private List<Experiment> experiments;                ///< list of PM experiments (readouts at specific time point)
		
	private boolean ready;  // after initialisation the task is ready for execution and stays in this state until it terminates properly
	private int depth;      // the size of the sliding window kept for each chain
	
	private class MyPair {
		public int chain;          /// < the chain number that we compute likelihood for
		public double result;      /// < log-likelihood for this computation
	}
	
	/**
	 * ODE computation job  (one per model per experiment per chain!)
	 *
	 */
	private class MyJob implements Callable<MyPair> {
		
		private int model;            ///< reference to the model in the experiment
		private Experiment experiment;///< experiment definition
		private int chain;            ///< chain number
		private double noise;         ///< observational noise
		private IProgressMonitor monitor; ///< progress monitor - not effective is job is still in the queue
		private List<List<Double>> parameters; ///< parameter values to use
		
		public MyJob(Experiment experiment, int chain, int model, List<List<Double>> parameters, IProgressMonitor mon) {
			this.model = model;
			this.experiment = experiment;                
			this.chain = chain;				
			this.parameters = parameters;
			noise = experiment.getNoise();
			this.monitor = mon;
		}
		
		private void prepareODEModel(ODEModel modelObject, Experiment experiment, int chain, int model, List<List<Double>> parameters) {
			
			double maxtime = experiment.getMaxtime();
			int steps = experiment.getSteps();
			modelObject.setTime(maxtime, steps);
			modelObject.setExperiment(experiment);
			
			// take care of the parameters
			for(int index = 0; index < npar; index++) {
				// The chain's parameter list is indexed by active-parameter position, and
				// priorIndeces maps that position back to the full prior list. Only priors whose
				// href names this model are applied.
				Prior prior = priors.get(priorIndeces.get(index));
				if(prior.getHref().equals(sbmlmodlsref.get(model))) {
					
					if(prior.getType() == 0) // initial
						modelObject.setValue(prior.getName(), parameters.get(chain).get(index));
					else if(prior.getType() == 1) { // parameter
						// A scope of "@" sets the bare name; any other scope is prefixed to the
						// name.
						if(prior.getScope().equals("@"))
							modelObject.setValue(prior.getName(), parameters.get(chain).get(index));
						else
							modelObject.setValue(prior.getScope() + prior.getName(), parameters.get(chain).get(index));
					}
					else if(prior.getType() == 2) // rate - parameter in the original model 
						modelObject.setValue(prior.getName(), parameters.get(chain).get(index));
					
				}
			}
			
			// take care of the experiment parameters
			int vindex = 0;
			// Both passes below share one counting rule: every IInitial and IChange takes the next
			// scan-vector slot in condition order. The first pass applies initial values and only
			// counts changes; the second adds change events and only counts initials. Example:
			// conditions [IInitial A, IChange B] with vector {3, 4.5} set A to 3 and schedule B =
			// 4.5. With no IInitial or IChange conditions the vector is never read, so it may be
			// null.
			List<Object> conditions = experiment.getConditions();
			List<Double> vector = experiment.getScanvector();
			if(conditions != null)
				for( int index = 0; index < conditions.size(); index++) {
					Object condition = conditions.get(index);
					if( condition instanceof IInitial) {
						IInitial initial = (IInitial)condition;
						modelObject.setValue(initial.getSpecies(), vector.get(vindex++));
					} 
					else
						if( condition instanceof Initial) {
							Initial initial = (Initial)condition;
							modelObject.setValue(initial.getSpecies(), initial.getValue());
						}
						else 
							if( condition instanceof IChange) {
								vindex++;
							}
				}
			vindex = 0;
			if(conditions != null)
				for( int index = 0; index < conditions.size(); index++) {
					Object condition = conditions.get(index);
					if(condition instanceof IChange) {
						IChange ichange = (IChange) condition;
						FactualChange fc = new FactualChange();
						fc.setName(ichange.getSpecies());
						fc.setTime(ichange.getTime());
						fc.setValue(vector.get(vindex++));
						modelObject.addChange(fc);
					}
					else 
						if(condition instanceof Change) {
							Change change = (Change) condition;
							FactualChange fc = new FactualChange();
							fc.setName(change.getSpecies());
							fc.setTime(change.getTime());
							fc.setValue(change.getValue());
							modelObject.addChange(fc);
						}
						else
							if( condition instanceof IInitial) {
								vindex++;
							}
				}
		}
		
		public MyPair call() throws Exception {
			// The job has exclusive use of one pooled ODEModel from take until put hands it back
			// for later jobs of the same model, even when the solver fails. Each pool starts with
			// numberOfChains copies, so a job waits while chains x datasets jobs hold them all.
			ODEModel odeModel = modelPool.get(model).take();
			double result;
			try {
				prepareODEModel(odeModel, experiment, chain, model, parameters);
				odeModel.setMonitor(monitor);				
				result = odeModel.call(noise);			
			} catch(Exception e) {
				result = Double.NEGATIVE_INFINITY; // a failed job is no fit, so its chain rejects the proposal
			} finally {
				modelPool.get(model).put(odeModel);
			}
			MyPair ret = new MyPair();
			ret.chain = chain;
			ret.result = result;
			return ret; 
		}
	}
	
	// this must be fair to avoid starvation!
	private final Semaphore semaphore =  new Semaphore(1, true);
	
	// extra decorations
	private Label stepIndicator; // label exhibiting the current step - it is faster to manipulate, no need to recompute everything
	private Label HUDInfo; // label with extra info - it is faster to manipulate, no need to recompute everything
	private Composite HUD; // field for all HUD elements - used for fast manipulation instead of full class rebuild
	
	// - internal methods ------------------------------------------------------------------------------------------------------
	
	/**
	 * Return marginalised posterior distribution plot for a parameter at index
	 * 
	 * @param parameter index of the parameter
	 * @return marginalised posterior distribution plot
	 */
	private JFreeChart getPDist(int parameter) {
		
		// This pools all depth states of every chain window, so every window must hold depth
		// entries. The curve is a Gaussian kernel density over about 100 grid points, each kernel
		// weighted 1/(numberOfChains × depth). The left edge is clamped to 0 when every value is
		// positive.
		double[] X = new double[numberOfChains*depth];
		int index = 0;
		for(int chain = 0; chain < numberOfChains; chain++)
			for(int offset = 0; offset < depth; offset++)
				X[index++] = window.get(chain).get(offset).get(parameter);
		Arrays.sort(X);
		double bandwidth = Stats.estimateBandwidth(X);
		
		// create a dataset...
		XYSeriesCollection dataset = new XYSeriesCollection();
		XYSeries plot = new XYSeries("Posterior", true, true);
		
		double left = X[0] - bandwidth;
		if(X[0] > 0 && left < 0) left = 0;
		double right = X[numberOfChains*depth-1] + bandwidth;
		double length = right - left;
		// When the range passes 1e6 and spans more than 0.9e6, only the lower half of the sorted
		// values is plotted, with bandwidth k × (median - minimum). For 10000 values, k = 0.9 /
		// (1.34 × 10000^-0.2), about 4.24.
		if(right > 1e6 && length > 0.9e6) {			
			right = X[numberOfChains*depth/2] + bandwidth;			
			length = right - left;
			
			// shouldn't we use better methods here? no real need...
			final double  k = 0.9 / ( 1.34 * Math.pow( X.length, -1d/5d ) );			    
			bandwidth = k*(X[numberOfChains*depth/2] - X[0]);	
			left = X[0] - bandwidth;
			if(X[0] > 0 && left < 0) left = 0;
			right = X[numberOfChains*depth/2] + bandwidth;			
		}
		for(double x = left; x < right; x = x + length / 100d) {
			double y = 0;
			for(int offset = 0; offset < numberOfChains*depth; offset++)
				y = y + 1/((double)numberOfChains*depth)*Stats.gaussianPDF(X[offset], bandwidth, x);
			plot.add(x,y);
		}
		dataset.addSeries(plot);
		// create a chart...
		JFreeChart chart = ChartFactory.createXYLineChart(
				null,		// chart title
				null,		// x axis label
				null,		// y axis label
				dataset,	// data
				PlotOrientation.VERTICAL,
				false,		// include legend
				false,		// tooltips
				false		// urls
				);
		XYPlot plt = (XYPlot)chart.getPlot();
		plt.getDomainAxis().setAutoRange(true);
		plt.getRangeAxis().setAutoRange(true);
		plt.getRangeAxis().setTickLabelsVisible(true);
		plt.setDomainCrosshairVisible(false);
		plt.setRangeCrosshairVisible(false);
		Font fnt = plt.getDomainAxis().getTickLabelFont();
		plt.getDomainAxis().setTickLabelFont(fnt.deriveFont(14f));
		chart.setBorderVisible(true);

		XYItemRenderer renderer = new XYLineAndShapeRenderer(true, false);
		renderer.setSeriesPaint(0, Color.BLUE);  
		renderer.setSeriesStroke(0,  new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		plt.setRenderer(renderer);

		chart.setAntiAlias(true);
		chart.setTextAntiAlias(true);
				
		return chart;
	}

	/**
	 * Return prior vs marginalised posterior distribution plot for a parameter at index
	 * 
	 * @param parameter index of the parameter
	 * @return prior vs marginalised posterior distribution plot
	 */
	private JFreeChart getVS(int parameter) {
	
		// create a dataset...
		XYSeriesCollection dataset = new XYSeriesCollection();
		
		// Series 0 is the prior plot from updateCharts and series 1 the posterior, which is why
		// the renderer paints index 0 red and index 1 blue. updateCharts must have run first.
		dataset.addSeries(priorPlots.get(parameter));
		
		XYSeries plot = new XYSeries("Posterior", true, true);
		
		// This is the same kernel density and wide-range rule as getPDist.
		double[] X = new double[numberOfChains*depth];
		int index = 0;
		for(int chain = 0; chain < numberOfChains; chain++)
			for(int offset = 0; offset < depth; offset++)
				X[index++] = window.get(chain).get(offset).get(parameter);
		Arrays.sort(X);
		double bandwidth = Stats.estimateBandwidth(X);
		
		double left = X[0] - bandwidth;
		if(X[0] > 0 && left < 0) left = 0;
		double right = X[numberOfChains*depth-1] + bandwidth;
		double length = right - left;
		if(right > 1e6 && length > 0.9e6) {			
			right = X[numberOfChains*depth/2] + bandwidth;			
			length = right - left;
			
			// shouldn't we use better methods here? no real need...
			final double  k = 0.9 / ( 1.34 * Math.pow( X.length, -1d/5d ) );			    
			bandwidth = k*(X[numberOfChains*depth/2] - X[0]);	
			left = X[0] - bandwidth;
			if(X[0] > 0 && left < 0) left = 0;
			right = X[numberOfChains*depth/2] + bandwidth;			
		}
		for(double x = left; x < right; x = x + length / 100d) {
			double y = 0;
			for(int offset = 0; offset < numberOfChains*depth; offset++)
				y = y + 1/((double)numberOfChains*depth)*Stats.gaussianPDF(X[offset], bandwidth, x);
			plot.add(x,y);
		}
		dataset.addSeries(plot);
		// create a chart...
		JFreeChart chart = ChartFactory.createXYLineChart(
				null,		// chart title
				null,		// x axis label
				null,		// y axis label
				dataset,	// data
				PlotOrientation.VERTICAL,
				true,		// include legend
				false,		// tooltips
				false		// urls
				);
		XYPlot plt = (XYPlot)chart.getPlot();
		plt.getDomainAxis().setAutoRange(true);
		plt.getRangeAxis().setAutoRange(true);
		plt.getRangeAxis().setTickLabelsVisible(true);
		plt.setDomainCrosshairVisible(false);
		plt.setRangeCrosshairVisible(false);
		Font fnt = plt.getDomainAxis().getTickLabelFont();
		plt.getDomainAxis().setTickLabelFont(fnt.deriveFont(14f));
		chart.setBorderVisible(true);

		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
		renderer.setSeriesPaint(1, Color.BLUE);  
		renderer.setSeriesStroke(1,  new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		renderer.setSeriesPaint(0, Color.RED);  
		renderer.setSeriesStroke(0,  new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		plt.setRenderer(renderer);

		chart.setAntiAlias(true);
		chart.setTextAntiAlias(true);
				
		return chart;
	}
	
	/**
	 * Return parameter monitoring plot for a parameter at index
	 * 
	 * @param parameter index of the parameter
	 * @return parameter monitoring plot
	 */
	private JFreeChart getPMon(int parameter) {
	
		// create a dataset...
		XYSeriesCollection dataset = new XYSeriesCollection();
		// All chains share one series with x = position in the window, so the chain traces
		// overlap. size comes from chain 0 since every window has the same length.
		XYSeries plot = new XYSeries(parameterNames.get(parameter));
		int size = window.get(0).size();
		for(int chain = 0; chain < numberOfChains; chain++)
			for(int off = 0; off < size; off++)
				plot.add(off,window.get(chain).get(off).get(parameter));
		dataset.addSeries(plot);
		// create a chart...
		JFreeChart chart = ChartFactory.createXYLineChart(
				null,		// chart title
				null,		// x axis label
				null,		// y axis label
				dataset,	// data
				PlotOrientation.VERTICAL,
				false,		// include legend
				false,		// tooltips
				false		// urls
				);
		XYPlot plt = (XYPlot)chart.getPlot();
		plt.getDomainAxis().setVisible(false);
		plt.getDomainAxis().setAutoRange(true);
		plt.getRangeAxis().setAutoRange(true);
		plt.getRangeAxis().setTickLabelsVisible(true);
		plt.setDomainCrosshairVisible(false);
		plt.setRangeCrosshairVisible(false);
		Font fnt = plt.getDomainAxis().getTickLabelFont();
		plt.getDomainAxis().setTickLabelFont(fnt.deriveFont(14f));
		chart.setBorderVisible(true);

		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(false, true);
		renderer.setSeriesPaint(0, Color.RED);  
		renderer.setSeriesShape(0, new Ellipse2D.Double(-1, -1, 1, 1));
		plt.setRenderer(renderer);

		chart.setAntiAlias(true);
		chart.setTextAntiAlias(true);
				
		return chart;
	}
	
	/**
	 * Return posterior distribution plot
	 * 
	 * @return posterior distribution plot
	 */
	private JFreeChart getPosterior(int parameter) {
		
		// This needs at least posteriorSampleSize points in sample, which exist only once the main
		// sample has finished; otherwise it is the same kernel density as getPDist.
		double[] X = new double[posteriorSampleSize];
		int index = 0;
		for(int offset = 0; offset < posteriorSampleSize; offset++)
			X[index++] = sample.get(offset).get(parameter);
		Arrays.sort(X);
		double bandwidth = Stats.estimateBandwidth(X);
		
		// create a dataset...
		XYSeriesCollection dataset = new XYSeriesCollection();
		XYSeries plot = new XYSeries("Posterior", true, true);
		
		double left = X[0] - bandwidth;
		if(X[0] > 0 && left < 0) left = 0;
		double right = X[posteriorSampleSize-1] + bandwidth;
		double length = right - left;
		if(right > 1e6 && length > 0.9e6) {			
			right = X[posteriorSampleSize/2] + bandwidth;			
			length = right - left;
			
			// shouldn't we use better methods here? no real need...
			final double  k = 0.9 / ( 1.34 * Math.pow( X.length, -1d/5d ) );			    
			bandwidth = k*(X[posteriorSampleSize/2] - X[0]);	
			left = X[0] - bandwidth;
			if(X[0] > 0 && left < 0) left = 0;
			right = X[posteriorSampleSize/2] + bandwidth;			
		}
		for(double x = left; x < right; x = x + length / 100d) {
			double y = 0;
			for(int offset = 0; offset < posteriorSampleSize; offset++)
				y = y  + 1/((double)posteriorSampleSize)*Stats.gaussianPDF(X[offset], bandwidth, x);
			plot.add(x,y);
		}
		dataset.addSeries(plot);
		// create a chart...
		JFreeChart chart = ChartFactory.createXYLineChart(
				null,		// chart title
				null,		// x axis label
				null,		// y axis label
				dataset,	// data
				PlotOrientation.VERTICAL,
				false,		// include legend
				false,		// tooltips
				false		// urls
				);
		XYPlot plt = (XYPlot)chart.getPlot();
		plt.getDomainAxis().setAutoRange(true);
		plt.getRangeAxis().setAutoRange(true);
		plt.getRangeAxis().setTickLabelsVisible(true);
		plt.setDomainCrosshairVisible(false);
		plt.setRangeCrosshairVisible(false);
		Font fnt = plt.getDomainAxis().getTickLabelFont();
		plt.getDomainAxis().setTickLabelFont(fnt.deriveFont(14f));
		chart.setBorderVisible(true);

		XYItemRenderer renderer = new XYLineAndShapeRenderer(true, false);
		renderer.setSeriesPaint(0, Color.BLUE);  
		renderer.setSeriesStroke(0,  new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		plt.setRenderer(renderer);

		chart.setAntiAlias(true);
		chart.setTextAntiAlias(true);
				
		return chart;
	}
	
	
	/**
	 * Return acceptance ratio  plot
	 * 
	 * @return acceptance ratio plot
	 */
	private JFreeChart getAcceptance() {
	
		// create a dataset...
		XYSeriesCollection dataset = new XYSeriesCollection();
		// There is one series per chain, with x being the index of the 299-step adaptation window;
		// with no history yet the series are empty.
		for(int chain = 0; chain < numberOfChains; chain++) {
			XYSeries plot = new XYSeries("Acceptance Rate " + (chain+1));
			int size;
			if(acceptanceHistory == null)
				size = 0;
			else 
				size = acceptanceHistory.get(chain).size();
						
			for(int offset = 0; offset < size; offset++)
				plot.add(offset,acceptanceHistory.get(chain).get(offset));
			dataset.addSeries(plot);
		}
		// create a chart...
		JFreeChart chart = ChartFactory.createXYLineChart(
				null,		// chart title
				null,		// x axis label
				null,		// y axis label
				dataset,	// data
				PlotOrientation.VERTICAL,
				false,		// include legend
				false,		// tooltips
				false		// urls
				);
		XYPlot plt = (XYPlot)chart.getPlot();
		plt.getDomainAxis().setVisible(false);
		plt.getDomainAxis().setAutoRange(true);
		plt.getRangeAxis().setAutoRange(true);
		plt.getRangeAxis().setTickLabelsVisible(true);
		plt.setDomainCrosshairVisible(false);
		plt.setRangeCrosshairVisible(false);
		Font fnt = plt.getDomainAxis().getTickLabelFont();
		plt.getDomainAxis().setTickLabelFont(fnt.deriveFont(14f));

		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true);
		for(int chain = 0; chain < numberOfChains; chain++) {
			renderer.setSeriesPaint(chain, Color.BLUE);
			renderer.setSeriesStroke(chain,  new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			renderer.setSeriesShape(chain, new Ellipse2D.Double(-2, -2, 2, 2));
		}
		plt.setRenderer(renderer);
		
		chart.setBorderVisible(true);
		chart.setAntiAlias(true);
		chart.setTextAntiAlias(true);
				
		return chart;
	}
	
	/**
	 * Return R^  plot
	 * 
	 * @return R^ plot
	 */
	private JFreeChart getRHat() {
			
		// create a dataset...
		XYSeriesCollection dataset = new XYSeriesCollection();
		int size;
		if(rLog == null)
			size = 0;
		else
			size = rLog.size();
		XYSeries plot;
		// Series 0 is the threshold line, drawn from 0 to the last R^ index, or from 0 to 1 while
		// fewer than two R^ values exist. Series p + 1 belongs to parameter p, matching the
		// renderer loop from 1 to npar.
		if(size > 1) {
			plot = new XYSeries("Acceptance");
			plot.add(0,convergenceThreshold);
			plot.add(size-1,convergenceThreshold);
			dataset.addSeries(plot);
		}
		else {
			plot = new XYSeries("Acceptance");
			plot.add(0,convergenceThreshold);
			plot.add(1,convergenceThreshold);
			dataset.addSeries(plot);
		}
		
		for( int parameter = 0; parameter < npar; parameter++) {
			plot = new XYSeries(parameterNames.get(parameter));
			for(int offset = 0; offset < size; offset++)
				plot.add(offset,rLog.get(offset).get(parameter));
			dataset.addSeries(plot);
		}		
		// create a chart...
		JFreeChart chart = ChartFactory.createXYLineChart(
				null,		// chart title
				null,		// x axis label
				null,		// y axis label
				dataset,	// data
				PlotOrientation.VERTICAL,
				false,		// include legend
				false,		// tooltips
				false		// urls
				);
		XYPlot plt = (XYPlot)chart.getPlot();
		plt.getDomainAxis().setVisible(false);
		plt.getDomainAxis().setAutoRange(true);
		plt.setRangeAxis(new LogarithmicAxis(""));
		plt.getRangeAxis().setAutoRange(true);
		plt.getRangeAxis().setLowerBound(0.0);
		plt.getRangeAxis().setTickLabelsVisible(true);
		plt.setDomainCrosshairVisible(false);
		plt.setRangeCrosshairVisible(false);
		Font fnt = plt.getDomainAxis().getTickLabelFont();
		plt.getDomainAxis().setTickLabelFont(fnt.deriveFont(14f));

		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true);
		renderer.setSeriesPaint(0, Color.GREEN);  
		renderer.setSeriesStroke(0,  new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0f, new float[] { 9 }, 0f));
		renderer.setSeriesShape(0, new Ellipse2D.Double(-1, -1, 1, 1));
		for(int series = 1; series < npar+1; series++) {
			renderer.setSeriesPaint(series, Color.RED);  
			renderer.setSeriesStroke(series,  new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			renderer.setSeriesShape(series, new Ellipse2D.Double(-2, -2, 2, 2));
		}
		plt.setRenderer(renderer);
		
		chart.setBorderVisible(true);
		chart.setAntiAlias(true);
		chart.setTextAntiAlias(true);
				
		return chart;
	}
	
	/**
	 * Update all internal charts
	 */
	private void updateCharts() {
		
		// Prior plots are built once, on the first call with an empty list, because the priors do
		// not change during a run. One entry is added per active parameter, null for an unknown
		// distribution code, so list indices match parameter indices.
		if(priorPlots == null)
			priorPlots = new ArrayList<XYSeries>(npar);

		if(priorPlots.isEmpty()) { // prepare the Prior vs Posterior stuff...

			List<Prior> priors = content.getValue().getPrior();  
			for(int parameter=0; parameter<npar;parameter++) {
				Prior currentPrior = priors.get(priorIndeces.get(parameter));
				XYSeries plot = null;
				// priorIndeces lists only priors with a distribution other than 0, so the point
				// branch is not reached from here.
				if(currentPrior.getDistribution() == 0) { // point
					plot = new XYSeries("Prior", true, true);
					 plot.add(currentPrior.getA()-1,0.0);
					 plot.add(currentPrior.getA(),0.0);
					 plot.add(currentPrior.getA(),1.0);
					 plot.add(currentPrior.getA(),0.0);
					 plot.add(currentPrior.getA()+1,0.0);
				}
				else
					if(currentPrior.getDistribution() == 2) { // gaussian 
						plot = new XYSeries("Prior", true, false);
						double a = currentPrior.getA();
						double b = currentPrior.getB();
						// A negative B is taken by magnitude and zero is replaced by 1. The curve
						// covers A ± 3B, cut at 0, and is divided by 1 - CDF(-A/B), the prior mass
						// above 0. When the range is cut, two zero points are placed just left of
						// 0. Example: A = 1, B = 1 gives x from 0 to 4 in steps of 0.03.
						if(b < 0) b = -b;
						if(b == 0)b = 1.0;						
						double var = 3d*b;						
						if(a-var < 0.0) {
							plot.add((a<0.0?-a:a)*(-2d/100d)-var/100d,0.0);
							plot.add(-var/10000d,0.0);
						}
						for(double x =(a-var<0.0)?0.0:a-var; x < a+var; x = x + var/100d) {
							double y = 1/b*Stats.gaussianPDF(0.0, 1.0, (x-a)/b);
							y = y / (1 - Stats.standardGaussianCDF(-a/b));
							plot.add(x,y);
						}						
					}
					else
						if(currentPrior.getDistribution() == 1) { // uniform
							plot = new XYSeries("Prior", true, true);
							double a = currentPrior.getA();
							double b = currentPrior.getB();
							// Reversed bounds are swapped, and equal bounds are widened by 0.0001
							// on each side so the height 1/(B - A) stays finite; A = B = 2 gives
							// height 5000.
							if(a>b) {
								double c = a;
								a = b;
								b = c;
							}
							else
								if(a==b) {
									b = a + 0.0001;
									a = a - 0.0001;
								}
							 plot.add(a-0.1d*(b-a),0.0);
							 plot.add(a,0.0);
							 plot.add(a,1.0/(b-a));
							 plot.add(b,1.0/(b-a));
							 plot.add(b,0.0);
							 plot.add(b+0.1d*(b-a),0.0);
						}
						else
							if(currentPrior.getDistribution() == 3) { // gamma
								plot = new XYSeries("Prior", true, true);
								double a = currentPrior.getA(); // shape
								double b = currentPrior.getB(); // scale
								plot.add(-2d/100d*a,0d);
								plot.add(0d,0d);
								double var;
								// The range is 3 × shape when the scale is below 2, otherwise
								// shape × scale².
								if(b < 2) 
									var = a*3d;
								else 
									var = a*b*b;
								for(double x =0d; x < var; x = x + var/100d) {
									double y = Stats.gammaPDF(a, b, x);
									plot.add(x,y);
								}									
							}
							else
								if(currentPrior.getDistribution() == 4) { // lognormal
									plot = new XYSeries("Prior", true, true);
									double a = currentPrior.getA();
									double b = currentPrior.getB();
									if(b < 0) b = -b;
									if(b == 0)  b = 1.0;
									double var;
									// The range is twice exp(A), with A capped at 20. x starts at
									// range/1000 because the density uses log x.
									if(a > 20) var = Math.exp(20) * 2d; else var = Math.exp(a) * 2d;
									plot.add((-2d/100d)*var,0d);
									plot.add(0d,0d);
									double k = 1d/(b * Math.sqrt(2d * Math.PI));
									for(double x =var / 1000d; x < var; x = x + var/100d) {
										double y = k/x * Math.exp ( - (Math.log(x) - a) * (Math.log(x) - a) / (2d * b * b) );
										plot.add(x,y);
									}									
								}
								else
									if(currentPrior.getDistribution() == 5) { // inverse gamma
										plot = new XYSeries("Prior", true, true);
										double a = currentPrior.getA(); // shape
										double b = currentPrior.getB(); // scale
										// The range is eight times the mode, scale/(shape + 1);
										// shape 3 and scale 2 give mode 0.5 and range 4.
										double var = 8 * b / ( a + 1d );
										plot.add((-2d/100d)*var,0d);
										plot.add(0d,0d);
										for(double x =var / 1000d; x < var; x = x + var/100d) {
											double y = 	Stats.invgammaPDF(a, b, x);
											plot.add(x,y);
										}									
									}
				priorPlots.add(plot);
			}
		}
		plotsUpdated();
	}
	
	/**
	 * Default constructor
	 */
	public MetropolisHastings() {
		// The defaults are 10 chains, R^ threshold 1.21, 10000 posterior points, thinning 1, a
		// burn-in limit of 25000 steps and a chart refresh every 50 steps.
		super("Metropolis-Hastings");
		thinning = 1;
		posteriorSampleSize = 10000;
		convergenceThreshold = 1.21;
		numberOfChains = 10;
		burninlimit = 25000;
		convergence = true;
		refreshRate = 50;
		content = null;
		npar = 0;
		depth = 0;
		sampling = false;
		ready = false;
		finish = false;
		inPost = false;
	}
		
	/**
	 * Public constructor 
	 * 
	 * @param name the name of the algorithm for this instance
	 */
	public MetropolisHastings(String name) {
		super(name);
		content = null;
		thinning = 1;
		posteriorSampleSize = 10000;
		convergenceThreshold = 1.21;
		numberOfChains = 10;
		burninlimit = 25000;
		convergence = true;
		npar = 0;
		refreshRate = 50;
		depth = 0;
		ready = false;
		sampling = false;
		finish = false;
		inPost = false;
	}
	
	/**
	 * The function return the whole state of the Metropolis-Hastings sampling
	 * algorithm as a single zip file. This String can be used to stop and restart
	 * the task even between different executions of Eclipse/BiSBench.
	 * 
	 * @return BASE64 encoded zip containing the whole state of the algorithm
	 */
	public String getAllDataAsAZip() {
		
		// The flags are tested in the order sampling, finish, inPost. The status byte (49 burn-in,
		// 51 finished, 50 main sample, 48 initial) must match readFromZip, and each data entry
		// must list its fields in the order readFromZip reads them. On any exception the semaphore
		// is released and "" is returned.
		try {
			// Holding the semaphore keeps a burn-in or main-sample step from changing the chain
			// state while it is serialised.
			semaphore.acquire();
			ByteArrayOutputStream zipout = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(zipout);
			byte[] buf = new byte[2];
			if(sampling) { // burn-in state
				// status file
				zip.putNextEntry(new ZipEntry("status"));
				buf[0] = 49;
				zip.write(buf,0,1);
				zip.closeEntry();
				// data file
				zip.putNextEntry(new ZipEntry("data"));
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				ObjectOutputStream ser = new ObjectOutputStream(buffer);
		        ser.writeObject(total);
		        ser.writeObject(acceptanceHistory);
		        ser.writeObject(window);
		        ser.writeObject(rLog);
		        ser.writeObject(factor);
		        ser.writeObject(topValues);
		        ser.writeObject(topLikelihood);
		        ser.writeObject(topPrior);
		        ser.writeObject(stepSize);
		        ser.writeObject(local);
		        ser.writeObject(localAccepted);
		        ser.writeInt(percent);
		        ser.flush();
		        buffer.flush();
		        buffer.writeTo(zip);
		        zip.closeEntry();
			}
			else
				if(finish) { // all done
					// status file
					zip.putNextEntry(new ZipEntry("status"));
					buf[0] = 51;
					zip.write(buf,0,1);	
					zip.closeEntry();
					// data file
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
				}
				else
					if(inPost) { // main sample

						// status file
						zip.putNextEntry(new ZipEntry("status"));
						buf[0] = 50;
						zip.write(buf,0,1);								
						zip.closeEntry();
						// data file
						zip.putNextEntry(new ZipEntry("data"));
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						ObjectOutputStream ser = new ObjectOutputStream(buffer);
				        ser.writeObject(total);
				        ser.writeObject(acceptanceHistory);
				        ser.writeObject(window);
				        ser.writeObject(rLog);
				        ser.writeObject(factor);
				        ser.writeObject(topValues);
				        ser.writeObject(topLikelihood);
				        ser.writeObject(topPrior);
				        ser.writeObject(stepSize);
				        ser.writeObject(local);
				        ser.writeObject(localAccepted);
				        ser.writeInt(added);
				        ser.writeObject(sample);							            
				        ser.writeObject(marginal);
				        ser.writeInt(percent);
				        ser.flush();
				        buffer.flush();
				        buffer.writeTo(zip);
				        zip.closeEntry();
					
					} else { // initial state
						
							// status file
							zip.putNextEntry(new ZipEntry("status"));
							buf[0] = 48;
							zip.write(buf,0,1);								
							zip.closeEntry();
						
					}
			zip.flush();
			zipout.flush();
			String encodedData = Base64.getMimeEncoder().encodeToString(zipout.toByteArray());
			semaphore.release();
			return encodedData;
		} catch (IOException e) {
			semaphore.release();
		} catch (InterruptedException e) {
			semaphore.release();
		} catch (Exception e) {
			semaphore.release();
		}
		return "";
	}

	// read all zip entries into a map from entry to content
	private static Map readZipFileEntries(ZipInputStream zis) throws IOException {
		Map fileEntryMap = new HashMap();
		ZipEntry entry;
		while((entry = zis.getNextEntry()) != null) {
			byte[] data = new byte[1024]; 
			int count; 
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream dest = new BufferedOutputStream(baos, 1024); 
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
	
	// XML reader with external entity and DTD processing disabled
	private static XMLStreamReader createSafeReader(InputStream in) throws XMLStreamException {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		return factory.createXMLStreamReader(in);
	}
	
	// object reader restricted to the types stored in the algorithm state
	private static ObjectInputStream createStateReader(InputStream in) throws IOException {
		// Only the listed classes resolve. Any other class descriptor in the stream, including a
		// superclass, raises InvalidClassException before an object is built. Number is listed
		// because Integer and Double name it as their superclass. LinkedList is listed because
		// sample is created as one, and Matrix with the double array types because of factor.
		final List<String> permitted = Arrays.asList(
				"java.lang.Integer", "java.lang.Double", "java.lang.Number",
				"java.util.ArrayList", "java.util.LinkedList",
				"Jama.Matrix", "[D", "[[D");
		return new ObjectInputStream(in) {
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if(!permitted.contains(desc.getName()))
					throw new InvalidClassException(desc.getName(), "unexpected class in saved state");
				return super.resolveClass(desc);
			}
		};
	}
	
	/**
	 * The function takes a state of the Metropolis-Hastings sampling
	 * algorithm in the string (BASE64) format and loads it into memory.
	 * 
	 * @param zipstrenc BASE64 encoded zip containing the whole state of the algorithm
	 */
	public void readFromZip(String zipstrenc) {
		// The status byte selects the restored stage, and the data entry is read in the order
		// getAllDataAsAZip wrote it. A missing status entry or an unknown byte leaves every flag
		// unchanged. npar, priorIndeces and the settings are not part of the state; instantiate
		// supplies them. Any exception is caught here, and flags set before it stay set.
		try {
			semaphore.acquire();
			byte[] zipstr = Base64.getMimeDecoder().decode(zipstrenc);
			ByteArrayInputStream zipin = new ByteArrayInputStream(zipstr);
			ZipInputStream zip = new ZipInputStream(zipin);
			byte[] status = null;  
			Map fileEntryMap = readZipFileEntries(zip);
			byte[] dataarray = null;
			Iterator it = fileEntryMap.keySet().iterator();
			while(it.hasNext()) {
				ZipEntry nextZipEntry = (ZipEntry)it.next();
				if(nextZipEntry.getName().equals("status")) {
					status = (byte[])fileEntryMap.get(nextZipEntry);
				}
				else 
					if(nextZipEntry.getName().equals("data")) {
						dataarray = (byte[])fileEntryMap.get(nextZipEntry);
					}
			}
			// The initial state carries no data entry; run() will then call internalInit.
			if(status != null && status[0] == 48) {
				sampling = false;
				inPost = false;
				finish = false;
				ready = true;
			} else 
				if(status != null && status[0] == 49) {
					sampling = true;
					inPost = false;
					finish = false;
					ready = true;
					ByteArrayInputStream buffer = new ByteArrayInputStream(dataarray);
					ObjectInputStream ser = createStateReader(buffer);	
					total = (Integer)ser.readObject();
					acceptanceHistory = (List<List<Double>>)ser.readObject();
					window = (List<List<List<Double>>>)ser.readObject();
					depth = window.get(0).size(); // every window holds depth entries; the plots read it
					rLog = (List<List<Double>>)ser.readObject();
					factor = (List<Matrix>)ser.readObject();
					topValues = (List<List<Double>>)ser.readObject();
					topLikelihood = (List<Double>)ser.readObject();
					topPrior = (List<Double>)ser.readObject();
					stepSize = (List<Double>)ser.readObject();
					local = (List<Integer>)ser.readObject();
					localAccepted = (List<Integer>)ser.readObject();
					percent = ser.readInt();					
					updateCharts(); // the prior plots that getVS draws beside the restored windows
				} else 
					if(status != null && status[0] == 50) {
						sampling = false;
						inPost = true;
						finish = false;
						ready = true;
						ByteArrayInputStream buffer = new ByteArrayInputStream(dataarray);
						ObjectInputStream ser = createStateReader(buffer);
						total = (Integer)ser.readObject();
						acceptanceHistory = (List<List<Double>>)ser.readObject();
				        window = (List<List<List<Double>>>)ser.readObject();
				        depth = window.get(0).size(); // every window holds depth entries; the plots read it
				        rLog = (List<List<Double>>)ser.readObject();
				        factor = (List<Matrix>)ser.readObject();
				        topValues = (List<List<Double>>)ser.readObject();
				        topLikelihood = (List<Double>)ser.readObject();
				        topPrior = (List<Double>)ser.readObject();
				        stepSize = (List<Double>)ser.readObject();
				        local = (List<Integer>)ser.readObject();
				        localAccepted = (List<Integer>)ser.readObject();
				        added = ser.readInt();
				        sample = (List<List<Double>>)ser.readObject();
				        marginal =  (Double)ser.readObject();
				        percent = ser.readInt();										
				        updateCharts(); // the prior plots that getVS draws beside the restored windows
					} else 
						if(status != null && status[0] == 51) {
							sampling = false;
							inPost = false;
							finish = true;
							ready = true;
							ByteArrayInputStream buffer = new ByteArrayInputStream(dataarray);
							ObjectInputStream ser = createStateReader(buffer);
							total = (Integer)ser.readObject();
							sample = (List<List<Double>>)ser.readObject();
				            marginal =  (Double)ser.readObject();
						}
			semaphore.release();
		} catch (IOException e) {
			semaphore.release();
		} catch (InterruptedException e) {
			semaphore.release();
		} catch (ClassNotFoundException e) {
			semaphore.release();
		} catch (Exception e) {
			semaphore.release();
		} 
		
	}
	
	/**
	 *  Return the number of algorithm parameters available.
	 *  
	 *  @return number of parameters
	 */
	public int getNumberOfParameters() {
		// This matches the seven ids handled by getParameter, getParameterAsString and
		// setParameter.
		return 7;
	}
	
	/**
	 * Return the class of this algorithm instance. The following classes are possible:
	 *  - Parameter Inference
	 *  - Model Inference
	 *  
	 * @return type of the algorithm
	 */
	public String getType() {
		return "Parameter Inference";
	}
	
	/**
	 * By providing the BiSBO descriptor we allow the tool to initialise itself and check the
	 * feasibility of a particular task with the selected algorithm.
	 * 
	 * @param taskDescription BiSBO description of the task performed by the algorithm
	 * @param prj the current Eclipse IProject
	 */
	public void instantiate(String taskDescription, IProject prj) {
		// Active parameters are the priors with a distribution other than 0. priorIndeces maps
		// each active index to its position in the prior list, and npar is their count. Names join
		// href, scope and name. Any failure, including a description that does not unmarshal,
		// leaves the algorithm unavailable.
		project = prj;
		try {
			// turn the task description to a temp task object ...
			ByteArrayInputStream sr = new ByteArrayInputStream(taskDescription.getBytes());
			JAXBContext jc = JAXBContext.newInstance("org.melroza.bisb.tasks");
			Unmarshaller unmarshaller = jc .createUnmarshaller();
			content = (JAXBElement<Task>) unmarshaller .unmarshal(createSafeReader(sr));
			priors = content.getValue().getPrior();
			int index = 0;
			int globalIndex = 0;
			parameterNames  = new ArrayList<String>(1);
			priorIndeces = new ArrayList<Integer>(1);
			for(Prior param: priors) {
				if(param.getDistribution() != 0) {
					String name = param.getHref() + param.getScope() + param.getName();
					parameterNames.add(name);
					priorIndeces.add(globalIndex);
					index++;
				}
				globalIndex++;
			}
			npar = index;
			ready = true;
		} 
		catch(Exception e) {
			ready = false;
		}
	}
	
	/**
	 * Return true, if the task can be executed.
	 */
	public boolean isAvailable() {
		return ready;
	}
	
	/**
	 * Return an algorithm specific parameter.
	 * 
	 * @param id unique identifier
	 * @return an object representing the value
	 */
	public Object getParameter(String id) {
		if(id.equals("org.melroza.bisb.mcmc.mh.numberofchains"))
			return numberOfChains;
		else
			if(id.equals("org.melroza.bisb.mcmc.mh.rhat"))
				return convergenceThreshold;	
			else
				if(id.equals("org.melroza.bisb.mcmc.mh.ssize"))
					return posteriorSampleSize;						
				else
					if(id.equals("org.melroza.bisb.mcmc.mh.thinning"))
						return thinning;	
					else
						if(id.equals("org.melroza.bisb.mcmc.mh.convergence"))
							return convergence;	
						else
							if(id.equals("org.melroza.bisb.mcmc.mh.burnin"))
								return burninlimit;	
							else
								if(id.equals("org.melroza.bisb.mcmc.mh.refresh"))
									return refreshRate;	
								else 
									return null;

	}
	
	/**
	 * Return an algorithm specific parameter as a String.
	 * 
	 * @param id unique identifier
	 * @return string value of this parameter
	 */
	public String getParameterAsString(String id) {
		if(id.equals("org.melroza.bisb.mcmc.mh.numberofchains"))
			return "" + numberOfChains;
		else
			if(id.equals("org.melroza.bisb.mcmc.mh.rhat"))
				return "" + convergenceThreshold;	
			else
				if(id.equals("org.melroza.bisb.mcmc.mh.ssize"))
					return "" + posteriorSampleSize;						
				else
					if(id.equals("org.melroza.bisb.mcmc.mh.thinning"))
						return "" + thinning;	
					else 
						if(id.equals("org.melroza.bisb.mcmc.mh.convergence"))
							return "" + convergence;	
						else
							if(id.equals("org.melroza.bisb.mcmc.mh.burnin"))
								return "" + burninlimit;	
							else
								if(id.equals("org.melroza.bisb.mcmc.mh.refresh"))
									return "" + refreshRate;	
								else	
									return null;
	}
	
	/**
	 * Set the value of an algorithm parameter as a pair String - identifier, String - value.
	 *  
	 * @param id unique identifier
	 * @param value string representation of the parameter value
	 */
	public void setParameter(String id, String value) {
		// A value that does not parse leaves the setting unchanged.
		if(id.equals("org.melroza.bisb.mcmc.mh.numberofchains")) {
			try {
				numberOfChains = new Integer(value);
			} catch (Exception e) {}
		}
		if(id.equals("org.melroza.bisb.mcmc.mh.rhat")) {
			try {
				convergenceThreshold = new Double(value);
			} catch (Exception e) {}
		}
		if(id.equals("org.melroza.bisb.mcmc.mh.ssize")) {
			try {
				posteriorSampleSize = new Integer(value);
			} catch (Exception e) {}
		}
		if(id.equals("org.melroza.bisb.mcmc.mh.thinning")) {
			try {
				thinning = new Integer(value);
			} catch (Exception e) {}
		}
		if(id.equals("org.melroza.bisb.mcmc.mh.convergence")) {
				// Any value other than "true", ignoring case, turns the R^ test off.
				convergence = value.equalsIgnoreCase("true");
		}
		if(id.equals("org.melroza.bisb.mcmc.mh.burnin")) {
			try {
				burninlimit = new Integer(value);
			} catch (Exception e) {}
		}
		if(id.equals("org.melroza.bisb.mcmc.mh.refresh")) {
			try {
				this.refreshRate = new Integer(value);
				// refreshRate is used as a modulus in burnIn and sample, so values of 0 or below
				// fall back to 50.
				if(this.refreshRate<=0)
					this.refreshRate = 50;
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Return a plot as a JFreeChart object. The plot can be defined by a set of arguments. 
	 * 
	 * @param id unique identifier
	 * @param parameters  names of the plot parameters, can be null
	 * @param values  values of the plot parameters, can be null, length == param.length
	 * @return JFreeChart Object for this algorithm
	 */
	public JFreeChart getPlot(String id, String[] parameters, String[] values) {
		
		// The first three ids match by prefix and take their index from values[0], counted over
		// active parameters as getPlotParameterValues lists them. A non-numeric value throws
		// NumberFormatException. Only the R^ id must match exactly.
		if(id.startsWith("org.melroza.bisb.mcmc.mh.plots.pdist")) {
			if(parameters != null && parameters.length > 0 && parameters[0].equals("org.melroza.bisb.mcmc.mh.plots.pdist.index"))
				return getPDist(Integer.parseInt(values[0]));
			else
				return null;
		}
		else 
			if(id.startsWith("org.melroza.bisb.mcmc.mh.plots.priorvsposterior")) {
				if(parameters != null && parameters.length > 0 && parameters[0].equals("org.melroza.bisb.mcmc.mh.plots.priorvsposterior.index"))
					return getVS(Integer.parseInt(values[0]));
				else
					return null;
			}
				else
					if(id.startsWith("org.melroza.bisb.mcmc.mh.plots.pmon")) {
						if(parameters != null && parameters.length > 0 && parameters[0].equals("org.melroza.bisb.mcmc.mh.plots.pmon.index"))
							return getPMon(Integer.parseInt(values[0]));
						else
							return null;
					}
					else
						if(id.startsWith("org.melroza.bisb.mcmc.mh.plots.acceptance"))
							return getAcceptance();
						else
							if(id.equals("org.melroza.bisb.mcmc.mh.plots.rhat"))
								return getRHat();
							else
								return null;
	}
	
	// find greatest common divisor
	private int GCD(int a, int b) { 
		// GCD(a, 0) = a, so a zero time leaves the result unchanged, e.g. GCD(0, 15) = 15 and
		// GCD(30, 15) = 15.
		if (b==0) return a;
		return GCD(b,a%b);
	}
	
	/**
	 * Initialise the task instance based on the information stored in the task descriptor.
	 * This creates the model pools, loads the datasets, builds the experiment list and
	 * draws the initial state of every chain from the priors.
	 * 
	 */
	@SuppressWarnings("unchecked")
	private void internalInit(IProgressMonitor monitor) {
		try {
				added = 0;
				String newl = System.getProperty("line.separator");
				
				// add all models specified...
				List<Model> models = content.getValue().getModel();
				sbmlmodlsref = new LinkedList<String>();
				modelPool = new ArrayList<ArrayBlockingQueue<ODEModel>>(models.size());				
				for(Model model: models) {
					String href = model.getHref();
					// Each model gets numberOfChains ODEModel instances parsed from the same text,
					// so up to that many jobs for one model can solve at once.
					ArrayBlockingQueue<ODEModel> queue = new ArrayBlockingQueue<ODEModel>(numberOfChains);
					// load the file content and create ODEModel objects. 
					IFile modelFile = findMember(project,href);
					BufferedReader reader = new BufferedReader(new InputStreamReader(modelFile.getContents()));
					String modelText = "";					
					String line;
					while ((line = reader.readLine())!= null) 
						modelText = modelText + line + newl;					
					for(int copy = 0; copy < numberOfChains; copy++) {
						queue.add(new ODEModel(modelText));
					}					
					modelPool.add(queue);
					sbmlmodlsref.add(href);					
				}
				// initialise the data section...
				List<org.melroza.bisb.tasks.Dataset> datasets = content.getValue().getDataset();
				experiments = new LinkedList<Experiment>();
				data = new LinkedList<Dataset>();
				dataref = new LinkedList<String>();
				for( org.melroza.bisb.tasks.Dataset dataset: datasets) {
					String href = dataset.getHref();
					// load the file content and create Dataset objects...
					IFile datasetFile = findMember(project,href);
					BufferedReader reader = new BufferedReader(new InputStreamReader(datasetFile.getContents()));
					String datasetText = "";					
					String line;
					while ((line = reader.readLine())!= null) 
						datasetText = datasetText + line + newl;
					JAXBContext jc = JAXBContext.newInstance("org.melroza.bisb.dataset");
					Unmarshaller unmarshaller = jc .createUnmarshaller();
					ByteArrayInputStream sr = new ByteArrayInputStream(datasetText.getBytes());
					JAXBElement<Dataset> lcontent = (JAXBElement<Dataset>) unmarshaller .unmarshal(createSafeReader(sr));
					Dataset dtst = lcontent.getValue(); 
					data.add(dtst);
					dataref.add(href);
					// initialise the experiment list...
					// a peculiar vector may have form { 3, 32, 4.5};
					// we will not consider ranges
					if(dtst.getData() != null && dtst.getData().getCols() > 0 && dtst.getData().getRow() != null && dtst.getData().getRow().size() > 0 && dtst.getInterpretation() != null) {
						// are there any changes or initials?
						Interpretation inter = dtst.getInterpretation();
						List<IChange> changes = inter.getChange();
						List<IInitial> initials = inter.getInitial();
						if(changes == null) changes = new LinkedList<IChange>();
						if(initials == null) initials = new LinkedList<IInitial>();
						// Initial columns go in before change columns. Later, interpretation
						// initials are added as conditions before interpretation changes.
						// prepareODEModel walks the conditions and advances one scan-vector slot
						// per IInitial or IChange, so both orders must stay the same for each
						// value to reach its own species.
						List<Integer> peculiar = new LinkedList<Integer>();
						for(IInitial one: initials)	peculiar.add(new Integer(one.getCol()));
						for(IChange one: changes)	peculiar.add(new Integer(one.getCol()));						
						if(peculiar.size() > 0) {
							List<List<Double>> collection = new LinkedList<List<Double>>(); // list of peculiar vectors
							// use peculiar columns to build all possible peculiar vectors!
							if(dtst.getData() != null && dtst.getData().getRow() != null && dtst.getData().getRow().size() > 0) {
								// collection keeps each distinct combination of peculiar-column
								// values once, compared with Double.equals. A row too short for a
								// peculiar column throws and is skipped.
								for(Row row: dtst.getData().getRow()) {
									try {
										List<Double> vector = new ArrayList<Double>(peculiar.size());
										for(Integer index: peculiar)
											vector.add(row.getElement().get(index.intValue()).getValue());
										boolean found = false;
										Iterator itt = collection.iterator();
										List<Double> there;
										while(itt.hasNext()) {
											there = (List<Double>)itt.next();
											boolean all = true;
											for(int ii = 0; ii< there.size() && all; ii++)
												all = all&&there.get(ii).equals(vector.get(ii));
											if(all) { 
												found = true; 
												break; 
											}
										}
										if(!found) collection.add(vector);
									} catch(Exception e) {}
								}	
							}
							// peculiar
							// change vectors are included in the vector, we just have to look after the change times separately...
							// have a set of readouts...
							List<Integer> times = new LinkedList<Integer>();
							if(inter.getTime().size() > 0) {
								for( ITime time: inter.getTime())
									times.add(new Integer(time.getCol()));
							}
							List<Integer> readouts = new LinkedList<Integer>();
							List<String> ronames = new LinkedList<String>();
							for(IReadout readout: inter.getReadout()) {
								readouts.add(readout.getCol());
								ronames.add(readout.getExpression());
							}		
							// all vectors for peculiar columns built - inclide them into the experiment list then
							for(List<Double> xvector: collection) {
								if(times.size() > 0) {
									// search for the lowest common time...
									List<Double> vector = new LinkedList<Double>();
									// find the right set of rows 
									List<Row> rows = dtst.getData().getRow();	
									// include change points artificially
									for(IChange change: dtst.getInterpretation().getChange()) vector.add(change.getTime());
									for(Row row: rows) {
										boolean included = true;
										try {
											for( int i=0; i<peculiar.size()&&included; i++)
												included = included && (row.getElement().get(peculiar.get(i).intValue()).getValue() == xvector.get(i).doubleValue());
											if(included) {
												for(Integer index: times)
													vector.add(row.getElement().get(index.intValue()).getValue());
											}
										} catch(Exception e) {}
									}		
									if(vector.size() > 0) {
										Collections.sort(vector);
										Double maxtime = vector.get(vector.size()-1);
										// Times are scaled by powers of ten until every one is a
										// whole number. steps is then the largest scaled time
										// divided by the GCD of all of them, so the solver grid
										// passes through every readout and change time. Example:
										// times 0.5, 1.5 and 3 need multiplier 10, giving 5, 15
										// and 30, GCD 5 and steps 6, a grid spacing of 0.5.
										int multiplier = 1;
										// crate a list with all times as integers
										boolean rounding = true;
										for(int i=0; i < vector.size() && rounding; i++)
											rounding = rounding && ((Math.floor(vector.get(i)*multiplier)) == (vector.get(i)*multiplier));
										// now multiplier is good
										while(!rounding) {
											multiplier = multiplier*10;
											// update the rounding
											rounding = true;
											for(int i=0; i < vector.size() && rounding; i++)
												rounding = rounding && ((Math.floor(vector.get(i)*multiplier)) == (vector.get(i)*multiplier));
										}
										List<Integer> scaledTimes = new ArrayList<Integer>(vector.size());
										for(Double d: vector) scaledTimes.add(new Integer((int)Math.floor(d*multiplier)));
										if(scaledTimes != null && scaledTimes.size() > 0) { // does it have at least 1 element
											int gcd = scaledTimes.get(0).intValue();
											for( int i=1; i<scaledTimes.size(); i++)
												gcd = GCD(gcd,scaledTimes.get(i).intValue());
											// scaledTimes.get(scaledTimes.size()-1) is still our max time...
											int steps = scaledTimes.get(scaledTimes.size()-1).intValue() / gcd;
											Experiment experiment = new Experiment();
											experiment.setMaxtime(maxtime);
											experiment.setSteps(steps);
											experiment.setDataset(dtst);
											experiment.setScanvector(xvector);
											// copy all conditions into the experiment data structure
											if(dtst != null && dtst.getInterpretation() != null && dtst.getInterpretation().getInitial() != null)
												for( IInitial initial: dtst.getInterpretation().getInitial())
													experiment.addCondition(initial);
											if(dtst != null && dtst.getInterpretation() != null && dtst.getInterpretation().getChange() != null)
												for( IChange change: dtst.getInterpretation().getChange())
													experiment.addCondition(change);
											if(dtst != null && dtst.getCondition() != null && dtst.getCondition().getInitial() != null)
												for( Initial initial: dtst.getCondition().getInitial())
													experiment.addCondition(initial);
											if(dtst != null && dtst.getCondition() != null && dtst.getCondition().getChange() != null)
												for( Change change: dtst.getCondition().getChange())
													experiment.addCondition(change);
											// add all readouts for this peculiar vector
											for(Row row: rows) {
												boolean included = true;
												try {
													for( int i=0; i<peculiar.size()&&included; i++)
														included = included && (row.getElement().get(peculiar.get(i).intValue()).getValue() == xvector.get(i).doubleValue());
													if(included) {
														// Every readout column is paired with every time
														// column of the row, giving readouts × times entries
														// per matching row.
														for(int aa=0;aa<readouts.size();aa++) 
															for(int bb=0;bb<times.size();bb++)
																experiment.addReadout(row.getElement().get(times.get(bb).intValue()).getValue(),ronames.get(aa),row.getElement().get(readouts.get(aa).intValue()).getValue());
													}
												} catch(Exception e) {}
											}					
											experiment.setHref(href);
											experiments.add(experiment);
										}
									}	
								}
								else {	
									// no time data at all ... just readouts
									if(dtst.getData().getCols() > 0 && dtst.getData().getRow().size() > 0) {
										Experiment experiment = new Experiment();
										experiment.setMaxtime(0d);
										experiment.setSteps(0);
										experiment.setDataset(dtst);											
										// copy all conditions into the experiment data structure
										if(dtst != null && dtst.getCondition() != null && dtst.getCondition().getInitial() != null)
											for( Initial initial: dtst.getCondition().getInitial())
												experiment.addCondition(initial);
										if(dtst != null && dtst.getCondition() != null && dtst.getCondition().getChange() != null)
											for( Change change: dtst.getCondition().getChange())
												experiment.addCondition(change);
										// add all readouts for this peculiar vector
										for(Row row: dtst.getData().getRow())
											{
												boolean included = true;
												try {
													for( int i=0; i<peculiar.size()&&included; i++)
														included = included && (row.getElement().get(peculiar.get(i).intValue()).getValue() == xvector.get(i).doubleValue());
												
													if(included) {
														for(int aa=0;aa<readouts.size();aa++) {
															experiment.addReadout(0.0,ronames.get(aa),row.getElement().get(readouts.get(aa).intValue()).getValue());
														}
													}
												} catch(Exception e) {}
											}
										experiment.setHref(href);
										experiments.add(experiment);
									}
								}
							}
						} 
						else
							if(inter.getTime().size() > 0) {
								// no peculiar - just a time point...
								// include time points and readouts...
								List<Integer> times = new LinkedList<Integer>();
								// Without peculiar columns a single experiment covers every row,
								// and no scan vector is set.
								List<Integer> readouts = new LinkedList<Integer>();
								List<String> ronames = new LinkedList<String>();
								for( ITime time: inter.getTime())
									times.add(new Integer(time.getCol()));
								for(IReadout readout: inter.getReadout()) {
									readouts.add(readout.getCol());
									ronames.add(readout.getExpression());
								}
								List<Double> vector = new LinkedList<Double>();
								// find the right set of rows 
								List<Row> rows = dtst.getData().getRow();										
									for(Row row: rows) {
										for(Integer index: times)
											vector.add(row.getElement().get(index.intValue()).getValue());
									}
								if(vector.size() > 0) {
									Collections.sort(vector);
									Double maxtime = vector.get(vector.size()-1);
									// This follows the same time-grid rule as the peculiar case:
									// scale by ten until whole, then steps = largest / GCD.
									int multiplier = 1;
									// crate a list with all times as integers
									boolean rounding = true;
									for(int i=0; i < vector.size() && rounding; i++)
										rounding = rounding && ((Math.floor(vector.get(i)*multiplier)) == (vector.get(i)*multiplier));
									// now multiplier is good
									while(!rounding) {
										multiplier = multiplier*10;
										// update the rounding
										rounding = true;
										for(int i=0; i < vector.size() && rounding; i++)
											rounding = rounding && ((Math.floor(vector.get(i)*multiplier)) == (vector.get(i)*multiplier));
									}
									List<Integer> scaledTimes = new ArrayList<Integer>(vector.size());
									for(Double d: vector) scaledTimes.add(new Integer((int)Math.floor(d*multiplier)));
									if(scaledTimes != null && scaledTimes.size() > 0) { // does it have at least 1 element
										int gcd = scaledTimes.get(0).intValue();
										for( int i=1; i<scaledTimes.size(); i++)
											gcd = GCD(gcd,scaledTimes.get(i).intValue());
										// scaledTimes.get(scaledTimes.size()-1) is still our max time...
										int steps = scaledTimes.get(scaledTimes.size()-1).intValue() / gcd;
										Experiment experiment = new Experiment();
										experiment.setMaxtime(maxtime);
										experiment.setSteps(steps);
										experiment.setDataset(dtst);
										if(dtst != null && dtst.getCondition() != null && dtst.getCondition().getInitial() != null)
											for( Initial initial: dtst.getCondition().getInitial())
												experiment.addCondition(initial);
										if(dtst != null && dtst.getCondition() != null && dtst.getCondition().getChange() != null)
											for( Change change: dtst.getCondition().getChange())
												experiment.addCondition(change);
										// add all readouts
										for(Row row: rows)
										{										
											for(int aa=0;aa<readouts.size();aa++) 
												for(int bb=0;bb<times.size();bb++)
													experiment.addReadout(row.getElement().get(times.get(bb).intValue()).getValue(),ronames.get(aa),row.getElement().get(readouts.get(aa).intValue()).getValue());
										}
										experiment.setHref(href);
										experiments.add(experiment);
									}
								}
							}
							else {
									// no time data at all ... just readouts
									if(dtst.getData().getCols() > 0 && dtst.getData().getRow().size() > 0) {
										Experiment experiment = new Experiment();
										experiment.setMaxtime(0d);
										experiment.setSteps(0);
										experiment.setDataset(dtst);											
										// copy all conditions into the experiment data structure
										if(dtst != null && dtst.getCondition() != null && dtst.getCondition().getInitial() != null)
											for( Initial initial: dtst.getCondition().getInitial())
												experiment.addCondition(initial);
										if(dtst != null && dtst.getCondition() != null && dtst.getCondition().getChange() != null)
											for( Change change: dtst.getCondition().getChange())
												experiment.addCondition(change);
										// add all readouts
									for(Row row: dtst.getData().getRow())
										{
										for(IReadout readout: inter.getReadout()) {
											experiment.addReadout(0.0,readout.getExpression(),row.getElement().get(readout.getCol()).getValue());
										}
										}
										experiment.setHref(href);
										experiments.add(experiment);
									}
							}
					}
				}
				topValues = new ArrayList<List<Double> >(numberOfChains);
				topLikelihood =  new ArrayList<Double>(numberOfChains);
				topPrior =  new ArrayList<Double>(numberOfChains);
				priors = content.getValue().getPrior();
				for(int i=0;i<numberOfChains;i++) {
					List<Double> localTop = new ArrayList<Double>(npar);
					for( int j=0;j<npar;j++) {
						Prior currentPrior = priors.get(priorIndeces.get(j));
						localTop.add(Stats.samplePrior(currentPrior.getDistribution(), currentPrior.getA(), currentPrior.getB()));
					}
					topValues.add(localTop);
				}
				topLikelihood = logLikelihood(topValues,monitor);
				topPrior = logPrior(topValues);
				window = new ArrayList<List<List<Double> > >(numberOfChains);
				// depth is the window length per chain: posteriorSampleSize / (5 ×
				// numberOfChains), at least 1000. With the defaults, 10000 / (5 × 10) = 200, so
				// 1000 is used.
				depth = posteriorSampleSize / (5*numberOfChains);
				if(depth < 1000) depth = 1000; // sane lower limit
				// Windows are prefilled with prior draws, so each holds exactly depth states from
				// the first step. R^ and the plots read every slot.
				for(int chain = 0; chain < numberOfChains; chain++) {
					List<List<Double>> localWindow = new ArrayList<List<Double> >(depth);
					for(int offset = 0; offset < depth; offset++) {
						List<Double> state = new ArrayList<Double>(npar);
						for( int parameter=0;parameter<npar;parameter++) {
							Prior currentPrior = priors.get(priorIndeces.get(parameter));
							state.add(Stats.samplePrior(currentPrior.getDistribution(), currentPrior.getA(), currentPrior.getB()));
						}
						localWindow.add(state);
					}
					window.add(localWindow);
				}
				acceptanceHistory = new ArrayList<List<Double> >(numberOfChains);
				for(int chain = 0; chain < numberOfChains; chain++)
					acceptanceHistory.add(new ArrayList<Double>(100));
				rLog = new ArrayList<List<Double> >(10); // just a guestimate?
				stepSize = new ArrayList<Double>(numberOfChains);
				for(int i=0;i<numberOfChains;i++)
					stepSize.add(1.4 / Math.sqrt(npar));
				factor = new ArrayList<Matrix>(numberOfChains);
				// start with identity scaling matrices
				for(int chain=0;chain < numberOfChains;chain++) {
					// With an identity factor the first proposals are uncorrelated, until burn-in
					// replaces it with a Cholesky factor.
					Matrix A = new Matrix(npar,npar);
					for(int i = 0; i< npar; i++)
						A.set(i,i,1.0);
				    factor.add(A);
				}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		// These counters are set after the try, so they exist even when initialisation throws.
		// Starting at 1 offsets the acceptance ratio, e.g. 59 accepted out of 299 steps is
		// recorded as 60 / 300 = 0.2.
		local = new ArrayList<Integer>(numberOfChains);
		localAccepted = new ArrayList<Integer>(numberOfChains);
		for(int i = 0; i<numberOfChains;i++) {
			local.add(1);
			localAccepted.add(1);				
		}
		updateCharts();		
	}
	
	/**
	 * Reload the models and experiments when resuming from a saved state
	 * 
	 */
	@SuppressWarnings("unchecked")
	private void restart(IProgressMonitor monitor) {
		// This rebuilds the model pools and experiments exactly as internalInit does, but leaves
		// the chain state restored by readFromZip untouched. Any change to experiment construction
		// has to be made in both methods.
		try {
				String newl = System.getProperty("line.separator");
				
				// add all models specified...
				List<Model> models = content.getValue().getModel();
				sbmlmodlsref = new LinkedList<String>();
				modelPool = new ArrayList<ArrayBlockingQueue<ODEModel>>(models.size());				
				for(Model model: models) {
					String href = model.getHref();
					ArrayBlockingQueue<ODEModel> queue = new ArrayBlockingQueue<ODEModel>(numberOfChains);
					// load the file content and create ODEModel objects. 
					IFile modelFile = findMember(project,href);
					BufferedReader reader = new BufferedReader(new InputStreamReader(modelFile.getContents()));
					String modelText = "";					
					String line;
					while ((line = reader.readLine())!= null) 
						modelText = modelText + line + newl;					
					for(int copy = 0; copy < numberOfChains; copy++) {
						queue.add(new ODEModel(modelText));
					}					
					modelPool.add(queue);
					sbmlmodlsref.add(href);					
				}
				// initialise the data section...
				List<org.melroza.bisb.tasks.Dataset> datasets = content.getValue().getDataset();
				experiments = new LinkedList<Experiment>();
				data = new LinkedList<Dataset>();
				dataref = new LinkedList<String>();
				for( org.melroza.bisb.tasks.Dataset dataset: datasets) {
					String href = dataset.getHref() ;
					// load the file content and create Dataset objects...
					IFile datasetFile = findMember(project,href);
					BufferedReader reader = new BufferedReader(new InputStreamReader(datasetFile.getContents()));
					String datasetText = "";					
					String line;
					while ((line = reader.readLine())!= null) 
						datasetText = datasetText + line + newl;
					JAXBContext jc = JAXBContext.newInstance("org.melroza.bisb.dataset");
					Unmarshaller unmarshaller = jc .createUnmarshaller();
					ByteArrayInputStream sr = new ByteArrayInputStream(datasetText.getBytes());
					JAXBElement<Dataset> lcontent = (JAXBElement<Dataset>) unmarshaller .unmarshal(createSafeReader(sr));
					Dataset dtst = lcontent.getValue(); 
					data.add(dtst);
					dataref.add(href);
					// initialise the experiment list...
					// a peculiar vector may have form { 3, 32, 4.5};
					// we will not consider ranges
					if(dtst.getData() != null && dtst.getData().getCols() > 0 && dtst.getData().getRow() != null && dtst.getData().getRow().size() > 0 && dtst.getInterpretation() != null) {
						// are there any changes or initials?
						Interpretation inter = dtst.getInterpretation();
						List<IChange> changes = inter.getChange();
						List<IInitial> initials = inter.getInitial();
						if(changes == null) changes = new LinkedList<IChange>();
						if(initials == null) initials = new LinkedList<IInitial>();
						List<Integer> peculiar = new LinkedList<Integer>();
						for(IInitial one: initials)	peculiar.add(new Integer(one.getCol()));
						for(IChange one: changes)	peculiar.add(new Integer(one.getCol()));						
						if(peculiar.size() > 0) {
							List<List<Double>> collection = new LinkedList<List<Double>>(); // list of peculiar vectors
							// use peculiar columns to build all possible peculiar vectors!
							if(dtst.getData() != null && dtst.getData().getRow() != null && dtst.getData().getRow().size() > 0) {
								for(Row row: dtst.getData().getRow()) {
									try {
										List<Double> vector = new ArrayList<Double>(peculiar.size());
										for(Integer index: peculiar)
											vector.add(row.getElement().get(index.intValue()).getValue());
										boolean found = false;
										Iterator itt = collection.iterator();
										List<Double> there;
										while(itt.hasNext()) {
											there = (List<Double>)itt.next();
											boolean all = true;
											for(int ii = 0; ii< there.size() && all; ii++)
												all = all&&there.get(ii).equals(vector.get(ii));
											if(all) { 
												found = true; 
												break; 
											}
										}
										if(!found) collection.add(vector);
									} catch(Exception e) {}
								}	
							}
							// peculiar
							// change vectors are included in the vector, we just have to look after the change times separately...
							// have a set of readouts...
							List<Integer> times = new LinkedList<Integer>();
							if(inter.getTime().size() > 0) {
								for( ITime time: inter.getTime())
									times.add(new Integer(time.getCol()));
							}
							List<Integer> readouts = new LinkedList<Integer>();
							List<String> ronames = new LinkedList<String>();
							for(IReadout readout: inter.getReadout()) {
								readouts.add(readout.getCol());
								ronames.add(readout.getExpression());
							}		
							// all vectors for peculiar columns built - inclide them into the experiment list then
							for(List<Double> xvector: collection) {
								if(times.size() > 0) {
									// search for the lowest common time...
									List<Double> vector = new LinkedList<Double>();
									// find the right set of rows 
									List<Row> rows = dtst.getData().getRow();	
									// include change points artificially
									for(IChange change: dtst.getInterpretation().getChange()) vector.add(change.getTime());
									for(Row row: rows) {
										boolean included = true;
										try {
											for( int i=0; i<peculiar.size()&&included; i++)
												included = included && (row.getElement().get(peculiar.get(i).intValue()).getValue() == xvector.get(i).doubleValue());
											if(included) {
												for(Integer index: times)
													vector.add(row.getElement().get(index.intValue()).getValue());
											}
										} catch(Exception e) {}
									}		
									if(vector.size() > 0) {
										Collections.sort(vector);
										Double maxtime = vector.get(vector.size()-1);
										int multiplier = 1;
										// crate a list with all times as integers
										boolean rounding = true;
										for(int i=0; i < vector.size() && rounding; i++)
											rounding = rounding && ((Math.floor(vector.get(i)*multiplier)) == (vector.get(i)*multiplier));
										// now multiplier is good
										while(!rounding) {
											multiplier = multiplier*10;
											// update the rounding
											rounding = true;
											for(int i=0; i < vector.size() && rounding; i++)
												rounding = rounding && ((Math.floor(vector.get(i)*multiplier)) == (vector.get(i)*multiplier));
										}
										List<Integer> scaledTimes = new ArrayList<Integer>(vector.size());
										for(Double d: vector) scaledTimes.add(new Integer((int)Math.floor(d*multiplier)));
										if(scaledTimes != null && scaledTimes.size() > 0) { // does it have at least 1 element
											int gcd = scaledTimes.get(0).intValue();
											for( int i=1; i<scaledTimes.size(); i++)
												gcd = GCD(gcd,scaledTimes.get(i).intValue());
											// scaledTimes.get(scaledTimes.size()-1) is still our max time...
											int steps = scaledTimes.get(scaledTimes.size()-1).intValue() / gcd;
											Experiment experiment = new Experiment();
											experiment.setMaxtime(maxtime);
											experiment.setSteps(steps);
											experiment.setDataset(dtst);
											experiment.setScanvector(xvector);
											// copy all conditions into the experiment data structure
											if(dtst != null && dtst.getInterpretation() != null && dtst.getInterpretation().getInitial() != null)
												for( IInitial initial: dtst.getInterpretation().getInitial())
													experiment.addCondition(initial);
											if(dtst != null && dtst.getInterpretation() != null && dtst.getInterpretation().getChange() != null)
												for( IChange change: dtst.getInterpretation().getChange())
													experiment.addCondition(change);
											if(dtst != null && dtst.getCondition() != null && dtst.getCondition().getInitial() != null)
												for( Initial initial: dtst.getCondition().getInitial())
													experiment.addCondition(initial);
											if(dtst != null && dtst.getCondition() != null && dtst.getCondition().getChange() != null)
												for( Change change: dtst.getCondition().getChange())
													experiment.addCondition(change);
											// add all readouts for this peculiar vector
											for(Row row: rows) {
												boolean included = true;
												try {
													for( int i=0; i<peculiar.size()&&included; i++)
														included = included && (row.getElement().get(peculiar.get(i).intValue()).getValue() == xvector.get(i).doubleValue());
													if(included) {
														for(int aa=0;aa<readouts.size();aa++) 
															for(int bb=0;bb<times.size();bb++)
																experiment.addReadout(row.getElement().get(times.get(bb).intValue()).getValue(),ronames.get(aa),row.getElement().get(readouts.get(aa).intValue()).getValue());
													}
												} catch(Exception e) {}
											}					
											experiment.setHref(href);
											experiments.add(experiment);
										}
									}	
								}
								else {	
									// no time data at all ... just readouts
									if(dtst.getData().getCols() > 0 && dtst.getData().getRow().size() > 0) {
										Experiment experiment = new Experiment();
										experiment.setMaxtime(0d);
										experiment.setSteps(0);
										experiment.setDataset(dtst);											
										// copy all conditions into the experiment data structure
										if(dtst != null && dtst.getCondition() != null && dtst.getCondition().getInitial() != null)
											for( Initial initial: dtst.getCondition().getInitial())
												experiment.addCondition(initial);
										if(dtst != null && dtst.getCondition() != null && dtst.getCondition().getChange() != null)
											for( Change change: dtst.getCondition().getChange())
												experiment.addCondition(change);
										// add all readouts for this peculiar vector
										for(Row row: dtst.getData().getRow())
											{
												boolean included = true;
												try {
													for( int i=0; i<peculiar.size()&&included; i++)
														included = included && (row.getElement().get(peculiar.get(i).intValue()).getValue() == xvector.get(i).doubleValue());
												
													if(included) {
														for(int aa=0;aa<readouts.size();aa++) {
															experiment.addReadout(0.0,ronames.get(aa),row.getElement().get(readouts.get(aa).intValue()).getValue());
														}
													}
												} catch(Exception e) {}
											}
										experiment.setHref(href);
										experiments.add(experiment);
									}
								}
							}
						} 
						else
							if(inter.getTime().size() > 0) {
								// no peculiar - just a time point...
								// include time points and readouts...
								List<Integer> times = new LinkedList<Integer>();
								List<Integer> readouts = new LinkedList<Integer>();
								List<String> ronames = new LinkedList<String>();
								for( ITime time: inter.getTime())
									times.add(new Integer(time.getCol()));
								for(IReadout readout: inter.getReadout()) {
									readouts.add(readout.getCol());
									ronames.add(readout.getExpression());
								}
								List<Double> vector = new LinkedList<Double>();
								// find the right set of rows 
								List<Row> rows = dtst.getData().getRow();										
									for(Row row: rows) {
										for(Integer index: times)
											vector.add(row.getElement().get(index.intValue()).getValue());
									}
								if(vector.size() > 0) {
									Collections.sort(vector);
									Double maxtime = vector.get(vector.size()-1);
									int multiplier = 1;
									// crate a list with all times as integers
									boolean rounding = true;
									for(int i=0; i < vector.size() && rounding; i++)
										rounding = rounding && ((Math.floor(vector.get(i)*multiplier)) == (vector.get(i)*multiplier));
									// now multiplier is good
									while(!rounding) {
										multiplier = multiplier*10;
										// update the rounding
										rounding = true;
										for(int i=0; i < vector.size() && rounding; i++)
											rounding = rounding && ((Math.floor(vector.get(i)*multiplier)) == (vector.get(i)*multiplier));
									}
									List<Integer> scaledTimes = new ArrayList<Integer>(vector.size());
									for(Double d: vector) scaledTimes.add(new Integer((int)Math.floor(d*multiplier)));
									if(scaledTimes != null && scaledTimes.size() > 0) { // does it have at least 1 element
										int gcd = scaledTimes.get(0).intValue();
										for( int i=1; i<scaledTimes.size(); i++)
											gcd = GCD(gcd,scaledTimes.get(i).intValue());
										// scaledTimes.get(scaledTimes.size()-1) is still our max time...
										int steps = scaledTimes.get(scaledTimes.size()-1).intValue() / gcd;
										Experiment experiment = new Experiment();
										experiment.setMaxtime(maxtime);
										experiment.setSteps(steps);
										experiment.setDataset(dtst);
										if(dtst != null && dtst.getCondition() != null && dtst.getCondition().getInitial() != null)
											for( Initial initial: dtst.getCondition().getInitial())
												experiment.addCondition(initial);
										if(dtst != null && dtst.getCondition() != null && dtst.getCondition().getChange() != null)
											for( Change change: dtst.getCondition().getChange())
												experiment.addCondition(change);
										// add all readouts
										for(Row row: rows)
										{										
											for(int aa=0;aa<readouts.size();aa++) 
												for(int bb=0;bb<times.size();bb++)
													experiment.addReadout(row.getElement().get(times.get(bb).intValue()).getValue(),ronames.get(aa),row.getElement().get(readouts.get(aa).intValue()).getValue());
										}
										experiment.setHref(href);
										experiments.add(experiment);
									}
								}
							}
							else {
									// no time data at all ... just readouts
									if(dtst.getData().getCols() > 0 && dtst.getData().getRow().size() > 0) {
										Experiment experiment = new Experiment();
										experiment.setMaxtime(0d);
										experiment.setSteps(0);
										experiment.setDataset(dtst);											
										// copy all conditions into the experiment data structure
										if(dtst != null && dtst.getCondition() != null && dtst.getCondition().getInitial() != null)
											for( Initial initial: dtst.getCondition().getInitial())
												experiment.addCondition(initial);
										if(dtst != null && dtst.getCondition() != null && dtst.getCondition().getChange() != null)
											for( Change change: dtst.getCondition().getChange())
												experiment.addCondition(change);
										// add all readouts
									for(Row row: dtst.getData().getRow())
										{
										for(IReadout readout: inter.getReadout()) {
											experiment.addReadout(0.0,readout.getExpression(),row.getElement().get(readout.getCol()).getValue());
										}
										}
										experiment.setHref(href);
										experiments.add(experiment);
									}
							}
					}
				}
				priors = content.getValue().getPrior();
				// depth is recomputed from the current settings, while window comes from the saved
				// state. posteriorSampleSize and numberOfChains must match the values in force
				// when the state was saved, since convergence() reads depth entries from every
				// chain window.
				depth = posteriorSampleSize / (5*numberOfChains);
				if(depth < 1000) depth = 1000; // sane lower limit
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}	
		updateCharts();		
	}
	
	/**
	 * Propose modified state
	 * 
	 */
	private List<List<Double>> proposal() {
		// With a single parameter the scaling matrix is skipped and the Gaussian draw is added
		// directly; burn-in never recomputes factor in that case.
		if(npar > 1) {
			List<List<Double>> val = new ArrayList<List<Double>>(numberOfChains);
			for(int chain = 0; chain < numberOfChains; chain++) {
				List<Double> vector = new ArrayList<Double>(npar);
				double[][] g = new double[npar][1];
				for(int parameter = 0; parameter < npar; parameter++)
					g[parameter][0] = Stats.sampleGaussian(0, stepSize.get(chain));
				Matrix L = factor.get(chain);
				Matrix x = new Matrix(g);
				Matrix v = L.times(x);
				for(int parameter = 0; parameter < npar; parameter++)
					vector.add(Math.exp(Math.log(topValues.get(chain).get(parameter)) + v.get(parameter,0)));
				val.add(vector);
			}
			return val;
		}
		else {
			List<List<Double>> val = new ArrayList<List<Double>>(numberOfChains);
			for(int chain = 0; chain < numberOfChains; chain++) {
				List<Double> vector = new ArrayList<Double>(npar);
				for(int parameter = 0; parameter < npar; parameter++)
					vector.add(Math.exp(Math.log(topValues.get(chain).get(parameter)) + Stats.sampleGaussian(0, stepSize.get(chain))));
				val.add(vector);
			}
			return val;
		}
	}
	
	/**
	 * Find project member from a path
	 * 
	 * @param res initially the project, then this function does the recursion
	 * @param path path to the file
	 * @return corresponding IFile object
	 */
	private IFile findMember(IResource res, String path) {
		// This is a depth-first search for the file whose project-relative portable path equals
		// path. It returns the first match, or null when nothing matches or listing members
		// throws.
		try {
			if(res instanceof IFile) {
				IFile file = (IFile)res;
				if(file.getProjectRelativePath().toPortableString().equals(path))
					return file;
				else
					return null;
			}
			else {
				if(res instanceof IProject) {
					IProject prj = (IProject)res;
					for(IResource newres : prj.members()) {
						IFile tmp = findMember(newres,path);
						if(tmp != null) return tmp;
					}
					return null;
				}
				else 
					if(res instanceof IFolder) {
						IFolder folder = (IFolder)res;
						for(IResource newres : folder.members()) {
							IFile tmp = findMember(newres,path);
							if(tmp != null) return tmp;
						}
						return null;
					}
					else 
						return null;
			}
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Compute the prior distribution logarithm  
	 * 
	 */
	private List<Double> logPrior(List<List<Double>> parameters) {
		
		// Priors with a distribution code outside 1 to 5 add nothing. A zero density gives
		// negative infinity through the logarithm.
		List<Double> results= new ArrayList<Double>(numberOfChains); 
		for(int chain = 0; chain < numberOfChains; chain++) {
			Double result = 0.0;
			for(int i = 0; i < npar; i++) {
				Prior currentPrior = priors.get(priorIndeces.get(i));
				if(currentPrior.getDistribution() == 1) {
					// Uniform priors use the open interval (A, B). A value on or outside a bound
					// gives negative infinity and stops the sum for that chain.
					if(parameters.get(chain).get(i)>currentPrior.getA()&&parameters.get(chain).get(i)<currentPrior.getB())
						result += Math.log(1.0/(currentPrior.getB()-currentPrior.getA()));
					else {
						result = Double.NEGATIVE_INFINITY;
						break;
					}
				}
				else
					if(currentPrior.getDistribution() == 2) { // gaussian 
						result += Math.log(Stats.truncatedGaussianPDF(currentPrior.getA(), currentPrior.getB(), parameters.get(chain).get(i)));
					}
					else
						if(currentPrior.getDistribution() == 3) // gamma
							result = result + Math.log(Stats.gammaPDF(currentPrior.getA(), currentPrior.getB(), parameters.get(chain).get(i)));
						else
							if(currentPrior.getDistribution() == 4) // lognormal
								result = result + Math.log(Stats.logNormalPDF(currentPrior.getA(), currentPrior.getB(), parameters.get(chain).get(i)));
							else
								if(currentPrior.getDistribution() == 5) // inverse gamma
									result = result + Math.log(Stats.invgammaPDF(currentPrior.getA(), currentPrior.getB(), parameters.get(chain).get(i)));
			}
			results.add(result);				
		}
		return results;
	}
	
	/**
	 * Compute the likelihood logarithm  
	 * 
	 */
	private List<Double> logLikelihood(List<List<Double>> parameters, IProgressMonitor monitor) {	
		// Each chain's result is the sum of job log likelihoods over every model and every
		// experiment; a job that fails counts -infinity, and one that cannot be submitted adds nothing.
		List<Double> results= new ArrayList<Double>(numberOfChains); 
		for(int chain = 0; chain < numberOfChains; chain++) {
			results.add(new Double(0.0));
		}
		
		// create all concurrent jobs!
		List<MyJob> jobs = new LinkedList<MyJob>();
		for( int chain=0; chain < numberOfChains; chain++ ) {				
			for( int ex = 0; ex < experiments.size(); ex++ ) {
				Experiment experiment = experiments.get(ex);
				// initialise the observation noise variable
				double noise = -1d;
				// either use normal or logarithmic prior for all...
				if(content.getValue().isMergenoise()) {
					// With merged noise, the first active prior of type 3 supplies the noise for
					// NORMAL datasets, and type 4 for LOGNORMAL ones. If none is active, the A
					// value of the first such prior in the full list is used, and 100 when nothing
					// gives a positive value.
					for(int i = 0; i < npar; i++) {
						Prior currentPrior = priors.get(priorIndeces.get(i));
						if(currentPrior.getType() == 3 && experiment.getDataset().getNoise().equals(NoiseType.NORMAL)) {
							noise = parameters.get(chain).get(i);
							break;
						}
						if(currentPrior.getType() == 4 && experiment.getDataset().getNoise().equals(NoiseType.LOGNORMAL)) {
							noise = parameters.get(chain).get(i);
							break;
						}
					}
					// end of for i 0,npar
					if(noise <= 0) {
						for(Prior prior: content.getValue().getPrior())
							if(prior.getType() == 3 && experiment.getDataset().getNoise().equals(NoiseType.NORMAL)) {
								noise = prior.getA(); // mean
								break;
							}
							else
								if(prior.getType() == 4 && experiment.getDataset().getNoise().equals(NoiseType.LOGNORMAL)) {
									noise = prior.getA(); // mean
									break;
								}
					} // end of if
				}
				else {
					// Otherwise the noise prior must name this experiment's href. The fallback
					// loop has no break, so the last matching prior's A wins.
					for(int i = 0; i < npar; i++) {
						Prior currentPrior = priors.get(priorIndeces.get(i));
						if((currentPrior.getType() == 3 || currentPrior.getType() == 4) && currentPrior.getHref().equals(experiment.getHref())) {
							noise = parameters.get(chain).get(i);
							break;
						}
					}
					// end of for i 0,npar
					if(noise <= 0)
						for(Prior prior: content.getValue().getPrior())
							if( (prior.getType() == 3 || prior.getType() == 4) && prior.getHref().equals(experiment.getHref())) {
								noise = prior.getA(); // mean
							}
				}
				// if noise is still missing
				if(noise <= 0) {
					noise = 100;
				}
				// trivial setting - no more
				experiment.setNoise(noise);
			}
			// Jobs for this chain are created inside the chain loop, right after the noise loop
			// above. MyJob copies experiment.getNoise() in its constructor, and setNoise writes to
			// the Experiment objects that all chains share. Building all jobs after the chain loop
			// would give every chain the noise chosen for the last chain.
			for(int model = 0; model < content.getValue().getModel().size(); model++) {
				for( Experiment experiment: experiments) {
					jobs.add(new MyJob(experiment, chain, model, parameters, monitor));
				}
			}
		}
		// run through and execute all the models...
		List<Future<MyPair> > expectations = new LinkedList<Future<MyPair> >();
		for( MyJob job: jobs) {
			try  {				
				expectations.add(Activator.getDefault().getQueue().submit(job));
			} catch(Exception e) {}
		}
		// now get the results
		for( Future<MyPair> F: expectations) {
			try  {
				MyPair res = F.get();
				results.set(res.chain,results.get(res.chain) + res.result);					
			} catch(Exception e) {}
		}
		return results;
	}
	
	/**
	 * Compute R^ for all parameters, log it and test it against the convergence threshold
	 * 
	 */
	private  boolean convergence() {
		// estimate convergence...
		List<Double> Rhat = new ArrayList<Double>(npar);
		for(int p = 0; p < npar; p++) {
			double[] psij = new double[numberOfChains];
			for(int j = 0; j < numberOfChains; j++) { // chains 0 .. n-1
				psij[j] = 0;
				for( int i = 0; i<depth; i++)
					psij[j] += (1/((double)depth))*window.get(j).get(i).get(p);					
			}
			double psi = 0;
			for(int j = 0; j < numberOfChains; j++)
				psi += (1/((double)numberOfChains))*psij[j];
			// This is Gelman-Rubin. psij are chain means and psi is their mean. B = n/(m-1) Σ(psij
			// - psi)² is the between-chain term and W the mean within-chain variance over n =
			// depth states. R = sqrt(((n-1)/n W + B/n) / W), which needs at least two chains. If W
			// is 0, R is NaN or infinite and the test below fails, so the run counts as not
			// converged.
			double B = 0, W = 0;
			for(int j = 0; j < numberOfChains; j++) {
				B = B + (((double)depth)/(((double)numberOfChains)-1))*((psij[j]-psi)*(psij[j]-psi));
				double sj = 0;
				for( int i = 0; i<depth; i++) {
					double psiij = window.get(j).get(i).get(p);
					sj = sj + (1/(((double)depth)-1))*((psiij-psij[j])*(psiij-psij[j]));
				}
				W = W +  (1/((double)numberOfChains))*sj;
			}
			double n = depth;
			double var = ((n-1)/n)*W + (1/n)*B;
			double R = Math.sqrt(var/W);
			Rhat.add(R);
		}
		// Every call appends one entry to rLog, holding one R^ per parameter, which getRHat plots.
		this.rLog.add(Rhat);
		// check convergence...
		boolean converged = true;
		// The run converges only when every parameter's R^ is strictly below the threshold.
		for(int p = 0; p < npar && converged; p++)
			converged = converged && (Rhat.get(p) < convergenceThreshold);
		return converged;
	}
	
	/**
	 * Burn-in runs until every parameter's R^ is below the threshold, or for burninlimit steps
	 * when the R^ test is off. It returns false on cancellation or interruption. When resuming
	 * (sampling already true), total and percent keep their restored values.
	 */
	private boolean burnIn(IProgressMonitor monitor) {
		// main loop with progress indicator
		if(!sampling) { 
			// do it once - we are not restarting and have not performed any work yet...			
			percent = 0;
			total = 0;
		}
		else  // restarted, let's set the progress indicator 
			monitor.worked(percent);
		boolean converged = false; 
		int[] counter = new int[numberOfChains]; 
		for(int i = 0; i < numberOfChains; i++) 
			counter[i] = 0;
		int[] failures = new int[numberOfChains];
		for(int i = 0; i < numberOfChains; i++)
			failures[i] = 0;
		sampling = true;
		while(!converged)  {
			// check if we have to continue...			
			if(monitor.isCanceled()) return false;			
			// prepare the other centre ...
			List<List<Double>> newValues =proposal();
			// the prior probability seems easier ...
			List<Double> newPrior = logPrior(newValues);
			// If any one chain proposes a point outside its prior support, the step is discarded
			// for every chain: nothing is evaluated and total does not advance.
			boolean useless = false;
			for(int chain = 0; chain < numberOfChains && !useless; chain++)
				useless =  newPrior.get(chain).equals(Double.NEGATIVE_INFINITY);
			if(!useless) {  
				// thanks to the lovely parralelism, the whole process will happen 
				// immediately with no reference to the order...
				List<Double> newLikelihood = logLikelihood(newValues,monitor);
				if(newLikelihood != null) {							
					// continue, everything went well						
					try {
						// The semaphore is held while chain state changes, so getAllDataAsAZip
						// never serialises a half-updated step.
						semaphore.acquire();
						try {
							total++;						
							for(int chain = 0; chain < numberOfChains; chain++) {
								local.set(chain,local.get(chain)+1);
								// A finite likelihood after earlier failures only clears the counter;
								// that proposal is not tested for acceptance.
								if(failures[chain] > 0 && newLikelihood.get(chain) > Double.NEGATIVE_INFINITY) // last odesolver instance died, new has a chance of success
									failures[chain] = 0;
								else {						
									// After more than 10 consecutive failed evaluations the chain
									// restarts from a fresh prior draw, and keeps that state's own
									// likelihood and prior; the proposal's values stay for the others.
									if(failures[chain] > 10) { 	// do we have another failing job? 
										// this has to be investigated as it may be a pattern ...
										failures[chain] = 0;
										// no point in having a bad state in the chain history ...
										// sample new state from the prior distribution...							
										List<Double> state = new ArrayList<Double>(npar);
										for(int parameter = 0; parameter < npar; parameter++) {
											Prior currentPrior = priors.get(priorIndeces.get(parameter));
											state.add(Stats.samplePrior(currentPrior.getDistribution(), currentPrior.getA(), currentPrior.getB()));
											}
										topValues.set(chain, state);	
										localAccepted.set(chain,localAccepted.get(chain)+1);							
										topLikelihood.set(chain, new Double(logLikelihood(topValues,monitor).get(chain)));
										topPrior.set(chain, new Double(logPrior(topValues).get(chain))); 		
									}								
									else
										if(newLikelihood.get(chain) > Double.NEGATIVE_INFINITY) {
											// first attempt
											double logr = newLikelihood.get(chain) + newPrior.get(chain) 
															- topLikelihood.get(chain) - topPrior.get(chain);
											// Proposals are made on log values, so the Hastings ratio
											// gains the Jacobian term sum(log new) - sum(log current).
											// Without it the chain would drift toward small values.
											for(int par = 0; par < npar;par++) {
												logr = logr + Math.log(newValues.get(chain).get(par));
												logr = logr - Math.log(topValues.get(chain).get(par));
											}
											// the probability of making a move
											double prob = (logr >= 0.0) ? 0.0 : logr;
											if(Math.log(Math.random()) <= prob) {// flip...
												localAccepted.set(chain,localAccepted.get(chain)+1);
												topLikelihood.set(chain, new Double(newLikelihood.get(chain)));
												topPrior.set(chain, new Double(newPrior.get(chain))); 
												topValues.set(chain, new ArrayList<Double>(newValues.get(chain)));
											}
										} else
											failures[chain]++;
								}
								// This slides the window: the oldest state goes and a copy of the
								// current one is appended. The length stays at depth, and later
								// changes to topValues do not alter the history.
								window.get(chain).remove(0);
								window.get(chain).add(new ArrayList<Double>(topValues.get(chain)));							
								// all chains should have the same local counter !
								if(local.get(chain) >= 300) {
									// do we have to find a new factor?
									if(npar > 1) {
										// The scaling matrix is recomputed on every fifth adaptation
										// window (counter runs 0 to 4), roughly every 1500 steps.
										if(counter[chain] == 4) {
											counter[chain] = 0;
											// recompute scaling matrix from the covariance of the log values in the window
											double[][] matrix = new double[npar][npar]; 
											// This is the covariance of the log values over the
											// window. Only the upper triangle is computed and the
											// lower one is copied from it, and 1e-6 is added to every
											// entry.
											for(int i=0; i < npar; i++) {					
												for(int j=0; j<i; j++)
													matrix[i][j] = matrix[j][i];
												for(int j=i; j<npar; j++) {
													double[] X1 = new double[depth];
													double[] X2 = new double[depth];
													for( int off = 0; off < depth; off++ ) {
														X1[off] = Math.log(window.get(chain).get(off).get(i));
														X2[off] = Math.log(window.get(chain).get(off).get(j));
													}
													matrix[i][j] = Stats.cov(X1, X2) + 0.000001;
												
												}
											}
											Matrix M = new Matrix(matrix);
											// The Cholesky factor replaces the old one only when the
											// determinant is positive; otherwise the previous factor
											// stays.
											if(M.det() > 0.0) {
												factor.set(chain, new CholeskyDecomposition(M).getL());
											}
										}
										else counter[chain]++;
									}
									// Every 299 steps the step size adapts to the window's acceptance
									// ratio. Above 0.4 it grows by 23%, below 0.25 it shrinks by 20%,
									// and in between it stays; e.g. 0.1 becomes 0.123.
									Double ratio;
									// record a new acceptance ratio
									ratio = (double)localAccepted.get(chain) / (double)local.get(chain);
									// adjust step size
									if(ratio > 0.4)
										stepSize.set(chain,stepSize.get(chain)*(1+0.23));
									else	
										if(ratio < 0.25)
											stepSize.set(chain,stepSize.get(chain)*0.8);	
									// recording - can be done directly now
									acceptanceHistory.get(chain).add(ratio);
									// restart local counters
									local.set(chain, new Integer(1));
									localAccepted.set(chain, new Integer(1));
								}
							}
							// find what we need to report
							if(total < 20*posteriorSampleSize) {
								// Burn-in reports up to 2 × posteriorSampleSize units. The first
								// posteriorSampleSize units come at one per 20 steps, over the first
								// 20 × posteriorSampleSize steps. After that the count approaches the
								// second half as 1 - exp(-0.1 k) for k further steps. With
								// posteriorSampleSize 10000, step 100000 shows 5000, and 10 steps past
								// step 200000 show 10000 + 6321.
								int newpercent = total/20;
								if(newpercent > percent) {
									monitor.worked(newpercent-percent);
									percent = newpercent;							
								}
							}
							else {
								int newpercent = posteriorSampleSize + ((int)Math.floor(posteriorSampleSize * (1d-Math.exp(-0.1d*(total - 20d*posteriorSampleSize)))));
								if(newpercent > percent) {
									monitor.worked(newpercent-percent);
									percent = newpercent;							
								}
							}
						
												
							// okay, a natural convergence should be tested after we have all the data
							// based on multiple chains the R^ value should converge to 1
							// we need a posteriorSampleSize points long if possible
							if(convergence) {
								// R^ is first computed after 2 × depth steps and then every depth/2
								// steps, e.g. at 2000, 2500 and 3000 for depth 1000. depth is at least
								// 1000, so the modulus is never zero.
								if((total >= 2*depth) && (total % (depth/2) == 0)) {
									converged = convergence();
								}
							}
							else  {
								// Without the R^ test, burn-in ends after burninlimit steps.
								if(total >= burninlimit)
									converged = true;
							}
						} finally {
							semaphore.release();
						}
						// The label is updated on the UI thread. The disposal check is repeated
						// inside run because the widget can be disposed before the queued task
						// executes.
						if(HUD != null && !HUD.isDisposed())
							HUD.getDisplay().asyncExec( new Runnable() {
								public void run() {
									if(!HUD.isDisposed()) {
										Rectangle oldBounds =  HUD.getBounds();									
										stepIndicator.setText(""+total);
										HUD.pack();
										HUD.setBounds(oldBounds);
									}
								}
							});
						// setParameter keeps refreshRate positive, so this modulus never divides
						// by zero.
						if(total % refreshRate == 0) 
							updateCharts();
					}
					catch (InterruptedException e) {
						return false;
					}
				}
			}
		}
		// at the end report maximum done 
		// we have to report it this way as the user might have decided to increase the number of steps
		// and run again nothing would happen if we propotion this way...
		// or we actually completed all those steps
		if(percent < 2*posteriorSampleSize) {
			// This tops up to the burn-in share. The main sample's posteriorSampleSize units and
			// the 100 set-up units then fill the 100 + 3 × posteriorSampleSize total given to
			// beginTask.
			int rest = 2*posteriorSampleSize - percent;
			monitor.worked(rest);
			percent = 2*posteriorSampleSize;		
		}
		return true;
	}

	/**
	 * Sample posterior distribution 
	 * 
	 * 
	 */
	private void sample(IProgressMonitor monitor) throws InterruptedException {
		// main loop with progress indicator
		if(!inPost) { 
			// These are reset only on a fresh start. When resuming a saved main sample, total,
			// added, marginal and sample keep their restored values.
			total = 0;
			added = 0;
			marginal = 0d;
			sample = new LinkedList<List<Double>>();
		}
		else  // restarted, let's set the progress indicator 
			monitor.worked(percent);
		int[] failures = new int[numberOfChains];
		for(int i = 0; i < numberOfChains; i++)
			failures[i] = 0;
		sampling = false;
		inPost = true;
		// The stage ends when exactly posteriorSampleSize points are collected. Each step can add
		// one point per chain, e.g. 10 chains with thinning 1 need 1000 steps for 10000 points.
		while(added < posteriorSampleSize)  {
			// check if we have to continue...			
			if(monitor.isCanceled()) return;			
			// prepare the other centre ...
			List<List<Double>> newValues =proposal();
			// the prior probability seems easier ...
			List<Double> newPrior = logPrior(newValues);
			boolean useless = false;
			for(int chain = 0; chain < numberOfChains && !useless; chain++)
				useless =  newPrior.get(chain).equals(Double.NEGATIVE_INFINITY);
			if(!useless) {  
				// thanks to the lovely parralelism, the whole process will happen 
				// immediately with no reference to the order...
				List<Double> newLikelihood = logLikelihood(newValues,monitor);
				if(newLikelihood != null) {							
					// As in burn-in, the semaphore is held while chain state changes, so getAllDataAsAZip
					// never serialises a half-updated step.
					semaphore.acquire();
					try {
						total++;						
						// In this stage the step size and factor stay fixed; local is not advanced, so
						// no adaptation happens after burn-in.
						for(int chain = 0; chain < numberOfChains; chain++) {
							if(failures[chain] > 0 && newLikelihood.get(chain) > Double.NEGATIVE_INFINITY) { // last odesolver instance died, new has a chance of success
								failures[chain] = 0;
							}
							else {						
								if(failures[chain] > 10) { 	// do we have another failing job? 
									// this has to be investigated as it may be a pattern ...
									failures[chain] = 0;
									// no point in having a bad state in the chain history ...
									// sample new state from the prior distribution...							
									List<Double> state = new ArrayList<Double>(npar);
									for(int parameter = 0; parameter < npar; parameter++) {
										Prior currentPrior = priors.get(priorIndeces.get(parameter));
										state.add(Stats.samplePrior(currentPrior.getDistribution(), currentPrior.getA(), currentPrior.getB()));
										}
									topValues.set(chain, state);	
									localAccepted.set(chain,localAccepted.get(chain)+1);							
									topLikelihood.set(chain, new Double(logLikelihood(topValues,monitor).get(chain)));
									topPrior.set(chain, new Double(logPrior(topValues).get(chain))); 		
								}								
								else
									if(newLikelihood.get(chain) > Double.NEGATIVE_INFINITY) {
										// first attempt
										double logr = newLikelihood.get(chain) + newPrior.get(chain) - 
												topLikelihood.get(chain) - topPrior.get(chain);
										// This is the same Jacobian correction as in burn-in; both
										// stages must keep identical acceptance rules.
										for(int par = 0; par < npar;par++) {
											logr = logr + Math.log(newValues.get(chain).get(par));
											logr = logr - Math.log(topValues.get(chain).get(par));
										}												
										// the probability of making a move
										double prob = (logr >= 0.0) ? 0.0 : logr;
										if(Math.log(Math.random()) <= prob) {// flip...
											localAccepted.set(chain,localAccepted.get(chain)+1);
											topLikelihood.set(chain, new Double(newLikelihood.get(chain)));
											topPrior.set(chain, new Double(newPrior.get(chain))); 
											topValues.set(chain, new ArrayList<Double>(newValues.get(chain)));
										}
									}
									else
										failures[chain]++;
							}
							// perform thinning 
							if(total % thinning == 0 && added < posteriorSampleSize) {
								window.get(chain).remove(0);
								window.get(chain).add(new ArrayList<Double>(topValues.get(chain)));
								this.sample.add(new ArrayList<Double>(topValues.get(chain)));
								added++;
								percent++;
								// Each kept point is one progress unit. marginal accumulates
								// exp(-logL)/N per point and is inverted after the loop, giving the
								// posterior harmonic mean of the likelihood. A log likelihood below
								// about -709 makes a term infinite and the estimate 0.
								monitor.worked(1);
								// in this case we update this information in real time
								marginal += Math.exp(-topLikelihood.get(chain))/posteriorSampleSize;
							}
						}
					} finally {
						semaphore.release();
					}
					if(HUD != null && !HUD.isDisposed())
						HUD.getDisplay().asyncExec( new Runnable() {
							public void run() {
								if(!HUD.isDisposed()) {
									Rectangle oldBounds = HUD.getBounds();
									stepIndicator.setText(""+added);
									HUD.pack();
									HUD.setBounds(oldBounds);
								}
							}
						});
					if(total % refreshRate == 0) 
						updateCharts();
				}
			}
		}
		// finally reverse the estimate?
		marginal = 1/marginal;
	}
	
	/**
	 * A hack to print all experimental data for the model
	 * 
	 */
	public void printExperiments() {
		
		if(experiments == null || experiments.size() == 0)
			System.err.println("There are no experiments defined.");
		else
			for(Experiment experiment: experiments) {
				System.err.println("EXPERIMENT");
				System.err.println("    maxtime = " + experiment.getMaxtime());
				System.err.println("    steps = " + experiment.getSteps());
				System.err.println("    conditions = " + experiment.getConditions().size());
				List<Double> scan = experiment.getScanvector();
				if(scan != null) {
					System.err.print("Scanvector:");
					for(Double x: scan) System.err.print(" " + x);
					System.err.println();
	            }
			}
	}
	
	// - implementation of the pure virtual methods ----------------------------------------------------------------------------
	
	/**
	 * Execute an instance of the algorithm (inferred from ready flag in @ref instantiate). 
	 * The task will return the execution status (OK_STATUS or CANCEL_STATUS).
	 * 
	 */
	protected IStatus run( IProgressMonitor monitor ) {
		try {
			// This requires instantiate to have succeeded with at least one active parameter.
			// ready stays false while running, so isAvailable reports false; it is set again on
			// completion or cancellation. In the dispatch below, the first else belongs to
			// if(!finish). A fresh state runs internalInit, a finished state only restores
			// results, and the outer else rebuilds models for a saved burn-in or main-sample
			// state.
			if(!ready || npar == 0) return Status.CANCEL_STATUS;
			// okay, want to distribute the tasks. 
			ready = false;
			// this will depend on all the computation we have to perform...
			monitor.beginTask("Metropolis-Hastings", 100+3*posteriorSampleSize);
			// at this stage we should be ready for execution...		
			if(!sampling && !inPost)
				if(!finish) 
					internalInit(monitor);
			else { // finished
				// restore all...
				completed();
				// A finished state is reported as OK without sampling again.
				ready = true;												
				monitor.done();
				return Status.OK_STATUS;
			} 
			else
				// restore all...
				restart(monitor);
			// one more ...											
			monitor.worked(99);
			// check if we've already been interrupted ...
			if(monitor.isCanceled()) { 
				ready = true;						
				completed();
				return Status.CANCEL_STATUS;
			}
			// handle the HUD
			if(HUD != null && !HUD.isDisposed())
				HUD.getDisplay().syncExec( 
						new Runnable() {
							public void run() {
								if(!HUD.isDisposed()) {
									Rectangle oldBounds = HUD.getBounds();
									HUDInfo.setText("Burn-In using " + numberOfChains + " chains. Current step: ");
									stepIndicator.setText(""+total);
									HUD.pack();
									HUD.setBounds(oldBounds);
								}
							}
						});
			// first the burn-in stage, skipped when resuming the main sample
			if(!inPost)
				burnIn(monitor);
			// again ...
			if(monitor.isCanceled()) { 
				ready = true;						
				completed();
				return Status.CANCEL_STATUS;
			}
			// handle the HUD
			if(HUD != null && !HUD.isDisposed())
				HUD.getDisplay().syncExec( 
						new Runnable() {
							public void run() {
								if(!HUD.isDisposed()) {
									Rectangle oldBounds = HUD.getBounds();
									HUDInfo.setText("Performing main sample. Current step: ");
									stepIndicator.setText(""+added);
									HUD.pack();
									HUD.setBounds(oldBounds);
								}
							}
						});
			// either not converged or we are done and need to sample (again after burn-in actually).. 
			sample(monitor);
			// again ...
			if(monitor.isCanceled()) { 
				ready = true;						
				completed();
				return Status.CANCEL_STATUS;
			}
			// prevent sampling at this stage ...
			inPost = false;
			// inPost is cleared when finish is set, so a later save is written as a finished state
			// and run() will not sample again.
			finish = true;
			monitor.worked(1);
			// finish monitoring
			monitor.done();
			completed();
			ready = true;
		}
		catch(Exception ex) {
			ex.printStackTrace(System.err);
			return Status.CANCEL_STATUS;
		}
		return Status.OK_STATUS;
	}

	public Map<String, String> getPlotParameterValues(String plotId, String parameter) {
		if(content == null)
			return null;
		else
			if(content.getValue() == null || !(content.getValue() instanceof Task))
				return null;
			else {
				Map<String, String> result = new HashMap<String,String>(1);
				     // Indices count only priors with a distribution other than 0, in list order,
				     // so they equal the active-parameter indices used by the plots. These names
				     // leave out the href, and the "@" scope is dropped.
				     if(plotId.equals("org.melroza.bisb.mcmc.mh.plots.pdist") && parameter.equals("org.melroza.bisb.mcmc.mh.plots.pdist.index")) {
						// list all parameter names and parameter ids
						List<Prior> params = content.getValue().getPrior();
						int index = 0;
						for(Prior param: params)
							if(param.getDistribution() != 0) {
								String name = "";
								if(param.getScope().equals("@"))
									name = param.getName();
								else
									name = param.getScope() + param.getName();
								result.put(name, "" + index);
								index++;
							}
						return result;
					}
					else 
						if(plotId.equals("org.melroza.bisb.mcmc.mh.plots.pmon") && parameter.equals("org.melroza.bisb.mcmc.mh.plots.pmon.index")) {
							// list all parameter names and parameter ids
							List<Prior> params = content.getValue().getPrior();
							int index = 0;
							for(Prior param: params)
								if(param.getDistribution() != 0) {
									String name = "";
									if(param.getScope().equals("@"))
										name = param.getName();
									else
										name = param.getScope() + param.getName();
									result.put(name, "" + index);
									index++;
								}
							return result;							
						}
						else 
							if(plotId.equals("org.melroza.bisb.mcmc.mh.plots.priorvsposterior") && parameter.equals("org.melroza.bisb.mcmc.mh.plots.priorvsposterior.index")) {
								// list all parameter names and parameter ids
								List<Prior> params = content.getValue().getPrior();
								int index = 0;
								for(Prior param: params)
									if(param.getDistribution() != 0) {
										String name = "";
										if(param.getScope().equals("@"))
											name = param.getName();
										else
											name = param.getScope() + param.getName();											
										result.put(name, "" + index);
										index++;
									}
								return result;									
							}
							else 
							return null;
		} // if initialised
	}

	public Composite getResultsView(Composite parent) {
		Rectangle oldBounds = parent.getBounds();

		// parent composite 
		parent.setLayout(new FillLayout());
		ScrolledComposite scroll = new ScrolledComposite(parent,  SWT.H_SCROLL | SWT.V_SCROLL);		
		Composite result = new Composite(scroll, SWT.NONE);
		GridData gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.verticalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace  = true;
		gd.grabExcessVerticalSpace = true;		
		result.setLayoutData(gd);
		result.setLayout(new GridLayout(1,true));
		
		final Composite finalParent = parent; // language rules ...
		
		if(finish) { // there is some data, though - populate with PM+wplot plots...
			Button exportbtn = new Button(result, SWT.PUSH);
			exportbtn.setText("Export sample");
			exportbtn.addSelectionListener( new SelectionListener() {


				public void widgetDefaultSelected(SelectionEvent e) {}

				public void widgetSelected(SelectionEvent e) {

						
						FileDialog dialog = new FileDialog(finalParent.getDisplay().getActiveShell(), SWT.SAVE);
						dialog.setText("Select the export destiation");
						String selected = dialog.open();
						if(selected  != null) {
							try {
								// The export writes one header line with scope and name per active
								// parameter, then posteriorSampleSize rows, with values separated
								// by four spaces. sample must hold that many rows.
								PrintStream fout = new PrintStream(selected);
								for(int i=0;i<npar;i++) {
									Prior prior = priors.get(priorIndeces.get(i));
									fout.print(prior.getScope() + prior.getName() + "    ");
								}
								fout.println();
								for(int row=0;row<posteriorSampleSize;row++) {
									for(int i=0;i<npar;i++)
										fout.print(sample.get(row).get(i) + "    ");
									fout.println();
								}
								fout.close();
							} catch (FileNotFoundException e1) {
								String[] buttons = {"OK"};
								MessageDialog dia = new MessageDialog(finalParent.getShell(), "Error while exporting the sample", null,
										"An error occured while exporting the sample: " + e1.getMessage(), MessageDialog.ERROR,
										buttons, 0);
								dia.setBlockOnOpen(true);
								dia.open();
							}
						}				
					}
				});			
			
			for(int parameter=0;parameter<npar;parameter++)	{
				
				Label text = new Label(result, SWT.NONE);
				text.setText("Marginalised posterior distribution for " + parameterNames.get(parameter));
				gd = new GridData();
				gd.horizontalAlignment = SWT.BEGINNING;
				gd.verticalAlignment = SWT.BEGINNING;
				gd.grabExcessHorizontalSpace = true;
				text.setLayoutData(gd);
				JFreeChart chart = getPosterior(parameter);
				ChartComposite panel = new ChartComposite(result,SWT.NONE,chart,true);
				// disable any listeners
				chart.removeChangeListener(panel);
				chart.removeChangeListener(panel);
				chart.removeProgressListener(panel);
				chart.removeProgressListener(panel);			
				gd = new GridData();
				gd.grabExcessHorizontalSpace = true;
				gd.horizontalAlignment = SWT.FILL;
				gd.verticalAlignment = SWT.BEGINNING;
				gd.widthHint = 300;
				gd.heightHint = 210;			
				panel.setLayoutData(gd);
			}
			// finally print out the selected marginal likelihood estimate
			Label marg = new Label(result, SWT.NONE);
			marg.setText("Marginal likelihood estimate using the posterior harmonic mean estimator is " + marginal);
		}
		else {
			// there is no data at all...
			Label text = new Label(result, SWT.NONE);
			text.setText("The algorithm execution has been cancelled, no results available. Current state has been saved.");
		}
				
		scroll.setContent(result);
		scroll.setExpandHorizontal(true);
	    scroll.setExpandVertical(true); 
	    // The height allows about 240 pixels per parameter chart plus 50 for the button and the
	    // estimate label; three parameters give 770.
	    scroll.setMinHeight(50+npar*240);
	    scroll.setMinWidth(600);	    
	    scroll.getVerticalBar().setIncrement(10);
				
		// pack lays out the new children, and restoring the old bounds keeps the parent from
		// resizing.
		parent.pack();
		parent.setBounds(oldBounds);
		
		return scroll;
	}
	
	/**
	 * Return the HUD with the status labels, completely controled by the algorithm
	 * 
	 * @param parent parent Composite (HUD will be placed on it)
	 * @return Composite that contains the HUD
	 */
	public Composite getHUD(Composite parent) {
		
		// The existing HUD is reused unless it has been disposed; run, burnIn and sample update
		// these labels in place.
		if(HUD != null && !HUD.isDisposed()) return HUD;
		// a new HUD is required so let's create it..
	    HUD = new Composite(parent, SWT.NONE);
		HUD.setLayout(new GridLayout(2,false));		
		GridData gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.verticalAlignment = SWT.BEGINNING;
		gd.heightHint = 30;
		HUD.setLayoutData(gd);	                         
		// HUD elements ...
		HUDInfo = new Label(HUD,SWT.NONE);
		if(sampling)
			HUDInfo.setText("Burn-In using " + numberOfChains + " chains. Current step: ");
		else
			if(inPost)
				HUDInfo.setText("Performing main sample. Current step: ");
			else
				HUDInfo.setText("Idle");
		gd = new GridData();
		gd.horizontalAlignment = GridData.END;
		gd.verticalAlignment = SWT.BEGINNING;                            
		HUDInfo.setLayoutData(gd);
		// the HUD element updated with the current step
		stepIndicator = new Label(HUD,SWT.NONE);
		if(sampling || inPost)
			stepIndicator.setText(""+total);
		else
			stepIndicator.setText("");
		gd = new GridData();
		gd.horizontalAlignment = GridData.END;
		gd.verticalAlignment = SWT.BEGINNING;                            
		stepIndicator.setLayoutData(gd);
		return HUD;
	}

	/**
	 *  Return true when the task has been completed. 
	 * 
	 * @return flag that is set to true if algorithm finished normally (without interruption). 
	 */
	public boolean isFinished() {
		return finish;
	} 	
		
}
