/*
 * Window advisor that creates the action bar advisor. Before each workbench window opens, it sets
 * the window's size, title and visible bars, builds a line chart from a small sample series, and
 * switches the workbench to non-traditional tab styling.
 */
package org.melroza.bisb;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IWorkbenchPreferenceConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;

public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	public ApplicationWorkbenchWindowAdvisor(
			IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}
	
	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
		return new ApplicationActionBarAdvisor(configurer);
	}
	
	public void preWindowOpen() {
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		configurer.setInitialSize(new Point(800, 600));
		configurer.setShowCoolBar(true);
		configurer.setShowStatusLine(true);
		configurer.setShowMenuBar(true);
		configurer.setTitle("BioBayes");
		configurer.setShowProgressIndicator(true);
		
		//initialse sim plot
		XYSeriesCollection dataset = new XYSeriesCollection();
		// The flags turn on automatic sorting by x and forbid duplicate x values, so adding a
		// point at an x already present raises an exception instead of adding a second point.
		XYSeries series = new XYSeries("FIX", true, false); //do we have a fixed set of species labels?
		series.add(0,0);
		series.add(1,2);
		dataset.addSeries(series);
		// The arguments after the orientation turn on the legend and turn off tooltips and URL
		// generation.
		JFreeChart chart = ChartFactory.createXYLineChart("Simulation", "Time","Concentration", dataset , PlotOrientation.VERTICAL, true, false, false);
        final XYPlot plot = chart.getXYPlot();
        plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
        plot.setDomainCrosshairVisible(true);
        plot.setRangeCrosshairVisible(true);
        // Setting this preference to false gives the curved tab look; the value is written to the
        // shared workbench store each time a window is about to open.
        PlatformUI.getPreferenceStore().setValue(IWorkbenchPreferenceConstants.SHOW_TRADITIONAL_STYLE_TABS, false);
	}

}
