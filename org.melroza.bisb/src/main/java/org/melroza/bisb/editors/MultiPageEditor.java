/*
 * Two-page Eclipse editor over a workspace file: page 0 ("Summary") holds a status label, a "Model
 * Structure" group, simulation time/steps fields with a Replot button and a JFreeChart panel, and
 * page 1 ("XML") hosts a nested ModelEditor on the same input. createPages builds page 0, then
 * page 1, then calls loadModel, which takes the nested editor's document text and hands it with
 * the current time and step values to a scheduled ModelLoader. Saving goes through the nested
 * editor, reloads the model and makes every open TaskEditor refresh from its text. The editor also
 * listens to workspace changes and, when its project is about to close, closes the editor open on
 * its input.
 */
package org.melroza.bisb.editors;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.experimental.chart.swt.ChartComposite;

/**
 * This class implements an editor
 */

public class MultiPageEditor extends MultiPageEditorPart implements
        IResourceChangeListener {

	private Label info;
	private ModelEditor editor;
	private Composite composite;
	private Text maxtime, simsteps;
    private Button button;
    /**
     * Last accepted simulation end time and step count passed to ModelLoader; createPage0 sets
     * them to 1200 and 100, matching the initial field texts, and the Replot handler falls back to
     * those values on unparsable input.
     */
    private double max;
    private int steps;
    
    private ChartComposite panel;
    
    /**
     * Creates a <code>MultiPageEditor</code>
     */
    public MultiPageEditor() {
        super();
        // This editor is interested in the resources that are closed.
        ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
    }

    /**
     * Creates page 1 of the multi-page editor,
     * which contains a text editor.
     */
    void createPage1() {
        try {
        	editor = new ModelEditor();
        	// The nested editor shares this editor's input, and since createPages adds page 0
        	// first it lands at index 1, which getEditor(1) in doSave, doSaveAs and gotoMarker
        	// relies on.
        	int index = addPage(editor, getEditorInput());
        	setPageText(index, "XML");
        	setPartName(editor.getTitle());
        } catch (PartInitException e) {
        	ErrorDialog.openError(
        		getSite().getShell(),
        		"Error creating nested text editor",
        		null,
        		e.getStatus());
        }
    }

    /**
     * Creates page 0 of the multi-page editor,
     * which shows the model summary and the simulation plot.
     */
    void createPage0() {
    	// Kept in a field because loadModel and the dirty-state listener in createPages use it
    	// after this method returns.
    	composite = new Composite(getContainer(), SWT.NONE);
    	
    	GridLayout layout = new GridLayout();
        composite.setLayout(layout);
        // Setting numColumns after setLayout still takes effect, because GridLayout reads its
        // fields when it lays out.
        layout.numColumns = 1;
        
        info = new Label(composite, SWT.NONE);
        info.setText("Loading model...");
        
        GridData gd = new GridData(GridData.BEGINNING);
        gd.horizontalAlignment = SWT.LEFT;
        info.setLayoutData(gd);

        // INFO GROUP
        Group infoGroup = new Group(composite, SWT.NONE);
        infoGroup.setText("Model Structure");  
        
        gd = new GridData();
        gd.horizontalAlignment = SWT.FILL;
        infoGroup.setLayoutData(gd);
        
        GridLayout groupLayout = new GridLayout();
        groupLayout.numColumns = 2;
		infoGroup.setLayout(groupLayout);
        
        // SIMULATION GROUP
        Group sim = new Group(composite, SWT.NONE);
        gd = new GridData();
        gd.horizontalAlignment = SWT.FILL;
        gd.verticalAlignment = SWT.FILL;
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;

        sim.setLayoutData(gd);
        sim.setText("Simulation");        
        
        GridLayout simlayout = new GridLayout();
        sim.setLayout(simlayout);
        // Five columns give one row of label, field, label, field, button; the separator and chart
        // below each span all five.
        simlayout.numColumns = 5;
        
        Label tip1 = new Label(sim, SWT.NONE);
        tip1.setText("Simulation time:");
        gd = new GridData();
        gd.horizontalAlignment = SWT.RIGHT;
        gd.verticalAlignment = SWT.CENTER;
        gd.grabExcessHorizontalSpace = false;

        tip1.setLayoutData(gd);
        
        maxtime = new Text(sim, SWT.SINGLE | SWT.BORDER);
        maxtime.setText("1200");
        // Starts disabled; loadModel passes this field, and simsteps, on to ModelUpdate and
        // ModelLoader.
        maxtime.setEnabled(false);
        gd = new GridData();
        gd.horizontalAlignment = SWT.LEFT;
        gd.verticalAlignment = SWT.FILL;
        gd.widthHint = 100;
        maxtime.setLayoutData(gd);

        Label tip2 = new Label(sim, SWT.NONE);
        tip2.setText("Simulation steps:");
        gd = new GridData();
        gd.horizontalAlignment = SWT.RIGHT;
        gd.verticalAlignment = SWT.CENTER;
        gd.grabExcessHorizontalSpace = false;

        tip2.setLayoutData(gd);

        simsteps = new Text(sim, SWT.SINGLE | SWT.BORDER);
        simsteps.setText("100");
        simsteps.setEnabled(false);
        
        gd = new GridData();
        gd.horizontalAlignment = SWT.LEFT;
        gd.verticalAlignment = SWT.FILL;
        gd.widthHint = 100;
        simsteps.setLayoutData(gd);
        
        button = new Button(sim, SWT.PUSH);
        button.setText("Replot");
        
        max = 1200;
        steps = 100;
        // Stays disabled until either text field is edited; the ModifyListener below is the only
        // code here that enables it.
        button.setEnabled(false);
        
        /* replot button action */
        SelectionAdapter click = new SelectionAdapter() {
        	// Parses both fields; on bad input resets that value and its field to the default,
        	// e.g. "abc" in the time field gives max = 1200 and the text "1200". That setText
        	// fires the ModifyListener and enables the button, so disabling it after loadModel is
        	// what leaves it off.
        	public void widgetSelected(SelectionEvent e) {
        		try {
        			// trim lets input such as " 500 " parse to 500.0.
        			max = Double.parseDouble(maxtime.getText().trim());
        		} catch (NumberFormatException e1) {
        			max = 1200;	
            		maxtime.setText("1200");
        		}
        		try {
        			steps = Integer.parseInt(simsteps.getText().trim());
        		} catch (NumberFormatException e1) {
        			steps = 100;
        			simsteps.setText("100");
        		}
        		
        		loadModel();	
        		button.setEnabled(false);
            }
        };
        button.addSelectionListener(click);
        
        ModifyListener listener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				button.setEnabled(true);
			}
        };
        maxtime.addModifyListener(listener);
        simsteps.addModifyListener(listener);
        
        Label line = new Label(sim, SWT.SEPARATOR | SWT.HORIZONTAL);
        
        gd = new GridData ();
        gd.horizontalAlignment = SWT.FILL;
        gd.verticalAlignment = SWT.CENTER;
        gd.horizontalSpan = 5;
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = false;
        line.setLayoutData(gd);
        
        // default dataset
        final JFreeChart chart = ChartFactory.createXYLineChart(
				"Simulation is in progress", // chart title
				"Time", // domain axis label
				"Concentration", // range axis label
				null, // data
				PlotOrientation.VERTICAL, // orientation
				true, // include legend
				false, // tooltips?
				false // URLs?
				);
        
        panel = new ChartComposite(sim, SWT.NONE, chart, true);
        gd = new GridData();
        gd.horizontalAlignment = SWT.FILL;
        gd.verticalAlignment = SWT.FILL;
        gd.horizontalSpan =5;
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace=true;
        panel.setLayoutData(gd);
        panel.pack();
        
        // First page added, so this is index 0.
        int index = addPage(composite);
        setPageText(index, "Summary");
    }
    
    protected void loadModel() {
        // Queued with asyncExec, so the "Reading Model..." state is applied later on the UI thread
        // rather than inside this call.
        ModelUpdate update = new ModelUpdate();
        update.setWidgets(composite, info, maxtime, simsteps);
        update.setText("Reading Model...");
        update.setRunning(true);
        update.grayOut(true);
        info.getDisplay().asyncExec(update);
        
        // The text comes from the nested editor's document, so it is whatever the XML page holds
        // at this moment, saved or not.
        String modelxml = editor.getDocumentProvider().getDocument(editor.getEditorInput()).get();
        
        ModelLoader loading = new ModelLoader(modelxml, composite, info, maxtime, simsteps, max, steps);
        loading.schedule();

    }

    /**
     * Creates the pages of the multi-page editor.
     */
    protected void createPages() {
    	// Order matters: page 0 must be added first so the XML editor gets index 1, and loadModel
    	// needs both the editor and composite fields set.
    	createPage0();
    	createPage1();
    	loadModel();
    	
    	editor.addPropertyListener(new IPropertyListener() {
			public void propertyChanged(Object source, int propId) {
				// On each dirty-state change the summary page is updated on the UI thread; the
				// disposal checks here and inside the Runnable cover the page being closed before
				// or after the Runnable is queued.
				if ((propId == IEditorPart.PROP_DIRTY) && !composite.isDisposed()) {
					composite.getDisplay().asyncExec(new Runnable() {
						public void run() {
							if (panel.isDisposed()) return;
							
							JFreeChart chart = panel.getChart();
							
							if (chart != null) {
			    				chart.setTitle("Simulation (Save the file to update this plot with your changes)");
							}
			    			// The reminder is shown once, and only while there are unsaved changes.
			    			String reminder = "(Save the file to update this view with your changes)";
			    			// Strips any existing reminder before re-adding it only if dirty, e.g.
			    			// "Model loaded" becomes "Model loaded(Save the file...)" and back
			    			// again, without stacking repeats.
			    			String text = info.getText().replace(reminder, "");
			    			info.setText(editor.isDirty() ? text + reminder : text);
			    			info.pack();
			    			composite.update();
						}
					});

				}
			}
    	});
    	
    }
    /**
     * The <code>MultiPageEditorPart</code> implementation of this 
     * <code>IWorkbenchPart</code> method disposes all nested editors.
     * Subclasses may extend.
     */
    public void dispose() {
        // Undoes the registration made in the constructor, so the workspace no longer notifies
        // this editor after disposal.
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
        super.dispose();
    }
    /**
     * Saves the multi-page editor's document.
     */
    public void doSave(IProgressMonitor monitor) {
        // Saves the XML page first so the reloaded model and the TaskEditors see the saved text.
        getEditor(1).doSave(monitor);
        loadModel();

        IWorkbenchPage[] pages = getSite().getWorkbenchWindow().getPages();
		
		for (int i=0; i<pages.length; i++) {
		  // Matches editors by id only; getEditor(true) instantiates editors not yet restored, and
		  // the instanceof check guards the cast.
		  IEditorReference[] p = pages[i].findEditors(null, "org.melroza.bisb.editors.TaskEditor", IWorkbenchPage.MATCH_ID); 
		  for (int j=0; j<p.length; j++) {
			  IEditorPart ep = p[j].getEditor(true);
			  if (ep instanceof TaskEditor) {
				  final TaskEditor ted = (TaskEditor)ep;
				  ted.updateFormFromText();
			  }
		  }
		}
    }
    /**
     * Saves the multi-page editor's document as another file.
     * Also updates the part name, and updates this multi-page editor's input
     * to correspond to the nested editor's.
     */
    public void doSaveAs() {
        // This local shadows the editor field; index 1 is the nested XML editor.
        IEditorPart editor = getEditor(1);
        editor.doSaveAs();
        setPartName(editor.getTitle());
        // Adopts the nested editor's new input so this editor now refers to the file chosen in
        // Save As.
        setInput(editor.getEditorInput());
        loadModel();

        IWorkbenchPage[] pages = getSite().getWorkbenchWindow().getPages();
		
		for (int i=0; i<pages.length; i++) {
		  IEditorReference[] p = pages[i].findEditors(null, "org.melroza.bisb.editors.TaskEditor", IWorkbenchPage.MATCH_ID); 
		  for (int j=0; j<p.length; j++) {
			  IEditorPart ep = p[j].getEditor(true);
			  if (ep instanceof TaskEditor) {
				  final TaskEditor ted = (TaskEditor)ep;
				  ted.updateFormFromText();
			  }
		  }
		}
    }
    /* (non-Javadoc)
     * Method declared on IEditorPart
     */
    public void gotoMarker(IMarker marker) {
        // Switches to the XML page before moving its caret to the marker.
        setActivePage(1);
        IDE.gotoMarker(getEditor(1), marker);
    }
    /**
     * The <code>MultiPageEditor</code> implementation of this method
     * checks that the input is an instance of <code>IFileEditorInput</code>.
     */
    public void init(IEditorSite site, IEditorInput editorInput)
        throws PartInitException {
        // Only file inputs are accepted, which the FileEditorInput cast in resourceChanged depends
        // on.
        if (!(editorInput instanceof IFileEditorInput))
            throw new PartInitException("Invalid Input: Must be IFileEditorInput");
        super.init(site, editorInput);
    }
    
    /* (non-Javadoc)
     * Method declared on IEditorPart.
     */
    public boolean isSaveAsAllowed() {
        return true;
    }
    
    protected void pageChange(int newPageIndex) {
        super.pageChange(newPageIndex);
    }
    /**
     * Closes all project files on project close.
     */
    public void resourceChanged(final IResourceChangeEvent event){
        // Reacts only to PRE_CLOSE, and does its work via asyncExec on the display thread.
        if(event.getType() == IResourceChangeEvent.PRE_CLOSE){
            Display.getDefault().asyncExec(new Runnable(){
                public void run(){
                	
                	final IWorkbenchPage[] pages = getSite().getWorkbenchWindow().getPages();
                    for (int i = 0; i<pages.length; i++){
                    	// The project test does not depend on i, so it gives the same answer on
                    	// every page; each page then closes the editor it has open for this input,
                    	// with save set to true.
                    	if( ((FileEditorInput)editor.getEditorInput()).getFile().getProject().
                    			equals(event.getResource())){
                    		IEditorPart editorPart = pages[i].findEditor(editor.getEditorInput());
                    		pages[i].closeEditor(editorPart,true);
                    	}
                    }
                }            
            });
        }
    }
}
