/*
 * Builds and rebuilds an SWT page for editing a list of priors. Each prior gets a caption, a box
 * holding a distribution combo and one or two parameter fields, and a JFreeChart panel that plots
 * the prior. run() disposes whatever the page held and lays everything out again inside a scrolled
 * container, keeping the outer composite's bounds. Every accepted edit takes the same path: the
 * Prior object changes, its chart is rebuilt and swapped into panel[index], updateXML() copies all
 * priors into the matching XML prior elements and marks the result checksum, and editor.modify()
 * is called. The listeners that createParBox() installs share the panel array and the head combo
 * with run().
 */
package org.melroza.bisb.editors;

import java.math.BigInteger;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.melroza.bisb.tasks.Checksum;
import org.melroza.bisb.tasks.Task;
import org.jfree.chart.JFreeChart;
import org.jfree.experimental.chart.swt.ChartComposite;

/**
 * Runnable whose run() rebuilds the whole page from priorsModel; it can run again to refresh,
 * because each run starts by disposing the widgets of the previous one.
 */
public class TaskPriorUpdate implements Runnable {

	
	/**
	 * Parent that run() empties and refills; its bounds are saved before the rebuild and restored
	 * after it, so the rebuild does not resize it.
	 */
	private final Composite composite;
	/**
	 * Told of every accepted edit through modify(); it also receives the updated model and reloads
	 * results inside updateXML().
	 */
	private final TaskEditor editor;
	/**
	 * Priors in display order; a prior's position in this list is the index used for its chart in
	 * panel.
	 */
	private final List<Prior> priorsModel;
	/**
	 * XML prior elements that updateXML writes into; when null, edits stay in the Prior objects
	 * only and neither the XML nor the checksum is touched.
	 */
	private final List<org.melroza.bisb.tasks.Prior> xmlpriors;
	
	/**
	 * One chart panel per prior, indexed like priorsModel and replaced with a new array on every
	 * run; listeners look up their panel through this field at event time.
	 */
	private ChartComposite[] panel;

	/**
	 * First distribution combo created in the current run, which run() focuses at the end; it is
	 * null from the start of a run until the first createParBox call.
	 */
	private Combo head;

	/**
	 * Task element whose result checksum updateXML overwrites and which is handed back to the
	 * editor after each write.
	 */
	private JAXBElement<Task> xmlmodel;

	/**
	 * Only stores references; no widget exists until run() is called.
	 */
	public TaskPriorUpdate(Composite c, List<Prior> p, TaskEditor e,List<org.melroza.bisb.tasks.Prior> xml,JAXBElement<Task> jtask) {
	
		composite=c;
		editor=e;
		priorsModel=p;
		head=null;
		xmlpriors=xml;
		xmlmodel=jtask;
		
	}

	// Copies the edited priors into the XML model and invalidates the stored result checksum
	private void updateXML() {
	
		// With no XML list there is nothing to write, so the method also skips the checksum step
		// and does not call setModel or loadResults.
		if (xmlpriors==null) return;
		
		// Every prior is written on every call, not just the edited one, so a single call brings
		// all matching XML elements up to date.
		for (Prior prior : priorsModel) {
		
			// Null href, name or scope are compared as empty strings, so a Prior without a scope
			// matches an XML element whose scope is "".
			String href=prior.getHref();
			if (href==null) href="";
			String name=prior.getName();
			if (name==null) name="";
			String scope=prior.getScope();
			if (scope==null) scope="";
			// Each XML element that matches on all three keys is updated; if none matches, that
			// prior's edits reach no XML element and no error is raised.
			for (org.melroza.bisb.tasks.Prior element : xmlpriors) {
					if (element.getHref().equals(href) && element.getName().equals(name) && element.getScope().equals(scope)) {
						// Type and distribution are ints in Prior but BigInteger in the XML
						// binding, so they are converted through their decimal text; distribution
						// 3 becomes BigInteger 3.
						element.setType(new BigInteger(prior.getType()+""));
						element.setDistribution(new BigInteger(prior.getDistribution()+""));
						element.setA(prior.getParA());
						element.setB(prior.getParB());
						}
			}
		}
		
		// Only the first Checksum among the result entries is overwritten with a fixed marker; the
		// loop stops there, and other entries in the list are left as they are.
		List<Object> results=xmlmodel.getValue().getResult().getChecksumAndContent();
		
		for (Object ores: results) {
			if (ores instanceof Checksum) {
				Checksum checksum=(Checksum) ores;
				checksum.setChecksum("INVALIDATED");
				break;
			}
		}
		
		// The model goes back to the editor before loadResults, so the reload reads the updated
		// priors and the replaced checksum.
		editor.setModel(xmlmodel);
		editor.loadResults();
			
	}

