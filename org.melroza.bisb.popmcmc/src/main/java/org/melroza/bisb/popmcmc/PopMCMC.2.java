package org.melroza.bisb.popmcmc;

import Jama.CholeskyDecomposition;
import Jama.Matrix;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Ellipse2D;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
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
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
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
import org.eclipse.swt.widgets.Control;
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

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * The no-argument constructor registers the job as "Population MCMC". The phase flags sampling,
 * inPost and finish are set so that at most one of them is true at a time.
 */
public class PopMCMC extends Algorithm {
	/**
	 * Task parsed by instantiate; it stays null until then, and while it is null
	 * getPlotParameterValues returns null.
	 */
	private JAXBElement<Task> content;
	private IProject project;

	/**
	 * Progress units already reported to the monitor; it is stored in snapshots so that a resumed
	 * run can report the same progress again to a new monitor.
	 */
	private int percent;
	/**
	 * Number of iterations between chart refreshes; setParameter keeps it positive, so total %
	 * refreshRate never divides by zero.
	 */
	private int refreshRate;
	/**
	 * Number of proposals per [chain][temperature index], capped a little above depth; burnIn
	 * compares it with depth before it enables R-hat checks.
	 */
	private int counter[][];
	/**
	 * Becomes true once every counter entry exceeds depth; from then on burnIn runs the R-hat test
	 * at regular intervals.
	 */
	private boolean letthegamebegin;
	/**
	 * One queue per task model, in task model order, each holding numberOfChains separately parsed
	 * ODEModel copies.
	 */
	private List<ArrayBlockingQueue<ODEModel>> modelPool;
	private Integer numberOfChains;
	/**
	 * Every parameter's R-hat value must fall below this for burn-in to end.
	 */
	private Double convergenceThreshold;
	private Integer posteriorSampleSize;
	/**
	 * Draws are taken only on iterations where total is a multiple of this value.
	 */
	private Integer thinning;
	/**
	 * When false, burn-in ends after burninlimit iterations instead of on the R-hat test.
	 */
	private boolean convergence;
	private Integer burninlimit;

	/**
	 * Counted iterations of the current phase; an iteration discarded because of a −infinity prior
	 * is not counted. It is reset at the start of a fresh burn-in and of a fresh main sample.
	 */
	private Integer total;

	/**
	 * Number of temperature indices per chain; every per-chain list below has this many entries.
	 */
	private Integer scheduleSteps;
	/**
	 * One value per temperature index, falling from 1.0 at index 0 to 0.0 at the last index.
	 */
	private List<Double> schedule;

	// main sample
	private Double marginal;
	/**
	 * Number of draws collected so far by sample; it stops exactly at posteriorSampleSize.
	 */
	private int added;

	// state
	private int npar;
	/**
	 * Position in the task's prior list of each inferred parameter, so priorIndeces.get(p) selects
	 * the prior of parameter p.
	 */
	private List<Integer> priorIndeces;
	/**
	 * Per chain, the pooled acceptance fractions from recent adaptation rounds, at most 21 of
	 * them.
	 */
	private List<List<Double>> acceptanceHistory;
	/**
	 * Sliding windows indexed [chain][temperature index][offset][parameter], each with depth
	 * entries. They feed R-hat, the proposal factors and the monitoring plots.
	 */
	private List<List<List<List<Double>>>> window;
	/**
	 * Recent R-hat results indexed [check][temperature index, only 0][parameter], at most 21
	 * checks.
	 */
	private List<List<List<Double>>> rLog;
	/**
	 * Posterior draws, each a copy of one chain's vector at temperature index 0.
	 */
	private List<List<Double>> sample;
	/**
	 * Phase flags: sampling is true during burn-in, inPost during the main sample, and finish
	 * after the main sample completes. Snapshots and run both choose their behaviour from these
	 * flags.
	 */
	private boolean sampling;
	private boolean finish;
	private boolean inPost;

	/**
	 * Display names of the inferred parameters (href, scope and name joined), in parameter order.
	 */
	private List<String> parameterNames;
	/**
	 * Current state indexed [chain][temperature index][parameter]. Its cached log-likelihood and
	 * log prior sit in topLikelihood and topPrior at the same indices, and the three must always
	 * be updated together.
	 */
	private List<List<List<Double>>> topValues;
	private List<List<Double>> topLikelihood;
	private List<List<Double>> topPrior;
	/**
	 * Prior density curves by parameter index, built once by updateCharts.
	 */
	private List<XYSeries> priorPlots;

	/**
	 * Scale of the Gaussian proposal draws per [chain][temperature index], adapted only during
	 * burn-in.
	 */
	private List<List<Double>> stepSize;

	private List<String> sbmlmodlsref;
	private List<Dataset> data;
	private List<String> dataref;

	/**
	 * The task's full prior list, fixed priors included; inferred parameters reach it through
	 * priorIndeces.
	 */
	private List<Prior> priors;

	/**
	 * Proposals and acceptances per [chain][temperature index] since the last adaptation round.
	 * Both start at 1, so the acceptance ratios never divide by zero.
	 */
	private List<List<Integer>> local;
	private List<List<Integer>> localAccepted;
	/**
	 * Lower-triangular proposal factor per [chain][temperature index], npar × npar in size.
	 */
	private List<List<Matrix>> factors;

	/**
	 * One entry per distinct experimental condition found in the datasets; each likelihood job
	 * pairs one of these with one model.
	 */
	private List<Experiment> experiments;

	/**
	 * Status bar widgets, created by getHUD and rebuilt by run before each phase.
	 */
	private Label stepIndicator;
	private Label HUDInfo;
	private Composite HUD;

	/**
	 * True when run may start; run clears it while it executes, so isAvailable reports the job as
	 * busy.
	 */
	private boolean ready;
	/**
	 * Window length per chain and temperature index, derived from posteriorSampleSize and
	 * numberOfChains with a floor of 1000.
	 */
	private int depth;
	/**
	 * Single fair permit that guards the chain state between the worker's iterations and the
	 * getAllDataAsAZip and readFromZip calls.
	 */
	private final Semaphore semaphore = new Semaphore(1, true);

