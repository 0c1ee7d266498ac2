/*
 * Carries one batch of results to the editor's widgets and applies them when run on the UI thread.
 * Callers fill it through the setters, then pass it to Display.asyncExec. run writes the text,
 * enables or disables the simulation inputs, and fills an info group with equation and parameter
 * counts. It also sets the chart in a plot group, relying on a fixed child layout of the given
 * composite.
 */
package org.melroza.bisb.editors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jfree.chart.JFreeChart;
import org.jfree.experimental.chart.swt.ChartComposite;

public class ModelUpdate implements Runnable {

	private String text;
	private Label info;
	private Composite composite;
	private JFreeChart fchart;
	private Group infoGroup;
	private Group plotGroup;
	private String eq, par;
	private boolean gray = false;
	private Text maxtime;
	private Text simsteps;
	private boolean running = false;

	public ModelUpdate() {
	}

	/**
	 * Resets eq and par to "N/A", so it must be called before setEq and setPar or their values are
	 * lost.
	 */
	public void setWidgets(Composite composite, Label info, Text maxtime, Text simsteps) {
		this.composite = composite;
		this.info = info;
		this.maxtime = maxtime;
		this.simsteps = simsteps;
		this.eq = "N/A";
		this.par = "N/A";
	}

	public void setFreeChart(JFreeChart chart) {
		this.fchart = chart;
	}

	public void setEq(String eq) {
		this.eq = eq;
	}

	public void setPar(String par) {
		this.par = par;
	}

	public void setText(String to) {
		this.text = to;
	}

	public void grayOut(boolean gray) {
		this.gray = gray;
	}

	public void setRunning(boolean r) {
		this.running = r;
	}

	@Override
	public void run() {
		if (info.isDisposed()) {
			return;
		}
		info.setText(text);
		info.update();
		// gray defaults to false, so the inputs are enabled unless grayOut(true) was called.
		if (gray) {
			maxtime.setEnabled(false);
			simsteps.setEnabled(false);
		} else {
			maxtime.setEnabled(true);
			simsteps.setEnabled(true);
		}
		// Without a composite, only the label and the input fields are updated.
		if (this.composite == null) {
			return;
		}
		Rectangle oldBounds = composite.getBounds();
		Control[] bits = composite.getChildren();
		// Children 1 and 2 of the composite are expected to be the info and plot groups.
		if (bits.length < 3) {
			return;
		}
		infoGroup = (Group) bits[1];
		plotGroup = (Group) bits[2];
		Label eqs, pars;
		// The first fill creates the labels in the order caption, value, caption, value. Later
		// runs therefore find the value labels at children 1 and 3.
		if (infoGroup.getChildren().length == 0) {
			Label infoText1 = new Label(infoGroup, SWT.NONE);
			infoText1.setText("Equations:");
			eqs = new Label(infoGroup, SWT.NONE);
			Label infoText2 = new Label(infoGroup, SWT.NONE);
			infoText2.setText("Parameters:");
			pars = new Label(infoGroup, SWT.NONE);
			eqs.setText(eq);
			pars.setText(par);
		} else {
			Control[] children = infoGroup.getChildren();
			eqs = (Label) children[1];
			pars = (Label) children[3];
			eqs.setText(eq);
			pars.setText(par);
		}
		ChartComposite cc;
		if (fchart != null) {
			// The chart widget is expected to be the plot group's seventh child, at index 6.
			cc = (ChartComposite) plotGroup.getChildren()[6];
			cc.setChart(fchart);
			cc.pack();
		}
		if (running) {
			cc = (ChartComposite) plotGroup.getChildren()[6];
			if (cc != null && cc.getChart() != null) {
				cc.getChart().setTitle("Simulation is in progress");
			}
		}
		// pack recomputes the layout for the new content, and restoring the saved bounds keeps the
		// composite's position and size unchanged.
		composite.pack(true);
		composite.setBounds(oldBounds);
	}
}