	/**
	 * Fills pbox, a two-column grid, with a combo row followed by label and field rows whose
	 * captions and rules depend on the prior's distribution. index selects this prior's chart in
	 * panel. The combo's own listener calls this method again after emptying pbox, so everything
	 * it creates must live in pbox.
	 */
	private void createParBox(final Composite pbox,final Prior prior,final int index) {
		Label distLabel;
		GridData gd;
		final Combo distribution;
		
		distLabel=new Label(pbox,SWT.NONE);
		distLabel.setText("Prior distribution:");
		gd=new GridData();
		gd.horizontalAlignment=GridData.END;
		gd.verticalAlignment=GridData.CENTER;
		distLabel.setLayoutData(gd);
		distribution=new Combo(pbox,SWT.READ_ONLY);
		// The combo position is used directly as the distribution code, both in select() here and
		// in setDistribution() below, so this item order must match the codes tested against
		// Prior.FIXED, Prior.UNIFORM and the others.
		distribution.setItems(new String[] {"Fixed value","Positive Uniform","Truncated Gaussian","Gamma","Log-Normal","Inverse Gamma"});
		distribution.select(prior.getDistribution());
				
		// Only the first combo of a run claims head; combos for later priors leave it alone.
		if (head==null) head=distribution;
		
		distribution.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// A new distribution needs different labels and field rules, so the whole
				// parameter box is rebuilt rather than relabelled.
				prior.setDistribution(distribution.getSelectionIndex());
				// This combo is about to be disposed, so head is cleared; the createParBox call
				// below then gives head to the replacement combo, because head is null again.
				if (head==distribution) head=null;
				// This loop disposes every child, including this combo itself; fields and
				// listeners are recreated for the new distribution from the values still stored in
				// prior.
				Control[] kids=pbox.getChildren();
				for (Control child : kids) {
					child.dispose();
				}
				
				// pack() sizes the box for its new controls; restoring the old bounds afterwards
				// keeps the surrounding grid from shifting. The panel below follows the same
				// pattern.
				Rectangle old=pbox.getBounds();
				createParBox(pbox,prior,index);
				pbox.pack();
				pbox.setBounds(old);
				
				// The chart is rebuilt for the new distribution and set into the prior's existing
				// panel, so no new panel is created.
				prior.buildChart();
				old=panel[index].getBounds();
				panel[index].setChart(prior.getChart());
				panel[index].pack();
				panel[index].setBounds(old);
				
				// The XML is written before editor.modify(), so it already holds the change when
				// the editor is notified.
				updateXML();
				editor.modify();
			}
			
		});
		
		// If the distribution code matches none of the branches below, the box keeps only its
		// combo row.
		if (prior.getDistribution()==Prior.FIXED) {
			Label parAL;
			Text parA;
			Label parBL;
			Text parB;
			
			parAL=new Label(pbox,SWT.NONE);
			parAL.setText("Fixed value:");
			gd=new GridData();
			gd.horizontalAlignment=GridData.END;
			gd.verticalAlignment=GridData.CENTER;
			parAL.setLayoutData(gd);
			parA=new Text(pbox,SWT.BORDER|SWT.SINGLE);
			gd=new GridData();
			gd.horizontalAlignment=SWT.FILL;
			gd.verticalAlignment=GridData.CENTER;
			parA.setLayoutData(gd);
			// The text is set before the listener is added, so building the box fires no modify
			// event; the listeners run only on later user edits, after run() has stored
			// panel[index].
			parA.setText(prior.getParA()+"");
			parA.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					try {
						// Parsing runs on every keystroke. Text that is not yet a number, such as
						// an empty field or a lone minus sign, throws and is dropped here, leaving
						// the prior unchanged until the text parses.
						double fixed=Double.parseDouble(parA.getText());
						// Equal values are skipped, so typing "2" when 2.0 is stored neither
						// rebuilds the chart nor marks the editor as changed.
						if (fixed!=prior.getParA()) {
							prior.setParA(fixed);
							prior.buildChart();
							Rectangle old=panel[index].getBounds();
							panel[index].setChart(prior.getChart());
							panel[index].pack();
							panel[index].setBounds(old);
							
							updateXML();
							editor.modify();
						}
					} catch (Exception ex) {
					}
						
				}
			});
			parA.addFocusListener(new FocusListener() {

				@Override
				public void focusGained(FocusEvent e) {
				}

				@Override
				public void focusLost(FocusEvent e) {
					// On focus loss, text that does not parse is replaced by the prior's stored
					// value, so a field left with invalid text shows the model value again.
					try {
						double fixed=Double.parseDouble(parA.getText());
						if (fixed!=prior.getParA()) {
							prior.setParA(fixed);
							prior.buildChart();
							panel[index].setChart(prior.getChart());
							Rectangle old=panel[index].getBounds();
							panel[index].setChart(prior.getChart());
							panel[index].pack();
							panel[index].setBounds(old);
							
							updateXML();
							editor.modify();
						}
					} catch (Exception ex) {
						parA.setText(prior.getParA()+"");
						parA.update();
					}
				}
				
			});
			
			// A hidden second row. Invisible controls still occupy their GridLayout cells, so this
			// box keeps two parameter rows like the other distributions, and its height matches
			// theirs.
			parBL=new Label(pbox,SWT.NONE);
			parBL.setText("");
			gd=new GridData();
			gd.horizontalAlignment=GridData.END;
			gd.verticalAlignment=GridData.CENTER;
			parBL.setLayoutData(gd);
			parB=new Text(pbox,SWT.BORDER|SWT.SINGLE);
			parB.setText("");
			gd=new GridData();
			gd.horizontalAlignment=SWT.FILL;
			gd.verticalAlignment=GridData.CENTER;
			parB.setLayoutData(gd);
			parB.setVisible(false);
			parBL.setVisible(false);
		} else
		
		if (prior.getDistribution()==Prior.GAUSSIAN) {
			// Gaussian: the first field is the mean, the second the spread, with its own sign
			// rule.
			Label parAL;
			Text parA;
			Label parBL;
			Text parB;
			
			parAL=new Label(pbox,SWT.NONE);
			parAL.setText("Mu:");
			gd=new GridData();
			gd.horizontalAlignment=GridData.END;
			gd.verticalAlignment=GridData.CENTER;
			parAL.setLayoutData(gd);
			parA=new Text(pbox,SWT.BORDER|SWT.SINGLE);
			parA.setText(prior.getParA()+"");
			gd=new GridData();
			gd.horizontalAlignment=SWT.FILL;
			gd.verticalAlignment=GridData.CENTER;
			parA.setLayoutData(gd);
			parA.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					try {
						double fixed=Double.parseDouble(parA.getText());
						if (fixed!=prior.getParA()) {
							prior.setParA(fixed);
							prior.buildChart();
							Rectangle old=panel[index].getBounds();
							panel[index].setChart(prior.getChart());
							panel[index].pack();
							panel[index].setBounds(old);
							
							updateXML();
							editor.modify();
						}
					} catch (Exception ex) {
					}
						
				}
			});
			parA.addFocusListener(new FocusListener() {

				@Override
				public void focusGained(FocusEvent e) {
				}

				@Override
				public void focusLost(FocusEvent e) {
					try {
						double fixed=Double.parseDouble(parA.getText());
						if (fixed!=prior.getParA()) {
							prior.setParA(fixed);
							prior.buildChart();
							panel[index].setChart(prior.getChart());
							Rectangle old=panel[index].getBounds();
							panel[index].setChart(prior.getChart());
							panel[index].pack();
							panel[index].setBounds(old);
							
							updateXML();
							editor.modify();
						}
					} catch (Exception ex) {
						parA.setText(prior.getParA()+"");
						parA.update();
					}
				}
				
			});
			
			parBL=new Label(pbox,SWT.NONE);
			parBL.setText("Sigma:");
			gd=new GridData();
			gd.horizontalAlignment=GridData.END;
			gd.verticalAlignment=GridData.CENTER;
			parBL.setLayoutData(gd);
			parB=new Text(pbox,SWT.BORDER|SWT.SINGLE);
			parB.setText(prior.getParB()+"");
			gd=new GridData();
			gd.horizontalAlignment=SWT.FILL;
			gd.verticalAlignment=GridData.CENTER;
			parB.setLayoutData(gd);
			parB.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					try {
						double fixed=Double.parseDouble(parB.getText());
						// A negative sigma is replaced by its magnitude and written back: "-0.5"
						// becomes "0.5". That setText raises a nested modify event, which stores
						// 0.5 and rebuilds the chart, so the comparison just below then finds the
						// value equal and does nothing more.
						if (fixed<0) {
							fixed=-fixed;
							parB.setText(fixed+"");
							parB.update();
						}
						if (fixed!=prior.getParB()) {
							prior.setParB(fixed);
							prior.buildChart();
							Rectangle old=panel[index].getBounds();
							panel[index].setChart(prior.getChart());
							panel[index].pack();
							panel[index].setBounds(old);
							
							updateXML();
							editor.modify();
						}
					} catch (Exception ex) {
					}
						
				}
			});
			parB.addFocusListener(new FocusListener() {

				@Override
				public void focusGained(FocusEvent e) {
				}

				@Override
				public void focusLost(FocusEvent e) {
					try {
						double fixed=Double.parseDouble(parB.getText());
						// Focus loss applies the same sign flip as typing, then commits any value
						// that differs from the stored one.
						if (fixed<0) {
							fixed=-fixed;
							parB.setText(fixed+"");
							parB.update();
						}
						if (fixed!=prior.getParB()) {
							prior.setParB(fixed);
							prior.buildChart();
							panel[index].setChart(prior.getChart());
							
							Rectangle old=panel[index].getBounds();
							panel[index].setChart(prior.getChart());
							panel[index].pack();
							panel[index].setBounds(old);
							
							updateXML();
							editor.modify();
						}
					} catch (Exception ex) {
						parB.setText(prior.getParB()+"");
						parB.update();
					}
				}
				
			});
		} else 
			
		if (prior.getDistribution()==Prior.UNIFORM) {
			// Uniform: the two fields are the lower and upper bound, each with its own sign rule.
			Label parAL;
			Text parA;
			Label parBL;
			Text parB;
				
			parAL=new Label(pbox,SWT.NONE);
			parAL.setText("Lower bound:");
			gd=new GridData();
			gd.horizontalAlignment=GridData.END;
			gd.verticalAlignment=GridData.CENTER;
			parAL.setLayoutData(gd);
			parA=new Text(pbox,SWT.BORDER|SWT.SINGLE);
			parA.setText(prior.getParA()+"");
			gd=new GridData();
			gd.horizontalAlignment=SWT.FILL;
			gd.verticalAlignment=GridData.CENTER;
			parA.setLayoutData(gd);
			parA.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					try {
						double fixed=Double.parseDouble(parA.getText());
						// While typing, a negative lower bound is set to zero and the field
						// rewritten, so "-3" becomes "0.0"; the rewrite fires a nested modify
						// event that commits the zero.
						if (fixed<0) {
							fixed=0;
							parA.setText(fixed+"");
							parA.update();							
						}
						if (fixed!=prior.getParA()) {
							prior.setParA(fixed);
							prior.buildChart();
							Rectangle old=panel[index].getBounds();
							panel[index].setChart(prior.getChart());
							panel[index].pack();
							panel[index].setBounds(old);							
						
							updateXML();
							editor.modify();
						}
					} catch (Exception ex) {
					}
						
				}
			});
			parA.addFocusListener(new FocusListener() {

				@Override
				public void focusGained(FocusEvent e) {
				}

				@Override
				public void focusLost(FocusEvent e) {
					try {
						double fixed=Double.parseDouble(parA.getText());
						// On focus loss, a negative lower bound is replaced by its magnitude, so
						// "-3" would become "3.0".
						if (fixed<0) {
							fixed=-fixed;
							parA.setText(fixed+"");
							parA.update();
						}
						if (fixed!=prior.getParA()) {
							prior.setParA(fixed);
							prior.buildChart();
							panel[index].setChart(prior.getChart());
							
							Rectangle old=panel[index].getBounds();
							panel[index].setChart(prior.getChart());
							panel[index].pack();
							panel[index].setBounds(old);						
							
							updateXML();
							editor.modify();
						}
					} catch (Exception ex) {
						parA.setText(prior.getParA()+"");
						parA.update();
					}
				}
				
			});
			
			parBL=new Label(pbox,SWT.NONE);
			parBL.setText("Upper bound:");
			gd=new GridData();
			gd.horizontalAlignment=GridData.END;
			gd.verticalAlignment=GridData.CENTER;
			parBL.setLayoutData(gd);
			parB=new Text(pbox,SWT.BORDER|SWT.SINGLE);
			parB.setText(prior.getParB()+"");
			gd=new GridData();
			gd.horizontalAlignment=SWT.FILL;
			gd.verticalAlignment=GridData.CENTER;
			parB.setLayoutData(gd);
			parB.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					try {
						double fixed=Double.parseDouble(parB.getText());
						// A negative upper bound is replaced by its magnitude, in the same way as
						// sigma, with the same nested modify event.
						if (fixed<0) {
							fixed=-fixed;
							parB.setText(fixed+"");
							parB.update();
						}
						if (fixed!=prior.getParB()) {
							prior.setParB(fixed);
							prior.buildChart();
							Rectangle old=panel[index].getBounds();
							panel[index].setChart(prior.getChart());
							panel[index].pack();
							panel[index].setBounds(old);						
							
							updateXML();
							editor.modify();
						}
					} catch (Exception ex) {
					}
						
				}
			});
			parB.addFocusListener(new FocusListener() {

				@Override
				public void focusGained(FocusEvent e) {
				}

				@Override
				public void focusLost(FocusEvent e) {
					try {
						double fixed=Double.parseDouble(parB.getText());
						if (fixed<0) {
							fixed=-fixed;
							parB.setText(fixed+"");
							parB.update();
						}
						if (fixed!=prior.getParB()) {
							prior.setParB(fixed);
							prior.buildChart();
							panel[index].setChart(prior.getChart());
							
							Rectangle old=panel[index].getBounds();
							panel[index].setChart(prior.getChart());
							panel[index].pack();
							panel[index].setBounds(old);							
							
							updateXML();
							editor.modify();
						}
					} catch (Exception ex) {
						parB.setText(prior.getParB()+"");
						parB.update();
					}
				}
				
			});
			
		} else 
		
		if (prior.getDistribution()==Prior.GAMMA) {
			// Gamma: shape and scale are stored as parsed, with no sign rule applied in either
			// field.
			Label parAL;
			Text parA;
			Label parBL;
			Text parB;
			
			parAL=new Label(pbox,SWT.NONE);
			parAL.setText("Shape:");
			gd=new GridData();
			gd.horizontalAlignment=GridData.END;
			gd.verticalAlignment=GridData.CENTER;
			parAL.setLayoutData(gd);
			parA=new Text(pbox,SWT.BORDER|SWT.SINGLE);
			parA.setText(prior.getParA()+"");
			gd=new GridData();
			gd.horizontalAlignment=SWT.FILL;
			gd.verticalAlignment=GridData.CENTER;
			parA.setLayoutData(gd);
			parA.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					try {
						double fixed=Double.parseDouble(parA.getText());
						if (fixed!=prior.getParA()) {
							prior.setParA(fixed);
							prior.buildChart();
							Rectangle old=panel[index].getBounds();
							panel[index].setChart(prior.getChart());
							panel[index].pack();
							panel[index].setBounds(old);						
							
							updateXML();
							editor.modify();
						}
					} catch (Exception ex) {
					}
						
				}
			});
			parA.addFocusListener(new FocusListener() {

				@Override
				public void focusGained(FocusEvent e) {
				}

				@Override
				public void focusLost(FocusEvent e) {
					try {
						double fixed=Double.parseDouble(parA.getText());
						if (fixed!=prior.getParA()) {
							prior.setParA(fixed);
							prior.buildChart();
							panel[index].setChart(prior.getChart());
							
							Rectangle old=panel[index].getBounds();
							panel[index].setChart(prior.getChart());
							panel[index].pack();
							panel[index].setBounds(old);						
							
							updateXML();
							editor.modify();
						}
					} catch (Exception ex) {
						parA.setText(prior.getParA()+"");
						parA.update();
					}
				}
				
			});
			
			parBL=new Label(pbox,SWT.NONE);
			parBL.setText("Scale:");
			gd=new GridData();
			gd.horizontalAlignment=GridData.END;
			gd.verticalAlignment=GridData.CENTER;
			parBL.setLayoutData(gd);
			parB=new Text(pbox,SWT.BORDER|SWT.SINGLE);
			parB.setText(prior.getParB()+"");
			gd=new GridData();
			gd.horizontalAlignment=SWT.FILL;
			gd.verticalAlignment=GridData.CENTER;
			parB.setLayoutData(gd);
			parB.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					try {
						double fixed=Double.parseDouble(parB.getText());
						if (fixed!=prior.getParB()) {
							prior.setParB(fixed);
							prior.buildChart();
							Rectangle old=panel[index].getBounds();
							panel[index].setChart(prior.getChart());
							panel[index].pack();
							panel[index].setBounds(old);						
							
							updateXML();
							editor.modify();
						}
					} catch (Exception ex) {
					}
						
				}
			});
			parB.addFocusListener(new FocusListener() {

				@Override
				public void focusGained(FocusEvent e) {
				}

				@Override
				public void focusLost(FocusEvent e) {
					try {
						double fixed=Double.parseDouble(parB.getText());
						if (fixed!=prior.getParB()) {
							prior.setParB(fixed);
							prior.buildChart();
							panel[index].setChart(prior.getChart());
							
							Rectangle old=panel[index].getBounds();
							panel[index].setChart(prior.getChart());
							panel[index].pack();
							panel[index].setBounds(old);							
							
							updateXML();
							editor.modify();
						}
					} catch (Exception ex) {
						parB.setText(prior.getParB()+"");
						parB.update();
					}
				}
				
			});

		} else
		if (prior.getDistribution()==Prior.LOGNORMAL) {
			// Log-normal: M and sigma are both stored as parsed; unlike the Gaussian sigma, this
			// sigma field has no sign flip.
			Label parAL;
			Text parA;
			Label parBL;
			Text parB;
			
			parAL=new Label(pbox,SWT.NONE);
			parAL.setText("M:");
			gd=new GridData();
			gd.horizontalAlignment=GridData.END;
			gd.verticalAlignment=GridData.CENTER;
			parAL.setLayoutData(gd);
			parA=new Text(pbox,SWT.BORDER|SWT.SINGLE);
			parA.setText(prior.getParA()+"");
			gd=new GridData();
			gd.horizontalAlignment=SWT.FILL;
			gd.verticalAlignment=GridData.CENTER;
			parA.setLayoutData(gd);
			parA.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					try {
						double fixed=Double.parseDouble(parA.getText());
						if (fixed!=prior.getParA()) {
							prior.setParA(fixed);
							prior.buildChart();
							Rectangle old=panel[index].getBounds();
							panel[index].setChart(prior.getChart());
							panel[index].pack();
							panel[index].setBounds(old);						
							
							updateXML();
							editor.modify();
						}
					} catch (Exception ex) {
					}
						
				}
			});
			parA.addFocusListener(new FocusListener() {

				@Override
				public void focusGained(FocusEvent e) {
				}

				@Override
				public void focusLost(FocusEvent e) {
					try {
						double fixed=Double.parseDouble(parA.getText());
						if (fixed!=prior.getParA()) {
							prior.setParA(fixed);
							prior.buildChart();
							panel[index].setChart(prior.getChart());
							
							Rectangle old=panel[index].getBounds();
							panel[index].setChart(prior.getChart());
							panel[index].pack();
							panel[index].setBounds(old);						
							
							updateXML();
							editor.modify();
						}
					} catch (Exception ex) {
						parA.setText(prior.getParA()+"");
						parA.update();
					}
				}
				
			});
			
			parBL=new Label(pbox,SWT.NONE);
			parBL.setText("Sigma:");
			gd=new GridData();
			gd.horizontalAlignment=GridData.END;
			gd.verticalAlignment=GridData.CENTER;
			parBL.setLayoutData(gd);
			parB=new Text(pbox,SWT.BORDER|SWT.SINGLE);
			parB.setText(prior.getParB()+"");
			gd=new GridData();
			gd.horizontalAlignment=SWT.FILL;
			gd.verticalAlignment=GridData.CENTER;
			parB.setLayoutData(gd);
			parB.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					try {
						double fixed=Double.parseDouble(parB.getText());
						if (fixed!=prior.getParB()) {
							prior.setParB(fixed);
							prior.buildChart();
							Rectangle old=panel[index].getBounds();
							panel[index].setChart(prior.getChart());
							panel[index].pack();
							panel[index].setBounds(old);						
							
							updateXML();
							editor.modify();
						}
					} catch (Exception ex) {
					}
						
				}
			});
			parB.addFocusListener(new FocusListener() {

				@Override
				public void focusGained(FocusEvent e) {
				}

				@Override
				public void focusLost(FocusEvent e) {
					try {
						double fixed=Double.parseDouble(parB.getText());
						if (fixed!=prior.getParB()) {
							prior.setParB(fixed);
							prior.buildChart();
							panel[index].setChart(prior.getChart());
							
							Rectangle old=panel[index].getBounds();
							panel[index].setChart(prior.getChart());
							panel[index].pack();
							panel[index].setBounds(old);							
							
							updateXML();
							editor.modify();
						}
					} catch (Exception ex) {
						parB.setText(prior.getParB()+"");
						parB.update();
					}
				}
				
			});
		} else
		if (prior.getDistribution()==Prior.INVGAMMA) {
			// Inverse gamma: the same layout and rules as gamma, with shape and scale stored as
			// parsed.
			Label parAL;
			Text parA;
			Label parBL;
			Text parB;
			
			parAL=new Label(pbox,SWT.NONE);
			parAL.setText("Shape:");
			gd=new GridData();
			gd.horizontalAlignment=GridData.END;
			gd.verticalAlignment=GridData.CENTER;
			parAL.setLayoutData(gd);
			parA=new Text(pbox,SWT.BORDER|SWT.SINGLE);
			parA.setText(prior.getParA()+"");
			gd=new GridData();
			gd.horizontalAlignment=SWT.FILL;
			gd.verticalAlignment=GridData.CENTER;
			parA.setLayoutData(gd);
			parA.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					try {
						double fixed=Double.parseDouble(parA.getText());
						if (fixed!=prior.getParA()) {
							prior.setParA(fixed);
							prior.buildChart();
							Rectangle old=panel[index].getBounds();
							panel[index].setChart(prior.getChart());
							panel[index].pack();
							panel[index].setBounds(old);						
							
							updateXML();
							editor.modify();
						}
					} catch (Exception ex) {
					}
						
				}
			});
			parA.addFocusListener(new FocusListener() {

				@Override
				public void focusGained(FocusEvent e) {
				}

				@Override
				public void focusLost(FocusEvent e) {
					try {
						double fixed=Double.parseDouble(parA.getText());
						if (fixed!=prior.getParA()) {
							prior.setParA(fixed);
							prior.buildChart();
							panel[index].setChart(prior.getChart());
							
							Rectangle old=panel[index].getBounds();
							panel[index].setChart(prior.getChart());
							panel[index].pack();
							panel[index].setBounds(old);						
							
							updateXML();
							editor.modify();
						}
					} catch (Exception ex) {
						parA.setText(prior.getParA()+"");
						parA.update();
					}
				}
				
			});
			
			parBL=new Label(pbox,SWT.NONE);
			parBL.setText("Scale:");
			gd=new GridData();
			gd.horizontalAlignment=GridData.END;
			gd.verticalAlignment=GridData.CENTER;
			parBL.setLayoutData(gd);
			parB=new Text(pbox,SWT.BORDER|SWT.SINGLE);
			parB.setText(prior.getParB()+"");
			gd=new GridData();
			gd.horizontalAlignment=SWT.FILL;
			gd.verticalAlignment=GridData.CENTER;
			parB.setLayoutData(gd);
			parB.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					try {
						double fixed=Double.parseDouble(parB.getText());
						if (fixed!=prior.getParB()) {
							prior.setParB(fixed);
							prior.buildChart();
							Rectangle old=panel[index].getBounds();
							panel[index].setChart(prior.getChart());
							panel[index].pack();
							panel[index].setBounds(old);						
							
							updateXML();
							editor.modify();
						}
					} catch (Exception ex) {
					}
						
				}
			});
			parB.addFocusListener(new FocusListener() {

				@Override
				public void focusGained(FocusEvent e) {
				}

				@Override
				public void focusLost(FocusEvent e) {
					try {
						double fixed=Double.parseDouble(parB.getText());
						if (fixed!=prior.getParB()) {
							prior.setParB(fixed);
							prior.buildChart();
							panel[index].setChart(prior.getChart());
							
							Rectangle old=panel[index].getBounds();
							panel[index].setChart(prior.getChart());
							panel[index].pack();
							panel[index].setBounds(old);						
							
							updateXML();
							editor.modify();
						}
					} catch (Exception ex) {
						parB.setText(prior.getParB()+"");
						parB.update();
					}
				}
				
			});

		} 
	}

	/**
	 * Each call rebuilds the whole page from the current priorsModel and the state of each Prior.
	 */
	@Override
	public void run() {
		
		// With the parent gone there is nothing to draw into, so the call ends without touching
		// the editor.
		if (composite==null || composite.isDisposed()) return;
		
		// When the editor reports postponed work, updateTextFromForm and modify run first, before
		// the existing widgets are disposed below.
		if (editor.isPostponed()) {
			editor.updateTextFromForm();
			editor.modify();
		}
		
		Composite container;
		GridData gd;
		
		ScrolledComposite scroll;
		// Saved so the rebuilt page can be put back at exactly this place and size at the end.
		Rectangle oldBounds=composite.getBounds();
		
		// Everything built by a previous run is disposed, which also drops its listeners. The
		// panel array is replaced below, and head is claimed again by the first new combo.
		Control[] children=composite.getChildren();
		if (children!=null) {
			for (int i=0;i<children.length;i++) {
				children[i].dispose();
			}
		}
		head=null;
		
		// FillLayout makes the scrolled composite fill the parent's whole area.
		composite.setLayout(new FillLayout());
		scroll=new ScrolledComposite(composite,SWT.H_SCROLL|SWT.V_SCROLL);
		container=new Composite(scroll,SWT.NONE);
		
		// Two columns: each prior adds a full-width separator and caption row, then its parameter
		// box on the left and its chart on the right.
		final GridLayout layout=new GridLayout(2,false);
		container.setLayout(layout);
		
		// index counts priors in list order, so the index given to createParBox and the slot in
		// panel always refer to the same prior.
		panel=new ChartComposite[priorsModel.size()];
		int index=0;
		for (final Prior prior : priorsModel) {
			Label sep=new Label(container,SWT.SEPARATOR|SWT.HORIZONTAL);
			gd=new GridData();
			gd.horizontalSpan=2;
			gd.horizontalAlignment=SWT.FILL;
			gd.verticalAlignment=SWT.BEGINNING;
			gd.grabExcessHorizontalSpace=true;
			sep.setLayoutData(gd);
			
			Composite tbox=new Composite(container,SWT.NONE);
			gd=new GridData();
			gd.horizontalSpan=2;
			gd.horizontalAlignment=SWT.FILL;
			gd.verticalAlignment=SWT.BEGINNING;
			gd.grabExcessHorizontalSpace=true;
			tbox.setLayoutData(gd);
			RowLayout layoutfile=new RowLayout();
			tbox.setLayout(layoutfile);
			
			
			Label text1=new Label(tbox,SWT.NONE);
			// Types without a case add no prefix; the label stays empty.
			switch(prior.getType()) {
			case Prior.SPECIAL: text1.setText("A value for ");break;
			case Prior.KINETIC: text1.setText("Kinetic parameter ");break;
			case Prior.INITIAL: text1.setText("Initial value for ");break;
			case Prior.NORMALNOISE: text1.setText("Normal noise parameter ");break;
			case Prior.LOGNORMALNOISE: text1.setText("Logarithmic noise parameter ");break;
			default: break;
			}
			
			Label text2=new Label(tbox,SWT.NONE);
			text2.setText(prior.getName());
			// A new Color is allocated for each prior on every run, and disposed with its label.
			Color color=new Color(text2.getDisplay(),128,0,0);
			text2.setForeground(color);
			text2.addDisposeListener(e -> color.dispose());
			
			String rest;
			// The caption tail depends on scope and on whether the prior is a noise parameter. A
			// null or "@" scope means global context, or "common for several datasets" for noise.
			// Any other scope loses its last character, so "c1@" reads " in the context of c1 of "
			// plus href; noise priors read " for dataset " plus href.
			if (prior.getScope()==null && prior.getType()!=Prior.LOGNORMALNOISE && prior.getType()!=Prior.NORMALNOISE) rest=" in the global context of "+prior.getHref();
			else if (prior.getScope()==null) rest=" common for several datasets";
			else if (prior.getScope().equals("@") && prior.getType()!=Prior.LOGNORMALNOISE && prior.getType()!=Prior.NORMALNOISE) rest=" in the global context of "+prior.getHref();
			else if (prior.getScope().equals("@")) rest=" common for several datasets";
			else if (prior.getType()!=Prior.LOGNORMALNOISE && prior.getType()!=Prior.NORMALNOISE) rest=" in the context of "+prior.getScope().substring(0,prior.getScope().length()-1)+" of "+prior.getHref();
			else rest=" for dataset "+prior.getHref();
					
			Label text3=new Label(tbox,SWT.NONE);
			text3.setText(rest);

			Composite pbox=new Composite(container,SWT.NONE);
			gd=new GridData();
			gd.horizontalAlignment=SWT.FILL;
			gd.verticalAlignment=SWT.BEGINNING;
			gd.grabExcessHorizontalSpace=true;
			pbox.setLayoutData(gd);
			pbox.setLayout(new GridLayout(2,false));
			
			// The box's listeners use panel[index], which is assigned just below; they run only on
			// later user edits, when the slot is already filled.
			createParBox(pbox,prior,index);
			pbox.pack();
			
			// The panel starts with the chart the prior holds now; listeners later swap in rebuilt
			// charts through setChart.
			JFreeChart chart=prior.getChart();
			panel[index]=new ChartComposite(container,SWT.NONE,chart,true);
			gd=new GridData();
			gd.horizontalAlignment=SWT.FILL;
			gd.verticalAlignment=SWT.BEGINNING;
			gd.grabExcessHorizontalSpace=true;
			// Size hints give every chart panel the same starting size of 200 by 110 pixels.
			gd.widthHint=200;
			gd.heightHint=110;
			panel[index].setLayoutData(gd);
			// Each panel gets its own font, disposed together with the panel, so fonts do not
			// build up across repeated runs.
			Font font=new Font(panel[index].getDisplay(),"Serif",36,SWT.BOLD);
			panel[index].setFont(font);
			panel[index].addDisposeListener(e -> font.dispose());
			panel[index].update();
			panel[index].setDisplayToolTips(false);
			panel[index].pack();
			index++;
		}
		
		scroll.setContent(container);
		scroll.setExpandHorizontal(true);
		scroll.setExpandVertical(true);
		// The minimum height allows 155 pixels per prior plus 20, so 3 priors give 485. With
		// expansion enabled, scroll bars appear only when the viewport is shorter than that or
		// narrower than 600.
		scroll.setMinHeight(155*priorsModel.size()+20);
		scroll.setMinWidth(600);
		scroll.getVerticalBar().setIncrement(10);
			
		// head is null only when no combo was created, which happens when priorsModel is empty;
		// focus is then left where it was.
		if (head!=null) {
			head.setFocus();
		}
		
		// pack() lets the new children size themselves; restoring the saved bounds afterwards
		// keeps the page where it was in the editor.
		composite.pack();
		composite.setBounds(oldBounds);
	}
	
	
}
