/*
 * Describes one model parameter's prior: a type code, the href, scope and name it refers to, a
 * default value, a distribution code with two parameters parA and parB, and a chart of its
 * density. buildChart picks a branch by distribution code, samples a curve into a single XYSeries,
 * then wraps it in an unlabeled line chart drawn as a thick red line and stores it in the chart
 * field read by getChart. setDefaultValue also copies the value into parA, so a fixed prior plots
 * a spike at the default.
 */
package org.melroza.bisb.editors;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;

import org.melroza.bisb.odesolver.Stats;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class Prior {

	/**
	 * Takes the SPECIAL, KINETIC or INITIAL codes; NORMALNOISE and LOGNORMALNOISE continue the
	 * same numbering.
	 */
	private int type; // special, kinetic, initial
	private String href;
	private String scope;
	private String name;
	private Double defaultValue;
	
	/**
	 * Defaults to 0, which is FIXED.
	 */
	private int distribution = 0; // fixed, uniform, gaussian, gamma, lognormal, invgamma

	/**
	 * Meaning depends on distribution: mean and standard deviation for GAUSSIAN, bounds for
	 * UNIFORM, the a and b of the gamma, inverse-gamma and lognormal formulas in buildChart; FIXED
	 * uses parA only.
	 */
	private double parA = 1, parB = 1;
	
	JFreeChart chart;
	
	public static final int SPECIAL = 0;
	public static final int KINETIC = 1;
	public static final int INITIAL = 2;
	
	public static final int NORMALNOISE = 3;
	public static final int LOGNORMALNOISE = 4;
	
	
	public static final int FIXED = 0;
	public static final int UNIFORM = 1;
	public static final int GAUSSIAN = 2;
	public static final int GAMMA = 3;
	public static final int LOGNORMAL = 4;
	public static final int INVGAMMA = 5;

	
	public int getType() {
		return type;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}
	
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Double getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Double defaultValue) {
		this.defaultValue = defaultValue;
		// Unboxing here means a null argument throws NullPointerException.
		parA = defaultValue;
	}

	public void setType(int type) {
		this.type = type;
	}

	
	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public int getDistribution() {
		return distribution;
	}

	public void setDistribution(int distribution) {
		this.distribution = distribution;
	}

	public JFreeChart getChart() {
		return chart;
	}

	public void setChart(JFreeChart chart) {
		this.chart = chart;
	}


	public double getParA() {
		return parA;
	}

	public void setParA(double parA) {
		this.parA = parA;
	}


	public double getParB() {
		return parB;
	}

	public void setParB(double parB) {
		this.parB = parB;
	}
	
	
	
	public void buildChart() {
		XYSeriesCollection dataset = null;
		// Draws a unit spike at parA with flat zero tails one unit either side, e.g. parA = 2
		// gives (1,0),(2,0),(2,1),(2,0),(3,0); the series allows duplicate x values, which three
		// points at x = 2 need.
		if (this.getDistribution() == Prior.FIXED){
			dataset =
                new XYSeriesCollection();

            XYSeries plot =
                new XYSeries("Prior", true, true);
            plot.add(this.getParA() - 1, 0);
            plot.add(this.getParA(), 0);
            plot.add(this.getParA(), 1.0);
            plot.add(this.getParA(), 0.0);
            plot.add(this.getParA() + 1, 0);
            
            dataset.addSeries(plot);
		} else if (this.getDistribution() == Prior.GAUSSIAN) {
			dataset =
            new XYSeriesCollection();

			XYSeries plot =
				new XYSeries("Prior", true, false);

			double a = this.getParA();
			double b = this.getParB();
			// A negative standard deviation is flipped and zero becomes 1.
			if (b < 0) b = -b;
			if (b == 0) b = 1.0;
			//mean = a, stdev = b

			double var = 3*b;
			// Left of zero the curve is not sampled, only two zero points are added; e.g. a = 1, b
			// = 1 gives var = 3, points at -0.05 and -0.0003, then x runs from 0 to below 4 in
			// steps of 0.03.
			if (a-var<0) {
				plot.add(-0.02*(a<0?-a:a)-var/100,0);
				plot.add(-var/10000, 0);
			}

			double x = a-var<0?0:a-var;
			double y;
			while(x<a+var) {
				y = 1.0/(b)*Stats.gaussianPDF(0, 1, (x-a)/b);
				// 1.0: full mass, normCdf: normalization of the cdf because we ignore x<0 (possible values for the Gaussian)
				double tmp = 1-Stats.standardGaussianCDF((-a)/b);
				y = y/tmp;
				plot.add(x,y);
				x = x+var/100;
			}
			dataset.addSeries(plot);
		} else if (this.getDistribution() == Prior.UNIFORM) {
			dataset =
            new XYSeriesCollection();

			XYSeries plot =
				new XYSeries("Prior", true, true);

			double a = this.getParA();
			double b = this.getParB();

			// Bounds are put in order and equal bounds are widened by 0.0001 each side; e.g. a =
			// 2, b = 4 plots (1.8,0),(2,0),(2,1),(4,1),(4,0),(4.4,0), always at height 1 rather
			// than 1/(b-a).
			if (a>b) { double c=a; a=b; b=c; }
			else if (a==b) {b = a+0.0001; a=a-0.0001;}

			plot.add(a-0.1*(b-a),0);
			plot.add(a,0);
			plot.add(a,1.0);
			plot.add(b,1.0);
			plot.add(b,0);
			plot.add(b+0.1*(b-a),0);
			dataset.addSeries(plot);
		} else if (this.getDistribution() == Prior.GAMMA) {
			dataset =
				new XYSeriesCollection();

			XYSeries plot =
				new XYSeries("Prior", true, true);

			double a = this.getParA();
			double b = this.getParB();

			plot.add(-0.02*a,0);
			plot.add(0.0,0);
			//mean = a*b ; var = a*b^2
			double var = Math.sqrt(a*b*b);
			double x = 0;
			double y;
			while (x<(a*b+var*3.0)){
				y = Stats.gammaPDF(a, b, x);
				plot.add(x, y);
				x = x + var/50;
			}
			dataset.addSeries(plot);
		} else if (this.getDistribution() == Prior.LOGNORMAL) {
			dataset =
				new XYSeriesCollection();

			XYSeries plot =
				new XYSeries("Prior", true, true);

			double a = this.getParA();
			double b = this.getParB();

			if (b<0)
				b=-b;
			if (b==0)
				b=1;

			//mean = e^(a + b^2/2) ; var = ( e^(b^2) - 1) e^(2a + b^2)
			double mean;
			double var;
			// Above a = 10 the sampling range is computed as if a were 10, while the density on
			// the curve still uses the real a.
			if (a>10) {
				mean = Math.exp(10 + b*b/2);
				var = (Math.exp(b*b)-1.0)*Math.exp(2*10+b*b);
			}
			else {
				mean = Math.exp(a + b*b/2);
				var = (Math.exp(b*b)-1.0)*Math.exp(2*a+b*b);
			}
			var = Math.sqrt(Math.abs(var));

			plot.add(-0.02*var,0);
			plot.add(0.0,0);
			// Lognormal normalising constant; x starts at var/1000 rather than 0 because the
			// formula has 1/x and log(x).
			double k = 1/(b*Math.sqrt(2*Math.PI));

			double x = var/1000;
			double y;
			while (x<(mean+3.0*var)){
				y = k/x*Math.exp(-((Math.log(x)-a)*(Math.log(x)-a))/(2*b*b));
				plot.add(x, y);
				x = x + var/100;
			}
			dataset.addSeries(plot);
		} else if (this.getDistribution() == Prior.INVGAMMA) {
			dataset =
				new XYSeriesCollection();

			XYSeries plot =
				new XYSeries("Prior", true, true);

			double a = this.getParA();
			double b = this.getParB();

			//mean = b/(a+1) ; var = b^2 /(a^2*(a+1) )
			double var = b*b /(a*a*(a+1));
			var = Math.sqrt(var);

			plot.add(-0.02*var,0);
			plot.add(0.0,0);

			double x = var/1000;
			double y;
			while (x<(b/(a+1)+4.0*var)){
				y = Stats.invgammaPDF(a, b, x);
				plot.add(x, y);
				x = x + var/100;
			}
			dataset.addSeries(plot);
		}
		// No title, axis labels, legend, tooltips or URLs; for a distribution code outside these
		// branches the dataset is still null and the chart is empty.
		chart =
			ChartFactory.createXYLineChart
			(null, null, null, dataset,
			    PlotOrientation.VERTICAL,
			    false, false, false);
			
            XYPlot plt = (XYPlot)chart.getPlot();
            plt.getDomainAxis().setAutoRange(true);
            // Fixed and uniform curves peak at exactly 1, so their value axis is pinned to
            // -0.05..1.2; the densities auto-range.
            if (this.getDistribution() == Prior.UNIFORM || this.getDistribution() == Prior.FIXED)  {
            	plt.getRangeAxis().setAutoRange(false);
            	plt.getRangeAxis().setRange(-0.05, 1.2);
            } else {
            	plt.getRangeAxis().setAutoRange(true);
            }
            plt.getRangeAxis().setTickLabelsVisible(false);
            plt.setDomainCrosshairVisible(false);
            plt.setRangeCrosshairVisible(false);
            
            Font fnt = plt.getDomainAxis().getTickLabelFont();
            Font newfnt = fnt.deriveFont(14.0f);
            plt.getDomainAxis().setTickLabelFont(newfnt);

            chart.setBorderVisible(true);
            
            XYItemRenderer renderer =
                new XYLineAndShapeRenderer(true, false);
            renderer.setSeriesPaint(0, Color.RED);
            renderer.setSeriesStroke(
                0, new BasicStroke(
                    2.0f, BasicStroke.CAP_ROUND,
                    BasicStroke.JOIN_ROUND
                )
            );
            plt.setRenderer(renderer);
            
            chart.setAntiAlias(true);
            chart.setTextAntiAlias(true);

	}

}