	/**
	 * Kernel density curve of one parameter at temperature index tindex, pooled from every chain's
	 * sliding window (numberOfChains × depth values). After sorting, X[0] is the minimum, the last
	 * element the maximum and the middle element the median. Stats.estimateBandwidth sets the
	 * kernel width, and the plotted range is the data range padded by one bandwidth on each side.
	 */
	private JFreeChart getPDist(int parameter, int tindex) {
		double X[] = new double[numberOfChains * depth];
		int index = 0;
		for (int chain = 0; chain < numberOfChains; ++chain) {
			for (int offset = 0; offset < depth; ++offset) {
				X[index++] = window.get(chain).get(tindex).get(offset).get(parameter);
			}
		}
		Arrays.sort(X);
		double bandwidth = Stats.estimateBandwidth(X);

		XYSeriesCollection dataset = new XYSeriesCollection();
		XYSeries plot = new XYSeries("Posterior", true, true);
		// When all values are positive the plotted range does not go below zero: a smallest value
		// of 0.3 with a bandwidth of 0.5 starts the axis at 0 instead of −0.2.
		double left = X[0] - bandwidth;
		if (X[0] > 0.0 && left < 0.0)
			left = 0.0;
		double right = X[numberOfChains * depth - 1] + bandwidth;
		double length = right - left;
		// For a heavy right tail, meaning a padded maximum above 1,000,000 and a span above
		// 900,000, the range is cut at the median and the bandwidth is recomputed as k times the
		// spread from the minimum to the median. With the default 4998 pooled values, k = 0.9 /
		// (1.34 × 4998^(−1/5)) ≈ 3.69.
		if (right > 1000000 && length > 900000) {
			right = X[numberOfChains * depth / 2] + bandwidth;
			length = right - left;
			double k = 0.9 / (1.34 * Math.pow(X.length, -1.0 / 5.0));
			bandwidth = k * (X[numberOfChains * depth / 2] - X[0]);
			left = X[0] - bandwidth;
			if (X[0] > 0.0 && left < 0.0)
				left = 0.0;
			right = X[numberOfChains * depth / 2] + bandwidth;
		}
		// Gives about 100 evaluation points, since the step is a hundredth of length. Each y sums
		// one Stats.gaussianPDF term per value, centred on that value with width bandwidth and
		// weighted by 1/(numberOfChains × depth).
		for (double x = left; x < right; x += length / 100.0) {
			double y = 0.0;
			for (int offset = 0; offset < numberOfChains * depth; ++offset) {
				y += (1.0 / (numberOfChains * depth)) * Stats.gaussianPDF(X[offset], bandwidth, x);
			}
			plot.add(x, y);
		}
		dataset.addSeries(plot);

		JFreeChart chart = ChartFactory.createXYLineChart(null, null, null, dataset, PlotOrientation.VERTICAL, false, false, false);
		XYPlot plt = (XYPlot) chart.getPlot();
		plt.getDomainAxis().setAutoRange(true);
		plt.getRangeAxis().setAutoRange(true);
		plt.getRangeAxis().setTickLabelsVisible(true);
		plt.setDomainCrosshairVisible(false);
		plt.setRangeCrosshairVisible(false);
		Font fnt = plt.getDomainAxis().getTickLabelFont();
		Font newfnt = fnt.deriveFont(14f);
		plt.getDomainAxis().setTickLabelFont(newfnt);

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
	 * Draws the prior curve prepared by updateCharts (series 0, red) under a kernel density of the
	 * posterior at temperature index 0 (series 1, blue), built the same way as in getPDist.
	 * priorPlots must already hold an entry for this parameter, and updateCharts ensures that
	 * after internalInit or restart.
	 */
	private JFreeChart getVS(int parameter) {
		XYSeriesCollection dataset = new XYSeriesCollection();
		dataset.addSeries(priorPlots.get(parameter));

		XYSeries plot = new XYSeries("Posterior", true, true);
		double[] X = new double[numberOfChains * depth];
		int index = 0;
		for (int chain = 0; chain < numberOfChains; ++chain) {
			for (int offset = 0; offset < depth; ++offset) {
				X[index++] = window.get(chain).get(0).get(offset).get(parameter);
			}
		}
		Arrays.sort(X);
		double bandwidth = Stats.estimateBandwidth(X);

		double left = X[0] - bandwidth;
		if (X[0] > 0.0 && left < 0.0)
			left = 0.0;
		double right = X[numberOfChains * depth - 1] + bandwidth;
		double length = right - left;
		if (right > 1000000 && length > 900000) {
			right = X[numberOfChains * depth / 2] + bandwidth;
			length = right - left;
			double k = 0.9 / (1.34 * Math.pow(X.length, -1.0 / 5.0));
			bandwidth = k * (X[numberOfChains * depth / 2] - X[0]);
			left = X[0] - bandwidth;
			if (X[0] > 0.0 && left < 0.0)
				left = 0.0;
			right = X[numberOfChains * depth / 2] + bandwidth;
		}
		for (double x = left; x < right; x += length / 100.0) {
			double y = 0.0;
			for (int offset = 0; offset < numberOfChains * depth; ++offset) {
				y += (1.0 / (numberOfChains * depth)) * Stats.gaussianPDF(X[offset], bandwidth, x);
			}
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
		Font newfnt = fnt.deriveFont(14f);
		plt.getDomainAxis().setTickLabelFont(newfnt);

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
	 * Trace-style scatter of one parameter at temperature index tindex: x is the position in the
	 * sliding window and y the stored value. All chains go into one series, so their dots share
	 * the same x positions. The window length is read from chain 0 at index 0; every window keeps
	 * depth entries because the loops remove one entry for each one they add.
	 */
	private JFreeChart getPMon(int parameter, int tindex) {
		XYSeriesCollection dataset = new XYSeriesCollection();
		XYSeries plot = new XYSeries(parameterNames.get(parameter));
		int size = 0;
		size = window.get(0).get(0).size();
		for (int chain = 0; chain < numberOfChains; ++chain) {
			for (int off = 0; off < size; ++off) {
				plot.add(off, window.get(chain).get(tindex).get(off).get(parameter));
			}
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
		Font newfnt = fnt.deriveFont(14f);
		plt.getDomainAxis().setTickLabelFont(newfnt);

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
	 * Kernel density of one parameter over the final draws, built like getPDist but from the
	 * posteriorSampleSize vectors in sample. sample must hold at least that many vectors, which
	 * the sampling loop ensures by running until added reaches posteriorSampleSize.
	 */
	private JFreeChart getPosterior(int parameter) {
		double X[] = new double[posteriorSampleSize];
		int index = 0;
		for (int offset = 0; offset < posteriorSampleSize; ++offset) {
			X[index++] = sample.get(offset).get(parameter);
		}
		Arrays.sort(X);
		double bandwidth = Stats.estimateBandwidth(X);

		XYSeriesCollection dataset = new XYSeriesCollection();
		XYSeries plot = new XYSeries("Posterior", true, true);
		double left = X[0] - bandwidth;
		if (X[0] > 0.0 && left < 0.0)
			left = 0.0;
		double right = X[posteriorSampleSize - 1] + bandwidth;
		double length = right - left;
		if (right > 1000000 && length > 900000) {
			right = X[posteriorSampleSize / 2] + bandwidth;
			length = right - left;
			double k = 0.9 / (1.34 * Math.pow(X.length, -1.0 / 5.0));
			bandwidth = k * (X[posteriorSampleSize / 2] - X[0]);
			left = X[0] - bandwidth;
			if (X[0] > 0.0 && left < 0.0)
				left = 0.0;
			right = X[posteriorSampleSize / 2] + bandwidth;
		}
		for (double x = left; x < right; x += length / 100.0) {
			double y = 0.0;
			for (int offset = 0; offset < posteriorSampleSize; ++offset) {
				y += (1.0 / posteriorSampleSize) * Stats.gaussianPDF(X[offset], bandwidth, x);
			}
			plot.add(x, y);
		}
		dataset.addSeries(plot);

		JFreeChart chart = ChartFactory.createXYLineChart(null, null, null, dataset, PlotOrientation.VERTICAL, false, false, false);
		XYPlot plt = (XYPlot) chart.getPlot();
		plt.getDomainAxis().setAutoRange(true);
		plt.getRangeAxis().setAutoRange(true);
		plt.getRangeAxis().setTickLabelsVisible(true);
		plt.setDomainCrosshairVisible(false);
		plt.setRangeCrosshairVisible(false);
		Font fnt = plt.getDomainAxis().getTickLabelFont();
		Font newfnt = fnt.deriveFont(14f);
		plt.getDomainAxis().setTickLabelFont(newfnt);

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
	 * One series per chain of the acceptance fractions logged in each adaptation round, oldest
	 * first; before internalInit creates acceptanceHistory, every series is empty. The renderer
	 * styles numberOfChains × scheduleSteps series, which covers the numberOfChains series added
	 * here.
	 */
	private JFreeChart getAcceptance() {
		XYSeriesCollection dataset = new XYSeriesCollection();
		for (int chain = 0; chain < numberOfChains; ++chain) {
			XYSeries plot = new XYSeries(new StringBuilder("Acceptance Rate ").append(chain + 1).toString());
			int size;
			if (acceptanceHistory == null)
				size = 0;
			else
				size = acceptanceHistory.get(chain).size();
			for (int offset = 0; offset < size; ++offset) {
				plot.add(offset, acceptanceHistory.get(chain).get(offset));
			}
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
		Font newfnt = fnt.deriveFont(14f);
		plt.getDomainAxis().setTickLabelFont(newfnt);

		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true);
		for (int series = 0; series < numberOfChains * scheduleSteps; series++) {
			renderer.setSeriesPaint(series, Color.BLUE);
			renderer.setSeriesStroke(series, new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			renderer.setSeriesShape(series, new Ellipse2D.Double(-2, -2, 2, 2));
		}
		plt.setRenderer(renderer);
		chart.setBorderVisible(true);
		chart.setAntiAlias(true);
		chart.setTextAntiAlias(true);
		return chart;
	}

	/**
	 * R-hat history from rLog. Series 0 is convergenceThreshold drawn as a dashed green horizontal
	 * line across the logged range, spanning at least x = 0 to 1 so it shows with fewer than two
	 * entries. One red series per parameter follows, for temperature index 0.
	 */
	private JFreeChart getRHat() {
		XYSeriesCollection dataset = new XYSeriesCollection();
		int size;
		if (rLog == null)
			size = 0;
		else
			size = rLog.size();
		XYSeries plot;
		if (size > 1) {
			plot = new XYSeries("Acceptance");
			plot.add(0.0, convergenceThreshold);
			plot.add(size - 1, convergenceThreshold);
			dataset.addSeries(plot);
		} else {
			plot = new XYSeries("Acceptance");
			plot.add(0.0, convergenceThreshold);
			plot.add(1.0, convergenceThreshold);
			dataset.addSeries(plot);
		}
		for (int parameter = 0; parameter < npar; parameter++) {
			// convergence() logs only temperature index 0, so this loop runs once and every series
			// name ends in "-0".
			for (int tindex = 0; tindex < 1; ++tindex) {
				plot = new XYSeries(new StringBuilder().append(parameterNames.get(parameter)).append("-").append(tindex).toString());
				for (int offset = 0; offset < size; ++offset) {
					plot.add(offset, rLog.get(offset).get(tindex).get(parameter));
				}
				dataset.addSeries(plot);
			}
		}
		JFreeChart chart = ChartFactory.createXYLineChart(null, null, null, dataset, PlotOrientation.VERTICAL, false, false, false);
		XYPlot plt = (XYPlot) chart.getPlot();
		plt.getDomainAxis().setVisible(false);
		plt.getDomainAxis().setAutoRange(true);
		// Log-scale range axis for the R-hat values.
		plt.setRangeAxis(new LogarithmicAxis(""));
		plt.getRangeAxis().setAutoRange(true);
		plt.getRangeAxis().setLowerBound(0.0);
		plt.getRangeAxis().setTickLabelsVisible(true);
		plt.setDomainCrosshairVisible(false);
		plt.setRangeCrosshairVisible(false);
		Font fnt = plt.getDomainAxis().getTickLabelFont();
		Font newfnt = fnt.deriveFont(14f);
		plt.getDomainAxis().setTickLabelFont(newfnt);
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true);
		renderer.setSeriesPaint(0, Color.GREEN);
		renderer.setSeriesStroke(0, new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0, new float[] { 9 }, 0));
		renderer.setSeriesShape(0, new Ellipse2D.Double(-1, -1, 1, 1));
		for (int series = 1; series < npar * 1 + 1; series++) {
			renderer.setSeriesPaint(series, Color.RED);
			renderer.setSeriesStroke(series, new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			renderer.setSeriesShape(series, new Ellipse2D.Double(-2, -2, 2, 2));
		}
		plt.setRenderer(renderer);
		chart.setBorderVisible(true);
		chart.setAntiAlias(true);
		chart.setTextAntiAlias(true);
		return chart;
	}

	/**
	 * Builds one prior density curve per parameter when priorPlots is empty, then signals
	 * plotsUpdated, inherited from Algorithm. The curves depend only on the task's priors, so
	 * later calls reuse them. The distribution codes match logPrior: 1 uniform, 2 Gaussian
	 * truncated at zero, 3 as used with Stats.gammaPDF, 4 log-normal, and 5 as used with
	 * Stats.invgammaPDF.
	 */
	private void updateCharts() {
		if (priorPlots == null)
			priorPlots = new ArrayList<XYSeries>(npar);
		if (priorPlots.isEmpty()) {
			List<Prior> priors = content.getValue().getPrior();
			for (int parameter = 0; parameter < npar; parameter++) {
				Prior currentPrior = priors.get(priorIndeces.get(parameter));
				XYSeries plot = null;
				// Code 0 is a single value A, drawn as a spike of height 1 at A between zero
				// segments one unit to either side.
				if (currentPrior.getDistribution() == 0) {
					plot = new XYSeries("Prior", true, true);
					plot.add(currentPrior.getA().doubleValue() - 1.0, 0.0);
					plot.add(currentPrior.getA().doubleValue(), 0.0);
					plot.add(currentPrior.getA().doubleValue(), 1.0);
					plot.add(currentPrior.getA().doubleValue(), 0.0);
					plot.add(currentPrior.getA().doubleValue() + 1.0, 0.0);
				} else if (currentPrior.getDistribution() == 2) {
					// Code 2 is a Gaussian with mean A and standard deviation |B|, where B = 0
					// becomes 1. It is divided by 1 − Φ(−A/B) so that the part above zero has unit
					// area.
					plot = new XYSeries("Prior", true, false);
					double a = currentPrior.getA();
					double b = currentPrior.getB();
					if (b < 0)
						b = -b;
					if (b == 0.0)
						b = 1.0;
					double var = 3 * b;
					// When the ±3B window reaches below zero, the curve starts at zero, and two
					// zero-height points left of zero draw the cut-off. For example, A = 1 and B =
					// 2 give var = 6, extra points at −0.08 and −0.0006, then x from 0 to 7 in
					// steps of 0.06.
					if (a - var < 0.0) {
						plot.add(-0.02 * (a < 0 ? -a : a) - var / 100.0, 0.0);
						plot.add(-var / 10000.0, 0.0);
					}
					for (double x = (a - var < 0.0) ? 0.0 : (a - var); x < a + var; x += var / 100.0) {
						double y = (1.0 / b) * Stats.gaussianPDF(0, 1, (x - a) / b);
						double tmp = 1.0 - Stats.standardGaussianCDF(-a / b);
						y = y / tmp;
						plot.add(x, y);
					}
				} else if (currentPrior.getDistribution() == 1) {
					plot = new XYSeries("Prior", true, true);
					double a = currentPrior.getA();
					double b = currentPrior.getB();
					// Code 1 is uniform on [A, B]. Reversed bounds are swapped, and equal bounds
					// are widened by 0.0001 each way so 1/(B − A) stays finite. For example, A = 2
					// and B = 6 give a box of height 0.25 with zero-height margins out to 1.6 and
					// 6.4.
					if (a > b) {
						double c = a;
						a = b;
						b = c;
					} else if (a == b) {
						b = a + 0.0001;
						a = a - 0.0001;
					}
					plot.add((a - 0.1 * (b - a)), 0.0);
					plot.add(a, 0.0);
					plot.add(a, (1.0 / (b - a)));
					plot.add(b, (1.0 / (b - a)));
					plot.add(b, 0.0);
					plot.add((b + 0.1 * (b - a)), 0.0);
				} else if (currentPrior.getDistribution() == 3) {
					plot = new XYSeries("Prior", true, true);
					double a = currentPrior.getA();
					double b = currentPrior.getB();
					// Code 3 plots Stats.gammaPDF(A, B, x) from zero to 3A when B < 2, and
					// otherwise to A·B². For example, A = 2 and B = 3 plot from 0 to 18 in steps
					// of 0.18.
					plot.add(-0.02 * a, 0.0);
					plot.add(0.0, 0.0);
					double var;
					if (b < 2)
						var = a * 3.0;
					else
						var = a * b * b;
					for (double x = 0.0; x < var; x += var / 100.0) {
						double y = Stats.gammaPDF(a, b, x);
						plot.add(x, y);
					}
				} else if (currentPrior.getDistribution() == 4) {
					plot = new XYSeries("Prior", true, true);
					double a = currentPrior.getA();
					double b = currentPrior.getB();
					// Code 4 is the log-normal density with log-mean A and log-sd |B| (0 becomes
					// 1), written out in full here. The range ends at 2·e^A, with A capped at 20
					// to keep it finite, and x starts at var/1000 so log(x) is defined. For
					// example, A = 0 and B = 1 plot from 0.002 to 2 in steps of 0.02.
					if (b < 0)
						b = -b;
					if (b == 0.0)
						b = 1.0;
					double var;
					if (a > 20.0)
						var = Math.exp(20.0) * 2.0;
					else
						var = Math.exp(a) * 2.0;
					plot.add(-0.02 * var, 0.0);
					plot.add(0.0, 0.0);
					double k = 1.0 / (b * Math.sqrt(2.0 * Math.PI));
					for (double x = var / 1000.0; x < var; x += var / 100.0) {
						double y = (k / x) * Math.exp(-((Math.log(x) - a) * (Math.log(x) - a)) / (2.0 * b * b));
						plot.add(x, y);
					}
				} else if (currentPrior.getDistribution() == 5) {
					plot = new XYSeries("Prior", true, true);
					double a = currentPrior.getA();
					double b = currentPrior.getB();
					// Code 5 plots Stats.invgammaPDF(A, B, x) up to 8·B/(A + 1). For example, A =
					// 3 and B = 2 give a range up to 4 in steps of 0.04.
					double var = 8.0 * b / (a + 1.0);
					plot.add(-0.02 * var, 0.0);
					plot.add(0.0, 0.0);
					for (double x = var / 1000.0; x < var; x += var / 100.0) {
						double y = Stats.invgammaPDF(a, b, x);
						plot.add(x, y);
					}
				}
				// A code outside 0 to 5 adds a null entry, which keeps priorPlots indices aligned
				// with parameter indices.
				priorPlots.add(plot);
			}
		}
		plotsUpdated();
	}

	/**
	 * Sets the defaults: 3 chains, 20 temperature indices, 10000 posterior draws, thinning 1,
	 * R-hat threshold 1.21, burn-in limit 25000 iterations (used only when convergence checking is
	 * off) and a chart refresh every 50 iterations. The starting schedule is ((N − t)/N)³ with N =
	 * 19, running from 1.0 at t = 0 to 0.0 at t = 19; t = 10 gives (9/19)³ ≈ 0.106.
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
		ready = false;
		npar = 0;
		depth = 0;
		sampling = false;
		finish = false;
		inPost = false;
		schedule = new ArrayList<Double>(scheduleSteps);
		double N = scheduleSteps - 1.0;
		for (int tindex = 0; tindex < scheduleSteps; ++tindex) {
			schedule.add(new Double(Math.pow(((N - tindex) / N), 3.0)));
		}
	}

	/**
	 * Uses the same defaults as the no-argument constructor, with the caller's job name passed to
	 * Algorithm.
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
		double N = scheduleSteps - 1.0;
		for (int tindex = 0; tindex < scheduleSteps; ++tindex) {
			schedule.add(new Double(Math.pow(((N - tindex) / N), 3.0)));
		}
	}

	/**
	 * Saves the run as a Base64 string of a zip holding a one-byte "status" entry and, unless the
	 * run is idle, a "data" entry of Java-serialized fields. Holding semaphore keeps burnIn and
	 * sample from changing the fields mid-write. In each branch the field order must match what
	 * readFromZip reads for the same status byte. Any exception gives an empty string.
	 */
	public String getAllDataAsAZip() {
		try {
			semaphore.acquire();
			ByteArrayOutputStream zipout = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(zipout);
			byte[] buf = new byte[2];

			// ============================================================================
			// Burn-In
			// ============================================================================
			if (sampling) {
				// sampling is checked before finish and inPost. The burn-in payload holds the full
				// chain state but no draws.
				zip.putNextEntry(new ZipEntry("status"));
				buf[0] = 0x31;
				zip.write(buf, 0, 1);
				zip.closeEntry();
				zip.putNextEntry(new ZipEntry("data"));
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				ObjectOutputStream ser = new ObjectOutputStream(buffer);
				// Writes the sampler's chain state in a fixed order: letthegamebegin and percent
				// as primitives, everything else as objects.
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
			// ============================================================================
			// Finish
			// ============================================================================
			else if (finish) {
				// A finished run stores only total, the draws and the marginal likelihood, which
				// is enough for getResultsView; the chain state is not kept.
				zip.putNextEntry(new ZipEntry("status"));
				buf[0] = 0x33;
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
			}
			// ============================================================================
			// Sample
			// ============================================================================
			else if (inPost) {
				// A main-sample snapshot carries the burn-in fields plus the draws so far, the
				// running harmonic-mean sum in marginal and added, so sample can continue from the
				// same count.
				zip.putNextEntry(new ZipEntry("status"));
				buf[0] = 0x32;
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
			}
			// ============================================================================
			// idle
			// ============================================================================
			else {
				// An idle snapshot has only a status entry; readFromZip then just clears the phase
				// flags.
				zip.putNextEntry(new ZipEntry("status"));
				buf[0] = 0x30;
				zip.write(buf, 0, 1);
				zip.closeEntry();
			}
			zip.flush();
			zipout.flush();
			// The Base64 text of the zip bytes written so far is what callers store and later pass
			// to readFromZip.
			String encodedData = new BASE64Encoder().encode(zipout.toByteArray());
			semaphore.release();
			return encodedData;
		} catch (IOException exc) {
			semaphore.release();
			return "";
		} catch (InterruptedException exc) {
			semaphore.release();
			return "";
		} catch (Exception exc) {
			semaphore.release();
			return "";
		}
	}

	/**
	 * Reads every entry of the stream fully into memory in 1 KB chunks and maps each ZipEntry to
	 * its bytes. The caller then picks entries by name, so the order of entries in the archive
	 * does not matter.
	 */
	private static Map readZipFileEntries(ZipInputStream zis) throws IOException {
		byte data[];
		Map fileEntryMap = new HashMap();
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			data = new byte[1024];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream dest = new BufferedOutputStream(baos, 1024);
			int count;
			while ((count = zis.read(data, 0, 1024)) != -1) {
				dest.write(data, 0, count);
			}
			// Close the destination stream so that all bytes are
			// available when storing them into the map
			dest.flush();
			dest.close();
			baos.flush();
			fileEntryMap.put(entry, baos.toByteArray());
		}
		return fileEntryMap;
	}

	/**
	 * Class names the restore stream accepts: the boxed numbers, the two list types, Jama.Matrix,
	 * and the one- and two-dimensional int and double arrays held by the snapshot fields and by
	 * Matrix. Number is listed because resolving Integer or Double also resolves their superclass.
	 */
	private static final List<String> STATE_CLASSES = Arrays.asList("java.lang.Integer", "java.lang.Double", "java.lang.Number", "java.util.ArrayList", "java.util.LinkedList",
			"Jama.Matrix", "[I", "[[I", "[D", "[[D");

	/**
	 * Returns an ObjectInputStream whose resolveClass throws InvalidClassException for any class
	 * outside STATE_CLASSES. A snapshot can therefore only rebuild the lists, numbers, arrays and
	 * matrices that the snapshot fields use.
	 */
	private static ObjectInputStream openStateStream(byte[] dataarray) throws IOException {
		return new ObjectInputStream(new ByteArrayInputStream(dataarray)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!STATE_CLASSES.contains(desc.getName()))
					throw new InvalidClassException(desc.getName(), "Unexpected class in stored state");
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Restores a snapshot made by getAllDataAsAZip under the same semaphore: it sets the phase
	 * flags from the status byte and reads the fields back in the order they were written. A
	 * missing or unknown status changes nothing. Any known status sets ready so run may start, but
	 * run still needs npar from an earlier instantiate. Models, experiments and depth are not in
	 * the snapshot, so run rebuilds them with restart when sampling or inPost is set.
	 */
	public void readFromZip(String zipstrenc) {
		try {
			semaphore.acquire();
			byte[] zipstr = new BASE64Decoder().decodeBuffer(zipstrenc);
			ByteArrayInputStream zipin = new ByteArrayInputStream(zipstr);
			ZipInputStream zip = new ZipInputStream(zipin);
			byte[] status = null;
			Map fileEntryMap = readZipFileEntries(zip);
			byte[] dataarray = null;
			// Entries are looked up by name, and entries with any other name are ignored.
			Iterator it = fileEntryMap.keySet().iterator();
			while (it.hasNext()) {
				ZipEntry nextZipEntry = (ZipEntry) it.next();
				if (nextZipEntry.getName().equals("status")) {
					status = (byte[]) fileEntryMap.get(nextZipEntry);
				} else if (nextZipEntry.getName().equals("data")) {
					dataarray = (byte[]) fileEntryMap.get(nextZipEntry);
				}
			}

			// ============================================================================
			// idle
			// ============================================================================
			if (status != null && status[0] == 0x30) {
				// Idle status: all phase flags are cleared and nothing else is restored, so run
				// starts afresh with internalInit.
				sampling = false;
				inPost = false;
				finish = false;
				ready = true;
			}
			// ============================================================================
			// burnin
			// ============================================================================
			else if (status != null && status[0] == 0x31) {
				// Burn-in status: with sampling set, run calls restart, and burnIn resumes from
				// the restored total and percent instead of resetting them.
				sampling = true;
				inPost = false;
				finish = false;
				ready = true;
				// The reads must follow the writer's order exactly; an extra or missing readObject
				// shifts every later field and makes the casts fail.
				ObjectInputStream ser = openStateStream(dataarray);
				total = (Integer) ser.readObject();
				acceptanceHistory = (List<List<Double>>) ser.readObject();
				window = (List<List<List<List<Double>>>>) ser.readObject();
				rLog = (List<List<List<Double>>>) ser.readObject();
				counter = (int[][]) ser.readObject();
				letthegamebegin = ser.readBoolean();
				percent = ser.readInt();
				topValues = (List<List<List<Double>>>) ser.readObject();
				topLikelihood = (List<List<Double>>) ser.readObject();
				topPrior = (List<List<Double>>) ser.readObject();
				stepSize = (List<List<Double>>) ser.readObject();
				local = (List<List<Integer>>) ser.readObject();
				localAccepted = (List<List<Integer>>) ser.readObject();
				factors = (List<List<Matrix>>) ser.readObject();
			}
			// ============================================================================
			// Sample
			// ============================================================================
			else if (status != null && status[0] == 0x32) {
				// Main-sample status: inPost makes run skip burnIn, and sample continues with the
				// restored draws, marginal sum and added count.
				sampling = false;
				inPost = true;
				finish = false;
				ready = true;
				ObjectInputStream ser = openStateStream(dataarray);
				total = (Integer) ser.readObject();
				acceptanceHistory = (List<List<Double>>) ser.readObject();
				window = (List<List<List<List<Double>>>>) ser.readObject();
				rLog = (List<List<List<Double>>>) ser.readObject();
				counter = (int[][]) ser.readObject();
				letthegamebegin = ser.readBoolean();
				percent = ser.readInt();
				topValues = (List<List<List<Double>>>) ser.readObject();
				topLikelihood = (List<List<Double>>) ser.readObject();
				topPrior = (List<List<Double>>) ser.readObject();
				stepSize = (List<List<Double>>) ser.readObject();
				local = (List<List<Integer>>) ser.readObject();
				localAccepted = (List<List<Integer>>) ser.readObject();
				factors = (List<List<Matrix>>) ser.readObject();
				sample = (List<List<Double>>) ser.readObject();
				marginal = (Double) ser.readObject();
				added = ser.readInt();
			}
			// ============================================================================
			// Finish
			// ============================================================================
			else if (status != null && status[0] == 0x33) {
				// Finished status: only the result fields come back, and run then calls
				// completed() without sampling again.
				sampling = false;
				inPost = false;
				finish = true;
				ready = true;
				ObjectInputStream ser = openStateStream(dataarray);
				total = (Integer) ser.readObject();
				sample = (List<List<Double>>) ser.readObject();
				marginal = (Double) ser.readObject();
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
	 * Reports the eight settings handled by getParameter, getParameterAsString and setParameter.
	 */
	public int getNumberOfParameters() {
		return 8;
	}

	public String getType() {
		return "Parameter Inference";
	}

	/**
	 * Parses the task XML with JAXB and chooses the inferred parameters, which are all priors
	 * whose distribution code is not 0. priorIndeces maps each parameter index to its position in
	 * the task's prior list; for example, priors [fixed, uniform, gamma] give npar = 2 and
	 * priorIndeces [1, 2]. Any failure leaves ready false, and run then returns CANCEL_STATUS
	 * without doing anything.
	 */
	public void instantiate(String taskDescription, IProject prj) {
		this.project = prj;

		try {
			ByteArrayInputStream sr = new ByteArrayInputStream(taskDescription.getBytes());
			JAXBContext jc = JAXBContext.newInstance("org.melroza.bisb.tasks");
			Unmarshaller unmarshaller = jc.createUnmarshaller();
			content = (JAXBElement<Task>) unmarshaller.unmarshal(sr);
			priors = content.getValue().getPrior();
			int index = 0, globalIndex = 0;
			parameterNames = new ArrayList<String>(1);
			priorIndeces = new ArrayList<Integer>(1);
			for (Prior param : priors) {
				if (param.getDistribution() != 0) {
					// String.valueOf turns a null href into the text "null" instead of throwing.
					String name = new StringBuilder(String.valueOf(param.getHref())).append(param.getScope()).append(param.getName()).toString();
					parameterNames.add(name);
					priorIndeces.add(globalIndex);
					++index;
				}
				++globalIndex;
			}
			npar = index;
			ready = true;
		} catch (Exception exc) {
			ready = false;
		}
	}

	public boolean isAvailable() {
		return ready;
	}

	/**
	 * Returns the boxed setting for one of the eight ids, or null for any other id; convergence
	 * and refreshRate are autoboxed.
	 */
	public Object getParameter(String id) {
		if (id.equals("org.melroza.bisb.popmcmc.numberofchains"))
			return numberOfChains;
		if (id.equals("org.melroza.bisb.popmcmc.rhat"))
			return convergenceThreshold;
		if (id.equals("org.melroza.bisb.popmcmc.ssize"))
			return posteriorSampleSize;
		if (id.equals("org.melroza.bisb.popmcmc.thinning"))
			return thinning;
		if (id.equals("org.melroza.bisb.popmcmc.convergence"))
			return convergence;
		if (id.equals("org.melroza.bisb.popmcmc.burnin"))
			return burninlimit;
		if (id.equals("org.melroza.bisb.popmcmc.schedule"))
			return scheduleSteps;
		if (id.equals("org.melroza.bisb.popmcmc.refresh"))
			return refreshRate;
		return null;
	}

	/**
	 * Returns the same settings as text; an unknown id gives null.
	 */
	public String getParameterAsString(String id) {
		if (id.equals("org.melroza.bisb.popmcmc.numberofchains"))
			return new StringBuilder().append(numberOfChains).toString();
		if (id.equals("org.melroza.bisb.popmcmc.rhat"))
			return new StringBuilder().append(convergenceThreshold).toString();
		if (id.equals("org.melroza.bisb.popmcmc.ssize"))
			return new StringBuilder().append(posteriorSampleSize).toString();
		if (id.equals("org.melroza.bisb.popmcmc.thinning"))
			return new StringBuilder().append(thinning).toString();
		if (id.equals("org.melroza.bisb.popmcmc.convergence"))
			return new StringBuilder().append(convergence).toString();
		if (id.equals("org.melroza.bisb.popmcmc.burnin"))
			return new StringBuilder().append(burninlimit).toString();
		if (id.equals("org.melroza.bisb.popmcmc.schedule"))
			return new StringBuilder().append(scheduleSteps).toString();
		if (id.equals("org.melroza.bisb.popmcmc.refresh"))
			return new StringBuilder().append(refreshRate).toString();
		return null;
	}

	/**
	 * Parses and stores one setting. A value that does not parse returns early and keeps the old
	 * setting.
	 */
	public void setParameter(String id, String value) {
		if (id.equals("org.melroza.bisb.popmcmc.numberofchains")) {
			try {
				Integer ivalue = new Integer(value);
				numberOfChains = ivalue;
			} catch (Exception exc) {
				return;
			}
		} else if (id.equals("org.melroza.bisb.popmcmc.rhat")) {
			try {
				Double dvalue = new Double(value);
				convergenceThreshold = dvalue;
			} catch (Exception exc) {
				return;
			}
		} else if (id.equals("org.melroza.bisb.popmcmc.ssize")) {
			try {
				Integer ivalue = new Integer(value);
				posteriorSampleSize = ivalue;
			} catch (Exception exc) {
				return;
			}
		} else if (id.equals("org.melroza.bisb.popmcmc.thinning")) {
			try {
				Integer ivalue = new Integer(value);
				thinning = ivalue;
			} catch (Exception exc) {
				return;
			}
		} else if (id.equals("org.melroza.bisb.popmcmc.convergence")) {
			// Any text other than "true" (case ignored) turns convergence checking off, so burn-in
			// then stops after burninlimit iterations.
			convergence = value.equalsIgnoreCase("true");
		} else if (id.equals("org.melroza.bisb.popmcmc.burnin")) {
			try {
				Integer ivalue = new Integer(value);
				burninlimit = ivalue;
			} catch (Exception exc) {
				return;
			}
		} else if (id.equals("org.melroza.bisb.popmcmc.schedule")) {
			try {
				Integer ivalue = new Integer(value);
				// A count of zero or less becomes 1, whose schedule is the single value 1.0.
				// Otherwise the schedule is rebuilt as ((N − t)/N)³; internalInit and restart
				// rebuild it again with a fourth power.
				scheduleSteps = ivalue;
				if (scheduleSteps == null)
					scheduleSteps = new Integer(20);
				if (scheduleSteps <= 0)
					scheduleSteps = 1;
				if (scheduleSteps != 1) {
					schedule = new ArrayList<Double>(scheduleSteps);
					double N = scheduleSteps - 1.0;
					for (int tindex = 0; tindex < scheduleSteps; ++tindex) {
						schedule.add(new Double(Math.pow(((N - tindex) / N), 3.0)));
					}
				} else {
					schedule = new ArrayList<Double>(1);
					schedule.add(new Double(1.0));
				}
			} catch (Exception exc) {
				return;
			}
		} else if (id.equals("org.melroza.bisb.popmcmc.refresh")) {
			try {
				Integer ivalue = new Integer(value);
				refreshRate = ivalue;
				// A refresh rate of zero or less falls back to 50.
				if (refreshRate <= 0)
					refreshRate = 50;
			} catch (Exception exc) {
				return;
			}
		}
	}

	/**
	 * Dispatches chart requests. The id prefix picks the chart method, and parameters must name
	 * the index first and, for pdist and pmon, the temperature second, with matching integers in
	 * values. Any mismatch returns null; a value that does not parse throws NumberFormatException
	 * to the caller.
	 */
	public JFreeChart getPlot(String id, String[] parameters, String[] values) {
		if (id.startsWith("org.melroza.bisb.popmcmc.plots.pdist")) {
			if (parameters != null && parameters.length > 1 && parameters[0].equals("org.melroza.bisb.popmcmc.plots.pdist.index") && parameters[1].equals("org.melroza.bisb.popmcmc.plots.pdist.temperature")) {
				return getPDist(Integer.parseInt(values[0]), Integer.parseInt(values[1]));
			} else
				return null;
		} else if (id.startsWith("org.melroza.bisb.popmcmc.plots.priorvsposterior")) {
			if (parameters != null && parameters.length > 0 && parameters[0].equals("org.melroza.bisb.popmcmc.plots.priorvsposterior.index")) {
				return getVS(Integer.parseInt(values[0]));
			} else
				return null;
		} else if (id.startsWith("org.melroza.bisb.popmcmc.plots.pmon")) {
			if (parameters != null && parameters.length > 1 && parameters[0].equals("org.melroza.bisb.popmcmc.plots.pmon.index") && parameters[1].equals("org.melroza.bisb.popmcmc.plots.pmon.temperature")) {
				return getPMon(Integer.parseInt(values[0]), Integer.parseInt(values[1]));
			} else
				return null;
		} else if (id.startsWith("org.melroza.bisb.popmcmc.plots.acceptance")) {
			return getAcceptance();
		} else if (id.equals("org.melroza.bisb.popmcmc.plots.rhat")) {
			return getRHat();
		}
		return null;
	}

	/**
	 * Euclid's algorithm; for example GCD(12, 18) → GCD(18, 12) → GCD(12, 6) → GCD(6, 0) = 6. With
	 * a = 0 it returns b, so a leading time of 0 does not change the result.
	 */
	private int GCD(int a, int b) {
		if (b == 0)
			return a;
		return GCD(b, a % b);
	}

	/**
	 * Fresh start: loads the models and datasets, turns each dataset into Experiment objects, then
	 * draws every chain's starting state from the priors. Experiments must exist before the first
	 * logLikelihood call. An exception in the try is printed and the rest of the try is skipped,
	 * but local, localAccepted and the prior curves are still set up after it.
	 */
	@SuppressWarnings("unchecked")
	private void internalInit(IProgressMonitor monitor) {
		try {
			added = 0;
			// Proposal counts per chain and temperature index, later compared with depth before
			// convergence checks may begin.
			counter = new int[numberOfChains][scheduleSteps];
			for (int i = 0; i < numberOfChains; i++)
				for (int j = 0; j < scheduleSteps; j++)
					counter[i][j] = 0;
			// load and instantiate models
			String newl = System.getProperty("line.separator");
			// For each model file, numberOfChains separately parsed ODEModel copies go into a
			// queue of that capacity. The index in modelPool equals the model's index in the task,
			// which is the index MyJob receives.
			List<Model> models = content.getValue().getModel();
			sbmlmodlsref = new LinkedList<String>();
			modelPool = new ArrayList<ArrayBlockingQueue<ODEModel>>(models.size());
			for (Model model : models) {
				String href = model.getHref();
				ArrayBlockingQueue<ODEModel> queue = new ArrayBlockingQueue<ODEModel>(numberOfChains);
				// If no project file has this path, findMember returns null and the next line
				// throws, which ends the loading in the catch below.
				IFile modelFile = findMember(project, href);
				BufferedReader reader = new BufferedReader(new InputStreamReader(modelFile.getContents()));
				String modelText = "";
				String line;
				while ((line = reader.readLine()) != null) {
					modelText += line;
					modelText += newl;
				}
				for (int copy = 0; copy < numberOfChains; copy++) {
					ODEModel thisModel = new ODEModel(modelText);
					queue.add(thisModel);
				}
				modelPool.add(queue);
				sbmlmodlsref.add(href);
			}
			List<org.melroza.bisb.tasks.Dataset> datasets = content.getValue().getDataset();
			experiments = new LinkedList<Experiment>();
			data = new LinkedList<Dataset>();
			dataref = new LinkedList<String>();
			for (org.melroza.bisb.tasks.Dataset dataset : datasets) {
				String href = dataset.getHref();
				IFile datasetFile = findMember(project, href);
				BufferedReader reader = new BufferedReader(new InputStreamReader(datasetFile.getContents()));
				String datasetText = "";
				String line;
				while ((line = reader.readLine()) != null) {
					datasetText += line;
					datasetText += newl;
				}
				// Each dataset file is parsed into the dataset JAXB model. Every dataset is kept
				// in data, but only those with columns, rows and an interpretation produce
				// experiments.
				JAXBContext jc = JAXBContext.newInstance("org.melroza.bisb.dataset");
				Unmarshaller unmarshaller = jc.createUnmarshaller();
				ByteArrayInputStream sr = new ByteArrayInputStream(datasetText.getBytes());
				JAXBElement<Dataset> lcontent = (JAXBElement<Dataset>) unmarshaller.unmarshal(sr);
				Dataset dtst = lcontent.getValue();
				data.add(dtst);
				dataref.add(href);
				if (dtst.getData() != null && dtst.getData().getCols() > 0 && dtst.getData().getRow() != null && dtst.getData().getRow().size() > 0 && dtst.getInterpretation() != null) {
					Interpretation inter = dtst.getInterpretation();
					List<IChange> changes = inter.getChange();
					List<IInitial> initials = inter.getInitial();
					if (changes == null)
						changes = new LinkedList<IChange>();
					if (initials == null)
						initials = new LinkedList<IInitial>();
					// Collects the columns listed as initial conditions or changes; each distinct
					// combination of their values across the rows defines one experiment.
					List<Integer> peculiar = new LinkedList<Integer>();
					for (IInitial one : initials) {
						peculiar.add(new Integer(one.getCol()));
					}
					for (IChange one : changes) {
						peculiar.add(new Integer(one.getCol()));
					}
					// ensamble vector collection
					if (peculiar.size() > 0) {
						// Collects the distinct value combinations of those columns (the scan
						// vectors) in first-seen order, comparing element by element with
						// Double.equals. For example, rows with (1, 0), (1, 0) and (2, 0) give two
						// vectors. A row whose element lookup throws is skipped.
						List<List<Double>> collection = new LinkedList<List<Double>>();
						if (dtst.getData() != null && dtst.getData().getRow() != null && dtst.getData().getRow().size() > 0) {
							for (Row row : dtst.getData().getRow()) {
								try {
									List<Double> vector = new ArrayList<Double>(peculiar.size());
									for (Integer index : peculiar) {
										vector.add(((Element) row.getElement().get(index)).getValue());
									}
									boolean found = false;
									Iterator iterator = collection.iterator();
									while (iterator.hasNext()) {
										List<Double> there = (List<Double>) iterator.next();
										boolean all = true;
										int ii = 0;
										while (ii < there.size() && all) {
											all = all && there.get(ii).equals(vector.get(ii));
											++ii;
										}
										if (all) {
											found = true;
											break;
										}
									}
									if (!found)
										collection.add(vector);
								} catch (Exception exc) {
									;
								}
							}
						}
						// work with each vector
						List<Integer> times = new LinkedList<Integer>();
						// Gathers the time columns and the readout columns with their expressions,
						// which every scan vector of this dataset shares.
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
						// Builds one experiment per scan vector: with time columns, a time course
						// whose solver grid comes from the data; without them, a steady-state set
						// of readouts at time 0.
						for (List<Double> xvector : collection) {
							if (times.size() > 0) {
								// The time points are the change times from the interpretation
								// plus the time-column values of every row whose scan columns
								// match xvector, so the grid also lands on each change time.
								List<Double> vector = new LinkedList<Double>();
								List<Row> rows = dtst.getData().getRow();
								for (IChange change : dtst.getInterpretation().getChange()) {
									vector.add(new Double(change.getTime()));
								}
								for (Row row : rows) {
									boolean included = true;
									try {
										int i = 0;
										while (i < peculiar.size() && included) {
											included = included && (((Element) row.getElement().get(peculiar.get(i))).getValue() == xvector.get(i));
											++i;
										}
										if (included) {
											for (Integer index : times) {
												vector.add(((Element) row.getElement().get(index)).getValue());
											}
										}
									} catch (Exception exc) {
										;
									}
								}
								if (vector.size() > 0) {
									// Sorting makes the last element the end time. The multiplier
									// is the smallest power of ten that makes every time a whole
									// number; the times are then scaled, their GCD taken, and
									// steps is the scaled end time divided by that GCD. For
									// example, times 0, 0.5, 1.5 and 3 give multiplier 10, scaled
									// values 0, 5, 15 and 30, GCD 5 and steps = 6, a step of 0.5
									// up to maxtime 3.
									Collections.sort(vector);
									Double maxtime = vector.get(vector.size() - 1);
									int multiplier = 1;
									boolean rounded = true;
									int offset = 0;
									while (offset < vector.size() && rounded) {
										rounded = rounded && (Math.floor(vector.get(offset) * multiplier) == vector.get(offset) * multiplier);
										++offset;
									}
									// Repeats the whole-number test with the multiplier raised
									// tenfold on each pass.
									while (!rounded) {
										multiplier *= 10;
										rounded = true;
										offset = 0;
										while (offset < vector.size() && rounded) {
											rounded = rounded && (Math.floor(vector.get(offset) * multiplier) == vector.get(offset) * multiplier);
											++offset;
										}
									}
									List<Integer> scaledTimes = new ArrayList<Integer>(vector.size());
									for (Double d : vector) {
										scaledTimes.add(new Integer((int) Math.floor(d * multiplier)));
									}
									if (scaledTimes != null && scaledTimes.size() > 0) {
										int gcd = scaledTimes.get(0);
										for (int i = 1; i < scaledTimes.size(); i++) {
											gcd = GCD(gcd, scaledTimes.get(i));
										}
										int steps = scaledTimes.get(scaledTimes.size() - 1) / gcd;
										Experiment experiment = new Experiment();
										experiment.setMaxtime(maxtime);
										experiment.setSteps(steps);
										experiment.setDataset(dtst);
										experiment.setScanvector(xvector);
										// Conditions come from both the interpretation's columns
										// and the dataset's fixed condition block.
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
										// For each readout column and each time column of a
										// matching row, the pair (time value, readout value) is
										// recorded under the readout expression.
										for (Row row : rows) {
											boolean included = true;
											try {
												int i = 0;
												while (i < peculiar.size() && included) {
													included = included && (((Element) row.getElement().get(peculiar.get(i))).getValue() == xvector.get(i));
													++i;
												}
												if (included) {
													for (int aa = 0; aa < readouts.size(); aa++) {
														for (int bb = 0; bb < times.size(); bb++) {
															experiment.addReadout(((Element) row.getElement().get(times.get(bb))).getValue(), ronames.get(aa),
																	((Element) row.getElement().get(readouts.get(aa))).getValue());
														}
													}
												}
											} catch (Exception exc) {
												;
											}
										}
										// The href links the experiment back to its dataset file;
										// logLikelihood uses it to match per-dataset noise priors.
										experiment.setHref(href);
										experiments.add(experiment);
									}
								}
							} else {
								// With no time columns, builds a steady-state experiment (maxtime
								// 0, 0 steps) whose readouts from matching rows are all placed at
								// time 0.
								if (dtst.getData().getCols() > 0 && dtst.getData().getRow().size() > 0) {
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
									for (Row row : dtst.getData().getRow()) {
										boolean included = true;
										try {
											int i = 0;
											while (i < peculiar.size() && included) {
												included = included && (((Element) row.getElement().get(peculiar.get(i))).getValue() == xvector.get(i));
												++i;
											}
											if (included) {
												for (int aa = 0; aa < readouts.size(); aa++) {
													experiment.addReadout(0.0, ronames.get(aa), ((Element) row.getElement().get(readouts.get(aa))).getValue());
												}
											}
										} catch (Exception exc) {
											;
										}
									}
									experiment.setHref(href);
									experiments.add(experiment);
								}
							}
						}
					} else {
						// With no scan columns, the whole dataset becomes one experiment without a
						// scan vector, built from every row; the solver grid is derived as above.
						if (inter.getTime().size() > 0) {
							List<Integer> times = new LinkedList<Integer>();
							List<Integer> readouts = new LinkedList<Integer>();
							List<String> ronames = new LinkedList<String>();
							for (ITime time : inter.getTime())
								times.add(new Integer(time.getCol()));
							for (IReadout readout : inter.getReadout()) {
								readouts.add(readout.getCol());
								ronames.add(readout.getExpression());
							}
							// Here the times are only the time-column values of all rows, because
							// an empty column list means the interpretation has no change entries
							// to add.
							List<Double> vector = new LinkedList<Double>();
							List<Row> rows = dtst.getData().getRow();
							for (Row row : rows) {
								for (Integer index : times) {
									vector.add(((Element) row.getElement().get(index)).getValue());
								}
							}
							if (vector.size() > 0) {
								Collections.sort(vector);
								Double maxtime = vector.get(vector.size() - 1);
								int multiplier = 1;
								boolean rounded = true;
								int offset = 0;
								while (offset < vector.size() && rounded) {
									rounded = rounded && (Math.floor(vector.get(offset) * multiplier) == vector.get(offset) * multiplier);
									++offset;
								}
								while (!rounded) {
									multiplier *= 10;
									rounded = true;
									offset = 0;
									while (offset < vector.size() && rounded) {
										rounded = rounded && (Math.floor(vector.get(offset) * multiplier) == vector.get(offset) * multiplier);
										++offset;
									}
								}
								List<Integer> scaledTimes = new ArrayList<Integer>(vector.size());
								for (Double d : vector) {
									scaledTimes.add(new Integer((int) Math.floor(d * multiplier)));
								}
								if (scaledTimes != null && scaledTimes.size() > 0) {
									int gcd = scaledTimes.get(0);
									for (int i = 1; i < scaledTimes.size(); i++) {
										gcd = GCD(gcd, scaledTimes.get(i));
									}
									int steps = scaledTimes.get(scaledTimes.size() - 1) / gcd;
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
									for (Row row : rows) {
										for (int aa = 0; aa < readouts.size(); aa++) {
											for (int bb = 0; bb < times.size(); bb++) {
												experiment.addReadout(((Element) row.getElement().get(times.get(bb))).getValue(), ronames.get(aa), ((Element) row.getElement().get(readouts.get(aa))).getValue());
											}
										}
									}
									experiment.setHref(href);
									experiments.add(experiment);
								}
							}
						} else {
							// Steady-state variant over all rows, reading each readout's column
							// directly.
							if (dtst.getData().getCols() > 0 && dtst.getData().getRow().size() > 0) {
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
								for (Row row : dtst.getData().getRow()) {
									for (IReadout readout : inter.getReadout()) {
										experiment.addReadout(0.0, readout.getExpression(), ((Element) row.getElement().get(readout.getCol())).getValue());
									}
								}
								experiment.setHref(href);
								experiments.add(experiment);
							}
						}
					}
				}
			}
			// computing schedule
			if (scheduleSteps == null)
				scheduleSteps = new Integer(20);
			// Builds the schedule for this run, one value per temperature index: ((N − t)/N)⁴ with
			// N = scheduleSteps − 1, or just 1.0 for a single index. With 20 indices, t = 10 gives
			// (9/19)⁴ ≈ 0.050. getPlotParameterValues shows these values as the temperature
			// labels.
			if (scheduleSteps <= 0)
				scheduleSteps = 1;
			if (scheduleSteps != 1) {
				schedule = new ArrayList<Double>(scheduleSteps);
				double N = scheduleSteps - 1.0;
				for (int tindex = 0; tindex < scheduleSteps; ++tindex) {
					schedule.add(new Double(Math.pow(((N - tindex) / N), 4.0)));
				}
			} else {
				schedule = new ArrayList<Double>(1);
				schedule.add(new Double(1.0));
			}
			// get initial values
			topValues = new ArrayList<List<List<Double>>>(numberOfChains);
			topLikelihood = new ArrayList<List<Double>>(numberOfChains);
			topPrior = new ArrayList<List<Double>>(numberOfChains);
			priors = content.getValue().getPrior();
			// Starting state: for every chain and temperature index, each parameter is drawn
			// independently from its prior with Stats.samplePrior.
			for (int chain = 0; chain < numberOfChains; chain++) {
				List<List<Double>> ctop = new ArrayList<List<Double>>(scheduleSteps);
				for (int tindex = 0; tindex < scheduleSteps; ++tindex) {
					List<Double> localTop = new ArrayList<Double>(npar);
					for (int j = 0; j < npar; j++) {
						Prior currentPrior = priors.get(priorIndeces.get(j));
						Double sample = Stats.samplePrior(currentPrior.getDistribution(), currentPrior.getA(), currentPrior.getB());
						localTop.add(sample);
					}
					ctop.add(localTop);
				}
				topValues.add(ctop);
			}
			// topLikelihood was replaced by an empty list above, so logLikelihood finds nothing
			// cached and computes every entry. Because the proposal passed here is topValues
			// itself, entries left over from an earlier run would all compare equal and be reused.
			topLikelihood = logLikelihood(topValues, monitor);
			topPrior = logPrior(topValues);
			// initialize sample windows
			window = new ArrayList<List<List<List<Double>>>>(numberOfChains);
			// The window depth is half the posterior sample split across the chains, with a floor
			// of 1000; the defaults give 10000 / (2 × 3) = 1666 entries per chain and temperature
			// index.
			depth = posteriorSampleSize / (2 * numberOfChains);
			if (depth < 1000)
				depth = 1000;
			for (int chain = 0; chain < numberOfChains; chain++) {
				List<List<List<Double>>> chainWindow = new ArrayList<List<List<Double>>>(scheduleSteps);
				for (int tindex = 0; tindex < scheduleSteps; ++tindex) {
					List<List<Double>> localWindow = new ArrayList<List<Double>>(depth);
					for (int offset = 0; offset < depth; ++offset) {
						List<Double> state = new ArrayList<Double>(npar);
						for (int parameter = 0; parameter < npar; parameter++) {
							Prior currentPrior = priors.get(priorIndeces.get(parameter));
							Double sample = Stats.samplePrior(currentPrior.getDistribution(), currentPrior.getA(), currentPrior.getB());
							state.add(sample);
						}
						localWindow.add(state);
					}
					chainWindow.add(localWindow);
				}
				window.add(chainWindow);
			}
			// Up to 21 acceptance fractions per chain and 21 R-hat checks are kept; both lists
			// start empty.
			acceptanceHistory = new ArrayList<List<Double>>(numberOfChains);
			for (int chain = 0; chain < numberOfChains; chain++)
				acceptanceHistory.add(new ArrayList<Double>(10));
			rLog = new ArrayList<List<List<Double>>>(2);
			// Proposal factors start as the identity, so early proposals move each log-parameter
			// independently; burnIn later replaces them with Cholesky factors of the window
			// covariance.
			factors = new ArrayList<List<Matrix>>(numberOfChains);
			for (int chain = 0; chain < numberOfChains; ++chain) {
				List<Matrix> factor = new ArrayList<Matrix>(scheduleSteps);
				for (int temp = 0; temp < scheduleSteps; temp++) {
					Matrix A = new Matrix(npar, npar);
					for (int i = 0; i < npar; i++) {
						A.set(i, i, 1.0);
					}
					factor.add(A);
				}
				factors.add(factor);
			}
			// The starting proposal scale is 0.8/√npar; for example, 4 parameters give 0.4 per
			// log-parameter.
			stepSize = new ArrayList<List<Double>>(numberOfChains);
			for (int i = 0; i < numberOfChains; i++) {
				List<Double> step = new ArrayList<Double>(scheduleSteps);
				for (int j = 0; j < scheduleSteps; ++j)
					step.add(new Double(0.8 / Math.sqrt(npar)));
				stepSize.add(step);
			}
		} catch (Exception exc) {
			exc.printStackTrace(System.err);
		}
		// The adaptation counters start at 1 rather than 0 so acceptance ratios never divide by
		// zero. They sit outside the try so they exist even when loading failed.
		local = new ArrayList<List<Integer>>(numberOfChains);
		localAccepted = new ArrayList<List<Integer>>(numberOfChains);
		for (int i = 0; i < numberOfChains; i++) {
			List<Integer> l = new ArrayList<Integer>(scheduleSteps);
			List<Integer> la = new ArrayList<Integer>(scheduleSteps);
			for (int j = 0; j < scheduleSteps; ++j) {
				l.add(new Integer(1));
				la.add(new Integer(1));
			}
			local.add(l);
			localAccepted.add(la);
		}
		updateCharts();
	}

	/**
	 * Resumes after readFromZip by rebuilding everything the snapshot lacks (model pool,
	 * experiments, schedule, priors and depth) the same way internalInit does. The restored chain
	 * state, counters and windows are left untouched. depth must match the restored windows'
	 * length, which holds when posteriorSampleSize and numberOfChains have not changed since the
	 * snapshot.
	 */
	@SuppressWarnings("unchecked")
	private void restart(IProgressMonitor monitor) {
		try {
			// load and instantiate models
			String newl = System.getProperty("line.separator");
			List<Model> models = content.getValue().getModel();
			sbmlmodlsref = new LinkedList<String>();
			// Builds the same model pool as internalInit: numberOfChains copies per model file.
			modelPool = new ArrayList<ArrayBlockingQueue<ODEModel>>(models.size());
			for (Model model : models) {
				String href = model.getHref();
				ArrayBlockingQueue<ODEModel> queue = new ArrayBlockingQueue<ODEModel>(numberOfChains);
				IFile modelFile = findMember(project, href);
				BufferedReader reader = new BufferedReader(new InputStreamReader(modelFile.getContents()));
				String modelText = "";
				String line;
				while ((line = reader.readLine()) != null) {
					modelText += line;
					modelText += newl;
				}
				for (int copy = 0; copy < numberOfChains; copy++) {
					ODEModel thisModel = new ODEModel(modelText);
					queue.add(thisModel);
				}
				modelPool.add(queue);
				sbmlmodlsref.add(href);
			}
			List<org.melroza.bisb.tasks.Dataset> datasets = content.getValue().getDataset();
			experiments = new LinkedList<Experiment>();
			data = new LinkedList<Dataset>();
			dataref = new LinkedList<String>();
			for (org.melroza.bisb.tasks.Dataset dataset : datasets) {
				String href = dataset.getHref();
				IFile datasetFile = findMember(project, href);
				BufferedReader reader = new BufferedReader(new InputStreamReader(datasetFile.getContents()));
				String datasetText = "";
				String line;
				while ((line = reader.readLine()) != null) {
					datasetText += line;
					datasetText += newl;
				}
				JAXBContext jc = JAXBContext.newInstance("org.melroza.bisb.dataset");
				Unmarshaller unmarshaller = jc.createUnmarshaller();
				ByteArrayInputStream sr = new ByteArrayInputStream(datasetText.getBytes());
				JAXBElement<Dataset> lcontent = (JAXBElement<Dataset>) unmarshaller.unmarshal(sr);
				Dataset dtst = lcontent.getValue();
				data.add(dtst);
				dataref.add(href);
				// Datasets become experiments exactly as in internalInit; logLikelihood needs this
				// list rebuilt before burnIn or sample resumes.
				if (dtst.getData() != null && dtst.getData().getCols() > 0 && dtst.getData().getRow() != null && dtst.getData().getRow().size() > 0 && dtst.getInterpretation() != null) {
					Interpretation inter = dtst.getInterpretation();
					List<IChange> changes = inter.getChange();
					List<IInitial> initials = inter.getInitial();
					if (changes == null)
						changes = new LinkedList<IChange>();
					if (initials == null)
						initials = new LinkedList<IInitial>();
					List<Integer> peculiar = new LinkedList<Integer>();
					for (IInitial one : initials) {
						peculiar.add(new Integer(one.getCol()));
					}
					for (IChange one : changes) {
						peculiar.add(new Integer(one.getCol()));
					}
					// ensamble vector collection
					if (peculiar.size() > 0) {
						List<List<Double>> collection = new LinkedList<List<Double>>();
						if (dtst.getData() != null && dtst.getData().getRow() != null && dtst.getData().getRow().size() > 0) {
							for (Row row : dtst.getData().getRow()) {
								try {
									List<Double> vector = new ArrayList<Double>(peculiar.size());
									for (Integer index : peculiar) {
										vector.add(((Element) row.getElement().get(index)).getValue());
									}
									boolean found = false;
									Iterator iterator = collection.iterator();
									while (iterator.hasNext()) {
										List<Double> there = (List<Double>) iterator.next();
										boolean all = true;
										int ii = 0;
										while (ii < there.size() && all) {
											all = all && there.get(ii).equals(vector.get(ii));
											++ii;
										}
										if (all) {
											found = true;
											break;
										}
									}
									if (!found)
										collection.add(vector);
								} catch (Exception exc) {
									;
								}
							}
						}
						// work with each vector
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
						for (List<Double> xvector : collection) {
							if (times.size() > 0) {
								List<Double> vector = new LinkedList<Double>();
								List<Row> rows = dtst.getData().getRow();
								for (IChange change : dtst.getInterpretation().getChange()) {
									vector.add(new Double(change.getTime()));
								}
								for (Row row : rows) {
									boolean included = true;
									try {
										int i = 0;
										while (i < peculiar.size() && included) {
											included = included && (((Element) row.getElement().get(peculiar.get(i))).getValue() == xvector.get(i));
											++i;
										}
										if (included) {
											for (Integer index : times) {
												vector.add(((Element) row.getElement().get(index)).getValue());
											}
										}
									} catch (Exception exc) {
										;
									}
								}
								if (vector.size() > 0) {
									Collections.sort(vector);
									Double maxtime = vector.get(vector.size() - 1);
									int multiplier = 1;
									boolean rounded = true;
									int offset = 0;
									while (offset < vector.size() && rounded) {
										rounded = rounded && (Math.floor(vector.get(offset) * multiplier) == vector.get(offset) * multiplier);
										++offset;
									}
									while (!rounded) {
										multiplier *= 10;
										rounded = true;
										offset = 0;
										while (offset < vector.size() && rounded) {
											rounded = rounded && (Math.floor(vector.get(offset) * multiplier) == vector.get(offset) * multiplier);
											++offset;
										}
									}
									List<Integer> scaledTimes = new ArrayList<Integer>(vector.size());
									for (Double d : vector) {
										scaledTimes.add(new Integer((int) Math.floor(d * multiplier)));
									}
									if (scaledTimes != null && scaledTimes.size() > 0) {
										int gcd = scaledTimes.get(0);
										for (int i = 1; i < scaledTimes.size(); i++) {
											gcd = GCD(gcd, scaledTimes.get(i));
										}
										int steps = scaledTimes.get(scaledTimes.size() - 1) / gcd;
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
										for (Row row : rows) {
											boolean included = true;
											try {
												int i = 0;
												while (i < peculiar.size() && included) {
													included = included && (((Element) row.getElement().get(peculiar.get(i))).getValue() == xvector.get(i));
													++i;
												}
												if (included) {
													for (int aa = 0; aa < readouts.size(); aa++) {
														for (int bb = 0; bb < times.size(); bb++) {
															experiment.addReadout(((Element) row.getElement().get(times.get(bb))).getValue(), ronames.get(aa),
																	((Element) row.getElement().get(readouts.get(aa))).getValue());
														}
													}
												}
											} catch (Exception exc) {
												;
											}
										}
										experiment.setHref(href);
										experiments.add(experiment);
									}
								}
							} else {
								if (dtst.getData().getCols() > 0 && dtst.getData().getRow().size() > 0) {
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
									for (Row row : dtst.getData().getRow()) {
										boolean included = true;
										try {
											int i = 0;
											while (i < peculiar.size() && included) {
												included = included && (((Element) row.getElement().get(peculiar.get(i))).getValue() == xvector.get(i));
												++i;
											}
											if (included) {
												for (int aa = 0; aa < readouts.size(); aa++) {
													experiment.addReadout(0.0, ronames.get(aa), ((Element) row.getElement().get(readouts.get(aa))).getValue());
												}
											}
										} catch (Exception exc) {
											;
										}
									}
									experiment.setHref(href);
									experiments.add(experiment);
								}
							}
						}
					} else {
						if (inter.getTime().size() > 0) {
							List<Integer> times = new LinkedList<Integer>();
							List<Integer> readouts = new LinkedList<Integer>();
							List<String> ronames = new LinkedList<String>();
							for (ITime time : inter.getTime())
								times.add(new Integer(time.getCol()));
							for (IReadout readout : inter.getReadout()) {
								readouts.add(readout.getCol());
								ronames.add(readout.getExpression());
							}
							List<Double> vector = new LinkedList<Double>();
							List<Row> rows = dtst.getData().getRow();
							for (Row row : rows) {
								for (Integer index : times) {
									vector.add(((Element) row.getElement().get(index)).getValue());
								}
							}
							if (vector.size() > 0) {
								Collections.sort(vector);
								Double maxtime = vector.get(vector.size() - 1);
								int multiplier = 1;
								boolean rounded = true;
								int offset = 0;
								while (offset < vector.size() && rounded) {
									rounded = rounded && (Math.floor(vector.get(offset) * multiplier) == vector.get(offset) * multiplier);
									++offset;
								}
								while (!rounded) {
									multiplier *= 10;
									rounded = true;
									offset = 0;
									while (offset < vector.size() && rounded) {
										rounded = rounded && (Math.floor(vector.get(offset) * multiplier) == vector.get(offset) * multiplier);
										++offset;
									}
								}
								List<Integer> scaledTimes = new ArrayList<Integer>(vector.size());
								for (Double d : vector) {
									scaledTimes.add(new Integer((int) Math.floor(d * multiplier)));
								}
								if (scaledTimes != null && scaledTimes.size() > 0) {
									int gcd = scaledTimes.get(0);
									for (int i = 1; i < scaledTimes.size(); i++) {
										gcd = GCD(gcd, scaledTimes.get(i));
									}
									int steps = scaledTimes.get(scaledTimes.size() - 1) / gcd;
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
									for (Row row : rows) {
										for (int aa = 0; aa < readouts.size(); aa++) {
											for (int bb = 0; bb < times.size(); bb++) {
												experiment.addReadout(((Element) row.getElement().get(times.get(bb))).getValue(), ronames.get(aa), ((Element) row.getElement().get(readouts.get(aa))).getValue());
											}
										}
									}
									experiment.setHref(href);
									experiments.add(experiment);
								}
							}
						} else {
							if (dtst.getData().getCols() > 0 && dtst.getData().getRow().size() > 0) {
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
								for (Row row : dtst.getData().getRow()) {
									for (IReadout readout : inter.getReadout()) {
										experiment.addReadout(0.0, readout.getExpression(), ((Element) row.getElement().get(readout.getCol())).getValue());
									}
								}
								experiment.setHref(href);
								experiments.add(experiment);
							}
						}
					}
				}
			}
			// computing schedule
			if (scheduleSteps == null)
				scheduleSteps = new Integer(20);
			if (scheduleSteps <= 0)
				scheduleSteps = 1;
			// Uses the fourth-power schedule, as internalInit does.
			if (scheduleSteps != 1) {
				schedule = new ArrayList<Double>(scheduleSteps);
				double N = scheduleSteps - 1.0;
				for (int tindex = 0; tindex < scheduleSteps; ++tindex) {
					schedule.add(new Double(Math.pow(((N - tindex) / N), 4.0)));
				}
			} else {
				schedule = new ArrayList<Double>(1);
				schedule.add(new Double(1.0));
			}
			priors = content.getValue().getPrior();
			// window depth
			depth = posteriorSampleSize / (2 * numberOfChains);
			// depth is recomputed from the settings, not read from the snapshot.
			if (depth < 1000)
				depth = 1000;
		} catch (Exception exc) {
			exc.printStackTrace(System.err);
		}
		updateCharts();
	}

	/**
	 * Builds one proposal per chain in which only one randomly chosen temperature index moves. The
	 * other indices copy the current topValues entries as the same Double objects, so
	 * logLikelihood and the Metropolis loop see them as unchanged and skip them. The moved entry
	 * is a random walk on log values, log θ' = log θ + L·g, where g holds independent Gaussian
	 * draws at the chain's step size and L is the stored factor.
	 */
	private List<List<List<Double>>> proposal() {
		List<List<List<Double>>> val = new ArrayList<List<List<Double>>>(numberOfChains);
		for (int chain = 0; chain < numberOfChains; ++chain) {
			List<List<Double>> element = new ArrayList<List<Double>>(scheduleSteps);
			// special lies in 0 to scheduleSteps − 1, because Math.random() is always below 1.
			int special = (int) Math.floor(Math.random() * scheduleSteps);
			for (int tindex = 0; tindex < scheduleSteps; ++tindex) {
				List<Double> vector = new ArrayList<Double>(npar);
				if (tindex != special) {
					for (int parameter = 0; parameter < npar; parameter++) {
						vector.add(topValues.get(chain).get(tindex).get(parameter));
					}
				} else {
					// With several parameters the draws are correlated through L; with one
					// parameter the factor is skipped.
					if (npar > 1) {
						double g[][] = new double[npar][1];
						for (int parameter = 0; parameter < npar; parameter++) {
							g[parameter][0] = Stats.sampleGaussian(0.0, stepSize.get(chain).get(tindex));
						}
						Matrix L = factors.get(chain).get(tindex);
						Matrix x = new Matrix(g);
						Matrix v = L.times(x);
						for (int parameter = 0; parameter < npar; parameter++) {
							vector.add(Math.exp(Math.log(topValues.get(chain).get(tindex).get(parameter)) + v.get(parameter, 0)));
						}
					} else {
						for (int parameter = 0; parameter < npar; parameter++) {
							vector.add(Math.exp(Math.log(topValues.get(chain).get(tindex).get(parameter)) + Stats.sampleGaussian(0.0, stepSize.get(chain).get(tindex))));
						}
					}
					// Counts proposals per index, stopping a little past depth (at 1.1 × depth),
					// since burnIn only asks whether the count exceeds depth.
					if (counter[chain][tindex] < 1.1 * (double) depth)
						counter[chain][tindex]++;
				}
				// Keeps proposals positive and finite for the log terms in the acceptance ratio:
				// ±infinity or NaN becomes 1.0, and a negative value becomes its absolute value.
				for (int par = 0; par < npar; par++) {
					if (vector.get(par).isInfinite())
						vector.set(par, 1.0);
					if (vector.get(par).isNaN())
						vector.set(par, 1.0);
					if (vector.get(par) < 0.0)
						vector.set(par, -vector.get(par));
				}
				element.add(vector);
			}
			val.add(element);
		}
		return val;
	}

	private List<List<List<Double>>> exchange() {
		List<List<List<Double>>> val = new ArrayList<List<List<Double>>>(numberOfChains);
		for (int chain = 0; chain < numberOfChains; ++chain) {
			List<List<Double>> element = new ArrayList<List<Double>>(scheduleSteps);
			double random = Math.random();
			int I, J;
			if (random < 0.9) {
				random = Math.random();
				I = (int) Math.floor(random * scheduleSteps);
				if (I == scheduleSteps)
					I = scheduleSteps - 1;
				J = 0;
				if (I > 0 && I < scheduleSteps - 1) {
					double chance = Math.random();
					if (chance < 0.5)
						J = I - 1;
					else
						J = I + 1;
				} else if (I == 0) {
					// A single index pairs with itself, so the swap leaves the chain unchanged.
					if (scheduleSteps > 1)
						J = 1;
					else
						J = 0;
				} else if (I == scheduleSteps - 1)
					J = I - 1;
			} else if (scheduleSteps > 3) {
				do {
					random = Math.random();
					I = (int) Math.floor(random * scheduleSteps);
					if (I == scheduleSteps)
						I = scheduleSteps - 1;
					random = Math.random();
					J = (int) Math.floor(random * scheduleSteps);
					if (J == scheduleSteps)
						J = scheduleSteps - 1;
				} while (I == J);
			} else {
				I = 0;
				J = scheduleSteps - 1;
			}
			for (int tindex = 0; tindex < scheduleSteps; ++tindex) {
				if (tindex == I) {
					List<Double> vector = new ArrayList<Double>(npar);
					for (int parameter = 0; parameter < npar; parameter++) {
						vector.add(new Double(topValues.get(chain).get(J).get(parameter)));
					}
					element.add(vector);
				} else if (tindex == J) {
					List<Double> vector = new ArrayList<Double>(npar);
					for (int parameter = 0; parameter < npar; parameter++) {
						vector.add(new Double(topValues.get(chain).get(I).get(parameter)));
					}
					element.add(vector);
				} else {
					List<Double> vector = new ArrayList<Double>(npar);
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
	 * Searches depth-first from a project or folder for the file whose project-relative portable
	 * path equals path, for example "models/m1.xml"; the first match in members() order wins.
	 * Returns null when nothing matches, for other resource kinds, or when listing members throws.
	 */
	private IFile findMember(final IResource res, String path) {
		try {
			if (res instanceof IFile) {
				final IFile file = (IFile) res;
				if (file.getProjectRelativePath().toPortableString().equals(path))
					return file;
				else
					return null;
			} else if (res instanceof IProject) {
				final IProject prj = (IProject) res;
				IResource[] children = prj.members();
				for (final IResource newres : children) {
					final IFile tmp = findMember(newres, path);
					if (tmp != null)
						return tmp;
				}
				return null;
			} else if (res instanceof IFolder) {
				final IFolder folder = (IFolder) res;
				final IResource[] children = folder.members();
				for (final IResource newres : children) {
					final IFile tmp = findMember(newres, path);
					if (tmp != null)
						return tmp;
				}
				return null;
			}
			return null;
		} catch (Exception exc) {
			return null;
		}
	}

	/**
	 * Computes the log prior density of every chain and temperature entry, summed over parameters
	 * according to each parameter's prior code. A uniform value outside the open interval (A, B)
	 * makes the entry −infinity and stops the sum, and codes outside 1 to 5 add nothing. burnIn
	 * and sample discard the whole iteration if any entry is −infinity.
	 */
	private List<List<Double>> logPrior(List<List<List<Double>>> parameters) {
		List<List<Double>> results = new ArrayList<List<Double>>(numberOfChains);
		for (int chain = 0; chain < numberOfChains; ++chain) {
			List<Double> thisresult = new ArrayList<Double>(scheduleSteps);
			for (int tindex = 0; tindex < scheduleSteps; ++tindex) {
				Double result = 0.0;
				for (int i = 0; i < npar; i++) {
					Prior currentPrior = priors.get(priorIndeces.get(i));
					if (currentPrior.getDistribution() == 1) {
						// Both bounds are exclusive, so a value equal to A or B counts as outside.
						if (parameters.get(chain).get(tindex).get(i) > currentPrior.getA() && parameters.get(chain).get(tindex).get(i) < currentPrior.getB()) {
							result += Math.log(1.0 / (currentPrior.getB() - currentPrior.getA()));
						} else {
							result = Double.NEGATIVE_INFINITY;
							break;
						}
					} else if (currentPrior.getDistribution() == 2) {
						result += Math.log(Stats.truncatedGaussianPDF(currentPrior.getA(), currentPrior.getB(), parameters.get(chain).get(tindex).get(i)));
					} else if (currentPrior.getDistribution() == 3) {
						result += Math.log(Stats.gammaPDF(currentPrior.getA(), currentPrior.getB(), parameters.get(chain).get(tindex).get(i)));
					} else if (currentPrior.getDistribution() == 4) {
						result += Math.log(Stats.logNormalPDF(currentPrior.getA(), currentPrior.getB(), parameters.get(chain).get(tindex).get(i)));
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
	 * Log-likelihood for every chain and temperature. An entry whose proposed vector equals the
	 * current topValues entry reuses the cached topLikelihood value. The rest are rebuilt from
	 * zero as the sum of one job per model and experiment, run on the queue from Activator. A job
	 * that cannot be submitted or that fails makes its sum -infinity, so the proposal is rejected.
	 */
	private List<List<Double>> logLikelihood(List<List<List<Double>>> parameters, final IProgressMonitor monitor) {
		// initialize results
		List<List<Double>> results = new ArrayList<List<Double>>(numberOfChains);
		// The result grid is pre-filled with the cached values, or 0.0 where the cache has no
		// value.
		for (int chain = 0; chain < numberOfChains; ++chain) {
			List<Double> intermediate = new ArrayList<Double>(scheduleSteps);
			for (int tindex = 0; tindex < scheduleSteps; ++tindex) {
				if (topLikelihood == null || topLikelihood.size() == 0 || topLikelihood.get(chain) == null || topLikelihood.get(chain).size() == 0 || topLikelihood.get(chain).get(tindex) == null) {
					intermediate.add(new Double(0.0));
				} else {
					intermediate.add(new Double(topLikelihood.get(chain).get(tindex)));
				}
			}
			results.add(intermediate);
		}
		// obtain required solutions
		List<MyJob> jobs = new LinkedList<MyJob>();
		for (int chain = 0; chain < numberOfChains; ++chain) {
			for (int tindex = 0; tindex < scheduleSteps; ++tindex) {
				// An entry counts as unchanged only if a cached value exists and every parameter
				// equals, by Double.equals, the current topValues entry.
				boolean same = topLikelihood == null || topLikelihood.size() == 0 || topLikelihood.get(chain) == null || topLikelihood.get(chain).size() == 0 || topLikelihood.get(chain).get(tindex) == null;
				same = !same;
				int par = 0;
				while (par < npar && same) {
					same = same && (topValues.get(chain).get(tindex).get(par).equals(parameters.get(chain).get(tindex).get(par)));
					++par;
				}
				if (!same) {
					results.get(chain).set(tindex, new Double(0.0));
					// Noise is set on the shared Experiment objects before the jobs for this entry
					// are created.
					for (int ex = 0; ex < experiments.size(); ++ex) {
						Experiment experiment = experiments.get(ex);
						// get noise
						double noise = -1.0;
						// Merged noise: the first parameter whose prior type is 3 (for a NORMAL
						// dataset) or 4 (for a LOGNORMAL one) supplies the noise. Failing that, A
						// of the first such prior in the full task list is used, fixed priors
						// included.
						if (content.getValue().isMergenoise()) {
							for (int i = 0; i < npar; i++) {
								Prior currentPrior = priors.get(priorIndeces.get(i));
								if (currentPrior.getType() == 3 && experiment.getDataset().getNoise().equals(NoiseType.NORMAL)) {
									noise = parameters.get(chain).get(tindex).get(i);
									break;
								} else if (currentPrior.getType() == 4 && experiment.getDataset().getNoise().equals(NoiseType.LOGNORMAL)) {
									noise = parameters.get(chain).get(tindex).get(i);
									break;
								}
							}
							if (noise <= 0.0) {
								for (Prior prior : content.getValue().getPrior()) {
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
							// Per-dataset noise: a parameter with prior type 3 or 4 whose href
							// equals the experiment's href. Failing that, A of a matching prior in
							// the task list is used, and the last match wins because this loop
							// does not break.
							for (int i = 0; i < npar; i++) {
								Prior currentPrior = priors.get(priorIndeces.get(i));
								if ((currentPrior.getType() == 3 || currentPrior.getType() == 4) && currentPrior.getHref().equals(experiment.getHref())) {
									noise = parameters.get(chain).get(tindex).get(i);
									break;
								}
							}
							if (noise <= 0.0) {
								for (Prior prior : content.getValue().getPrior()) {
									if ((prior.getType() == 3 || prior.getType() == 4) && prior.getHref().equals(experiment.getHref())) {
										noise = prior.getA();
									}
								}
							}
						}
						// When no positive noise is found, 100.0 is used.
						if (noise <= 0.0)
							noise = 100.0;
						experiment.setNoise(noise);
					}
					// Creates one job per (model, experiment) pair for this entry; their results
					// are summed below.
					for (int model = 0; model < content.getValue().getModel().size(); model++) {
						for (Experiment experiment : experiments) {
							final MyJob job = new MyJob(experiment, chain, tindex, model, parameters, monitor);
							jobs.add(job);
						}
					}
				}
			}
		}
		// run return tasks
		List<Future<MyPair>> expectations = new LinkedList<Future<MyPair>>();
		// Futures are kept in the same order as jobs, so the loop below pairs each future with the
		// job that produced it, including failed submissions wrapped as failed futures.
		for (final MyJob job : jobs) {
			try {
				Future<MyPair> F = org.melroza.bisb.Activator.getDefault().getQueue().submit(job);
				expectations.add(F);
			} catch (Exception exc) {
				expectations.add(CompletableFuture.failedFuture(exc)); // fails below as a job that threw
			}
		}
		Iterator<MyJob> submitted = jobs.iterator();
		for (final Future<MyPair> F : expectations) {
			final MyJob job = submitted.next();
			try {
				// get() blocks until that job finishes; the result's own chain and temperature
				// fields decide which entry it is added to.
				final MyPair res = F.get();
				List<Double> thisChain = results.get(res.chain);
				thisChain.set(res.temperature, thisChain.get(res.temperature) + res.result);
			} catch (Exception exc) {
				// Once a failed job has set an entry to −infinity, later successful jobs for the
				// same entry add to it and leave it at −infinity.
				results.get(job.chain).set(job.temperature, Double.NEGATIVE_INFINITY);
			}
		}
		return results;
	}

	/**
	 * Computes the Gelman–Rubin R-hat of each parameter at temperature index 0 from every chain's
	 * window of n = depth values. It takes the chain means ψj and grand mean ψ, B = n/(m−1)·Σ(ψj −
	 * ψ)², W as the mean of the chain variances, var = (n−1)/n·W + B/n and R = √(var/W). For
	 * example, 3 chains with means 1, 2 and 3, n = 10 and W = 1 give B = 10, var = 1.9 and R ≈
	 * 1.38, above the default 1.21. Convergence requires every R below convergenceThreshold.
	 */
	private boolean convergence() {
		List<List<Double>> totalRhat = new ArrayList<List<Double>>(1);
		for (int tindex = 0; tindex < 1; ++tindex) {
			List<Double> Rhat = new ArrayList<Double>(npar);
			for (int p = 0; p < npar; p++) {
				double psij[] = new double[numberOfChains];
				for (int j = 0; j < numberOfChains; j++) {
					psij[j] = 0.0;
					for (int i = 0; i < depth; i++) {
						psij[j] += (1.0 / (double) depth) * window.get(j).get(tindex).get(i).get(p);
					}
				}
				double psi = 0.0;
				for (int j = 0; j < numberOfChains; j++) {
					psi += (1.0 / (double) numberOfChains) * psij[j];
				}
				double B = 0.0, W = 0.0;
				for (int j = 0; j < numberOfChains; j++) {
					B += (((double) depth / (numberOfChains - 1.0)) * ((psij[j] - psi) * (psij[j] - psi)));
					double sj = 0.0;
					for (int i = 0; i < depth; i++) {
						double psiij = window.get(j).get(tindex).get(i).get(p);
						sj += (1.0 / ((double) depth - 1.0)) * ((psiij - psij[j]) * (psiij - psij[j]));
					}
					W += (1.0 / (double) numberOfChains) * sj;
				}
				double n = (double) depth;
				double var = (((n - 1.0) / n) * W) + ((1.0 / n) * B);
				double R = Math.sqrt(var / W);
				Rhat.add(R);
			}
			totalRhat.add(Rhat);
		}
		// Drops the oldest check once more than 20 are held, so rLog keeps at most 21.
		if (rLog.size() > 20)
			rLog.remove(0);
		rLog.add(totalRhat);
		boolean converged = true;
		int p;
		for (int tindex = 0; tindex < 1 && converged; ++tindex) {
			p = 0;
			while (p < npar && converged) {
				converged = converged && (totalRhat.get(tindex).get(p) < convergenceThreshold);
				++p;
			}
		}
		return converged;
	}

	/**
	 * Runs the burn-in loop. Each iteration makes a proposal, checks the prior, computes the
	 * likelihood, applies a per-entry Metropolis test and adapts the proposals; after 320 ×
	 * scheduleSteps iterations it also tries a swap. It stops when the R-hat test passes, or at
	 * burninlimit iterations when convergence checking is off. Likelihoods are computed before the
	 * semaphore is taken, so snapshots only see whole iterations. It returns false on cancel or
	 * interruption and true otherwise; run checks monitor.isCanceled() instead of reading this
	 * value.
	 */
	private boolean burnIn(IProgressMonitor monitor) {
		boolean converged = false;
		// uptade memory
		if (!sampling) {
			// A fresh burn-in resets its counters. A resumed one (sampling restored by
			// readFromZip) keeps total, percent and letthegamebegin, and reports the earlier
			// progress to the new monitor.
			percent = 0;
			total = 0;
			letthegamebegin = false;
		} else
			monitor.worked(percent);
		// hit counter
		int hitcounter[] = new int[numberOfChains];
		// Per-chain count of adaptation rounds; the proposal factors are recomputed on every fifth
		// round.
		for (int i = 0; i < numberOfChains; ++i)
			hitcounter[i] = 0;
		// failure counter
		int failures[][] = new int[numberOfChains][scheduleSteps];
		// Counts consecutive −infinity likelihoods per entry. These counts are not part of a
		// snapshot, so a resumed run starts them at zero.
		for (int i = 0; i < numberOfChains; i++) {
			for (int j = 0; j < scheduleSteps; ++j) {
				failures[i][j] = 0;
			}
		}
		// iterate
		sampling = true;
		while (!converged) {
			if (monitor.isCanceled())
				return false;
			List<List<List<Double>>> newValues = proposal();
			List<List<Double>> newPrior = logPrior(newValues);
			// A single −infinity prior anywhere, such as a uniform parameter stepping outside its
			// bounds, discards the whole iteration without counting it in total.
			boolean useless = false;
			for (int chain = 0; chain < numberOfChains && !useless; ++chain) {
				for (int tindex = 0; tindex < scheduleSteps && !useless; ++tindex) {
					useless = newPrior.get(chain).get(tindex).equals(Double.NEGATIVE_INFINITY);
				}
			}
			if (!useless) {
				// The likelihood solves run outside the semaphore, so snapshots do not wait for
				// them.
				List<List<Double>> newLikelihood = logLikelihood(newValues, monitor);
				if (newLikelihood == null)
					continue;
				try {
					semaphore.acquire();
					try {
						// increment total count
						total = total + 1;
						// metropolis step
						for (int chain = 0; chain < numberOfChains; ++chain) {
							for (int tindex = 0; tindex < scheduleSteps; ++tindex) {
								boolean same = topLikelihood == null || topLikelihood.size() == 0 || topLikelihood.get(chain) == null || topLikelihood.get(chain).size() == 0 || topLikelihood.get(chain).get(tindex) == null;
								same = !same;
								int par = 0;
								while (par < npar && same) {
									same = same && (topValues.get(chain).get(tindex).get(par).equals(newValues.get(chain).get(tindex).get(par)));
									++par;
								}
								// Only the entry that proposal moved is handled here; unchanged
								// entries keep their state and their window.
								if (!same) {
									local.get(chain).set(tindex, local.get(chain).get(tindex) + 1);
									// After earlier failures, a finite likelihood only clears the
									// failure count this time; the proposal does not go through
									// the acceptance test.
									if (failures[chain][tindex] > 0 && newLikelihood.get(chain).get(tindex) > Double.NEGATIVE_INFINITY) {
										failures[chain][tindex] = 0;
									} else if (failures[chain][tindex] > 10) {
										failures[chain][tindex] = 0;
										List<Double> state = new ArrayList<Double>(npar);
										for (int parameter = 0; parameter < npar; parameter++) {
											Prior currentPrior = priors.get(priorIndeces.get(parameter));
											Double sample = Stats.samplePrior(currentPrior.getDistribution(), currentPrior.getA(), currentPrior.getB());
											state.add(sample);
										}
										topValues.get(chain).set(tindex, state);
										localAccepted.get(chain).set(tindex, localAccepted.get(chain).get(tindex) + 1);
										// the new state's own likelihood (a cleared one is computed) and prior; the
										// proposal's values stay for the other chains
										topLikelihood.get(chain).set(tindex, null);
										topLikelihood.get(chain).set(tindex, new Double(logLikelihood(topValues, monitor).get(chain).get(tindex)));
										topPrior.get(chain).set(tindex, new Double(logPrior(topValues).get(chain).get(tindex)));
									} else {
										if (newLikelihood.get(chain).get(tindex) > Double.NEGATIVE_INFINITY) {
											// Metropolis–Hastings test: the log ratio of new to
											// current likelihood plus prior, plus Σ(log θ' − log
											// θ), the correction for a random walk on log values.
											// prob = min(0, logr), and the move is accepted when
											// log u ≤ prob; for example, logr = −0.7 is accepted
											// with probability e^−0.7 ≈ 0.50.
											double logr = newLikelihood.get(chain).get(tindex) + newPrior.get(chain).get(tindex) - topLikelihood.get(chain).get(tindex) - topPrior.get(chain).get(tindex);
											for (int par1 = 0; par1 < npar; ++par1) {
												logr = logr + Math.log(newValues.get(chain).get(tindex).get(par1));
												logr = logr - Math.log(topValues.get(chain).get(tindex).get(par1));
											}
											double prob = logr >= 0 ? 0.0 : logr;
											double random = Math.random();
											if (Math.log(random) <= prob) {
												// accept solution
												localAccepted.get(chain).set(tindex, localAccepted.get(chain).get(tindex) + 1);
												topLikelihood.get(chain).set(tindex, new Double(newLikelihood.get(chain).get(tindex)));
												topPrior.get(chain).set(tindex, new Double(newPrior.get(chain).get(tindex)));
												// A copy is stored so that later changes to
												// newValues cannot reach the chain state.
												topValues.get(chain).set(tindex, new ArrayList<Double>(newValues.get(chain).get(tindex)));
											}
										} else {
											// A −infinity likelihood is rejected and counted as a
											// failure.
											failures[chain][tindex] = failures[chain][tindex] + 1;
										}
									}
									// sliding window
									window.get(chain).get(tindex).remove(0);
									// After every handled proposal, accepted or not, the window
									// receives the entry's current state, and it stays at depth
									// entries.
									window.get(chain).get(tindex).add(new ArrayList<Double>(topValues.get(chain).get(tindex)));
								}
								// adjust step
								int sumloc = 0, sumacc = 0;
								// Sums this chain's proposals and acceptances over all temperature
								// indices since the last adaptation round. The check runs inside
								// the temperature loop, once for each index.
								for (int temp = 0; temp < scheduleSteps; ++temp) {
									sumloc += local.get(chain).get(temp);
									sumacc += localAccepted.get(chain).get(temp);
								}
								// An adaptation round fires once the chain has 300 × scheduleSteps
								// proposals since its counters were last reset, counting their
								// starting 1s; that is 6000 with 20 indices.
								if (sumloc >= 300 * scheduleSteps) {
									if (npar > 1) {
										// Every fifth adaptation round also recomputes the
										// proposal factors; the other rounds only count.
										if (hitcounter[chain] == 4) {
											hitcounter[chain] = 0;
											// compute new factor
											for (int temp = 0; temp < scheduleSteps; ++temp) {
												// Builds a new factor for each temperature index
												// from the covariance of the log window values, with
												// 0.000001 added to each computed entry. The matrix
												// is filled on and above the diagonal and mirrored
												// below it. The lower factor L of its Cholesky
												// decomposition replaces the old factor only when
												// the determinant is positive; otherwise the old
												// factor stays.
												double matrix[][] = new double[npar][npar];
												for (int i = 0; i < npar; i++) {
													for (int j = 0; j < i; j++) {
														matrix[i][j] = matrix[j][i];
													}
													for (int j = i; j < npar; j++) {
														double X1[] = new double[depth];
														double X2[] = new double[depth];
														for (int off = 0; off < depth; ++off) {
															X1[off] = Math.log(window.get(chain).get(temp).get(off).get(i));
															X2[off] = Math.log(window.get(chain).get(temp).get(off).get(j));
														}
														matrix[i][j] = Stats.cov(X1, X2) + 0.000001;
													}
												}
												Matrix M = new Matrix(matrix);
												if (M.det() > 0) {
													CholeskyDecomposition CH = new CholeskyDecomposition(M);
													factors.get(chain).set(temp, CH.getL());
												}
											}
										} else
											++hitcounter[chain];
									}
									// Scales each index's step: acceptance above 0.4 enlarges it
									// by 15%, and acceptance below 0.25 shrinks it by 10%. For
									// example, a step of 0.4 with acceptance 0.5 becomes 0.46.
									for (int temp = 0; temp < scheduleSteps; ++temp) {
										Double ratio = ((double) localAccepted.get(chain).get(temp) / (double) local.get(chain).get(temp));
										if (ratio > 0.4) {
											stepSize.get(chain).set(temp, stepSize.get(chain).get(temp) * 1.15);
										} else if (ratio < 0.25) {
											stepSize.get(chain).set(temp, stepSize.get(chain).get(temp) * 0.9);
										}
									}
									// logging
									if (acceptanceHistory.get(chain).size() > 20)
										acceptanceHistory.get(chain).remove(0);
									// The logged rate is pooled over all indices and includes the
									// counters' starting 1s; the counters are then reset to 1.
									double fr = ((double) sumacc / (double) sumloc);
									acceptanceHistory.get(chain).add(new Double(fr));
									for (int temp = 0; temp < scheduleSteps; temp++) {
										local.get(chain).set(temp, new Integer(1));
										localAccepted.get(chain).set(temp, new Integer(1));
									}
								}
							}
						}
						// exchange step
						if (total > 320 * scheduleSteps) {
							// Swaps begin only after 320 × scheduleSteps iterations (6400 with 20
							// indices), a little after the first adaptation round can fire.
							newValues = exchange();
							newPrior = logPrior(newValues);
							useless = false;
							for (int chain = 0; chain < numberOfChains && !useless; ++chain) {
								for (int tindex = 0; tindex < scheduleSteps && !useless; ++tindex) {
									useless = newPrior.get(chain).get(tindex).equals(Double.NEGATIVE_INFINITY);
								}
							}
							if (!useless) {
								newLikelihood = logLikelihood(newValues, monitor);
								if (newLikelihood != null) {
									for (int chain = 0; chain < numberOfChains; ++chain) {
										// A swap is accepted per chain on the log ratio summed
										// over all of its temperature indices; when accepted,
										// every index of that chain takes the proposed state.
										double logr = 0.0;
										for (int tindex = 0; tindex < scheduleSteps; ++tindex) {
											logr += newLikelihood.get(chain).get(tindex) + newPrior.get(chain).get(tindex) - topLikelihood.get(chain).get(tindex) - topPrior.get(chain).get(tindex);
										}
										double prob = logr >= 0 ? 0.0 : logr;
										double r = Math.random();
										if (Math.log(r) <= prob) {
											for (int tindex = 0; tindex < scheduleSteps; ++tindex) {
												topLikelihood.get(chain).set(tindex, new Double(newLikelihood.get(chain).get(tindex)));
												topPrior.get(chain).set(tindex, new Double(newPrior.get(chain).get(tindex)));
												topValues.get(chain).set(tindex, new ArrayList<Double>(newValues.get(chain).get(tindex)));
											}
										}
									}
								}
							}
						}
						// monitor work done
						if (total < 20 * posteriorSampleSize) {
							// Progress advances one unit per 20 iterations until it reaches
							// posteriorSampleSize units at 20 × posteriorSampleSize iterations. It
							// then approaches 2 × posteriorSampleSize, closing 1 − e^(−0.1k) of
							// the gap after k more iterations; with the default 10000 the bar
							// reaches 10000 at iteration 200000. Only increases are reported.
							int newpercent = total / 20;
							if (newpercent > percent) {
								monitor.worked(newpercent - percent);
								percent = newpercent;
							}
						} else {
							final int newpercent = posteriorSampleSize + (int) Math.floor(posteriorSampleSize * (1.0 - Math.exp(-0.1 * (total - 20 * posteriorSampleSize))));
							if (newpercent > percent) {
								monitor.worked(newpercent - percent);
								percent = newpercent;
							}
						}
						// In convergence mode, every 300 × scheduleSteps iterations, until the
						// check passes, it tests whether every temperature index of every chain
						// has had more than depth proposals. Once letthegamebegin is set, R-hat
						// runs every depth × scheduleSteps / 10 iterations, which is 1666 × 20 /
						// 10 = 3332 with the defaults.
						if (convergence) {
							if ((total % (300 * scheduleSteps) == 0) && !letthegamebegin) {
								letthegamebegin = true;
								for (int chain = 0; chain < numberOfChains && letthegamebegin; chain++) {
									int temp = 0;
									while (temp < scheduleSteps && letthegamebegin) {
										letthegamebegin = letthegamebegin && (counter[chain][temp] > depth);
										++temp;
									}
								}
							}
							// convergence
							if (letthegamebegin && (total % (depth * scheduleSteps / 10)) == 0) {
								converged = convergence();
							}
						} else if (total >= burninlimit) {
							// Without convergence checks, burn-in simply ends at burninlimit
							// iterations.
							converged = true;
						}
					} finally {
						// released even when the update fails, so snapshots and restores do not wait forever
						semaphore.release();
					}
					// Updates the step label on the SWT display thread; asyncExec keeps the worker
					// from waiting on the UI.
					if (HUD != null && !HUD.isDisposed()) {
						HUD.getDisplay().asyncExec(new Runnable() {
							public void run() {
								stepIndicator.setText(new StringBuilder().append(total).toString());
								HUD.pack();
							}
						});
					}
					// Every refreshRate iterations the prior curves are checked and plotsUpdated
					// is signalled.
					if (total % refreshRate == 0) {
						System.gc();
						updateCharts();
					}
				} catch (InterruptedException exc) {
					return false;
				}
			}
		}
		// Tops progress up to the 2 × posteriorSampleSize units reserved for burn-in, whenever
		// convergence was reached.
		if (percent < 2 * posteriorSampleSize) {
			int rest = 2 * posteriorSampleSize - percent;
			monitor.worked(rest);
			percent = 2 * posteriorSampleSize;
		}
		return true;
	}

	/**
	 * Runs the main sampling loop, with the same proposal, acceptance and swap moves as burnIn but
	 * with step sizes and factors frozen, a swap tried on every iteration and no convergence test.
	 * After each iteration's Metropolis pass, every chain contributes its temperature-index-0
	 * vector when total % thinning == 0, until added reaches posteriorSampleSize; with 3 chains
	 * and thinning 1, 10000 draws take about 3334 counted iterations. The marginal likelihood is
	 * the harmonic mean of the likelihood over the draws.
	 */
	private void sample(IProgressMonitor monitor) {
		// uptade memory
		if (!inPost) {
			// A fresh main sample resets total, the draws and the harmonic-mean sum; a resumed one
			// keeps what readFromZip restored.
			total = 0;
			added = 0;
			sample = new LinkedList<List<Double>>();
			marginal = new Double(0.0);
		} else
			monitor.worked(percent);
		// failure counter
		int failures[][] = new int[numberOfChains][scheduleSteps];
		for (int i = 0; i < numberOfChains; i++) {
			for (int j = 0; j < scheduleSteps; ++j) {
				failures[i][j] = 0;
			}
		}
		// iterate
		sampling = false;
		// From here on, a snapshot records the main-sample phase.
		inPost = true;
		while (added < posteriorSampleSize) {
			if (monitor.isCanceled())
				return;
			List<List<List<Double>>> newValues = proposal();
			List<List<Double>> newPrior = logPrior(newValues);
			boolean useless = false;
			for (int chain = 0; chain < numberOfChains && !useless; ++chain) {
				for (int tindex = 0; tindex < scheduleSteps && !useless; ++tindex) {
					useless = newPrior.get(chain).get(tindex).equals(Double.NEGATIVE_INFINITY);
				}
			}
			if (!useless) {
				List<List<Double>> newLikelihood = logLikelihood(newValues, monitor);
				if (newLikelihood == null)
					continue;
				try {
					semaphore.acquire();
					// increment total count
					total = total + 1;
					// metropolis step
					for (int chain = 0; chain < numberOfChains; ++chain) {
						for (int tindex = 0; tindex < scheduleSteps; ++tindex) {
							boolean same = topLikelihood == null || topLikelihood.size() == 0 || topLikelihood.get(chain) == null || topLikelihood.get(chain).size() == 0 || topLikelihood.get(chain).get(tindex) == null;
							same = !same;
							int par = 0;
							while (par < npar && same) {
								same = same && (topValues.get(chain).get(tindex).get(par).equals(newValues.get(chain).get(tindex).get(par)));
								++par;
							}
							// Applies the same per-entry Metropolis test and failure handling as
							// burnIn.
							if (!same) {
								local.get(chain).set(tindex, local.get(chain).get(tindex) + 1);
								if (failures[chain][tindex] > 0 && newLikelihood.get(chain).get(tindex) > Double.NEGATIVE_INFINITY) {
									failures[chain][tindex] = 0;
								} else if (failures[chain][tindex] > 10) {
									failures[chain][tindex] = 0;
									List<Double> state = new ArrayList<Double>(npar);
									for (int parameter = 0; parameter < npar; parameter++) {
										Prior currentPrior = priors.get(priorIndeces.get(parameter));
										Double sample = Stats.samplePrior(currentPrior.getDistribution(), currentPrior.getA(), currentPrior.getB());
										state.add(sample);
									}
									topValues.get(chain).set(tindex, state);
									localAccepted.get(chain).set(tindex, localAccepted.get(chain).get(tindex) + 1);
									// the new state's own likelihood (a cleared one is computed) and prior; the
									// proposal's values stay for the other chains
									topLikelihood.get(chain).set(tindex, null);
									topLikelihood.get(chain).set(tindex, new Double(logLikelihood(topValues, monitor).get(chain).get(tindex)));
									topPrior.get(chain).set(tindex, new Double(logPrior(topValues).get(chain).get(tindex)));
								} else {
									if (newLikelihood.get(chain).get(tindex) > Double.NEGATIVE_INFINITY) {
										double logr = newLikelihood.get(chain).get(tindex) + newPrior.get(chain).get(tindex) - topLikelihood.get(chain).get(tindex) - topPrior.get(chain).get(tindex);
										for (int par1 = 0; par1 < npar; ++par1) {
											logr = logr + Math.log(newValues.get(chain).get(tindex).get(par1));
											logr = logr - Math.log(topValues.get(chain).get(tindex).get(par1));
										}
										double prob = logr >= 0 ? 0.0 : logr;
										double random = Math.random();
										if (Math.log(random) <= prob) {
											// accept solution
											localAccepted.get(chain).set(tindex, localAccepted.get(chain).get(tindex) + 1);
											topLikelihood.get(chain).set(tindex, new Double(newLikelihood.get(chain).get(tindex)));
											topPrior.get(chain).set(tindex, new Double(newPrior.get(chain).get(tindex)));
											topValues.get(chain).set(tindex, new ArrayList<Double>(newValues.get(chain).get(tindex)));
										}
									} else {
										failures[chain][tindex] = failures[chain][tindex] + 1;
									}
								}
								// sliding window
								window.get(chain).get(tindex).remove(0);
								window.get(chain).get(tindex).add(new ArrayList<Double>(topValues.get(chain).get(tindex)));
							}
							// adjust step
							int sumloc = 0, sumacc = 0;
							for (int temp = 0; temp < scheduleSteps; ++temp) {
								sumloc += local.get(chain).get(temp);
								sumacc += localAccepted.get(chain).get(temp);
							}
							// Acceptance is still logged and the counters reset, but step sizes
							// and factors no longer change.
							if (sumloc >= 300 * scheduleSteps) {
								// logging
								if (acceptanceHistory.get(chain).size() > 20)
									acceptanceHistory.get(chain).remove(0);
								double fr = ((double) sumacc / (double) sumloc);
								acceptanceHistory.get(chain).add(new Double(fr));
								for (int temp = 0; temp < scheduleSteps; temp++) {
									local.get(chain).set(temp, new Integer(1));
									localAccepted.get(chain).set(temp, new Integer(1));
								}
							}
						}
						// take a sample
						if (total % thinning == 0 && added < posteriorSampleSize) {
							// Draws come only from temperature index 0, one per chain per
							// qualifying iteration, and the added check stops exactly at
							// posteriorSampleSize.
							++added;
							sample.add(new ArrayList<Double>(topValues.get(chain).get(0)));
							++percent;
							// Keeps a running sum of e^(−log-likelihood) / posteriorSampleSize.
							// For example, log-likelihoods −2 and −4 with 2 draws give (e² + e⁴)/2
							// ≈ 31.0, which is inverted at the end to ≈ 0.032.
							marginal += (Math.exp(-topLikelihood.get(chain).get(0))) / posteriorSampleSize;
							monitor.worked(1);
						}
					}
					// exchange step
					newValues = exchange();
					// Tries a swap on every iteration, accepted per chain as in burnIn.
					newPrior = logPrior(newValues);
					useless = false;
					for (int chain = 0; chain < numberOfChains && !useless; ++chain) {
						for (int tindex = 0; tindex < scheduleSteps && !useless; ++tindex) {
							useless = newPrior.get(chain).get(tindex).equals(Double.NEGATIVE_INFINITY);
						}
					}
					if (!useless) {
						newLikelihood = logLikelihood(newValues, monitor);
						if (newLikelihood != null) {
							for (int chain = 0; chain < numberOfChains; ++chain) {
								double logr = 0.0;
								for (int tindex = 0; tindex < scheduleSteps; ++tindex) {
									logr += newLikelihood.get(chain).get(tindex) + newPrior.get(chain).get(tindex) - topLikelihood.get(chain).get(tindex) - topPrior.get(chain).get(tindex);
								}
								double prob = logr >= 0 ? 0.0 : logr;
								double r = Math.random();
								if (Math.log(r) <= prob) {
									for (int tindex = 0; tindex < scheduleSteps; ++tindex) {
										topLikelihood.get(chain).set(tindex, new Double(newLikelihood.get(chain).get(tindex)));
										topPrior.get(chain).set(tindex, new Double(newPrior.get(chain).get(tindex)));
										topValues.get(chain).set(tindex, new ArrayList<Double>(newValues.get(chain).get(tindex)));
									}
								}
							}
						}
					}
					// The permit is released before the UI update and the chart refresh.
					semaphore.release();
					if (HUD != null && !HUD.isDisposed()) {
						HUD.getDisplay().asyncExec(new Runnable() {
							public void run() {
								stepIndicator.setText(new StringBuilder().append(total).toString());
								HUD.pack();
							}
						});
					}
					if (total % refreshRate == 0) {
						System.gc();
						updateCharts();
					}
				} catch (InterruptedException exc) {
					semaphore.release();
					return;
				} catch (Exception exc) {
					semaphore.release();
				}
			}
		}
		// The harmonic mean is the reciprocal of the averaged 1/likelihood. A cancelled run
		// returns before this line and leaves marginal holding the running sum.
		marginal = 1.0 / marginal;
	}

	/**
	 * Prints each experiment's end time, step count, number of conditions and scan vector to
	 * standard error.
	 */
	@SuppressWarnings("unused")
	public void printExperiments() {
		if (experiments == null || experiments.size() == 0)
			System.err.println("There are no experiments defined.");
		else {
			for (Experiment experiment : experiments) {
				System.err.println("EXPERIMENT");
				System.err.println(new StringBuilder("    maxtime = ").append(experiment.getMaxtime()).toString());
				System.err.println(new StringBuilder("    steps = ").append(experiment.getSteps()).toString());
				System.err.println(new StringBuilder("    conditions = ").append(experiment.getConditions().size()).toString());
				List<Double> scan = experiment.getScanvector();
				if (scan != null) {
					System.err.print("Scanvector:");
					for (Double x : scan)
						System.err.print(new StringBuilder(" ").append(x).toString());
					System.err.println();
				}
			}
		}
	}

	/**
	 * Job entry point. It refuses to start unless instantiate succeeded with at least one free
	 * parameter, and it holds ready false while running. A finished state only calls completed().
	 * Otherwise it calls internalInit for a fresh start or restart to resume a restored burn-in or
	 * main sample, then runs burnIn (skipped when resuming the main sample) and sample. A cancel
	 * at any checkpoint returns CANCEL_STATUS with ready restored and the state left for
	 * getAllDataAsAZip.
	 */
	@SuppressWarnings("unused")
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			if (!ready || npar == 0) {
				return Status.CANCEL_STATUS;
			}
			ready = false;
			// Progress units: 99 for set-up, up to 2 × posteriorSampleSize for burn-in, one per
			// draw and 1 at the end, which fits the declared total of 100 + 3 ×
			// posteriorSampleSize.
			monitor.beginTask("Population MCMC", 100 + 3 * posteriorSampleSize);
			// initialize
			if (!sampling && !inPost) {
				if (finish) {
					completed();
					this.ready = true;
					monitor.done();
					return Status.OK_STATUS;
				} else {
					internalInit(monitor);
				}
			} else {
				restart(monitor);
			}
			monitor.worked(99);
			if (monitor.isCanceled()) {
				this.ready = true;
				completed();
				return Status.CANCEL_STATUS;
			}
			// Rebuilds the HUD labels synchronously on the display thread before burn-in, so
			// stepIndicator exists when burnIn starts updating it.
			if (HUD != null) {
				HUD.getDisplay().syncExec(new Runnable() {
					public void run() {
						for (Control c : HUD.getChildren())
							c.dispose();
						HUDInfo = new Label(HUD, SWT.NONE);
						HUDInfo.setText(new StringBuilder("Burn-In using ").append(numberOfChains).append(" chains. Current step: ").toString());
						GridData gd = new GridData();
						gd.horizontalAlignment = GridData.CENTER;
						gd.verticalAlignment = GridData.CENTER;
						HUDInfo.setLayoutData(gd);
						stepIndicator = new Label(HUD, SWT.NONE);
						stepIndicator.setText(new StringBuilder().append(total).toString());
						gd = new GridData();
						gd.horizontalAlignment = GridData.END;
						gd.verticalAlignment = GridData.CENTER;
						stepIndicator.setLayoutData(gd);
						HUD.pack();
					}
				});
			}
			// burnIn is skipped when resuming a main sample.
			if (!inPost)
				burnIn(monitor);
			if (monitor.isCanceled()) {
				this.ready = true;
				completed();
				return Status.CANCEL_STATUS;
			}
			if (HUD != null) {
				HUD.getDisplay().syncExec(new Runnable() {
					public void run() {
						for (Control c : HUD.getChildren())
							c.dispose();
						HUDInfo = new Label(HUD, SWT.NONE);
						HUDInfo.setText("Performing main sample. Current step: ");
						GridData gd = new GridData();
						gd.horizontalAlignment = GridData.CENTER;
						gd.verticalAlignment = GridData.CENTER;
						HUDInfo.setLayoutData(gd);
						stepIndicator = new Label(HUD, SWT.NONE);
						stepIndicator.setText(new StringBuilder().append(total).toString());
						gd = new GridData();
						gd.horizontalAlignment = GridData.END;
						gd.verticalAlignment = GridData.CENTER;
						stepIndicator.setLayoutData(gd);
						HUD.pack();
					}
				});
			}
			sample(monitor);
			if (monitor.isCanceled()) {
				this.ready = true;
				completed();
				return Status.CANCEL_STATUS;
			}
			// finish becomes true only after a complete sample; from then on getResultsView shows
			// results and snapshots store only the result fields.
			inPost = false;
			finish = true;
			monitor.worked(1);
			monitor.done();
			completed();
			this.ready = true;
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
			return Status.CANCEL_STATUS;
		}
		return Status.OK_STATUS;
	}

	/**
	 * Lists the choices for each plot parameter, mapping display text to the index string that
	 * getPlot expects. Parameter indices count only priors whose code is not 0, in task order,
	 * matching priorIndeces and parameterNames. The display name is the bare name when the scope
	 * is "@", and otherwise scope then name; two parameters with the same display name share one
	 * key, and the later index wins. Temperatures map each schedule value to its index.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> getPlotParameterValues(String plotId, String parameter) {
		if (content == null)
			return null;
		if (content.getValue() == null || !(content.getValue() instanceof Task))
			return null;
		Map<String, String> result = new HashMap<String, String>(1);
		if (plotId.equals("org.melroza.bisb.popmcmc.plots.pdist")) {
			if (parameter.equals("org.melroza.bisb.popmcmc.plots.pdist.index")) {
				List<Prior> params = content.getValue().getPrior();
				int index = 0;
				String name;
				for (Prior param : params) {
					if (param.getDistribution() != 0) {
						name = "";
						if (param.getScope().equals("@"))
							name = param.getName();
						else
							name = new StringBuilder(param.getScope()).append(param.getName()).toString();
						result.put(name, new StringBuilder().append(index).toString());
						index++;
					}
				}
				return result;
			} else if (parameter.equals("org.melroza.bisb.popmcmc.plots.pdist.temperature")) {
				// This requires schedule to hold scheduleSteps values; every assignment to
				// scheduleSteps is followed by rebuilding schedule to that length.
				for (int tindex = 0; tindex < scheduleSteps; ++tindex) {
					result.put(new StringBuilder().append(schedule.get(tindex)).toString(), new StringBuilder().append(tindex).toString());
				}
				return result;
			}
		}
		if (plotId.equals("org.melroza.bisb.popmcmc.plots.pmon")) {
			if (parameter.equals("org.melroza.bisb.popmcmc.plots.pmon.index")) {
				List<Prior> params = content.getValue().getPrior();
				int index = 0;
				String name;
				for (Prior param : params) {
					if (param.getDistribution() != 0) {
						name = "";
						if (param.getScope().equals("@"))
							name = param.getName();
						else
							name = new StringBuilder(param.getScope()).append(param.getName()).toString();
						result.put(name, new StringBuilder().append(index).toString());
						index++;
					}
				}
				return result;
			} else if (parameter.equals("org.melroza.bisb.popmcmc.plots.pmon.temperature")) {
				for (int tindex = 0; tindex < scheduleSteps; tindex++) {
					result.put(new StringBuilder().append(schedule.get(tindex)).toString(), new StringBuilder().append(tindex).toString());
				}
				return result;
			}
		}
		if (plotId.equals("org.melroza.bisb.popmcmc.plots.priorvsposterior")) {
			if (parameter.equals("org.melroza.bisb.popmcmc.plots.priorvsposterior.index")) {
				List<Prior> params = content.getValue().getPrior();
				int index = 0;
				String name;
				for (Prior param : params) {
					if (param.getDistribution() != 0) {
						name = "";
						if (param.getScope().equals("@"))
							name = param.getName();
						else
							name = new StringBuilder(param.getScope()).append(param.getName()).toString();
						result.put(name, new StringBuilder().append(index).toString());
						index++;
					}
				}
				return result;
			}
		}
		return null;
	}

	/**
	 * Builds a scrollable results page. After a finished run it shows an export button, one
	 * posterior density chart per parameter (from getPosterior) and the harmonic-mean marginal
	 * likelihood; otherwise it shows a notice that the run was cancelled. The parent's bounds are
	 * saved before pack() and restored after it, so the view does not resize its container.
	 */
	public Composite getResultsView(Composite parent) {
		Rectangle oldBounds = parent.getBounds();
		parent.setLayout(new FillLayout());
		final ScrolledComposite scroll = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
		Composite result = new Composite(scroll, SWT.NONE);
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		result.setLayoutData(gd);
		result.setLayout(new GridLayout(1, true));
		final Composite finalParent = parent;
		if (finish) {
			Button exportbtn = new Button(result, SWT.PUSH);
			exportbtn.setText("Export sample");
			exportbtn.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					FileDialog dlg = new FileDialog(finalParent.getShell(), SWT.SAVE);
					dlg.setFilterNames(new String[] { "CSV Files (*.csv)", "All Files (*.*)" });
					dlg.setFilterExtensions(new String[] { "*.csv", "*.*" });
					dlg.setFilterPath(System.getProperty("user.home"));
					String filename = dlg.open();
					if (filename == null)
						return;
					BufferedWriter out;
					try {
						out = new BufferedWriter(new FileWriter(filename));
					} catch (IOException e1) {
						return;
					}
					String newL = System.getProperty("line.separator").toString();
					// CSV export writes one line per draw with the values joined by commas. The
					// trailing comma is replaced by the first line-separator character, and a
					// two-character separator gets its second character written after, so [1.0,
					// 2.5] becomes "1.0,2.5" followed by the platform line ending. A write error
					// ends the export without a message.
					for (List<Double> vec : sample) {
						StringBuilder line = new StringBuilder();
						for (Double x : vec) {
							line.append(x);
							line.append(",");
						}
						line.setCharAt(line.length() - 1, newL.charAt(0));
						try {
							out.write(line.toString());
						} catch (IOException e1) {
							return;
						}
						if (newL.length() == 2) {
							try {
								out.write(newL.charAt(1));
							} catch (IOException e1) {
								return;
							}
						}
					}
					try {
						out.flush();
						out.close();
					} catch (IOException e1) {
						return;
					}
				}

				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
			for (int parameter = 0; parameter < npar; parameter++) {
				Label text = new Label(result, SWT.NONE);
				text.setText(new StringBuilder("Marginalised posterior distribution for ").append(parameterNames.get(parameter)).toString());
				gd = new GridData();
				gd.horizontalAlignment = GridData.BEGINNING;
				gd.verticalAlignment = GridData.BEGINNING;
				gd.grabExcessHorizontalSpace = true;
				text.setLayoutData(gd);
				JFreeChart chart = getPosterior(parameter);
				ChartComposite panel = new ChartComposite(result, SWT.NONE, chart, true);
				chart.removeChangeListener(panel);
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
			marg.setText(new StringBuilder("Marginal likelihood estimate using the posterior harmonic mean estimator is ").append(marginal).toString());
		} else {
			Label text = new Label(result, SWT.NONE);
			text.setText("The algorithm execution has been cancelled, no results available. Current state has been saved.");
		}
		scroll.setContent(result);
		scroll.setExpandHorizontal(true);
		scroll.setExpandVertical(true);
		// The minimum height allows 240 pixels per parameter chart and label plus 50; for example,
		// 3 parameters give 770.
		scroll.setMinHeight(50 + npar * (210 + 30));
		scroll.setMinWidth(600);
		scroll.getVerticalBar().setIncrement(10);
		parent.pack();
		parent.setBounds(oldBounds);
		return scroll;
	}

	public boolean isFinished() {
		return finish;
	}

	/**
	 * Creates the two-label status bar once, or again if it was disposed. The first label reflects
	 * the phase flags, and the second shows total during burn-in or sampling. run and the sampling
	 * loops later replace or update these labels through the display thread.
	 */
	public Composite getHUD(Composite parent) {
		if (HUD == null || HUD.isDisposed()) {
			HUD = new Composite(parent, SWT.NONE);
			HUD.setLayout(new GridLayout(2, false));
			GridData gd = new GridData();
			gd.horizontalAlignment = GridData.FILL;
			gd.verticalAlignment = GridData.BEGINNING;
			gd.heightHint = 30;
			HUD.setLayoutData(gd);
			HUDInfo = new Label(HUD, SWT.NONE);
			if (sampling)
				HUDInfo.setText(new StringBuilder("Burn-In using ").append(numberOfChains).append(" chains. Current step: ").toString());
			else if (inPost)
				HUDInfo.setText("Performing main sample. Current step: ");
			else
				HUDInfo.setText("Idle");
			gd = new GridData();
			gd.horizontalAlignment = GridData.END;
			gd.verticalAlignment = GridData.BEGINNING;
			HUDInfo.setLayoutData(gd);
			stepIndicator = new Label(HUD, SWT.NONE);
			if (!sampling && !inPost)
				stepIndicator.setText("");
			else
				stepIndicator.setText(new StringBuilder().append(total).toString());
			gd = new GridData();
			gd.horizontalAlignment = GridData.END;
			gd.verticalAlignment = GridData.BEGINNING;
			stepIndicator.setLayoutData(gd);
		}
		return HUD;
	}
}
