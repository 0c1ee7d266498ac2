/*
 * Estimates the log marginal likelihood of each model in a task by annealing-melting integration.
 * `instantiate` parses the task and keeps the parameters whose priors are not fixed. `run` then
 * either builds the chains (`internalInit`) or rebuilds models and experiments around restored
 * chains (`restart`), runs an adaptive parallel-tempering burn-in (`burnIn`), and runs a sampling
 * phase (`sample`). Every chain carries one state per inverse temperature. The sampling phase
 * keeps running means of each level's log-likelihood and integrates them over the temperature
 * ladder. The worker thread and the snapshot methods `getAllDataAsAZip` and `readFromZip` share
 * the nested chain/temperature lists under one fair semaphore, and the chart methods read the
 * sliding `window`.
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
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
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
import javax.xml.stream.XMLInputFactory;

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

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * Annealing-melting integration: an adaptive population MCMC burn-in followed by a
 * sampling phase whose likelihood averages over the temperature schedule give the
 * marginal likelihood.
 */
public class AMI extends Algorithm{


    /**
     * Parsed task, set by `instantiate`. Priors, models, datasets and the `mergenoise` flag are
     * all read from it, so every other method needs `instantiate` to have succeeded first.
     */
    private JAXBElement<Task> content;
    /**
     * Project searched by `findMember` for the model and dataset files, which the task names by
     * project-relative path.
     */
    private IProject project; 

    /**
     * Number of independent chains. Each chain carries a full temperature ladder, and R-hat
     * compares their windows against each other.
     */
    private Integer numberOfChains;
    /**
     * R-hat threshold. Burn-in counts as converged only when every parameter at every temperature
     * is below it. The default is 1.21.
     */
    private Double convergenceThreshold;
    /**
     * Number of thinned sampling iterations to run. It also sets the window depth (divided by
     * twice the chain count) and the progress-bar units.
     */
    private Integer posteriorSampleSize;
    /**
     * Sampling iterations per accumulated estimate. The sampling loop runs until `total /
     * thinning` reaches `posteriorSampleSize`.
     */
    private Integer thinning;    
    /**
     * When true, burn-in ends on R-hat convergence. When false, it ends after `burninlimit`
     * counted iterations.
     */
    private boolean convergence;
    private Integer burninlimit;
    /**
     * Reset to 0 when the sampling phase starts, so inside `sample` it counts sampling iterations
     * only. Iterations skipped because a proposal had zero prior density do not count.
     */
    private Integer total; //total number of iterations performed so far
    private Integer scheduleSteps;
    /**
     * Inverse temperatures `((N - t) / N)^4` for t = 0..N, falling from 1 at index 0 to 0 at the
     * last index. With 20 steps, index 1 is about 0.806 and index 18 is about 7.7e-6.
     */
    private List<Double> schedule;

    /**
     * Every `refreshRate` counted iterations the loops run a garbage collection and rebuild the
     * charts. `setParameter` replaces values that are not positive by 50.
     */
    private int refreshRate;
    /**
     * Counts the priors whose distribution code is not 0. Fixed priors are never sampled, so they
     * never get a slot in the state vectors.
     */
    private int npar; //number of parameters to perform the analysis with
    private List<Integer> priorIndeces; //relates parameters to indeces in the list of priors
    private int nmodels; //the number of models in the experiment

    /**
     * Per chain, the recent acceptance fractions logged at each step-size revision. It is trimmed
     * so it holds at most 21 entries.
     */
    private List<List<Double>> acceptanceHistory; //acceptance history for number of chains
    /**
     * Each innermost list holds exactly `depth` states, oldest first. Every proposal at a level
     * removes the oldest state and appends the current one.
     */
    private List<List<List<List<Double>>>> window; //sliding window of values for all parameters for all chains and all temperatures
    /**
     * Each entry is a temperature-by-parameter table of R-hat values from one convergence check.
     * At most 21 entries are kept.
     */
    private List<List<List<Double>>> rLog; //convergence diagnostics logger
    /**
     * Indexed model/chain/temperature. Each cell is a running mean of the current log-likelihood
     * at that level, built by adding `likelihood / posteriorSampleSize` at each thinned sampling
     * iteration.
     */
    private List<List<List<Double>>> estimates; //marginal likelihood estimates (for each model)

    /**
     * True during burn-in. Together with `finish` and `inPost`, it decides what a snapshot stores
     * and which phase `run` resumes.
     */
    private boolean sampling;
    /**
     * Set only after the sampling phase has completed and the marginals have been computed.
     */
    private boolean finish;

    private boolean inPost; //true while in the main sampling phase
    
    /**
     * Series titles for the trace and R-hat charts. Each title is href, scope and name joined with
     * no separator.
     */
    private List<String> parameterNames; //parameter names used in plots

    /**
     * Current state for each chain and temperature, one value per sampled parameter. Proposals
     * work on the log of these values, so every value is kept positive.
     */
    private List<List<List<Double>>> topValues;
    /**
     * Untempered log-likelihood of the current state for each model. The temperature weighting is
     * applied only inside the acceptance ratios.
     */
    private List<List<List<Double>>> topLikelihood; //tensor model/chain/temperature
    /**
     * Log prior density of the current state for each chain and temperature, summed over
     * parameters.
     */
    private List<List<Double>> topPrior;
    /**
     * One prior density curve per sampled parameter. It is built once, on the first `updateCharts`
     * call, and kept in parameter order.
     */
    private List<XYSeries> priorPlots;
    
    //proposal step sizes (tensor for chain/temperature)
    private List<List<Double>> stepSize;

    /**
     * Hrefs of the task's models, in the same order as `modelPool`.
     */
    private List<String> sbmlmodlsref;
    /**
     * Parsed datasets, parallel to `dataref`, which holds their hrefs.
     */
    private List<Dataset> data;
    private List<String> dataref;
    /**
     * Full prior list of the task, fixed priors included. `priorIndeces` maps sampled parameters
     * into it.
     */
    private List<Prior> priors;

    //local proposal count per temperature (chain, temperature level)
    private List<List<Integer>> local, localAccepted;
    
    //Cholesky factors of the proposal covariance per chain and temperature
    private List<List<Matrix>> factors;
    
    /**
     * Capped at `1.1 * depth`. The convergence gate only needs to know whether a level has passed
     * `depth`.
     */
    private int[][] counter; //how many samples are accumulated per-chain,per-temperature
    
    /**
     * Becomes true once every chain/temperature pair has made more than `depth` proposals. Only
     * then is the window free of the initial prior draws and R-hat checks may start.
     */
    private boolean letthegamebegin;
    
    /**
     * Log marginal likelihood per model: the mean of the per-chain integrals. `stdevs` holds their
     * sample standard deviation across chains.
     */
    private List<Double> marginals;

    private List<Double> stdevs;
    
    /**
     * Progress units already reported to the monitor. It is saved in snapshots so a resumed run
     * can report the same amount again at once.
     */
    private int percent;
    
    /**
     * Label showing the iteration count. `HUDInfo` shows the phase text; both live in the `HUD`
     * composite built by `getHUD`.
     */
    private Label stepIndicator;
    private Label HUDInfo;
    private Composite HUD;
    
    /**
     * One experiment per dataset, or per distinct combination of initial/change columns in a
     * dataset. Each log-likelihood evaluation runs one job per experiment.
     */
    private List<Experiment> experiments;
    
    /**
     * True when the task parsed and no run is active. `run` clears it on entry and sets it again
     * when it stops.
     */
    private boolean ready;
    /**
     * Number of states in each window: `posteriorSampleSize / (2 * numberOfChains)`, but at least
     * 1000. With the defaults, 20000 / 6 gives 3333.
     */
    private int depth;
    
    /**
     * Single fair permit. The worker holds it while updating chain state, and the snapshot and
     * restore methods take it too, so they never see a half-updated iteration.
     */
    private final Semaphore semaphore = new Semaphore (1, true);
    /**
     * One queue of parsed `ODEModel` copies per task model. `internalInit` fills it with
     * `numberOfChains * scheduleSteps * 2` copies; `restart` fills it with `numberOfChains`.
     */
    private List<ArrayBlockingQueue<ODEModel>> modelPool;

                
    /**
     * Draws a Gaussian kernel density estimate of one parameter at one temperature. It pools the
     * windows of all chains and evaluates the density at about 100 evenly spaced points.
     */
    private JFreeChart getPDist (int parameter, int tindex) {
        double X[] = new double[numberOfChains*depth];
        int index = 0;
        for (int chain = 0; chain < numberOfChains; chain++) {
            for (int offset = 0; offset < depth; offset++) {
                X[index++] = window.get(chain).get(tindex).get(offset).get(parameter);
            }
        }
        
        // The values are sorted because `estimateBandwidth` reads quartiles from a sorted array,
        // and because the extent of the plot is taken from the first and last elements.
        Arrays.sort(X);

        double bandwidth = Stats.estimateBandwidth(X);

        XYSeriesCollection dataset = new XYSeriesCollection();
        
        XYSeries plot = new XYSeries("Posterior", true, true);
        
        // Parameters are positive. When the smallest value is above 0, the curve is therefore not
        // drawn below 0, even if one bandwidth would reach there.
        double left = X[0]-bandwidth;
        if (X[0] > 0 && left < 0) {
            left = 0;
        }

        double right = X[numberOfChains*depth-1]+bandwidth;
        double length = right - left;
        
        //protection against infinity errors
        if (right > 1e6 && length > 9.0e5) {
            // With a range above a million, the plot is cut at the median plus a bandwidth. The
            // new bandwidth is `(median - min) * 0.9 / (1.34 * n^(-1/5))`, so a few huge values do
            // not flatten the whole curve.
            right = X[numberOfChains*depth/2]+bandwidth;
            length = right - left;
            
            double factor = 0.9 / (1.34 * Math.pow(X.length, -1.0/5.0));
            
            bandwidth = factor * (X[numberOfChains*depth/2] - X[0]);
            left = X[0]-bandwidth;
            if (X[0] > 0 && left < 0) {
                left = 0;
            }
            right = X[numberOfChains*depth/2]+bandwidth;
        }
        
        // Steps by one hundredth of the range. When `right` was cut back above, the step still
        // comes from the range computed before the new bandwidth.
        for (double x = left; x < right; x += length/100.0) {
            double y = 0;
            for (int offset = 0; offset < numberOfChains*depth; offset++) {
                // Each sample adds a kernel of weight `1 / n`, so the curve integrates to about 1
                // over the whole line.
                y += (1.0/(numberOfChains*depth))*Stats.gaussianPDF(X[offset],bandwidth,x);
            }
 
            plot.add(x, y);
        }

        dataset.addSeries(plot);
                
        // No title, axis labels, legend, tooltips or URLs. The panel that hosts the chart supplies
        // its own context.
        JFreeChart chart = ChartFactory.createXYLineChart(null, null, null,
                dataset, PlotOrientation.VERTICAL, false, false, false);

        XYPlot plt = (XYPlot) chart.getPlot();

        plt.getDomainAxis().setAutoRange(true);
        plt.getRangeAxis().setAutoRange(true);
        plt.getRangeAxis().setTickLabelsVisible(true);

        plt.setDomainCrosshairVisible(false);
        plt.setRangeCrosshairVisible(false);

        Font fnt = plt.getDomainAxis().getTickLabelFont();
        Font newfnt = fnt.deriveFont(14.0f);
        plt.getDomainAxis().setTickLabelFont(newfnt);

        chart.setBorderVisible(true);

        XYItemRenderer renderer = new XYLineAndShapeRenderer(true, false);

        renderer.setSeriesPaint(0, Color.BLUE);
        renderer.setSeriesStroke(0, new BasicStroke((float) 1.0, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        plt.setRenderer(renderer);

        chart.setAntiAlias(true);
        chart.setTextAntiAlias(true);

        return chart;       
        
    }

    /**
     * Overlays the prior curve of one parameter (series 0, red) and the kernel density of its
     * pooled samples at temperature index 0 (series 1, blue). Index 0 has inverse temperature 1,
     * so that is the untempered posterior.
     */
    private JFreeChart getVS (int parameter) {

        XYSeriesCollection dataset = new XYSeriesCollection();

        // The prior series comes from `priorPlots`, so `updateCharts` must have run for this
        // parameter index.
        dataset.addSeries(this.priorPlots.get(parameter));

        XYSeries plot = new XYSeries("Posterior", true, true);
        
        double X[] = new double[numberOfChains*depth];
        int index = 0;
        for (int chain = 0; chain < numberOfChains; chain++) {
            for (int offset = 0; offset < depth; offset++) {
                X[index++] = this.window.get(chain).get(0).get(offset).get(parameter);
            }
        }
        
        Arrays.sort(X);

        double bandwidth = Stats.estimateBandwidth(X);
        
        double left = X[0]-bandwidth;
        if (X[0] > 0 && left < 0) {
            left = 0;
        }

        double right = X[numberOfChains*depth-1]+bandwidth;
        double length = right - left;
        
        //protection against infinity errors
        if (right > 1e6 && length > 9.0e5) {
            right = X[numberOfChains*depth/2]+bandwidth;
            length = right - left;
            
            double factor = 0.9 / (1.34 * Math.pow(X.length, -1.0/5.0));
            
            bandwidth = factor * (X[numberOfChains*depth/2] - X[0]);
            left = X[0]-bandwidth;
            if (X[0] > 0 && left < 0) {
                left = 0;
            }
            right = X[numberOfChains*depth/2]+bandwidth;
        }

        for (double x = left; x < right; x += length/100.0) {
            double y = 0;
            for (int offset = 0; offset < numberOfChains*depth; offset++) {
                y += (1.0/(numberOfChains*depth))*Stats.gaussianPDF(X[offset],bandwidth,x);
            }
 
            plot.add(x, y);
        }

        dataset.addSeries(plot);
                
        // The legend is switched on here, unlike the other charts, so the prior and posterior
        // curves can be told apart.
        JFreeChart chart = ChartFactory.createXYLineChart(null, null, null,
                dataset, PlotOrientation.VERTICAL, true, false, false);
        
        XYPlot plt = (XYPlot) chart.getPlot();

        plt.getDomainAxis().setAutoRange(true);
        plt.getRangeAxis().setAutoRange(true);
        plt.getRangeAxis().setTickLabelsVisible(true);

        plt.setDomainCrosshairVisible(false);
        plt.setRangeCrosshairVisible(false);

        Font fnt = plt.getDomainAxis().getTickLabelFont();
        Font newfnt = fnt.deriveFont(14.0f);
        plt.getDomainAxis().setTickLabelFont(newfnt);

        chart.setBorderVisible(true);

        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);

        renderer.setSeriesPaint(1, Color.BLUE);
        renderer.setSeriesStroke(1, new BasicStroke((float) 2.0, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        renderer.setSeriesPaint(0, Color.RED);
        renderer.setSeriesStroke(0, new BasicStroke((float) 2.0, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        
        plt.setRenderer(renderer);

        chart.setAntiAlias(true);
        chart.setTextAntiAlias(true);

        return chart;

    }

    /**
     * Trace chart of one parameter at one temperature. The window values of all chains go into a
     * single scatter series against their window offset, so the chains overlay each other.
     */
    private JFreeChart getPMon (int parameter, int tindex) {
        
        XYSeriesCollection dataset = new XYSeriesCollection();
        
        XYSeries plot = new XYSeries(parameterNames.get(parameter));

        // All windows have the same depth, so the size of the first window serves for every chain.
        int size = window.get(0).get(0).size();

        for (int chain = 0; chain < numberOfChains; chain++) {
            for (int off = 0; off < size; off++) {
                plot.add(off, window.get(chain).get(tindex).get(off).get(parameter));
            }
        }

        dataset.addSeries(plot);
        
        JFreeChart chart = ChartFactory.createXYLineChart(null, null, null,
                dataset, PlotOrientation.VERTICAL, false, false, false);

        XYPlot plt = (XYPlot) chart.getPlot();
        
        plt.getDomainAxis().setVisible(false);
        plt.getDomainAxis().setAutoRange(true);
        plt.getRangeAxis().setAutoRange(true);
        plt.getRangeAxis().setTickLabelsVisible(true);

        plt.setDomainCrosshairVisible(false);
        plt.setRangeCrosshairVisible(false);

        Font fnt = plt.getDomainAxis().getTickLabelFont();
        Font newfnt = fnt.deriveFont(14.0f);
        plt.getDomainAxis().setTickLabelFont(newfnt);

        chart.setBorderVisible(true);

        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(false, true);

        renderer.setSeriesPaint(0, Color.RED);
        renderer.setSeriesShape(0, new Ellipse2D.Double(-1.0, -1.0, 1.0, 1.0));
        
        plt.setRenderer(renderer);

        chart.setAntiAlias(true);
        chart.setTextAntiAlias(true);

        return chart;
        
    }
    
    /**
     * One line per chain with the acceptance fractions logged at each revision. An empty chart is
     * drawn before any history exists.
     */
    private JFreeChart getAcceptance () {

        XYSeriesCollection dataset = new XYSeriesCollection();
        
        for (int chain = 0; chain < numberOfChains; chain++) {
            XYSeries plot = new XYSeries("Acceptance Rate "+(chain+1));

            int size;
            if (acceptanceHistory == null) {
                size = 0;
            } else {
                size = acceptanceHistory.get(chain).size();
            }

            for (int offset = 0; offset < size; offset++) {
                plot.add(offset, acceptanceHistory.get(chain).get(offset));
            }

            dataset.addSeries(plot);
        }
        
        JFreeChart chart = ChartFactory.createXYLineChart(null, null, null,
                dataset, PlotOrientation.VERTICAL, false, false, false);

        XYPlot plt = (XYPlot) chart.getPlot();
        
        plt.getDomainAxis().setVisible(false);
        plt.getDomainAxis().setAutoRange(true);
        plt.getRangeAxis().setAutoRange(true);
        plt.getRangeAxis().setTickLabelsVisible(true);

        plt.setDomainCrosshairVisible(false);
        plt.setRangeCrosshairVisible(false);

        Font fnt = plt.getDomainAxis().getTickLabelFont();
        Font newfnt = fnt.deriveFont(14.0f);
        plt.getDomainAxis().setTickLabelFont(newfnt);

        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true);
        // Styles are set for `numberOfChains * scheduleSteps` series indices, which covers every
        // chain series added above.
        for (int series = 0; series < numberOfChains*scheduleSteps; series++) {
            renderer.setSeriesPaint(series, Color.BLUE);
            renderer.setSeriesStroke(series, new BasicStroke((float) 2.0, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            renderer.setSeriesShape(series, new Ellipse2D.Double(-2.0, -2.0, 2.0, 2.0));
        }
        plt.setRenderer(renderer);

        chart.setBorderVisible(true);
        
        chart.setAntiAlias(true);
        chart.setTextAntiAlias(true);

        return chart;
        
    }
    
    /**
     * R-hat history. Series 0 is the threshold drawn as a dashed green line; after it comes one
     * red series per parameter and temperature, on a logarithmic axis.
     */
    private JFreeChart getRHat () {

        XYSeriesCollection dataset = new XYSeriesCollection();
        XYSeries plot;
        int size;
        
        if (rLog == null) {
            size = 0;
        } else {
            size = rLog.size();
        }

        // With fewer than two log entries, the threshold line still spans x = 0 to 1, so it is
        // visible as a line rather than a point.
        if (size > 1) {
            plot = new XYSeries("Acceptance");
            plot.add(0, convergenceThreshold);
            plot.add(size-1, convergenceThreshold);
            dataset.addSeries(plot);
        } else {
            plot = new XYSeries("Acceptance");
            plot.add(0, convergenceThreshold);
            plot.add(1, convergenceThreshold);
            dataset.addSeries(plot);
        }

        for (int parameter = 0; parameter < npar; parameter++) {
            for (int tindex = 0; tindex < scheduleSteps; tindex++) { 
                plot = new XYSeries(parameterNames.get(parameter)+"-"+tindex);
                for (int offset = 0; offset < size; offset++) {
                    plot.add(offset, rLog.get(offset).get(tindex).get(parameter));
                }
                dataset.addSeries(plot);
            }
        }
        
        JFreeChart chart = ChartFactory.createXYLineChart(null, null, null,
                dataset, PlotOrientation.VERTICAL, false, false, false);

        XYPlot plt = (XYPlot) chart.getPlot();
        
        plt.getDomainAxis().setVisible(false);
        plt.getDomainAxis().setAutoRange(true);
        plt.setRangeAxis(new LogarithmicAxis(""));
        plt.getRangeAxis().setAutoRange(true);
        plt.getRangeAxis().setLowerBound(0.0);
        plt.getRangeAxis().setTickLabelsVisible(true);

        plt.setDomainCrosshairVisible(false);
        plt.setRangeCrosshairVisible(false);

        Font fnt = plt.getDomainAxis().getTickLabelFont();
        Font newfnt = fnt.deriveFont(14.0f);
        plt.getDomainAxis().setTickLabelFont(newfnt);

        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true);
        
        renderer.setSeriesPaint(0, Color.GREEN);
        renderer.setSeriesStroke(0, new BasicStroke((float) 3.0, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0.0f, new float[]{9}, 0.0f));
        renderer.setSeriesShape(0, new Ellipse2D.Double(-1.0, -1.0, 1.0, 1.0));
        
        for (int series = 1; series < npar*scheduleSteps+1; series++) {
            renderer.setSeriesPaint(series, Color.RED);
            renderer.setSeriesStroke(series, new BasicStroke((float) 2.0, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            renderer.setSeriesShape(series, new Ellipse2D.Double(-2.0, -2.0, 2.0, 2.0));
        }
        plt.setRenderer(renderer);

        chart.setBorderVisible(true);
        
        chart.setAntiAlias(true);
        chart.setTextAntiAlias(true);

        return chart;
        
    }

    /**
     * Builds the prior curve of each sampled parameter once, choosing a plotting range from the
     * distribution code and its a and b values. It then calls the inherited `plotsUpdated` on
     * every call.
     */
    private void updateCharts () {
                
        if (priorPlots == null) {
            priorPlots = new ArrayList<XYSeries> (npar);
        }
        
        if (priorPlots.isEmpty()) {
            List<Prior> priors = content.getValue().getPrior();
            for (int parameter = 0; parameter < npar; parameter++) { // iterate through all the parameter values
                Prior currentPrior = priors.get(priorIndeces.get(parameter));

                XYSeries plot = null;
                
                // Fixed prior: a unit spike at a, with flat zero segments one unit to each side.
                if (currentPrior.getDistribution().intValue() == 0) {
                    plot = new XYSeries("Prior",true,true);
                    plot.add(currentPrior.getA().doubleValue()-1.0, 0.0);
                    plot.add(currentPrior.getA().doubleValue(), 0.0);
                    plot.add(currentPrior.getA().doubleValue(), 1.0);
                    plot.add(currentPrior.getA().doubleValue(), 0.0);
                    plot.add(currentPrior.getA().doubleValue()+1.0, 0.0);
                } else if (currentPrior.getDistribution().intValue() == 2) {
                    plot = new XYSeries("Prior",true,false);

                    double a = currentPrior.getA();
                    double b = currentPrior.getB();
                    
                    if (b < 0) {
                        b = -b;
                    }
                    
                    if (b == 0) {
                        b = 1;
                    }
                    
                    double var = 3.0*b;
                    
                    if ((a-var) < 0) {
                        // When the range reaches below 0, two zero-density points are added just
                        // left of the origin, so the curve visibly drops to zero at 0.
                        plot.add((-0.02) * (a<0?-a:a)-var/100, 0);
                        plot.add(-var/10000, 0);
                    }
                    
                    for (double x = (a-var<0?0:a-var); x < a+var; x+=var/100.0) {
                        double y = 1/b * Stats.gaussianPDF(0, 1, (x-a)/b);
                        
                        // Divides by the mass above 0, `1 - Phi(-a/b)`. For a = 1 and b = 2 that
                        // is `1 - Phi(-0.5)`, about 0.691, so the curve is raised by about 1.45.
                        double tmp = 1.0 - Stats.standardGaussianCDF(-a/b);
                        
                        y = y / tmp;
                        
                        plot.add(x, y);
                    }
                } else if (currentPrior.getDistribution().intValue() == 1) {
                    plot = new XYSeries("Prior",true,true);
                    double a = currentPrior.getA();
                    double b = currentPrior.getB();
                    // Reversed bounds are swapped. Equal bounds are widened by 1e-4 on each side,
                    // so the height stays finite.
                    if (a>b) {
                        double c = a;
                        a = b;
                        b = c;
                    } else if (a==b) {
                        b = a + 0.0001;
                        a -= 0.0001;
                    }
                    plot.add(a-0.1*(b-a), 0);
                    plot.add(a, 0);
                    plot.add(a, 1.0/(b-a));
                    plot.add(b, 1.0/(b-a));
                    plot.add(b, 0);
                    plot.add(b+0.1*(b-a), 0);
                } else if (currentPrior.getDistribution().intValue() == 3) {
                    plot = new XYSeries("Prior",true,true);
                    
                    double a = currentPrior.getA();
                    double b = currentPrior.getB();
                    double var;
                    plot.add(-0.02*a, 0);
                    plot.add(0,0);
                    if (b<2) {
                        var = a * 3;
                    } else {
                        var = a*b*b;
                    }
                    for (double x = 0; x < var; x+=var/100.0) {
                        double y = Stats.gammaPDF(a, b, x);
                        plot.add(x, y);
                    }
                    
                } else if (currentPrior.getDistribution().intValue() == 4) {
                    plot = new XYSeries("Prior",true,true);
                    
                    double a = currentPrior.getA();
                    double b = currentPrior.getB();

                    if (b<0) {
                        b = -b;
                    }
                    
                    if (b==0) {
                        b = 1.0;
                    }

                    double var;
                    
                    if (a>20.0) {
                        var = Math.exp(20.0) * 2;
                    } else {
                        var = Math.exp(a) * 2;
                    }
                    
                    plot.add(-0.02*var, 0);
                    plot.add(0, 0);

                    double k = (1.0 / (b * Math.sqrt(2.0*Math.PI)));
                    
                    // Starts at `var / 1000` rather than 0, because the density has `log(x)` and
                    // `1/x` in it. For a = 0 the points run from 0.002 to 2 in steps of 0.02.
                    for (double x = var/1.0e3; x < var; x+=var/100.0) {
                        double y = k/x * Math.exp(-(Math.log(x)-a)*(Math.log(x)-a)/(2.0*b*b));  
                        plot.add(x, y);
                    }
                } else if (currentPrior.getDistribution().intValue() == 5) {
                    plot = new XYSeries("Prior",true,true);
                    
                    double a = currentPrior.getA();
                    double b = currentPrior.getB();
                    
                    double var;
                    
                    var = 8.0*b/(a+1.0);
                    
                    plot.add(-0.02*var, 0);
                    plot.add(0, 0);

                    for (double x = var/1.0e3; x < var; x+=var/100.0) {
                        double y = Stats.invgammaPDF(a, b, x);
                        plot.add(x, y);
                    }
                }
                // An unknown distribution code adds `null`. The list index therefore still matches
                // the parameter index that `getVS` reads with.
                priorPlots.add(plot);
            }
        }

        this.plotsUpdated();
    }
    
    /**
     * Default settings: 3 chains, 20 temperatures, 20000 samples, thinning 1, R-hat threshold
     * 1.21, and a 25000-iteration fallback limit. The schedule is built right away from the
     * default step count.
     */
    public AMI() {
        super ("Annealing-Melting Integration");
        
        thinning=new Integer(1);
        posteriorSampleSize=new Integer(20000);
        convergenceThreshold=new Double(1.21);
        numberOfChains=new Integer(3);
        scheduleSteps=new Integer(20);
        burninlimit=new Integer(25000);
        convergence=true;
        content=null;
        refreshRate=50;
        npar=0;
        depth=0;
        sampling=false;
        ready=false;
        finish=false;
        
        inPost=false;
        
        // Same ladder formula as in `setParameter` and `internalInit`. With 20 steps, N = 19 and
        // the values run from 1 down to 0.
        schedule = new ArrayList<Double>(scheduleSteps);
        double N = (double) scheduleSteps-1;
        for (int tindex = 0; tindex < scheduleSteps; tindex++) {
            schedule.add(new Double(Math.pow((N-tindex)/N, 4)));
        }

    }
    
    /**
     * Same defaults as the no-argument constructor, under a caller-chosen display name.
     */
    public AMI(String name) {
        super (name);
        
        content=null;
        
        thinning=new Integer(1);
        posteriorSampleSize=new Integer(20000);
        convergenceThreshold=new Double(1.21);
        numberOfChains=new Integer(3);
        scheduleSteps=new Integer(20);
        burninlimit=new Integer(25000);
        convergence=true;
        refreshRate=50;
        npar=0;
        depth=0;
        ready=false;
        sampling=false;
        finish=false;
        
        inPost=false;
        
        schedule = new ArrayList<Double>(scheduleSteps);
        
        double N = (double) scheduleSteps-1;
        
        for (int tindex = 0; tindex < scheduleSteps; tindex++) {
            schedule.add(new Double(Math.pow((N-tindex)/N, 4)));
        }
                        
    }
    
    /**
     * Snapshots the run as base64 text of a zip. The entry `status` holds one character: 1 for
     * burn-in, 2 for sampling, 3 for finished, 0 otherwise. The entry `data` holds a Java
     * serialization stream that `readFromZip` reads back field by field.
     */
    public String getAllDataAsAZip () {
        try {

            this.semaphore.acquire();
            
            ByteArrayOutputStream zipout = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(zipout);

            // Only the first byte is ever written; it is the status character.
            byte[] buf = new byte[2];
            
            // Burn-in is tested before `finish` and `inPost`, so the first matching phase decides
            // the layout of the `data` entry.
            if (sampling) { 
                zip.putNextEntry(new ZipEntry("status"));
                buf[0] = '1';
                zip.write(buf, 0, 1);
                zip.closeEntry();

                zip.putNextEntry(new ZipEntry("data"));

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                ObjectOutputStream ser = new ObjectOutputStream(buffer);
                // The write order must match the read order of case 1 in `readFromZip` exactly,
                // because the stream carries no field names.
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
            } else if (finish) {
                
                zip.putNextEntry(new ZipEntry("status"));
                buf[0] = '3';
                zip.write(buf, 0, 1);
                zip.closeEntry();

                zip.putNextEntry(new ZipEntry("data"));

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                ObjectOutputStream ser = new ObjectOutputStream(buffer);
                ser.writeObject(total);
                // A finished run keeps only the counters and results. The chain state is not
                // needed to show the marginal likelihoods again.
                ser.writeObject(marginals);
                ser.writeObject(stdevs);
                ser.writeInt(nmodels);
                ser.writeInt(npar);
                ser.flush();
                buffer.flush();
                
                buffer.writeTo(zip);
                zip.closeEntry();
                
            } else if (inPost) {
                
                zip.putNextEntry(new ZipEntry("status"));
                buf[0] = '2';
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
                // The sampling phase adds the running likelihood means to the burn-in fields, so
                // integration can go on from where it stopped.
                ser.writeObject(estimates);
                ser.flush();
                buffer.flush();
                
                buffer.writeTo(zip);
                zip.closeEntry();
                
            } else {
                
                zip.putNextEntry(new ZipEntry("status"));
                buf[0] = '0';
                zip.write(buf, 0, 1);
                zip.closeEntry();
                
            }

            zip.flush();
            zipout.flush();
            
            // The zip bytes become one base64 string, so the snapshot can be stored as text.
            String encodedData = new BASE64Encoder().encode(zipout.toByteArray());
            
            this.semaphore.release();
            
            return encodedData;
            
        } catch (IOException ioe) {
            // An empty string signals that no snapshot could be made; the permit is released
            // before returning.
            this.semaphore.release();
            return "";
        } catch (InterruptedException ie) {
            this.semaphore.release();
            return "";
        } catch (Exception exc) {
            this.semaphore.release();
            return "";
        }
    }
    
    /**
     * Reads every zip entry fully into a byte array in 1 KB chunks. Entries are keyed by their
     * `ZipEntry`, so callers find them by scanning for a name.
     */
    private static Map readZipFileEntries(ZipInputStream zis) throws IOException {

        Map fileEntryMap = new HashMap();

        ZipEntry ze;
        while ((ze = zis.getNextEntry()) != null) {	
            byte data[] = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedOutputStream dest = new BufferedOutputStream(baos, 1024);
            int count;
            while ((count = zis.read(data, 0, 1024)) != -1) {
                dest.write(data, 0, count);
            }
            dest.flush();
            dest.close();
            baos.flush();
            fileEntryMap.put(ze, baos.toByteArray());
        }
        return fileEntryMap;
    }

    /**
     * Restores a snapshot made by `getAllDataAsAZip`. It sets the phase flags from the status
     * character and reads the serialized fields in the order they were written. A missing or
     * unknown status leaves every field and flag as it was.
     */
    public void readFromZip (String zipstrenc) {
        try {

            this.semaphore.acquire();

            byte[] zipstr = new BASE64Decoder().decodeBuffer(zipstrenc);
            
            ByteArrayInputStream zipin = new ByteArrayInputStream(zipstr);
            ZipInputStream zip = new ZipInputStream(zipin);
            
            byte[] status = null;
            
            Map fileEntryMap = readZipFileEntries (zip);

            byte[] dataarray = null;
            ZipEntry nextZipEntry;
            for (Iterator it = fileEntryMap.keySet().iterator(); it.hasNext(); ) {
                nextZipEntry = (ZipEntry) it.next();
                if (nextZipEntry.getName().equals("status")) {
                    status = (byte[]) fileEntryMap.get(nextZipEntry);
                } else if (nextZipEntry.getName().equals("data")) {
                    dataarray = (byte[]) fileEntryMap.get(nextZipEntry);
                }
            }

            // Status 0 only marks the task as ready and idle. The next `run` then starts from
            // scratch through `internalInit`.
            if (status != null && status[0] == '0') {
                this.sampling = false;
                this.inPost = false;
                this.finish = false;
                this.ready = true;
            } else if (status != null && status[0] == '1') {
                // Status 1 resumes burn-in. Because `sampling` is true, `run` calls `restart`, and
                // `burnIn` keeps the restored `total` and `percent`.
                this.sampling = true;
                this.inPost = false;
                this.finish = false;
                this.ready = true;
            
                ByteArrayInputStream buffer = new ByteArrayInputStream(dataarray);
                ObjectInputStream ser = new ObjectInputStream(buffer);
                total = (Integer) ser.readObject();
                acceptanceHistory = (List<List<Double>>) ser.readObject();
                window = (List<List<List<List<Double>>>>) ser.readObject();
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
            } else if (status != null && status[0] == '2') {
                // Status 2 resumes the sampling phase. `run` skips burn-in and `sample` continues
                // the restored `estimates`.
                this.sampling = false;
                this.inPost = true;
                this.finish = false;
                this.ready = true;
                
                ByteArrayInputStream buffer = new ByteArrayInputStream(dataarray);
                ObjectInputStream ser = new ObjectInputStream(buffer);
                total = (Integer) ser.readObject();
                acceptanceHistory = (List<List<Double>>) ser.readObject();
                window = (List<List<List<List<Double>>>>) ser.readObject();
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
            } else if (status != null && status[0] == '3') {
                // Status 3 restores finished results. `run` then reports completion without
                // sampling, and `getResultsView` shows the marginals.
                this.sampling = false;
                this.inPost = false;
                this.finish = true;
                this.ready = true;
                
                ByteArrayInputStream buffer = new ByteArrayInputStream(dataarray);
                ObjectInputStream ser = new ObjectInputStream(buffer);
                total = (Integer) ser.readObject();
                marginals = (List<Double>) ser.readObject();
                stdevs = (List<Double>) ser.readObject();
                nmodels = ser.readInt();
                npar = ser.readInt();
            }

            this.semaphore.release();
            
        } catch (IOException ioe) {
            this.semaphore.release();
        } catch (InterruptedException ie) {
            this.semaphore.release();
        } catch (ClassNotFoundException ioe2) {
            this.semaphore.release();
        } catch (Exception exc) {
            this.semaphore.release();
        }

    }

    /**
     * Matches the eight setting ids accepted by `getParameter`, `getParameterAsString` and
     * `setParameter`.
     */
    public int getNumberOfParameters() {
        return 8;
    }
    
    public String getType() {
        return "Parameter Inference";
    }
    
    /**
     * Parses the task XML with external entities switched off. Each prior with a distribution code
     * other than 0 becomes one sampled parameter, and its position in the full prior list is
     * recorded. Priors [fixed, uniform, gamma] give `priorIndeces` [1, 2] and `npar` 2. Any
     * exception leaves the algorithm unavailable.
     */
    public void instantiate(String taskDescription, IProject prj) {
        this.project = prj;
        try {
            ByteArrayInputStream sr = new ByteArrayInputStream(taskDescription.getBytes());
            JAXBContext jc = JAXBContext.newInstance("org.melroza.bisb.tasks");
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            
            XMLInputFactory xif = XMLInputFactory.newInstance();
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            content = (JAXBElement<Task>) unmarshaller.unmarshal(xif.createXMLStreamReader(sr));
            priors = content.getValue().getPrior();
            int index = 0, globalIndex = 0;
            
            this.parameterNames = new ArrayList<String> (1);
            this.priorIndeces = new ArrayList<Integer> (1);
            
            for (Prior param : priors) {
                if (param.getDistribution().intValue() != 0) {
                    // The display name joins href, scope and name with no separator.
                    // `getPlotParameterValues` builds its names with colons instead.
                    String name = param.getHref()+param.getScope()+param.getName();

                    parameterNames.add(name);
                    this.priorIndeces.add(globalIndex);
                    ++index;
                }
                ++globalIndex;
            }

            // `index` counts only non-fixed priors, while `globalIndex` counts every prior.
            this.npar = index;

            ready = true;
        } catch (Exception exc) {
            ready = false;
        }
    }
    
    public boolean isAvailable() {
        return ready;
    }
    
    /**
     * Returns the current value of a setting by id, boxed as stored, or `null` for an unknown id.
     */
    public Object getParameter(String id) {
        if (id.equals("org.melroza.bisb.ami.numberofchains")) {
            return numberOfChains;
        } else if (id.equals("org.melroza.bisb.ami.rhat")) {
            return convergenceThreshold;
        } else if (id.equals("org.melroza.bisb.ami.ssize")) {
            return posteriorSampleSize;
        } else if (id.equals("org.melroza.bisb.ami.thinning")) {
            return thinning;
        } else if (id.equals("org.melroza.bisb.ami.convergence")) {
            return convergence;
        } else if (id.equals("org.melroza.bisb.ami.burnin")) {
            return burninlimit;
        } else if (id.equals("org.melroza.bisb.ami.schedule")) {
            return scheduleSteps;
        } else if (id.equals("org.melroza.bisb.ami.refresh")) {
            return refreshRate;
        } else { 
            return null;
        }
    }
    
    public String getParameterAsString(String id) {
        if (id.equals("org.melroza.bisb.ami.numberofchains")) {
            return ""+numberOfChains;
        } else if (id.equals("org.melroza.bisb.ami.rhat")) {
            return ""+convergenceThreshold;
        } else if (id.equals("org.melroza.bisb.ami.ssize")) {
            return ""+posteriorSampleSize;
        } else if (id.equals("org.melroza.bisb.ami.thinning")) {
            return ""+thinning;
        } else if (id.equals("org.melroza.bisb.ami.convergence")) {
            return ""+convergence;
        } else if (id.equals("org.melroza.bisb.ami.burnin")) {
            return ""+burninlimit;
        } else if (id.equals("org.melroza.bisb.ami.schedule")) {
            return ""+scheduleSteps;
        } else if (id.equals("org.melroza.bisb.ami.refresh")) {
            return ""+refreshRate;
        } else {
            return null;
        }
    }
    
    /**
     * Parses and stores a setting by id. Text that does not parse leaves the old value in place,
     * because each parse is wrapped in a catch that ignores the exception.
     */
    public void setParameter(String id, String value) {
        if (id.equals("org.melroza.bisb.ami.numberofchains")) {
            try {
                Integer ivalue = new Integer (value);
                this.numberOfChains = ivalue;
            } catch (Exception e) {}
        } else if (id.equals("org.melroza.bisb.ami.rhat")) {
            try {
                Double dvalue = new Double (value);
                this.convergenceThreshold = dvalue;
            } catch (Exception e) {}
        } else if (id.equals("org.melroza.bisb.ami.ssize")) {
            try {
                Integer ivalue = new Integer (value);
                this.posteriorSampleSize = ivalue;
            } catch (Exception e) {}
        } else if (id.equals("org.melroza.bisb.ami.thinning")) {
            try {
                Integer ivalue = new Integer (value);
                this.thinning = ivalue;
            } catch (Exception e) {}
        } else if (id.equals("org.melroza.bisb.ami.convergence")) {
            // Any text other than "true", in any letter case, switches convergence checking off.
            this.convergence = value.equalsIgnoreCase("true");
        } else if (id.equals("org.melroza.bisb.ami.burnin")) {
            try {
                Integer ivalue = new Integer (value);
                this.burninlimit = ivalue;
            } catch (Exception e) {}
        } else if (id.equals("org.melroza.bisb.ami.schedule")) {
            try {
                Integer ivalue = new Integer (value);
                this.scheduleSteps = ivalue;
                if (this.scheduleSteps == null) {
                    this.scheduleSteps = new Integer (20);
                }
                // Step counts that are not positive become 1.
                if (this.scheduleSteps <= 0) {
                    this.scheduleSteps = 1;
                }
                // Rebuilds the ladder at once. A value of 5 gives 1, 0.316, 0.0625, 0.0039 and 0;
                // a single step is held at inverse temperature 1.
                if (this.scheduleSteps != 1) {
                    schedule = new ArrayList<Double>(scheduleSteps);
                    double N = (double) scheduleSteps-1;
                    for (int tindex = 0; tindex < scheduleSteps; tindex++) {
                        schedule.add(new Double(Math.pow((N-tindex)/N, 4)));
                    }
                } else {
                    schedule = new ArrayList<Double>(1);
                    schedule.add(new Double (1.0));
                }
            } catch (Exception e) {}
        } else if (id.equals("org.melroza.bisb.ami.refresh")) {
            try {
                Integer ivalue = new Integer (value);
                this.refreshRate = ivalue;
                // A refresh rate that is not positive falls back to 50, because the loops divide
                // by it.
                if (this.refreshRate <= 0) {
                    this.refreshRate = 50;
                }
            } catch (Exception e) {
                
            }
        }
    }
    
    /**
     * Chooses a chart by id prefix. For the parameterised charts, the parameter ids must come in
     * the fixed order checked here, with `values` parallel to them; anything else gives `null`.
     */
    public JFreeChart getPlot(String id, String[] parameters, String[] values) {
        if (id.startsWith("org.melroza.bisb.ami.plots.pdist")) {
            // `values[0]` is the parameter index and `values[1]` the temperature index, as listed
            // by `getPlotParameterValues`.
            if (parameters != null && parameters.length>1 && parameters[0].equals("org.melroza.bisb.ami.plots.pdist.index") && parameters[1].equals("org.melroza.bisb.ami.plots.pdist.temperature")) {
                return getPDist(Integer.parseInt(values[0]), Integer.parseInt(values[1]));
            } else {
                return null;
            }
        } else if (id.startsWith("org.melroza.bisb.ami.plots.priorvsposterior")) {
            if (parameters != null && parameters.length>0 && parameters[0].equals("org.melroza.bisb.ami.plots.priorvsposterior.index")) {
                return getVS(Integer.parseInt(values[0]));
            } else {
                return null;
            }
        } else if (id.startsWith("org.melroza.bisb.ami.plots.pmon")) {
            if (parameters != null && parameters.length>1 && parameters[0].equals("org.melroza.bisb.ami.plots.pmon.index") && parameters[1].equals("org.melroza.bisb.ami.plots.pmon.temperature")) {
                return getPMon(Integer.parseInt(values[0]), Integer.parseInt(values[1]));
            } else {
                return null;
            }
        } else if (id.startsWith("org.melroza.bisb.ami.plots.acceptance")) {
            return getAcceptance();
        } else if (id.equals("org.melroza.bisb.ami.plots.rhat")) {
            // Unlike the other ids, the R-hat id is matched in full rather than by prefix.
            return getRHat();
        }

        return null;
    }

    /**
     * Euclid's algorithm. `GCD(a, 0)` returns a, so a zero time leaves the other value as the
     * running divisor; for example `GCD(15, 20) = 5`.
     */
    private int GCD (int a, int b) {
        if (b==0) {
            return a;
        }
        
        return GCD(b, a%b);
    }
    
    /**
     * Fresh start: builds the model pool, turns datasets into experiments, sets the ladder, draws
     * initial states and windows from the priors, and sets identity proposal factors and starting
     * step sizes. Failures are printed and the rest of the setup in the `try` block is skipped.
     */
    private void internalInit (IProgressMonitor monitor) {

        try {
            // Proposal counts per chain and temperature, used to decide when the windows no longer
            // hold the initial prior draws.
            counter = new int[numberOfChains][scheduleSteps];
            for (int i = 0; i < numberOfChains; i++)
                for (int j = 0; j < scheduleSteps; j++)
                    counter[i][j] = 0;

            String newl = System.getProperty("line.separator");
            //build models
                        
            List<Model> models = content.getValue().getModel();
            sbmlmodlsref = new LinkedList<String> ();
            
            modelPool = new ArrayList<ArrayBlockingQueue<ODEModel>>(models.size());

            for (Model model : models) {
                String href = model.getHref();
                // Each queue holds `numberOfChains * scheduleSteps * 2` copies of one parsed
                // model.
                ArrayBlockingQueue<ODEModel> queue = new ArrayBlockingQueue<ODEModel>(numberOfChains*scheduleSteps*2);
                // `findMember` returns `null` when no file matches. The call on the next line then
                // throws, and the catch below ends the setup.
                IFile modelFile = (IFile) findMember(project,href);
                BufferedReader reader = new BufferedReader(new InputStreamReader(modelFile.getContents()));
                String modelText = "";
                // The file is read line by line with the platform line separator added back, so
                // the model text is whole again.
                for (String line = ""; (line = reader.readLine()) != null; ) {
                    modelText += line + newl;
                }
                for (int copy=0; copy<numberOfChains*scheduleSteps*2; copy++) {
                    ODEModel thisModel = new ODEModel(modelText);
                    queue.put(thisModel);
                }
                modelPool.add(queue);
                sbmlmodlsref.add(href);
            }
        
            // Each dataset file is unmarshalled, again with external entities off, and becomes one
            // or more experiments depending on its interpretation.
            List<org.melroza.bisb.tasks.Dataset> datasets = content.getValue().getDataset();

            experiments = new LinkedList<Experiment> ();
            data = new LinkedList<Dataset> ();
            this.dataref = new LinkedList<String> ();

            for (org.melroza.bisb.tasks.Dataset dataset : datasets) {
                String href = dataset.getHref();
                IFile datasetFile = (IFile) findMember(project,href);
                BufferedReader reader = new BufferedReader(new InputStreamReader(datasetFile.getContents()));
                String datasetText = "";
                for (String line = ""; (line = reader.readLine()) != null; ) {
                    datasetText += line + newl;
                }

                //parse the dataset description

                JAXBContext jc = JAXBContext.newInstance("org.melroza.bisb.dataset");
                Unmarshaller unmarshaller = jc.createUnmarshaller();

                ByteArrayInputStream sr = new ByteArrayInputStream (datasetText.getBytes());

                XMLInputFactory xif = XMLInputFactory.newInstance();
                xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
                JAXBElement<Dataset> lcontent = (JAXBElement<Dataset>) unmarshaller.unmarshal(xif.createXMLStreamReader(sr));
                Dataset dtst = lcontent.getValue();
                data.add(dtst);
                this.dataref.add(href);

                // Only datasets with columns, rows and an interpretation become experiments.
                if (dtst.getData() != null && dtst.getData().getCols() > 0 && (dtst.getData().getRow() != null && dtst.getData().getRow().size() > 0) && dtst.getInterpretation() != null) {
                    Interpretation inter = dtst.getInterpretation();

                    List<IChange> changes = inter.getChange();
                    List<IInitial> initials = inter.getInitial();
                    
                    if (changes == null) {
                        changes = new LinkedList<IChange> ();
                    }

                    if (initials == null) {
                        initials = new LinkedList<IInitial> ();
                    }
                    
                    // Columns that set initial values come first, then columns that set changes.
                    // Each row's values in this order form its condition vector.
                    List<Integer> peculiar = new LinkedList<Integer> ();
                    
                    //initial columns will be at the start
                    for (IInitial one : initials) {
                        peculiar.add(new Integer(one.getCol()));
                    }
                    
                    //change columns will be at the end
                    for (IChange one : changes) {
                        peculiar.add(new Integer(one.getCol()));
                    }

                    //need to collect unique combinations of entries for the dataset and undergo extraction
                    if (peculiar.size() > 0) {

                        // Distinct condition vectors found by linear search. Each distinct vector
                        // becomes one experiment, so rows from different conditions are never
                        // fitted as one time course.
                        List<List<Double>> collection = new LinkedList<List<Double>> ();
                        //sorting out the initial/change combinations
                        if (dtst.getData() != null && dtst.getData().getRow() != null && dtst.getData().getRow().size() > 0) {
                            for (Row row : dtst. getData().getRow()) {
                                try {
                                    // A row that lacks one of the columns throws, and the empty
                                    // catch skips that row.
                                    List<Double> vector = new ArrayList<Double> (peculiar.size());

                                    for (Integer index : peculiar) {
                                        vector.add(((Element) row.getElement().get(index)).getValue());
                                    }

                                    //then collect unique vectors using linear matching
                                    boolean found = false;

                                    for (List<Double> there : collection) {
                                        boolean all = true;
                                        for (int ii=0; ii<there.size() && all; ii++) {
                                            // Compares with `equals`, so a vector counts as a
                                            // duplicate only when every entry has the same Double
                                            // value.
                                            all = all && there.get(ii).equals(vector.get(ii));
                                        }

                                        if (all) {
                                            found = true;
                                            break;
                                        }
                                    }

                                    if (!found) {
                                        collection.add(vector);
                                    }
                                } catch (Exception exc) { }
                            }
                        }

                        List<Integer> times = new LinkedList<Integer>();
                        
                        if (inter.getTime().size() > 0) {
                            for (ITime time : inter.getTime()) {
                                times.add(new Integer(time.getCol()));
                            }
                        }
                        
                        List<Integer> readouts = new LinkedList<Integer> ();
                        List<String> ronames = new LinkedList<String> ();
                         for (IReadout readout : inter.getReadout()) {
                            readouts.add(readout.getCol());
                            ronames.add(readout.getExpression());
                        }

                         // One experiment per distinct condition vector. Time-course datasets get
                         // a time grid; datasets without a time column are read at time 0.
                         for (List<Double> xvector : collection) {
                             
                             if (times.size() > 0) {
                                 //parse all time vectors and get the largest time we need
                                List<Double> vector = new LinkedList<Double>();

                                List<Row> rows = dtst.getData().getRow();

                                // Change times join the time values, so the derived grid also
                                // contains the moments when the changes apply.
                                for (IChange change : dtst.getInterpretation().getChange()) {
                                    vector.add(change.getTime());
                                }

                                for (Row row : rows) {
                                    boolean included = true;

                                    try {
                                        for (int i=0; i< peculiar.size() && included; i++) {
                                            // A row belongs to this experiment when its condition
                                            // columns match the vector, compared entry by entry.
                                            included = (included && ((Element) row.getElement().get(peculiar.get(i))).getValue() == xvector.get(i));
                                        }

                                        if (included) {
                                            for (Integer index : times) {
                                                vector.add(((Element) row.getElement().get(index)).getValue());
                                            }
                                        }
                                    } catch (Exception exc) { }

                                }


                                // Derives the output grid. The times are scaled by the smallest
                                // power of ten that makes them whole, then the GCD of the scaled
                                // times is taken. Times 0, 0.5, 1.5 and 2 scale by 10 to 0, 5, 15
                                // and 20, with GCD 5, so `steps` is 4 and the grid runs in steps
                                // of 0.5 up to 2.
                                if (vector.size() > 0) {
                                    Collections.sort(vector);
                                    Double maxtime = vector.get(vector.size()-1);

                                    //now we need to establish how many numbers after the dot will the numbers be
                                    int multiplier = 1;

                                    boolean rounded = true;
                                    for (int offset = 0; offset < vector.size() && rounded; offset++) {
                                        rounded = rounded && Math.floor(vector.get(offset)*multiplier)==vector.get(offset)*multiplier;
                                    }

                                    // Multiplies by 10 until every time times the multiplier
                                    // equals its floor.
                                    while (!rounded) {
                                        multiplier*=10;

                                        rounded = true;
                                        for (int offset = 0; offset < vector.size() && rounded; offset++) {
                                            rounded = rounded && Math.floor(vector.get(offset)*multiplier)==vector.get(offset)*multiplier;
                                        }
                                    }

                                    List<Integer> scaledTimes = new ArrayList<Integer>(vector.size());

                                    for (Double d : vector) {
                                        scaledTimes.add(new Integer((int)Math.floor(d*multiplier)));
                                    }
                                    //now we need to find the greatest common divisor for all of these numbers

                                    if (scaledTimes != null && scaledTimes.size() > 0) {
                                        int gcd = scaledTimes.get(0);

                                        for (int i=1; i<scaledTimes.size(); i++) {
                                            gcd = GCD(gcd, scaledTimes.get(i));
                                        }

                                        // The largest scaled time divided by the GCD, so every
                                        // listed time is a whole number of grid steps from 0.
                                        int steps = scaledTimes.get(scaledTimes.size()-1)/gcd;

                                        Experiment experiment = new Experiment();
                                        experiment.setMaxtime(maxtime);
                                        experiment.setSteps(steps);
                                        experiment.setDataset(dtst);
                                        // Keeps the condition vector on the experiment.
                                        // `printExperiments` prints it.
                                        experiment.setScanvector(xvector);

                                        // Initial and change conditions from both the
                                        // interpretation and the dataset's own condition block are
                                        // attached.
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
                                                for (int i=0; i< peculiar.size() && included; i++) {
                                                    included = (included && ((Element) row.getElement().get(peculiar.get(i))).getValue() == xvector.get(i));
                                                }

                                                if (included) {
                                                    for (int aa=0; aa<readouts.size(); aa++) {
                                                        for (int bb=0; bb<times.size(); bb++) {
                                                            // Each readout column is paired with each time
                                                            // column of the row, so a row with two time columns
                                                            // adds two readouts per readout column.
                                                            experiment.addReadout(((Element) row.getElement().get(times.get(bb))).getValue(), ronames.get(aa), ((Element) row.getElement().get(readouts.get(aa))).getValue());
                                                        }
                                                    }
                                                }
                                            } catch (Exception exc) { }

                                        }

                                        experiment.setHref(href);
                                        experiments.add(experiment);
                                    }
                                }
                             } else if (dtst.getData().getCols() > 0 && dtst.getData().getRow().size() > 0) {
                                     // Condition vectors without a time column give a static
                                     // experiment: max time 0, no steps, readouts at time 0.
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
                                            for (int i=0; i< peculiar.size() && included; i++) {
                                                included = (included && ((Element) row.getElement().get(peculiar.get(i))).getValue() == xvector.get(i));
                                            }

                                            if (included) {
                                                for (int aa=0; aa<readouts.size(); aa++) {
                                                    experiment.addReadout(0.0, ronames.get(aa), ((Element) row.getElement().get(readouts.get(aa))).getValue());
                                                }
                                            }
                                        } catch (Exception exc) { }
                                    }

                                    experiment.setHref(href);
                                    experiments.add(experiment);
                            }
                         }
                    } else if (inter.getTime().size() > 0) {
                        // No condition columns but a time column: all rows form one time course,
                        // and its grid is derived as above without change times.
                        List<Integer> times = new LinkedList<Integer>();
                        List<Integer> readouts = new LinkedList<Integer> ();
                        List<String> ronames = new LinkedList<String> ();

                        for (ITime time : inter.getTime()) {
                            times.add(new Integer(time.getCol()));
                        }

                        for (IReadout readout : inter.getReadout()) {
                            readouts.add(readout.getCol());
                            ronames.add(readout.getExpression());
                        }

                        //parse all time vectors and get the largest time we need
                        List<Double> vector = new LinkedList<Double>();
                        // Collects every time value of every row, to find the grid for the whole
                        // dataset.
                        List<Row> rows = dtst.getData().getRow();
                        for (Row row : rows) {
                             for (Integer index : times) {
                                vector.add(((Element) row.getElement().get(index)).getValue());
                            }
                        }

                        if (vector.size() > 0) {
                            Collections.sort(vector);
                            Double maxtime = vector.get(vector.size()-1);

                            //now we need to establish how many numbers after the dot will the numbers be
                            int multiplier = 1;

                            boolean rounded = true;
                            for (int offset = 0; offset < vector.size() && rounded; offset++) {
                                rounded = rounded && Math.floor(vector.get(offset)*multiplier)==vector.get(offset)*multiplier;
                            }

                            while (!rounded) {
                                multiplier*=10;

                                rounded = true;
                                for (int offset = 0; offset < vector.size() && rounded; offset++) {
                                    rounded = rounded && Math.floor(vector.get(offset)*multiplier)==vector.get(offset)*multiplier;
                                }
                            }

                            List<Integer> scaledTimes = new ArrayList<Integer>(vector.size());
                            for (Double d : vector) {
                                scaledTimes.add(new Integer((int)Math.floor(d*multiplier)));
                            }
                            //now we need to find the greatest common divisor for all of these numbers

                            if (scaledTimes != null && scaledTimes.size() > 0) {
                                int gcd = scaledTimes.get(0);

                                for (int i=1; i<scaledTimes.size(); i++) {
                                    gcd = GCD(gcd, scaledTimes.get(i));
                                }

                                // Same grid rule as for scanned datasets; see the example above.
                                int steps = scaledTimes.get(scaledTimes.size()-1)/gcd;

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
                                
                                // No condition columns are tested here, so every row adds
                                // readouts.
                                for (Row row : rows) {
                                    for (int aa=0; aa<readouts.size(); aa++) {
                                        for (int bb=0; bb<times.size(); bb++) {
                                            experiment.addReadout(((Element) row.getElement().get(times.get(bb))).getValue(), ronames.get(aa), ((Element) row.getElement().get(readouts.get(aa))).getValue());
                                        }
                                    }
                                }

                                experiment.setHref(href);
                                experiments.add(experiment);
                            }
                        }
                    } else if (dtst.getData().getCols() > 0 && dtst.getData().getRow().size() > 0) {
                        //at this point need to create an experiment programmatically
                         Experiment experiment = new Experiment();
                         // No condition columns and no time column: a single static experiment
                         // with all rows read at time 0.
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

                         // Reads readout columns straight from the interpretation for each row.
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

            //set-up temperature schedule 
            if (scheduleSteps == null) {
                // Normalises `scheduleSteps` and rebuilds the ladder with the same rule as
                // `setParameter`.
                scheduleSteps = new Integer (20);
            }
            if (scheduleSteps <= 0) {
                scheduleSteps = 1;
            }
            if (scheduleSteps != 1) {
                schedule = new ArrayList<Double>(scheduleSteps);
                double N = (double) scheduleSteps-1;
                for (int tindex = 0; tindex < scheduleSteps; tindex++) {
                    schedule.add(new Double(Math.pow((N-tindex)/N, 4)));
                }
            } else {
                schedule = new ArrayList<Double>(1);
                schedule.add(new Double (1.0));
            }
            
            // Taken from the task's model list, so it matches `modelPool` and `sbmlmodlsref` in
            // length.
            nmodels = content.getValue().getModel().size();
            
            // Every model, chain and temperature starts at negative infinity. In the first
            // acceptance ratio, `-topLikelihood * beta` is then +∞ for beta > 0, so the first
            // proposal with a finite likelihood at each of those levels is accepted.
            topLikelihood = new ArrayList <List <List <Double>>> (nmodels);

            for (int imodel = 0; imodel < nmodels; imodel++) {
                List <List <Double>> ltopLikelihood = new ArrayList<List <Double>> (numberOfChains);

                for (int chain = 0; chain < numberOfChains; chain++) {

                    List<Double> line = new ArrayList<Double> (scheduleSteps);

                    for (int tindex = 0; tindex < scheduleSteps; tindex++) {
                        line.add(new Double (Double.NEGATIVE_INFINITY));
                    }

                    ltopLikelihood.add(line);
                }
                topLikelihood.add(ltopLikelihood);
            }

            topPrior = new ArrayList<List <Double>> (numberOfChains);
            topValues = new ArrayList<List<List<Double>>> (nmodels);
        
        
            priors = this.content.getValue().getPrior();

            // Each chain/temperature pair starts from its own independent draw from the priors, so
            // the chains begin spread across the prior.
            for (int chain = 0; chain < numberOfChains; chain++) {
                List <List <Double>> ctop = new ArrayList<List <Double>> (scheduleSteps);

                for (int tindex = 0; tindex < scheduleSteps; tindex++) {
                    List<Double> localTop = new ArrayList<Double> (npar);

                    for (int j = 0; j < npar; j++) {
                        Prior currentPrior = ((Prior) priors.get(priorIndeces.get(j)));

                        Double sample = Stats.samplePrior(currentPrior.getDistribution().intValue(), currentPrior.getA(), currentPrior.getB());

                        localTop.add(sample);
                    }
                    ctop.add(localTop);
                }

                topValues.add(ctop);
            }

            for (int imodel = 0; imodel < nmodels; imodel++) {
                List <List <Double>> ltopLikelihood = new ArrayList<List <Double>> (numberOfChains);
                // `logLikelihood` is asked for the likelihoods of the starting states, model by
                // model, and its lists are appended to `topLikelihood`.
                ltopLikelihood = logLikelihood (topValues, monitor, imodel);
                topLikelihood.add(ltopLikelihood);
            }

            // Log prior densities of the starting states, per chain and temperature.
            topPrior = logPrior (topValues);
            
            //sampling window collection (and variance estimate window)
            this.window = new ArrayList<List <List <List <Double>>>> (numberOfChains);
            // With the defaults, `20000 / (2 * 3)` gives a depth of 3333.
            this.depth = posteriorSampleSize / (2 * numberOfChains);
            
            if (depth < 1000) {
                depth = 1000;
            }
            
            // The windows start full of prior draws, so charts and R-hat have data at once.
            // `letthegamebegin` waits until every level has made more than `depth` proposals,
            // which pushes these draws out.
            for (int chain = 0; chain < numberOfChains; chain++) {
                List <List <List<Double>>> chainWindow = new ArrayList<List <List <Double>>> (scheduleSteps);

                for (int tindex = 0; tindex < scheduleSteps; tindex++) {

                    List <List<Double>> localWindow = new ArrayList<List <Double>> (depth);

                    for (int offset = 0; offset < depth; offset++) {
                        List<Double> state = new ArrayList<Double> (npar);

                        for (int parameter = 0; parameter < npar; parameter++) {
                            Prior currentPrior = ((Prior) priors.get(priorIndeces.get(parameter)));

                            Double sample = Stats.samplePrior(currentPrior.getDistribution().intValue(), currentPrior.getA(), currentPrior.getB());

                            state.add(sample);
                        }
                        localWindow.add(state);
                    }

                    chainWindow.add(localWindow);
                }

                window.add(chainWindow);
            }

            //implement a simple logger for acceptance rates
            acceptanceHistory = new ArrayList<List<Double>> (numberOfChains);
            // An empty history per chain. Entries arrive at each step-size revision.
            for (int chain = 0; chain < numberOfChains; chain++) {
                acceptanceHistory.add(new ArrayList <Double>(10));
            }

            rLog = new ArrayList <List<List<Double>>> (2);

            factors = new ArrayList<List<Matrix>> (numberOfChains);

            for (int chain = 0; chain < numberOfChains; chain++) {
                List<Matrix> factor = new ArrayList<Matrix> (scheduleSteps);
                
                for (int temp = 0; temp < scheduleSteps; temp++) {
                    // With the identity factor, the first proposals move each log-parameter
                    // independently with standard deviation `stepSize`.
                    Matrix A = new Matrix (npar, npar);
                    
                    for (int i = 0; i< npar; i++) {
                        A.set(i, i, 1.0);
                    }
                    
                    factor.add(A); //identity matrix factor (to be used at the start)
                }
                factors.add(factor);
            }
            
            stepSize = new ArrayList<List<Double>> (numberOfChains);
            
            for (int i = 0; i < numberOfChains; i++) {
                List <Double> step = new ArrayList<Double> (scheduleSteps);
                
                for (int j = 0; j < scheduleSteps; j++) {
                    // Starting step `0.8 / sqrt(npar)` on the log scale. Four parameters start at
                    // 0.4.
                    step.add(0.8/Math.sqrt(npar));
                }
                
                stepSize.add(step);
            }
            
        } catch (Exception e) {
            // A setup failure is only printed, and the counters below are still built, so the
            // later phases find those lists.
            e.printStackTrace(System.err);
        }
        
        //acceptance ratio builder
        local = new ArrayList <List <Integer>> (numberOfChains);
        // Built outside the `try` block, so these counters exist even when the setup above failed.
        localAccepted = new ArrayList <List <Integer>> (numberOfChains);
        
        for (int i = 0; i < numberOfChains; i++) {

            List<Integer> l = new ArrayList<Integer> (scheduleSteps);
            List<Integer> la = new ArrayList<Integer> (scheduleSteps);
            for (int j = 0; j < scheduleSteps; j++) {
                l.add(new Integer(1));
                la.add(new Integer(1));
            }

            local.add(l);
            localAccepted.add(la);
        }

        // Builds the prior curves now that `npar` and the priors are known.
        updateCharts();
            
    }
    
    /**
     * Prepares a resumed run after `readFromZip`. It rebuilds the model pool, experiments, ladder,
     * priors, depth and model count, and keeps the restored chain state, windows, factors and step
     * sizes.
     */
    private void restart (IProgressMonitor monitor) {

        try {
            String newl = System.getProperty("line.separator");
            //build models
                        
            List<Model> models = content.getValue().getModel();
            sbmlmodlsref = new LinkedList<String> ();
            
            modelPool = new ArrayList<ArrayBlockingQueue<ODEModel>>(models.size());

            for (Model model : models) {
                String href = model.getHref();
                // A resumed run fills each queue with `numberOfChains` copies, added with `add`
                // rather than `put`.
                ArrayBlockingQueue<ODEModel> queue = new ArrayBlockingQueue<ODEModel>(numberOfChains);
                IFile modelFile = (IFile) findMember(project,href);
                BufferedReader reader = new BufferedReader(new InputStreamReader(modelFile.getContents()));
                String modelText = "";
                for (String line = ""; (line = reader.readLine()) != null; ) {
                    modelText += line + newl;
                }
                for (int copy=0; copy<numberOfChains; copy++) {
                    ODEModel thisModel = new ODEModel(modelText);
                    queue.add(thisModel);
                }
                modelPool.add(queue);
                sbmlmodlsref.add(href);
            }
        
            // Datasets are turned into experiments by the same rules as in `internalInit`, so a
            // resumed run scores against the same readouts.
            List<org.melroza.bisb.tasks.Dataset> datasets = content.getValue().getDataset();

            experiments = new LinkedList<Experiment> ();
            data = new LinkedList<Dataset> ();
            this.dataref = new LinkedList<String> ();

            for (org.melroza.bisb.tasks.Dataset dataset : datasets) {
                String href = dataset.getHref();
                IFile datasetFile = (IFile) findMember(project,href);
                BufferedReader reader = new BufferedReader(new InputStreamReader(datasetFile.getContents()));
                String datasetText = "";
                for (String line = ""; (line = reader.readLine()) != null; ) {
                    datasetText += line + newl;
                }

                //parse the dataset description

                JAXBContext jc = JAXBContext.newInstance("org.melroza.bisb.dataset");
                Unmarshaller unmarshaller = jc.createUnmarshaller();

                ByteArrayInputStream sr = new ByteArrayInputStream (datasetText.getBytes());

                XMLInputFactory xif = XMLInputFactory.newInstance();
                xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
                JAXBElement<Dataset> lcontent = (JAXBElement<Dataset>) unmarshaller.unmarshal(xif.createXMLStreamReader(sr));
                Dataset dtst = lcontent.getValue();
                data.add(dtst);
                this.dataref.add(href);

                if (dtst.getData() != null && dtst.getData().getCols() > 0 && (dtst.getData().getRow() != null && dtst.getData().getRow().size() > 0) && dtst.getInterpretation() != null) {
                    Interpretation inter = dtst.getInterpretation();

                    List<IChange> changes = inter.getChange();
                    List<IInitial> initials = inter.getInitial();
                    
                    if (changes == null) {
                        changes = new LinkedList<IChange> ();
                    }

                    if (initials == null) {
                        initials = new LinkedList<IInitial> ();
                    }
                    
                    List<Integer> peculiar = new LinkedList<Integer> ();
                    
                    //initial columns will be at the start
                    for (IInitial one : initials) {
                        peculiar.add(new Integer(one.getCol()));
                    }
                    
                    //change columns will be at the end
                    for (IChange one : changes) {
                        peculiar.add(new Integer(one.getCol()));
                    }

                    //need to collect unique combinations of entries for the dataset and undergo extraction
                    if (peculiar.size() > 0) {

                        List<List<Double>> collection = new LinkedList<List<Double>> ();
                        //sorting out the initial/change combinations
                        if (dtst.getData() != null && dtst.getData().getRow() != null && dtst.getData().getRow().size() > 0) {
                            for (Row row : dtst. getData().getRow()) {
                                try {
                                    List<Double> vector = new ArrayList<Double> (peculiar.size());

                                    for (Integer index : peculiar) {
                                        vector.add(((Element) row.getElement().get(index)).getValue());
                                    }

                                    //then collect unique vectors using linear matching
                                    boolean found = false;

                                    for (List<Double> there : collection) {
                                        boolean all = true;
                                        for (int ii=0; ii<there.size() && all; ii++) {
                                            all = all && there.get(ii).equals(vector.get(ii));
                                        }

                                        if (all) {
                                            found = true;
                                            break;
                                        }
                                    }

                                    if (!found) {
                                        collection.add(vector);
                                    }
                                } catch (Exception exc) { }
                            }
                        }

                        List<Integer> times = new LinkedList<Integer>();
                        
                        if (inter.getTime().size() > 0) {
                            for (ITime time : inter.getTime()) {
                                times.add(new Integer(time.getCol()));
                            }
                        }
                        
                        List<Integer> readouts = new LinkedList<Integer> ();
                        List<String> ronames = new LinkedList<String> ();
                         for (IReadout readout : inter.getReadout()) {
                            readouts.add(readout.getCol());
                            ronames.add(readout.getExpression());
                        }

                         for (List<Double> xvector : collection) {
                             
                             if (times.size() > 0) {
                                 //parse all time vectors and get the largest time we need
                                List<Double> vector = new LinkedList<Double>();

                                List<Row> rows = dtst.getData().getRow();

                                for (IChange change : dtst.getInterpretation().getChange()) {
                                    vector.add(change.getTime());
                                }

                                for (Row row : rows) {
                                    boolean included = true;

                                    try {
                                        for (int i=0; i< peculiar.size() && included; i++) {
                                            included = (included && ((Element) row.getElement().get(peculiar.get(i))).getValue() == xvector.get(i));
                                        }

                                        if (included) {
                                            for (Integer index : times) {
                                                vector.add(((Element) row.getElement().get(index)).getValue());
                                            }
                                        }
                                    } catch (Exception exc) { }

                                }


                                if (vector.size() > 0) {
                                    Collections.sort(vector);
                                    Double maxtime = vector.get(vector.size()-1);

                                    //now we need to establish how many numbers after the dot will the numbers be
                                    int multiplier = 1;

                                    boolean rounded = true;
                                    for (int offset = 0; offset < vector.size() && rounded; offset++) {
                                        rounded = rounded && Math.floor(vector.get(offset)*multiplier)==vector.get(offset)*multiplier;
                                    }

                                    while (!rounded) {
                                        multiplier*=10;

                                        rounded = true;
                                        for (int offset = 0; offset < vector.size() && rounded; offset++) {
                                            rounded = rounded && Math.floor(vector.get(offset)*multiplier)==vector.get(offset)*multiplier;
                                        }
                                    }

                                    List<Integer> scaledTimes = new ArrayList<Integer>(vector.size());

                                    for (Double d : vector) {
                                        scaledTimes.add(new Integer((int)Math.floor(d*multiplier)));
                                    }
                                    //now we need to find the greatest common divisor for all of these numbers

                                    if (scaledTimes != null && scaledTimes.size() > 0) {
                                        int gcd = scaledTimes.get(0);

                                        for (int i=1; i<scaledTimes.size(); i++) {
                                            gcd = GCD(gcd, scaledTimes.get(i));
                                        }

                                        int steps = scaledTimes.get(scaledTimes.size()-1)/gcd;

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
                                                for (int i=0; i< peculiar.size() && included; i++) {
                                                    included = (included && ((Element) row.getElement().get(peculiar.get(i))).getValue() == xvector.get(i));
                                                }

                                                if (included) {
                                                    for (int aa=0; aa<readouts.size(); aa++) {
                                                        for (int bb=0; bb<times.size(); bb++) {
                                                            experiment.addReadout(((Element) row.getElement().get(times.get(bb))).getValue(), ronames.get(aa), ((Element) row.getElement().get(readouts.get(aa))).getValue());
                                                        }
                                                    }
                                                }
                                            } catch (Exception exc) { }

                                        }

                                        experiment.setHref(href);
                                        experiments.add(experiment);
                                    }
                                }
                             } else if (dtst.getData().getCols() > 0 && dtst.getData().getRow().size() > 0) {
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
                                            for (int i=0; i< peculiar.size() && included; i++) {
                                                included = (included && ((Element) row.getElement().get(peculiar.get(i))).getValue() == xvector.get(i));
                                            }

                                            if (included) {
                                                for (int aa=0; aa<readouts.size(); aa++) {
                                                    experiment.addReadout(0.0, ronames.get(aa), ((Element) row.getElement().get(readouts.get(aa))).getValue());
                                                }
                                            }
                                        } catch (Exception exc) { }
                                    }

                                    experiment.setHref(href);
                                    experiments.add(experiment);
                            }
                         }
                    } else if (inter.getTime().size() > 0) {
                        List<Integer> times = new LinkedList<Integer>();
                        List<Integer> readouts = new LinkedList<Integer> ();
                        List<String> ronames = new LinkedList<String> ();

                        for (ITime time : inter.getTime()) {
                            times.add(new Integer(time.getCol()));
                        }

                        for (IReadout readout : inter.getReadout()) {
                            readouts.add(readout.getCol());
                            ronames.add(readout.getExpression());
                        }

                        //parse all time vectors and get the largest time we need
                        List<Double> vector = new LinkedList<Double>();
                        List<Row> rows = dtst.getData().getRow();
                        for (Row row : rows) {
                             for (Integer index : times) {
                                vector.add(((Element) row.getElement().get(index)).getValue());
                            }
                        }

                        if (vector.size() > 0) {
                            Collections.sort(vector);
                            Double maxtime = vector.get(vector.size()-1);

                            //now we need to establish how many numbers after the dot will the numbers be
                            int multiplier = 1;

                            boolean rounded = true;
                            for (int offset = 0; offset < vector.size() && rounded; offset++) {
                                rounded = rounded && Math.floor(vector.get(offset)*multiplier)==vector.get(offset)*multiplier;
                            }

                            while (!rounded) {
                                multiplier*=10;

                                rounded = true;
                                for (int offset = 0; offset < vector.size() && rounded; offset++) {
                                    rounded = rounded && Math.floor(vector.get(offset)*multiplier)==vector.get(offset)*multiplier;
                                }
                            }

                            List<Integer> scaledTimes = new ArrayList<Integer>(vector.size());
                            for (Double d : vector) {
                                scaledTimes.add(new Integer((int)Math.floor(d*multiplier)));
                            }
                            //now we need to find the greatest common divisor for all of these numbers

                            if (scaledTimes != null && scaledTimes.size() > 0) {
                                int gcd = scaledTimes.get(0);

                                for (int i=1; i<scaledTimes.size(); i++) {
                                    gcd = GCD(gcd, scaledTimes.get(i));
                                }

                                int steps = scaledTimes.get(scaledTimes.size()-1)/gcd;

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
                                    for (int aa=0; aa<readouts.size(); aa++) {
                                        for (int bb=0; bb<times.size(); bb++) {
                                            experiment.addReadout(((Element) row.getElement().get(times.get(bb))).getValue(), ronames.get(aa), ((Element) row.getElement().get(readouts.get(aa))).getValue());
                                        }
                                    }
                                }

                                experiment.setHref(href);
                                experiments.add(experiment);
                            }
                        }
                    } else if (dtst.getData().getCols() > 0 && dtst.getData().getRow().size() > 0) {
                        //at this point need to create an experiment programmatically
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

            //set-up temperature schedule 
            if (scheduleSteps == null) {
                scheduleSteps = new Integer (20);
            }
            if (scheduleSteps <= 0) {
                scheduleSteps = 1;
            }
            // Same ladder rule as in `internalInit`. The ladder is not saved in snapshots, so it
            // must be rebuilt here from `scheduleSteps`.
            if (scheduleSteps != 1) {
                schedule = new ArrayList<Double>(scheduleSteps);
                double N = (double) scheduleSteps-1;
                for (int tindex = 0; tindex < scheduleSteps; tindex++) {
                    schedule.add(new Double(Math.pow((N-tindex)/N, 4)));
                }
            } else {
                schedule = new ArrayList<Double>(1);
                schedule.add(new Double (1.0));
            }
                        
            // The depth formula must give the size the restored windows were built with, or the
            // window loops would index past their ends.
            priors = this.content.getValue().getPrior();
            depth = posteriorSampleSize / (2 * numberOfChains);
            nmodels = content.getValue().getModel().size();
            
            if (depth < 1000) {
                depth = 1000;
            }

        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
        
        updateCharts();
    }
    
    /**
     * Builds a proposal for every chain. In each chain, exactly one randomly chosen temperature
     * gets a log-scale random-walk step; every other temperature keeps a copy of its current
     * state.
     */
    private List<List<List<Double>>> proposal () {
        List<List<List<Double>>> val = new ArrayList<List<List<Double>>> (numberOfChains);

        for (int chain = 0; chain < numberOfChains; chain++) {
            List<List<Double>> element = new ArrayList<List<Double>> (scheduleSteps);

            // A uniform index in `0..scheduleSteps-1`.
            int special = (int) Math.floor(Math.random()*scheduleSteps);

            for (int tindex = 0; tindex < scheduleSteps; tindex++) {
                List<Double> vector = new ArrayList<Double> (npar);
                
                //only one temperature level per chain is perturbed

                if (tindex == special) {

                    if (npar > 1) { //correlated proposal through the Cholesky factor
                        // A column of independent normal draws with standard deviation `stepSize`.
                        // Multiplying by L gives steps with covariance `stepSize^2 * L * L^T`.
                        double[][] g = new double[npar][1];
                        
                        for (int parameter = 0; parameter < npar; parameter++)
                            g[parameter][0] = Stats.sampleGaussian(0, stepSize.get(chain).get(tindex));
                    
                        Matrix L = factors.get(chain).get(tindex);
                        Matrix x = new Matrix(g);
                        Matrix v = L.times(x);

                        for (int parameter = 0; parameter < npar; parameter++) {
                            // The step is added to the log of the value and exponentiated back, so
                            // the proposal stays positive and moves in proportion to the value's
                            // size.
                            vector.add(Math.exp(Math.log(topValues.get(chain).get(tindex).get(parameter)) + v.get(parameter, 0)));
                        }
                    } else { //scalar Gaussian proposal on the log scale
                        // A single parameter skips the matrix and draws its log step directly.
                        for (int parameter = 0; parameter < npar; parameter++)
                            vector.add(Math.exp(Math.log(topValues.get(chain).get(tindex).get(parameter)) + Stats.sampleGaussian(0, stepSize.get(chain).get(tindex))));
                    }
                    
                    //count proposals (capped slightly above the window depth)
                    if (counter[chain][tindex] < 1.1*depth) {
                        // The cap of `1.1 * depth` still passes the `> depth` test of the
                        // convergence gate, and it keeps the counter from growing without bound.
                        ++counter[chain][tindex];
                    }
                } else {
                    
                    for (int parameter = 0; parameter < npar; parameter++) {
                        vector.add(topValues.get(chain).get(tindex).get(parameter));
                    }

                }

                // Overflowed or NaN values are replaced by 1.0 and negative ones by their absolute
                // value. The next step takes logs of these values.
                for (int par = 0; par < npar; par++) {
                    if (vector.get(par).isInfinite()) {
                        vector.set(par, 1.0);
                    }
                    if (vector.get(par).isNaN()) {
                        vector.set(par, 1.0);
                    }
                    if (vector.get(par)<0) {
                        vector.set(par, -vector.get(par));
                    }
                }

                element.add(vector);
            }

            val.add(element);
        }

        return val;
    }
    
    /**
     * Builds a swap proposal for every chain. Two temperatures of the chain exchange their states
     * and every other level is copied unchanged.
     */
    private List<List<List<Double>>> exchange () {
        List<List<List<Double>>> val = new ArrayList<List<List<Double>>> (numberOfChains);

        for (int chain = 0; chain < numberOfChains; chain++) {
            List<List<Double>> element = new ArrayList<List<Double>> (scheduleSteps);

            //choose the pair of temperatures to swap
            double random = Math.random();
            
            int I, J;
            
            // 90% of the time a random level is paired with a neighbour: left or right in the
            // middle of the ladder, the only neighbour at either end.
            if (random < 0.9) {
                random = Math.random();

                I = (int) Math.floor(random*scheduleSteps);
                if (I==scheduleSteps) 
                    I = scheduleSteps-1;
                
                J=0;

                if (I>0 && I<scheduleSteps-1) { //position in the middle
                    double chance = Math.random();

                    if (chance < 0.5) { //go left
                        J = I-1;
                    } else { //go right
                        J = I+1;
                    }
                } else if (I==0) { //position at the edge (left)
                    if (scheduleSteps>1) { //two or bigger (assume others)
                        J=1;
                    } else { //one (assume others)
                        J=0;
                    }
                } else if (I==(scheduleSteps-1)) { //position at the edge (right)
                    J=I-1;
                }
            } else {
                // The other 10% pair any two distinct levels when there are more than three. With
                // three or fewer, the ends of the ladder are swapped.
                if (scheduleSteps > 3) {
                
                    do {
                        random = Math.random();

                        I = (int) Math.floor(random*scheduleSteps);
                        if (I==scheduleSteps)
                            I = scheduleSteps-1;

                        random = Math.random();

                        J = (int) Math.floor(random*scheduleSteps);
                        if (J==scheduleSteps)
                            J = scheduleSteps-1;
                        
                    } while (I==J);
                } else { //automatic swap
                    I = 0;
                    J = scheduleSteps-1;
                }

            }

            for (int tindex = 0; tindex < scheduleSteps; tindex++) {
                if (tindex == I) { //set the swap
                    List<Double> vector = new ArrayList<Double> (npar);

                    for (int parameter = 0; parameter < npar; parameter++) {
                        vector.add(topValues.get(chain).get(J).get(parameter));
                    }

                    element.add(vector);        
                } else if (tindex == J && I!=J) { //set the swap
                    List<Double> vector = new ArrayList<Double> (npar);

                    for (int parameter = 0; parameter < npar; parameter++) {
                        vector.add(topValues.get(chain).get(I).get(parameter));
                    }

                    element.add(vector);   
                } else { //set the copy
                    // Levels outside the swap get new lists with the same values, so later edits
                    // to the proposal do not touch `topValues`.
                    List<Double> vector = new ArrayList<Double> (npar);

                    for (int parameter = 0; parameter < npar; parameter++) {
                        vector.add(topValues.get(chain).get(tindex).get(parameter));
                    }

                    element.add(vector);
                }
            }

            val.add(element);
        }

        return val;
    }
    
    /**
     * Walks the project and its folders depth-first and returns the first file whose
     * project-relative portable path equals `path` exactly. If no file matches, or an exception is
     * thrown, the result is `null`.
     */
    private IFile findMember (IResource res, String path) {
        try {
            if (res instanceof IFile) {
                IFile file = (IFile) res;
                if (file.getProjectRelativePath().toPortableString().equals(path)) {
                    return file;
                } else {
                    return null;
                }
            } else if (res instanceof IProject) {
                IProject prj = (IProject) res;
                for (IResource newres : prj.members()) {
                    IFile tmp = findMember(newres,path);
                    if (tmp != null) {
                        return tmp;
                    }
                }
                return null;
            } else if (res instanceof IFolder) {
                IFolder folder = (IFolder) res;
                for (IResource newres : folder.members()) {
                    IFile tmp = findMember(newres,path);
                    if (tmp != null) {
                        return tmp;
                    }
                }
                return null;
            } else {
                return null;
            }
        } catch (Exception exc) {
            return null;
        }
    }

    /**
     * Sums the log prior densities of each state's parameters, per chain and temperature. Only the
     * densities are summed here; the log-scale change of variables is added in the acceptance
     * ratio.
     */
    private List<List<Double>> logPrior (List<List<List<Double>>> parameters) {

        List<List<Double>> results = new ArrayList<List<Double>> (numberOfChains);

        for (int chain = 0; chain < numberOfChains; chain++) {
            List<Double> thisresult = new ArrayList<Double> (scheduleSteps);
            
            for (int tindex = 0; tindex < scheduleSteps; tindex++) {
                Double result = 0.0;

                for (int i =0; i < npar; i++) {
                    Prior currentPrior = ((Prior) this.priors.get(priorIndeces.get(i)));
                    
                    // Uniform prior: inside the open interval (a, b) it adds `log(1 / (b - a))`.
                    // Outside, the whole state gets negative infinity and the remaining parameters
                    // are skipped.
                    if (currentPrior.getDistribution().intValue() == 1) {
                        if (parameters.get(chain).get(tindex).get(i) > currentPrior.getA() && parameters.get(chain).get(tindex).get(i) < currentPrior.getB()) {
                            result = result + Math.log(1.0/(currentPrior.getB() - currentPrior.getA()));
                        } else {
                            result = Double.NEGATIVE_INFINITY;
                            break;
                        }
                    } else if (currentPrior.getDistribution().intValue() == 2) {
                            // The other codes add the log of the `Stats` density. A value outside
                            // the support has density 0 and so gives negative infinity.
                            result = result + Math.log(Stats.truncatedGaussianPDF(currentPrior.getA(),currentPrior.getB(),parameters.get(chain).get(tindex).get(i)));
                    } else if (currentPrior.getDistribution().intValue() == 3) {
                            //gamma
                            result = result + Math.log(Stats.gammaPDF(currentPrior.getA(),currentPrior.getB(),parameters.get(chain).get(tindex).get(i)));
                    } else if (currentPrior.getDistribution().intValue() == 4) {
                            //lognormal
                            result = result + Math.log(Stats.logNormalPDF(currentPrior.getA(),currentPrior.getB(),parameters.get(chain).get(tindex).get(i)));
                    } else if (currentPrior.getDistribution().intValue() == 5) {
                            //invgamma
                            result = result + Math.log(Stats.invgammaPDF(currentPrior.getA(),currentPrior.getB(),parameters.get(chain).get(tindex).get(i)));
                    }
                }

                thisresult.add(result);
            }

            results.add(thisresult);

        }

        return results;

    }

    /**
     * Returns one model's log-likelihood for every chain and temperature of `parameters`. Levels
     * whose values equal the current state reuse the cached value. The other levels are summed
     * from one asynchronous job per experiment; any failed job turns a level into negative
     * infinity.
     */
    private List<List<Double>> logLikelihood (List<List<List<Double>>> parameters, IProgressMonitor monitor, int imodel) {

        List<List<Double>> results = new ArrayList<List<Double>> (numberOfChains);

        //try to see from where we can copy
        for (int chain = 0; chain < numberOfChains; chain++) {
            List<Double> intermediate = new ArrayList<Double> (scheduleSteps);
            for (int tindex = 0; tindex < scheduleSteps; tindex++) {
                // Reuses the cached likelihood where one exists. Levels without a cache start at 0
                // and are filled by the jobs below.
                if (this.topLikelihood == null || this.topLikelihood.size() == 0 || this.topLikelihood.get(imodel) == null || this.topLikelihood.get(imodel).size() == 0 || this.topLikelihood.get(imodel).get(chain) == null || this.topLikelihood.get(imodel).get(chain).size() == 0 || this.topLikelihood.get(imodel).get(chain).get(tindex) == null) {
                    intermediate.add(new Double(0.0));
                } else {
                    intermediate.add(new Double (this.topLikelihood.get(imodel).get(chain).get(tindex)));
                }
            }

            results.add(intermediate);
        }

        List<MyJob> jobs = new LinkedList<MyJob> ();
        //making an army out of jobs
        for (int chain = 0; chain < numberOfChains; chain++) {
            for (int tindex = 0; tindex < scheduleSteps; tindex++) {
                // A level counts as unchanged only when a cached likelihood exists and every
                // parameter is equal by value. A `null` cache entry forces a new computation.
                boolean same = !(this.topLikelihood == null || this.topLikelihood.size() == 0 || this.topLikelihood.get(imodel) == null || this.topLikelihood.get(imodel).size() == 0 || this.topLikelihood.get(imodel).get(chain) == null || this.topLikelihood.get(imodel).get(chain).size() == 0 || this.topLikelihood.get(imodel).get(chain).get(tindex) == null);

                int par = 0;
                for (; par < npar && same; par++) {
                    same = same && this.topValues.get(chain).get(tindex).get(par).equals(parameters.get(chain).get(tindex).get(par));
                }

                if (!same) {
                    // The sum starts at 0 and each experiment's job result is added to it.
                    results.get(chain).set(tindex, new Double(0));

                    //adjust experiments here
                    for (int ex = 0; ex < experiments.size(); ex++) {
                        Experiment experiment = experiments.get(ex);
    
                        double noise = -1.0;
                        // With merged noise, the noise for a `NORMAL` dataset comes from the first
                        // sampled prior of type 3, and for a `LOGNORMAL` dataset from type 4. The
                        // current sampled value is used.
                        if (this.content.getValue().isMergenoise()) {
                            for (int i=0; i<npar; i++) {
                                Prior currentPrior = ((Prior) this.priors.get(priorIndeces.get(i)));
                                if (currentPrior.getType().intValue() == 3 && experiment.getDataset().getNoise().equals(NoiseType.NORMAL)) {
                                    //at this point we need to find noise in the stdev slot
                                    noise = parameters.get(chain).get(tindex).get(i);
                                    break;
                                } else if (currentPrior.getType().intValue() == 4 && experiment.getDataset().getNoise().equals(NoiseType.LOGNORMAL)) {
                                    //at this point we need to find noise in the stdev slot
                                    noise = parameters.get(chain).get(tindex).get(i);
                                    break;
                                }
                            }
                            // When no sampled noise prior fits, `a` of the first matching prior in
                            // the full list, fixed ones included, is used.
                            if (noise <= 0) {
                                for (Prior prior : this.content.getValue().getPrior()) {
                                    if (prior.getType().intValue() == 3 && experiment.getDataset().getNoise().equals(NoiseType.NORMAL)) {
                                        //at this point we need to find noise in the stdev slot
                                        noise = prior.getA();
                                        break;
                                    } else if (prior.getType().intValue() == 4 && experiment.getDataset().getNoise().equals(NoiseType.LOGNORMAL)) {
                                        //at this point we need to find noise in the stdev slot
                                        noise = prior.getA();
                                        break;
                                    }
                                }
                            }
                        } else {
                            // Without merging, a noise prior of type 3 or 4 applies only to the
                            // experiment whose href it names.
                            for (int i=0; i<npar; i++) {
                                Prior currentPrior = ((Prior) this.priors.get(priorIndeces.get(i)));
                                if ((currentPrior.getType().intValue() == 3 || currentPrior.getType().intValue() == 4) && currentPrior.getHref().equals(experiment.getHref())) {
                                    //at this point we need to find noise in the stdev slot
                                    noise = parameters.get(chain).get(tindex).get(i);
                                    break;
                                }
                            }
                            if (noise <= 0) {
                                // This fallback has no break, so the last matching prior in the
                                // list decides.
                                for (Prior prior : this.content.getValue().getPrior()) {
                                    if ((prior.getType().intValue() == 3 || prior.getType().intValue() == 4) && prior.getHref().equals(experiment.getHref())) {
                                        //at this point we need to find noise in the stdev slot
                                        noise = prior.getA();
                                    }
                                }
                            }
                        
                        }

                        //changing the noise
                        if (noise <= 0.0)
                            noise = 100;

                        // The noise chosen, or 100 when none was positive, is set on the
                        // experiment that all of that experiment's jobs share.
                        experiment.setNoise(noise);
                    }

                    for (Experiment experiment : experiments) {
                        MyJob job = new MyJob(experiment, chain, tindex, imodel, parameters, monitor);

                        jobs.add(job);
                    }
                }
            }
        }

        // Each job is submitted to the application's shared queue. If submission throws, a failed
        // future takes its place, so futures and jobs stay in the same order.
        List<Future<MyPair>> expectations = new LinkedList<Future<MyPair>> ();

        for (MyJob job : jobs) {
            try {
                Future<MyPair> F = org.melroza.bisb.Activator.getDefault().getQueue().submit(job);
                expectations.add(F);
            } catch (Exception e) {
                expectations.add(CompletableFuture.failedFuture(e)); //fails below as a job that threw
            }
        }

        // Walks the jobs alongside their futures, so a failure can be booked to the job's own
        // chain and temperature.
        Iterator<MyJob> submitted = jobs.iterator();
        for (Future<MyPair> F : expectations) {
            MyJob job = submitted.next();
            try {
                MyPair res = F.get();

                List<Double> thisChain = results.get(res.chain);

                // Adds this experiment's log-likelihood to its level's sum, keyed by the chain and
                // temperature the job reports.
                thisChain.set(res.temperature, thisChain.get(res.temperature) + res.result);
            } catch (Exception e) {
                //a failed job makes the sum -infinity, so the proposal is rejected
                results.get(job.chain).set(job.temperature, Double.NEGATIVE_INFINITY);
            }
        }

        return results;

    }
    
    /**
     * Gelman–Rubin R-hat for every parameter at every temperature, computed over the chains'
     * windows and logged to `rLog`. It returns true only when every value is below the threshold.
     */
    private boolean convergence () {

        List<List<Double>> totalRhat = new ArrayList<List<Double>>(scheduleSteps);
        
        for (int tindex = 0; tindex < scheduleSteps; tindex++) {
            List<Double> Rhat = new ArrayList<Double>(npar);
            for (int p = 0; p < npar; p++) {
                // Mean of each chain's window for this parameter.
                double[] psij = new double[numberOfChains];

                for (int j=0; j<numberOfChains; j++) {
                    psij[j] = 0.0;
                    for (int i=0;i<depth;i++) {
                        psij[j]+=(1.0/depth)*window.get(j).get(tindex).get(i).get(p);
                    }
                }

                double psi = 0.0;
                for (int j=0; j<numberOfChains; j++) {
                    psi += (1.0/numberOfChains)*psij[j];
                }

                double B = 0.0;
                double W = 0.0;
                for (int j=0; j<numberOfChains; j++) {
                    // B is the between-chain variance scaled by the window length, and W the mean
                    // within-chain variance. With 3 chains, depth 1000, chain means 1.0, 1.1 and
                    // 1.2, and W = 0.01: B = 500 × 0.02 = 10.
                    B += depth/(numberOfChains-1.0)*((psij[j]-psi)*(psij[j]-psi));
                    double sj=0.0;
                    for (int i=0; i<depth; i++) {
                        double psiij = window.get(j).get(tindex).get(i).get(p);
                        sj+=(1.0/(depth-1.0))*((psiij-psij[j])*(psiij-psij[j]));
                    }
                    W += (1.0/numberOfChains)*sj;
                }

                double n = depth;

                // The pooled estimate `(n-1)/n * W + B/n`. In the example it is 0.00999 + 0.01 =
                // 0.01999, so R = √1.999 ≈ 1.41, above the default 1.21.
                double var = ((n-1.0)/n)*W+(1.0/n)*B;
                double R = Math.sqrt(var/W);

                Rhat.add(R);
            }

            totalRhat.add(Rhat);

        }

        // The oldest log entry is dropped once there are more than 20, before the new one is
        // added.
        if (rLog.size()>20) {
            rLog.remove(0);
        }
        rLog.add(totalRhat);

        boolean converged = true;

        for (int tindex = 0; tindex < scheduleSteps && converged ; tindex++) {
            for (int p=0; p<npar && converged; p++) {
                // One parameter at one temperature at or above the threshold is enough to keep
                // burning in.
                converged = converged && totalRhat.get(tindex).get(p)<convergenceThreshold;        
            }
        }

        return converged;

    }
        
    /**
     * Burn-in loop. Each counted iteration makes a Metropolis–Hastings step at one level per chain
     * and adapts step sizes and covariance factors. After the first `50 * scheduleSteps` counted
     * iterations, it also tries a temperature swap. The loop ends on convergence or cancellation.
     */
    private boolean burnIn (IProgressMonitor monitor) {
        
        boolean converged = false;
        
        //restore from state
        if (!this.sampling) {
            // A fresh burn-in resets its counters. A resumed one keeps the restored values and
            // reports the restored progress at once.
            percent = 0;
            total = 0;
            letthegamebegin = false;
        } else {
            monitor.worked(percent);
        }

        // Counts step-size revisions per chain, so the covariance factors are recomputed only
        // every fifth revision.
        int[] hitcounter = new int[numberOfChains];
        for (int i = 0; i < numberOfChains; i++)
            hitcounter[i] = 0;

        // Consecutive proposals with a non-finite likelihood, per chain and temperature. The
        // counter is not saved in snapshots, so a resumed run starts it at zero.
        int[][] failures = new int[numberOfChains][scheduleSteps];
        for (int i = 0; i < numberOfChains; i++)
            for (int j = 0; j < scheduleSteps; j++)
                failures[i][j] = 0;
        
        this.sampling = true; //burn in
        while (!converged) {

            if (monitor.isCanceled()) {
                return false;
            }

            // The whole iteration draws one proposal per chain, and every chain is evaluated
            // together.
            List<List<List<Double>>> newValues = this.proposal();

            List<List<Double>> newPrior = this.logPrior(newValues);

            // If any proposed state has zero prior density, the iteration is dropped before any
            // likelihood is computed. `total` is not advanced either.
            boolean useless = false;
            for (int chain = 0; chain < numberOfChains && !useless; chain++) {
                for (int tindex = 0; tindex < scheduleSteps && !useless; tindex++) {
                    useless = newPrior.get(chain).get(tindex).equals(Double.NEGATIVE_INFINITY);
                }
            }

            if (!useless) {

                List <List <List <Double>>> newLikelihood = new ArrayList<List <List <Double>>> (nmodels);
                
                for (int imodel=0; imodel< nmodels; imodel++) {
                    List <List <Double>> Likelihood = this.logLikelihood(newValues, monitor, imodel);
                    newLikelihood.add(Likelihood);
                }
                
                // Sums the log-likelihoods over models, since the models are fitted as one joint
                // likelihood.
                List<List<Double>> newLikelihoodSum = new ArrayList<List<Double>> (numberOfChains);

                for (int ic = 0; ic < numberOfChains; ic++) {
                    List<Double> chainSums = new ArrayList<Double> (scheduleSteps);
                    for (int stp = 0; stp < scheduleSteps; stp++) {
                        Double value = 0.0;
                        for (int imodel = 0; imodel< nmodels; imodel++) {
                            value += newLikelihood.get(imodel).get(ic).get(stp);
                        }
                        chainSums.add(value);
                    }
                    newLikelihoodSum.add(chainSums);
                }
                
                if (newLikelihood != null) {
                    try {

                        // Held while the shared state is changed. The `finally` below releases it.
                        semaphore.acquire();
                        try {

                            total+=1;

                            //M-H and accounting information
                            for (int chain = 0; chain < numberOfChains; chain++) {
                                for (int tindex = 0; tindex < scheduleSteps; tindex++) {
                                    boolean same = false;

                                    for (int imodel = 0; imodel < nmodels; imodel++) {
                                        // A level counts as unchanged only when every model has a
                                        // cached likelihood and the proposed values equal the
                                        // current ones. In practice, one level per chain goes on
                                        // to be counted.
                                        same = same || this.topLikelihood == null || this.topLikelihood.size() == 0 || this.topLikelihood.get(imodel) == null || this.topLikelihood.get(imodel).size() == 0 || this.topLikelihood.get(imodel).get(chain) == null || this.topLikelihood.get(imodel).get(chain).size() == 0 || this.topLikelihood.get(imodel).get(chain).get(tindex) == null;
                                    }

                                    same = !same;
                                    int par = 0;
                                    for (; par < npar && same; par+=1) {
                                        same = same && this.topValues.get(chain).get(tindex).get(par).equals(newValues.get(chain).get(tindex).get(par));
                                    }

                                    if (!same) {
                                        local.get(chain).set(tindex, local.get(chain).get(tindex)+1);

                                        // A finite likelihood after earlier failures clears the
                                        // counter. This proposal is then not put to the accept
                                        // test.
                                        if (failures[chain][tindex] > 0 && newLikelihoodSum.get(chain).get(tindex) > Double.NEGATIVE_INFINITY) {
                                            failures[chain][tindex] = 0; //cleaning
                                        } else if (failures[chain][tindex] > 10) { //more than 10 failures and we need to jump start
                                            //reset the failure counter
                                            failures[chain][tindex] = 0;

                                            //kick-start from a new prior sample
                                            List<Double> state = new ArrayList<Double> (npar);

                                            // After more than ten failures in a row, the level
                                            // restarts from a fresh prior draw, which counts as an
                                            // accepted move.
                                            for (int parameter = 0; parameter < npar; parameter++) {
                                                Prior currentPrior = ((Prior) this.priors.get(priorIndeces.get(parameter)));

                                                Double sample = Stats.samplePrior(currentPrior.getDistribution().intValue(), currentPrior.getA(), currentPrior.getB());

                                                state.add(sample);
                                            }

                                            this.topValues.get(chain).set(tindex, state);        

                                            localAccepted.get(chain).set(tindex, localAccepted.get(chain).get(tindex)+1);

                                            //recompute the likelihood too: the new state's own (a cleared one is computed);
                                            //the proposal's values stay for the other chains
                                            for (int imodel=0; imodel< nmodels; imodel++) {
                                                this.topLikelihood.get(imodel).get(chain).set(tindex, null);
                                                this.topLikelihood.get(imodel).get(chain).set(tindex, new Double (this.logLikelihood(topValues, monitor, imodel).get(chain).get(tindex)));
                                            }

                                            //recompute the prior
                                            this.topPrior.get(chain).set(tindex, new Double (this.logPrior(topValues).get(chain).get(tindex)));
                                        } else if (newLikelihoodSum.get(chain).get(tindex) > Double.NEGATIVE_INFINITY) {
                                            double logr;

                                            //compute thermal ratios
                                            if (tindex != scheduleSteps-1) {
                                                // Tempered ratio `beta * (L_new - L_old) +
                                                // logPrior_new - logPrior_old`. With beta 0.5,
                                                // `L_new` -10, `L_old` -14 and equal priors, logr is
                                                // 2. With `L_new` -20 it is -3, accepted with chance
                                                // about 0.05.
                                                logr = newLikelihoodSum.get(chain).get(tindex)*schedule.get(tindex) + newPrior.get(chain).get(tindex) - topPrior.get(chain).get(tindex);
                                                for (int imodel = 0; imodel < nmodels; imodel++) {                                            
                                                    logr -= topLikelihood.get(imodel).get(chain).get(tindex)*schedule.get(tindex);
                                                }
                                            } else {
                                                // The last level has inverse temperature 0, so it
                                                // samples the prior and only the prior ratio counts.
                                                logr = newPrior.get(chain).get(tindex) - topPrior.get(chain).get(tindex);
                                            }

                                            // Adds `log(x_new / x_old)` per parameter. This is the
                                            // change-of-variables term for a random walk on log x
                                            // that targets a density in x.
                                            for (int par1 = 0; par1 < npar; par1+=1) { //logarithmic adjustement
                                                logr += Math.log(newValues.get(chain).get(tindex).get(par1));
                                                logr -= Math.log(topValues.get(chain).get(tindex).get(par1));
                                            }

                                            // Caps the log acceptance probability at 0, so an
                                            // uphill move is always accepted.
                                            double prob = (logr >= 0)?0:logr;

                                            double random = Math.random();

                                            if (Math.log(random) <= prob) {
                                                localAccepted.get(chain).set(tindex, localAccepted.get(chain).get(tindex)+1);
                                                for (int imodel = 0; imodel < nmodels; imodel++) {                                            
                                                    topLikelihood.get(imodel).get(chain).set(tindex, new Double (newLikelihood.get(imodel).get(chain).get(tindex)));
                                                }
                                                topPrior.get(chain).set(tindex, new Double(newPrior.get(chain).get(tindex)));
                                                topValues.get(chain).set(tindex, new ArrayList<Double> (newValues.get(chain).get(tindex)));
                                            }
                                        } else {
                                            failures[chain][tindex]++;
                                        }

                                        // Slides the level's window: the oldest entry goes, and a
                                        // copy of the current state is appended, whether the move
                                        // was accepted or not.
                                        window.get(chain).get(tindex).remove(0);

                                        window.get(chain).get(tindex).add(new ArrayList<Double>(topValues.get(chain).get(tindex)));
                                    }

                                    //decide whether to adjust step sizes
                                    int sumloc = 0, sumacc=0;
                                    // The chain's proposals and acceptances, summed over all
                                    // temperatures since the last revision.
                                    for (int temp = 0; temp < scheduleSteps; temp++) {
                                        sumloc+=local.get(chain).get(temp);
                                        sumacc+=localAccepted.get(chain).get(temp);
                                    }

                                    // Each chain makes one proposal per counted iteration, so a
                                    // revision comes about every `300 * scheduleSteps` counted
                                    // iterations.
                                    if (sumloc >= 300*scheduleSteps) { //revise step sizes
                                    
                                        if (npar > 1) { //the adaptive cycle
                                            // Three parameters or more are refactorised on every
                                            // fifth revision. Between those, the counter only
                                            // counts up.
                                            if (hitcounter[chain] == 4) { //recompute the factors every fifth revision
                                            
                                                hitcounter[chain] = 0;
                                            
                                                for (int temp = 0; temp < scheduleSteps; temp++) {
                                                    double[][] matrix = new double[npar][npar];
                                                    for (int i = 0; i < npar; i++) {
                                                        // The lower triangle copies values already computed
                                                        // for earlier rows, so only the upper triangle is
                                                        // computed.
                                                        for (int j = 0; j < i; j++) {
                                                            matrix[i][j] = matrix[j][i];
                                                        }
                                                        for (int j = i; j < npar; j++) {
                                                            double[] X1 = new double[depth];
                                                            double[] X2 = new double[depth];

                                                            for (int off = 0; off < depth; off++) {
                                                                // The covariance is taken on log values, because the
                                                                // proposal steps are taken in log space.
                                                                X1[off] = Math.log(window.get(chain).get(temp).get(off).get(i));
                                                                X2[off] = Math.log(window.get(chain).get(temp).get(off).get(j));
                                                            }

                                                            matrix[i][j] = Stats.cov (X1, X2) + 1.0e-6; //small offset for numerical stability
                                                        }
                                                    }

                                                    Matrix M = new Matrix(matrix);

                                                    //attempt Cholesky factorisation
                                                    if (M.det() > 0) {
                                                        // Only a matrix with a positive determinant is
                                                        // factorised. Otherwise the level keeps its previous
                                                        // factor.
                                                        CholeskyDecomposition CH = new CholeskyDecomposition(M);

                                                        factors.get(chain).set(temp, CH.getL());
                                                    }
                                                }
                                            } else {
                                                ++hitcounter[chain];
                                            }
                                        }
                                                                        
                                        for (int temp = 0; temp < scheduleSteps; temp++) {
                                            //adjust the stepsize if necessary
                                            Double ratio = ((double) localAccepted.get(chain).get(temp)/(double) local.get(chain).get(temp));

                                            // A level accepting more than 40% of its proposals
                                            // gets 15% larger steps; one accepting fewer than 25%
                                            // gets 10% smaller steps. A ratio of 0.5 turns a step
                                            // of 0.4 into 0.46.
                                            if (ratio > 0.40) {
                                                stepSize.get(chain).set(temp, stepSize.get(chain).get(temp)*1.15);
                                            } else if (ratio < 0.25) {
                                                stepSize.get(chain).set(temp, stepSize.get(chain).get(temp)*0.9);
                                            }
                                        }
                                    
                                        // Keeps at most 21 logged fractions per chain.
                                        if (acceptanceHistory.get(chain).size()>20) {
                                            acceptanceHistory.get(chain).remove(0);
                                        }

                                        double fr = (double) sumacc/sumloc;

                                        acceptanceHistory.get(chain).add(fr); //the acceptance rate logger

                                        // The counts restart at 1, so the next revision measures
                                        // only the proposals made since this one.
                                        for (int temp = 0; temp < scheduleSteps; temp++) {
                                            local.get(chain).set(temp, new Integer (1));
                                            localAccepted.get(chain).set(temp, new Integer (1));
                                        }
                                    }
                                }
                            }

                            //step exchange
                            if (total > 50*scheduleSteps) {
                                // A swap proposal for every chain. It is tried only after `50 *
                                // scheduleSteps` counted iterations, once each level has had
                                // proposals of its own.
                                newValues = this.exchange();

                                newPrior = this.logPrior(newValues);

                                useless = false;
                                for (int chain = 0; chain < numberOfChains && !useless; chain++) {
                                    for (int tindex = 0; tindex < scheduleSteps && !useless; tindex++) {
                                        useless = newPrior.get(chain).get(tindex).equals(Double.NEGATIVE_INFINITY);
                                    }
                                }

                                // The two swapped states no longer match the cached states of
                                // their levels. `logLikelihood` therefore recomputes them, while
                                // the unchanged levels reuse their cached values.
                                if (!useless) {

                                    List <List <List <Double>>> newLikelihood1 = new ArrayList<List <List <Double>>> (nmodels);
                
                                    for (int imodel=0; imodel< nmodels; imodel++) {
                                        List <List <Double>> Likelihood = this.logLikelihood(newValues, monitor, imodel);
                                        newLikelihood1.add(Likelihood);
                                    }
                                    newLikelihood = newLikelihood1;

                                    newLikelihoodSum = new ArrayList<List<Double>> (numberOfChains);

                                    for (int ic = 0; ic < numberOfChains; ic++) {
                                        List<Double> chainSums = new ArrayList<Double> (scheduleSteps);
                                        for (int stp = 0; stp < scheduleSteps; stp++) {
                                            Double value = 0.0;
                                            for (int imodel = 0; imodel< nmodels; imodel++) {
                                                value += newLikelihood.get(imodel).get(ic).get(stp);
                                            }
                                            chainSums.add(value);
                                        }
                                        newLikelihoodSum.add(chainSums);
                                    }

                                    //the complete-in-temperature M-H accept/reject
                                    if (newLikelihood != null) {
                                        for (int chain = 0; chain < numberOfChains; chain++) {
                                            double logr = 0;
                                            for (int tindex = 0; tindex < scheduleSteps; tindex++) {
                                                if (tindex != scheduleSteps-1) {
                                                    // Summed over every level. The swapped priors cancel
                                                    // in the total, leaving `(beta_I - beta_J) * (L_J -
                                                    // L_I)`. With betas 1 and 0.8 and likelihoods -20
                                                    // and -10, that is 2, and the swap is accepted.
                                                    logr += newLikelihoodSum.get(chain).get(tindex)*schedule.get(tindex) + newPrior.get(chain).get(tindex) - topPrior.get(chain).get(tindex);
                                                    for (int imodel = 0; imodel < nmodels; imodel++) {                                            
                                                        logr -= topLikelihood.get(imodel).get(chain).get(tindex)*schedule.get(tindex);
                                                    }
                                                } else {
                                                    logr += newPrior.get(chain).get(tindex) - topPrior.get(chain).get(tindex);
                                                }
                                            }

                                            double prob = (logr >= 0)?0:logr;

                                            double r = Math.random();

                                            // An accepted swap replaces the state, priors and
                                            // likelihoods at every level of the chain together.
                                            if (Math.log(r) <= prob) {
                                                for (int tindex = 0; tindex < scheduleSteps; tindex++) {
                                                    for (int imodel = 0; imodel < nmodels; imodel++) {                                            
                                                        topLikelihood.get(imodel).get(chain).set(tindex, new Double (newLikelihood.get(imodel).get(chain).get(tindex)));
                                                    }
                                                    topPrior.get(chain).set(tindex, new Double(newPrior.get(chain).get(tindex)));
                                                    topValues.get(chain).set(tindex, new ArrayList<Double> (newValues.get(chain).get(tindex)));
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            //update progress bar
                            if (total<20*posteriorSampleSize) {
                                // The burn-in progress share is `2 * posteriorSampleSize` units.
                                // The first half grows by one unit per 20 counted iterations, up
                                // to `20 * posteriorSampleSize` iterations.
                                int newpercent =  total/20;
                                if (newpercent>percent) {
                                    monitor.worked(newpercent-percent);
                                    percent = newpercent;
                                }
                            } else {
                                // The second half of the share approaches its end exponentially.
                                // With a sample size of 20000, one hundred iterations past 400000
                                // report 20000 + floor(20000 × (1 − e^-10)) = 39999.
                                int newpercent = posteriorSampleSize + (int) Math.floor(posteriorSampleSize*(1.0-Math.exp(-0.1*(total-20*posteriorSampleSize))));
                                if (newpercent>percent) {
                                    monitor.worked(newpercent-percent);
                                    percent = newpercent;
                                }
                            }
                        
                            if (convergence) {
                                // The gate is checked every `300 * scheduleSteps` counted
                                // iterations, and once open it stays open for the rest of the
                                // burn-in.
                                if (total % (300 * scheduleSteps) == 0 && !letthegamebegin) {
                                    letthegamebegin = true;
                                
                                    for (int chain = 0; chain < numberOfChains && letthegamebegin; chain++) {
                                        for (int tindex = 0; tindex < scheduleSteps  && letthegamebegin; tindex++) {
                                            letthegamebegin = letthegamebegin && counter[chain][tindex] > depth; 
                                        }
                                    }
                                }

                                //trigger convergence procedure
                                if (letthegamebegin && (total % (depth*scheduleSteps/10)) == 0) {
                                    // R-hat is checked every `depth * scheduleSteps / 10` counted
                                    // iterations. With the defaults that is every 6666.
                                    converged = convergence();
                                }
                            } else {
                                // Without convergence checking, burn-in stops after `burninlimit`
                                // counted iterations.
                                if (total >= burninlimit) {
                                    converged = true;
                                }
                            }

                        } finally {
                            //released even when the update fails, so snapshots and restores do not wait forever
                            semaphore.release();
                        }

                        // The iteration count is posted to the UI thread without waiting, so the
                        // sampler does not block on it.
                        if (HUD != null && !HUD.isDisposed()) {
                            HUD.getDisplay().asyncExec(new Runnable() {
                                public void run() {
                                    stepIndicator.setText(""+total);
                                    stepIndicator.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER));
                                    HUD.layout();
                                }
                            });
                        }

                        //force garbage collection and plot update
                        if (total % refreshRate == 0) {
                            // Charts are rebuilt only every `refreshRate` counted iterations.
                            System.gc();
                            updateCharts();
                        }

                    } catch (InterruptedException ie) {
                        // Interruption while waiting for the permit ends burn-in early.
                        return false;
                    }
                }
            }
        }
        
        //complete the burn-in share of the progress bar
        if (percent < 2*posteriorSampleSize) {
            // Tops the progress up to `2 * posteriorSampleSize`, so the sampling phase starts from
            // a fixed amount whenever convergence came.
            int rest = 2*posteriorSampleSize-percent;
            monitor.worked(rest);
            percent = 2*posteriorSampleSize;
        }
                
        return true;
    
    }
    
    /**
     * Sampling loop. It runs the same Metropolis–Hastings and swap steps as burn-in, with no
     * step-size or covariance adaptation. At each thinned iteration it adds every level's
     * log-likelihood to the running means. At the end it integrates those means over the ladder,
     * giving one estimate per chain and model.
     */
    private void sample (IProgressMonitor monitor) {
        
        // A fresh sampling phase restarts the counter and zeroes the running means. A resumed one
        // keeps both and re-reports its progress.
        if (!inPost) {
            total = 0;
            
            estimates = new ArrayList<List<List<Double>>> (nmodels);
            for (int imodel=0; imodel < nmodels; imodel++) {
                List<List<Double>> mdl = new ArrayList<List<Double>> (numberOfChains);
                for (int chain=0; chain<numberOfChains; chain++) {
                    List<Double> tmp = new ArrayList<Double> (scheduleSteps);
                    for (int tindex=0; tindex<scheduleSteps; tindex++) {
                        tmp.add(0.0);
                    }
                    mdl.add(tmp);
                }
                estimates.add(mdl);
            }
        } else {
            monitor.worked(this.percent);
        }
                
        int[][] failures = new int[numberOfChains][scheduleSteps];
        for (int i = 0; i < numberOfChains; i++)
            for (int j = 0; j < scheduleSteps; j++)
                failures[i][j] = 0;
        
        // Marks the sampling phase, so snapshots taken from now on store the running means.
        this.sampling = false; //main part
        this.inPost = true;
        // With thinning 2 and a sample size of 20000, this runs 40000 counted iterations and
        // accumulates 20000 times.
        while (total/this.thinning < posteriorSampleSize) {

            if (monitor.isCanceled()) {
                return;
            }

            List<List<List<Double>>> newValues = this.proposal();

            List<List<Double>> newPrior = this.logPrior(newValues);

            boolean useless = false;
            for (int chain = 0; chain < numberOfChains && !useless; chain++) {
                for (int tindex = 0; tindex < scheduleSteps && !useless; tindex++) {
                    useless = newPrior.get(chain).get(tindex).equals(Double.NEGATIVE_INFINITY);
                }
            }

            // Iterations with zero prior density are skipped here too, without counting.
            if (!useless) {

                List <List <List <Double>>> newLikelihood = new ArrayList<List <List <Double>>> (nmodels);
                
                for (int imodel=0; imodel< nmodels; imodel++) {
                    List <List <Double>> Likelihood = this.logLikelihood(newValues, monitor, imodel);
                    newLikelihood.add(Likelihood);
                }
                
                List<List<Double>> newLikelihoodSum = new ArrayList<List<Double>> (numberOfChains);

                for (int ic = 0; ic < numberOfChains; ic++) {
                    List<Double> chainSums = new ArrayList<Double> (scheduleSteps);
                    for (int stp = 0; stp < scheduleSteps; stp++) {
                        Double value = 0.0;
                        for (int imodel = 0; imodel< nmodels; imodel++) {
                            value += newLikelihood.get(imodel).get(ic).get(stp);
                        }
                        chainSums.add(value);
                    }
                    newLikelihoodSum.add(chainSums);
                }
                
                if (newLikelihood != null) {
                    try {

                        semaphore.acquire();

                        total+=1;

                        //M-H and accounting information
                        for (int chain = 0; chain < numberOfChains; chain++) {
                            for (int tindex = 0; tindex < scheduleSteps; tindex++) {
                                boolean same = false;

                                for (int imodel = 0; imodel < nmodels; imodel++) {
                                    same = same || this.topLikelihood == null || this.topLikelihood.size() == 0 || this.topLikelihood.get(imodel) == null || this.topLikelihood.get(imodel).size() == 0 || this.topLikelihood.get(imodel).get(chain) == null || this.topLikelihood.get(imodel).get(chain).size() == 0 || this.topLikelihood.get(imodel).get(chain).get(tindex) == null;
                                }

                                same = !same;
                                int par = 0;
                                for (; par < npar && same; par+=1) {
                                    same = same && this.topValues.get(chain).get(tindex).get(par).equals(newValues.get(chain).get(tindex).get(par));
                                }

                                if (!same) {
                                    local.get(chain).set(tindex, local.get(chain).get(tindex)+1);

                                    // Failure handling and the accept test are the same as in
                                    // `burnIn`.
                                    if (failures[chain][tindex] > 0 && newLikelihoodSum.get(chain).get(tindex) > Double.NEGATIVE_INFINITY) {
                                        failures[chain][tindex] = 0; //cleaning
                                    } else if (failures[chain][tindex] > 10) { //more than 10 failures and we need to jump start
                                        //reset the failure counter
                                        failures[chain][tindex] = 0;

                                        //kick-start from a new prior sample
                                        List<Double> state = new ArrayList<Double> (npar);

                                        for (int parameter = 0; parameter < npar; parameter++) {
                                            Prior currentPrior = ((Prior) this.priors.get(priorIndeces.get(parameter)));

                                            Double sample = Stats.samplePrior(currentPrior.getDistribution().intValue(), currentPrior.getA(), currentPrior.getB());

                                            state.add(sample);
                                        }

                                        this.topValues.get(chain).set(tindex, state);        

                                        localAccepted.get(chain).set(tindex, localAccepted.get(chain).get(tindex)+1);

                                        //recompute the likelihood too: the new state's own (a cleared one is computed);
                                        //the proposal's values stay for the other chains
                                        for (int imodel=0; imodel< nmodels; imodel++) {
                                            this.topLikelihood.get(imodel).get(chain).set(tindex, null);
                                            this.topLikelihood.get(imodel).get(chain).set(tindex, new Double (this.logLikelihood(topValues, monitor, imodel).get(chain).get(tindex)));
                                        }

                                        //recompute the prior
                                        this.topPrior.get(chain).set(tindex, new Double (this.logPrior(topValues).get(chain).get(tindex)));
                                    } else if (newLikelihoodSum.get(chain).get(tindex) > Double.NEGATIVE_INFINITY) {
                                        double logr;

                                        //compute thermal ratios
                                        if (tindex != scheduleSteps-1) {
                                            // Same tempered ratio as in burn-in, with the last
                                            // level sampling the prior.
                                            logr = newLikelihoodSum.get(chain).get(tindex)*schedule.get(tindex) + newPrior.get(chain).get(tindex) - topPrior.get(chain).get(tindex);
                                            for (int imodel = 0; imodel < nmodels; imodel++) {                                            
                                                logr -= topLikelihood.get(imodel).get(chain).get(tindex)*schedule.get(tindex);
                                            }
                                        } else {
                                            logr = newPrior.get(chain).get(tindex) - topPrior.get(chain).get(tindex);
                                        }

                                        for (int par1 = 0; par1 < npar; par1+=1) { //logarithmic adjustement
                                            logr += Math.log(newValues.get(chain).get(tindex).get(par1));
                                            logr -= Math.log(topValues.get(chain).get(tindex).get(par1));
                                        }

                                        double prob = (logr >= 0)?0:logr;

                                        double random = Math.random();

                                        if (Math.log(random) <= prob) {
                                            localAccepted.get(chain).set(tindex, localAccepted.get(chain).get(tindex)+1);
                                            for (int imodel = 0; imodel < nmodels; imodel++) {                                            
                                                topLikelihood.get(imodel).get(chain).set(tindex, new Double (newLikelihood.get(imodel).get(chain).get(tindex)));
                                            }
                                            topPrior.get(chain).set(tindex, new Double(newPrior.get(chain).get(tindex)));
                                            topValues.get(chain).set(tindex, new ArrayList<Double> (newValues.get(chain).get(tindex)));
                                        }
                                    } else {
                                        failures[chain][tindex]++;
                                    }

                                    window.get(chain).get(tindex).remove(0);

                                    window.get(chain).get(tindex).add(new ArrayList<Double>(topValues.get(chain).get(tindex)));
                                }

                                //decide whether to log the acceptance rate
                                int sumloc = 0, sumacc=0;
                                for (int temp = 0; temp < scheduleSteps; temp++) {
                                    sumloc+=local.get(chain).get(temp);
                                    sumacc+=localAccepted.get(chain).get(temp);
                                }

                                // Acceptance is still logged and reset for the chart, but step
                                // sizes and factors stay frozen.
                                if (sumloc >= 300*scheduleSteps) {
                                    
                                    if (acceptanceHistory.get(chain).size()>20) {
                                        acceptanceHistory.get(chain).remove(0);
                                    }

                                    double fr = (double) sumacc/sumloc;

                                    acceptanceHistory.get(chain).add(fr); //the acceptance rate logger

                                    for (int temp = 0; temp < scheduleSteps; temp++) {
                                        local.get(chain).set(temp, new Integer (1));
                                        localAccepted.get(chain).set(temp, new Integer (1));
                                    }
                                }
                            }
                            
                            //adding ML estimates to avoid calcuation at the end
                            if (total % thinning == 0) {
                                // Each thinned iteration adds `1 / posteriorSampleSize` of the
                                // current likelihood, so after `posteriorSampleSize` additions
                                // each cell holds a mean.
                                for (int imodel=0; imodel < nmodels; imodel++) {
                                    for (int tindex=0; tindex<scheduleSteps; tindex++) {
                                        this.estimates.get(imodel).get(chain).set(tindex, this.estimates.get(imodel).get(chain).get(tindex)+this.topLikelihood.get(imodel).get(chain).get(tindex)/posteriorSampleSize);
                                    }
                                }
                                //monitor update
                                if (chain == 0) {
                                    // One progress unit per thinned iteration, counted once across
                                    // the chains.
                                    monitor.worked(1);
                                    percent+=1;
                                }
                            }
                        }
                        
                        //step exchange
                        newValues = this.exchange();

                        // Unlike burn-in, a swap is tried on every counted sampling iteration.
                        newPrior = this.logPrior(newValues);

                        useless = false;
                        for (int chain = 0; chain < numberOfChains && !useless; chain++) {
                            for (int tindex = 0; tindex < scheduleSteps && !useless; tindex++) {
                                useless = newPrior.get(chain).get(tindex).equals(Double.NEGATIVE_INFINITY);
                            }
                        }

                        if (!useless) {

                            List <List <List <Double>>> newLikelihood1 = new ArrayList<List <List <Double>>> (nmodels);

                            for (int imodel=0; imodel< nmodels; imodel++) {
                                List <List <Double>> Likelihood = this.logLikelihood(newValues, monitor, imodel);
                                newLikelihood1.add(Likelihood);
                            }
                            newLikelihood = newLikelihood1;

                            newLikelihoodSum = new ArrayList<List<Double>> (numberOfChains);

                            for (int ic = 0; ic < numberOfChains; ic++) {
                                List<Double> chainSums = new ArrayList<Double> (scheduleSteps);
                                for (int stp = 0; stp < scheduleSteps; stp++) {
                                    Double value = 0.0;
                                    for (int imodel = 0; imodel< nmodels; imodel++) {
                                        value += newLikelihood.get(imodel).get(ic).get(stp);
                                    }
                                    chainSums.add(value);
                                }
                                newLikelihoodSum.add(chainSums);
                            }

                            //the complete-in-temperature M-H accept/reject
                            if (newLikelihood != null) {
                                for (int chain = 0; chain < numberOfChains; chain++) {
                                   double logr = 0;
                                   for (int tindex = 0; tindex < scheduleSteps; tindex++) {
                                       if (tindex != scheduleSteps-1) {
                                           logr += newLikelihoodSum.get(chain).get(tindex)*schedule.get(tindex) + newPrior.get(chain).get(tindex) - topPrior.get(chain).get(tindex);
                                            for (int imodel = 0; imodel < nmodels; imodel++) {                                            
                                                logr -= topLikelihood.get(imodel).get(chain).get(tindex)*schedule.get(tindex);
                                            }
                                       } else {
                                           logr += newPrior.get(chain).get(tindex) - topPrior.get(chain).get(tindex);
                                       }
                                   }

                                    double prob = (logr >= 0)?0:logr;

                                    double r = Math.random();

                                    if (Math.log(r) <= prob) {
                                        for (int tindex = 0; tindex < scheduleSteps; tindex++) {
                                            for (int imodel = 0; imodel < nmodels; imodel++) {                                            
                                                topLikelihood.get(imodel).get(chain).set(tindex, new Double (newLikelihood.get(imodel).get(chain).get(tindex)));
                                            }
                                            topPrior.get(chain).set(tindex, new Double(newPrior.get(chain).get(tindex)));
                                            topValues.get(chain).set(tindex, new ArrayList<Double> (newValues.get(chain).get(tindex)));
                                        }
                                    }
                               }
                            }
                        }

                        // Released on the normal path. The two catch blocks below release it on
                        // failure.
                        semaphore.release();

                        if (HUD != null && !HUD.isDisposed()) {
                            HUD.getDisplay().asyncExec(new Runnable() {
                                public void run() {
                                    stepIndicator.setText(""+total);
                                    stepIndicator.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER));
                                    HUD.layout();
                                }
                            });
                        }

                        //force garbage collection and plot update
                        if (total % refreshRate == 0) {
                            System.gc();
                            updateCharts();
                        }

                    } catch (InterruptedException ie) {
                        semaphore.release();
                        return;
                    } catch (Exception ex) {
                        // Any other failure during an update releases the permit, and the loop
                        // continues with the next iteration.
                        semaphore.release();
                    }
                }
            }
        }
        
        //force garbage collection
        System.gc();
        
        // Trapezium rule over the ladder with weights `beta_i - beta_{i+1}`. With 3 steps (1,
        // 0.0625, 0), one chain's estimate is `0.9375 * (E0 + E1) / 2 + 0.0625 * E1`.
        if (estimates != null) {
        
            List<List<Double>> integrals = new ArrayList<List<Double>> (nmodels);
            for (int imodel=0; imodel < nmodels; imodel++) {
                List<Double> est = new ArrayList<Double> (numberOfChains);
                for (int chain=0; chain<numberOfChains; chain++) {
                    Double fin = 0.0;
                    for (int i=0; i<scheduleSteps-1; i++) {
                        // The last interval, which ends at inverse temperature 0, uses the mean at
                        // its upper end only.
                        if (i+1 == scheduleSteps-1) {
                            fin = fin + (schedule.get(i)-schedule.get(i+1))*estimates.get(imodel).get(chain).get(i);
                        } else {
                            fin = fin + (schedule.get(i)-schedule.get(i+1))*((estimates.get(imodel).get(chain).get(i)+estimates.get(imodel).get(chain).get(i+1))/2.0);
                        }
                    }
                    est.add(fin);
                }
                integrals.add(est);
            }

            marginals = new ArrayList<Double> (nmodels);
            stdevs = new ArrayList<Double> (nmodels);

            for (int imodel=0; imodel < nmodels; imodel++) {
                double[] A = new double[numberOfChains];
                for (int chain=0; chain<numberOfChains; chain++) {
                    A[chain] = integrals.get(imodel).get(chain);
                }
                // The mean over chains is reported as the log marginal likelihood, and the sample
                // standard deviation over chains as its spread.
                marginals.add(Stats.mean(A));
                stdevs.add(Stats.stDev(A));
            }
        }

        System.gc();
                
        return;
    
    }
    
    /**
     * Writes each experiment's grid, condition count and condition vector to standard error, for
     * checking how the datasets were split.
     */
    public void printExperiments () {
        if (experiments == null || experiments.size() == 0) {
            System.err.println("There are no experiments defined.");
        } else {
            for (Experiment experiment : experiments) {
                System.err.println("EXPERIMENT");
                System.err.println("    maxtime = "+experiment.getMaxtime());
                System.err.println("    steps = "+experiment.getSteps());
                System.err.println("    conditions = "+experiment.getConditions().size());

                List<Double> scan = experiment.getScanvector();

                if (scan != null) {
                    System.err.print("Scanvector:");
                    for (Double x : scan) {
                        System.err.print(" "+x);
                    }
                    System.err.println();
                }
            }
        }
    }
        
    /**
     * Runs the task or resumes it from a restored snapshot. It reports `3 * posteriorSampleSize +
     * 100` progress units in total: 99 after setup, two shares for burn-in, one for sampling and 1
     * at the end.
     */
    protected IStatus run(IProgressMonitor monitor) {
        try {
            // Nothing is run without a parsed task or without at least one sampled parameter.
            if (!ready || npar == 0) {
                return Status.CANCEL_STATUS;
            }

            // Cleared for the whole run and set again on every exit path except the catch block.
            ready = false;

            monitor.beginTask("Annealing-Melting Integration", 100+3*posteriorSampleSize);

            // Idle and finished only reports completion. Idle and not finished starts from
            // scratch. A restored burn-in or sampling phase calls `restart`.
            if (!sampling && !inPost) {
                if (finish) {
                    this.completed();
                    ready = true;
                    monitor.done();
                    return Status.OK_STATUS;
                }
                internalInit (monitor);
            } else {
                restart (monitor);
            }

            monitor.worked(99);

            if (monitor.isCanceled()) {
                ready = true;
                this.completed();
                return Status.CANCEL_STATUS;
            }

            if (HUD != null) {
                // Waits for the UI thread, so the phase text is shown before burn-in starts.
                HUD.getDisplay().syncExec(new Runnable() {
                    public void run() {

                        HUDInfo.setText("Burn-In using "+numberOfChains+" chains. Current step: ");
                        HUDInfo.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_FILL));
                        HUD.layout();
                    }
                });
            }

            // A run restored in the sampling phase skips burn-in.
            if (!inPost) {
                burnIn(monitor);
            }

            if (monitor.isCanceled()) {
                ready = true;
                this.completed();
                return Status.CANCEL_STATUS;
            }

            if (HUD != null) {
                HUD.getDisplay().syncExec(new Runnable() {
                    public void run() {
                        HUDInfo.setText("Performing main sample. Current step: ");
                        HUDInfo.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_FILL));
                        HUD.layout();
                    }
                });
            }
            
            this.sample(monitor);

            if (monitor.isCanceled()) {
                ready = true;
                this.completed();
                return Status.CANCEL_STATUS;
            }

            // Marks the run as finished, so a later snapshot stores the marginals under status 3.
            this.inPost = false;
            this.finish = true;

            monitor.worked(1);

            monitor.done();

            this.completed();
            
            ready = true;
            
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            return Status.CANCEL_STATUS;
        }
        return Status.OK_STATUS;
    }
    
    /**
     * Lists the choices for a chart parameter as a map from display text to index. Parameter names
     * are href and name joined by a colon, with the scope included unless it is "@". Temperatures
     * are keyed by their inverse-temperature value.
     */
    public Map<String,String> getPlotParameterValues (String plotId, String parameter) {
        
        if (this.content == null)
            return null;
        
        if (this.content.getValue() != null && (this.content.getValue() instanceof Task)) {
            
            Map<String,String> result = new HashMap<String, String> (1);
            
            if (plotId.equals("org.melroza.bisb.ami.plots.pdist")) {
                if (parameter.equals("org.melroza.bisb.ami.plots.pdist.index")) {
                    List<Prior> params = content.getValue().getPrior();
                    int index = 0;
                    for (Prior param : params) {
                        if (param.getDistribution().intValue() != 0) {
                            String name = "";
                            // The scope "@" is left out of the display name; any other scope is
                            // kept between href and name.
                            if (param.getScope().equals("@")) {
                                name = param.getHref()+":"+param.getName();
                            } else {
                                name = param.getHref()+":"+param.getScope()+param.getName();
                            }

                            result.put(name, index+"");
                            ++index;
                        }
                    }

                    return result;
                } else if (parameter.equals("org.melroza.bisb.ami.plots.pdist.temperature")) {
                    // Keys are the inverse temperatures as text. The ladder values are distinct,
                    // so each one maps to its own index.
                    for (int tindex = 0; tindex < scheduleSteps; tindex++) {
                        result.put(schedule.get(tindex)+"", tindex+"");
                    }

                    return result;
                }
            } else if (plotId.equals("org.melroza.bisb.ami.plots.pmon")) {
                if (parameter.equals("org.melroza.bisb.ami.plots.pmon.index")) {
                    List<Prior> params = content.getValue().getPrior();
                    int index = 0;
                    for (Prior param : params) {
                        if (param.getDistribution().intValue() != 0) {
                            String name = "";
                            if (param.getScope().equals("@")) {
                                name = param.getHref()+":"+param.getName();
                            } else {
                                name = param.getHref()+":"+param.getScope()+param.getName();
                            }

                            result.put(name, index+"");
                            ++index;
                        }
                    }

                    return result;
                } else if (parameter.equals("org.melroza.bisb.ami.plots.pmon.temperature")) {
                    for (int tindex = 0; tindex < scheduleSteps; tindex++) {
                        result.put(schedule.get(tindex)+"", tindex+"");
                    }

                    return result;
                }
            } else if (plotId.equals("org.melroza.bisb.ami.plots.priorvsposterior")) {
                if (parameter.equals("org.melroza.bisb.ami.plots.priorvsposterior.index")) {
                    List<Prior> params = content.getValue().getPrior();
                    int index = 0;
                    for (Prior param : params) {
                        if (param.getDistribution().intValue() != 0) {
                            String name = "";
                            if (param.getScope().equals("@")) {
                                name = param.getHref()+":"+param.getName();
                            } else {
                                name = param.getHref()+":"+param.getScope()+param.getName();
                            }

                            result.put(name, index+"");
                            ++index;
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
     * Builds the results panel inside a scrolled composite. When finished, it shows one line per
     * model with its log marginal likelihood and standard deviation; otherwise it shows a status
     * message.
     */
    public Composite getResultsView (Composite parent) {
        Rectangle oldBounds = parent.getBounds();

        parent.setLayout(new FillLayout ());

        ScrolledComposite scroll = new ScrolledComposite (parent, SWT.V_SCROLL | SWT.H_SCROLL);

        Composite result = new Composite(scroll, SWT.NONE);

        GridData gd = new GridData();
        gd.horizontalAlignment = GridData.FILL;
        gd.verticalAlignment = GridData.FILL;
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        result.setLayoutData(gd);

        result.setLayout(new GridLayout (1, true));
        
        if (finish) {
            // `marginals` and `stdevs` are set only when `estimates` existed at the end of
            // sampling.
            if (marginals != null && stdevs != null) {
                for (int imodel=0; imodel < nmodels; imodel++) {
                    Label text = new Label(result, SWT.NONE);

                    text.setText("Logarithm of the marginal likelihood for "+content.getValue().getModel().get(imodel).getHref()+" is "+marginals.get(imodel)+" stdev:"+stdevs.get(imodel));

                    gd = new GridData();
                    gd.horizontalAlignment = GridData.BEGINNING;
                    gd.verticalAlignment = GridData.BEGINNING;
                    gd.grabExcessHorizontalSpace = true;
                    text.setLayoutData(gd);
                }
            } else {
                Label text = new Label(result, SWT.NONE);

                text.setText("There were errors during the task execution. Marginal likelihoods cannot be computed.");
            }
        } else {
            Label text = new Label(result, SWT.NONE);

            text.setText("The algorithm execution has been cancelled, no results available. Current state has been saved.");
        }


        scroll.setContent(result);
        scroll.setExpandHorizontal(true);
        scroll.setExpandVertical(true);
        
        // The minimum height grows by 240 pixels per sampled parameter.
        scroll.setMinHeight(50+npar*240);
        scroll.setMinWidth(600);
        
        scroll.getVerticalBar().setIncrement(10);
        
        // The bounds saved on entry are put back after `pack`, so the parent keeps its size while
        // its children are laid out.
        parent.pack();
        
        parent.setBounds(oldBounds);
        
        return scroll;
    }
    
    /**
     * Creates the status strip once, or again after it was disposed. Its text follows the current
     * phase flags, so a restored run shows the right phase and count.
     */
    public Composite getHUD (Composite parent) {
                
        if (HUD == null || HUD.isDisposed()) {
            HUD = new Composite (parent, SWT.NONE);
        
            HUD.setLayout (new GridLayout (2,false));
            GridData gd = new GridData();
            gd.horizontalAlignment = GridData.FILL;
            gd.verticalAlignment = GridData.BEGINNING;
            gd.heightHint = 30;
            HUD.setLayoutData(gd);
        
            HUDInfo = new Label(HUD,SWT.NONE);
            if (this.sampling) {
                HUDInfo.setText("Burn-In using "+numberOfChains+" chains. Current step: ");
            } else if (this.inPost) {
                HUDInfo.setText("Performing main sample. Current step: ");
            } else {
                HUDInfo.setText("Idle");
            }
            gd = new GridData();
            gd.horizontalAlignment = GridData.END;
            gd.verticalAlignment = GridData.BEGINNING;
            HUDInfo.setLayoutData(gd);
        
            stepIndicator = new Label(HUD,SWT.NONE);
            // The step count is shown only while a phase is active; otherwise the label is empty.
            if (this.sampling || this.inPost) {
                stepIndicator.setText(total+"");
            } else {
                stepIndicator.setText("");
            }
            gd = new GridData();
            gd.horizontalAlignment = GridData.END;
            gd.verticalAlignment = GridData.BEGINNING;
            stepIndicator.setLayoutData(gd);
        }
        
        return HUD;
    }

    /**
     * True only after a run completed its sampling phase or a finished snapshot was restored.
     */
    public boolean isFinished() {
        return this.finish;
    }
}
