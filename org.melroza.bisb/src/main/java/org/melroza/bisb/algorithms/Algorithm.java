package org.melroza.bisb.algorithms;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Composite;
import org.jfree.chart.JFreeChart;

/**
 * Base for algorithms that run as Eclipse jobs. It keeps a list of ProgressListeners and tells
 * them when plots change and when a run completes.
 */
public abstract class Algorithm extends Job {
	/**
	 * This list is visible to the whole package, so code in the package can add to it directly and
	 * skip the duplicate check in addProgressListener.
	 */
	List<ProgressListener> listeners=new ArrayList<ProgressListener>(2);

    public Algorithm(String name) {
    	super(name);
	}

	// Job interface; subclasses provide the actual execution
    protected IStatus run(IProgressMonitor monitor) {
    	return null;
    }

    /** 
     *  instantiate the algorithm's data
     */
    public abstract void instantiate(String location, IProject project);

    /**
     *  get the number of parameters
     */
    public abstract int getNumberOfParameters();
    
    /**
     *  is the algorithm available for use? 
     */
    public abstract boolean isAvailable();
    
    /**
     * get a zip file with all data of the algorithm
     * @return the path of the zip file in the file system
     */
    public abstract String getAllDataAsAZip();
    
    /**
     * reinstantiate data from a valid zip file
     * @param zipfile the path of the zip files in the file system
     */
    public abstract void readFromZip(String zipfile);
    
    /**
     * get the type of the algorithm
     * @return the type
     */
    public abstract String getType();
    
    /** 
     *  set the value a string parameter 
     */
    public abstract void setParameter(String p,String value);
    
    /** 
     *  get the value a string parameter 
     */
    public abstract String getParameterAsString(String p);
    
    /** 
     *  get the value a parameter and return the proper object
     */
    public abstract Object getParameter(String p);
    
    /**
     * get parameters for a plot
     * @param plot the plot's id
     * @param parameter the parameter's id
     * @return a map between strings displayed to the user and the parameter values 
     */
    public abstract Map<String,String> getPlotParameterValues(String plot,String parameter);
    
    /**
     * get plot with static parameter settings
     */
    public abstract JFreeChart getPlot(String plot,String[] parameters,String[] values);
    
    /**
     * get a composite with with the results, meant to be displayed in a notebook page
     * @returns the Composite containing the results plots
     */
	public abstract Composite getResultsView(Composite parent);
	
	/**
	 *  get the heads up display of the algorithm execution
	 */
    public abstract Composite getHUD(Composite parent);
            
    /**
     * is the algorithm execution finished
     */
    public abstract boolean isFinished();
    
	/**
	 * Listeners are told the run completed before the job's own cancel handling runs, so a
	 * cancelled run is also reported to them as completed.
	 */
	protected void canceling() {
		completed();
		super.canceling();
	}

    /**
     * A listener that is already registered is ignored, so one call to addProgressListener yields
     * at most one notification per event.
     */
    public void addProgressListener(ProgressListener p) {
    	if (listeners.contains(p))
    		return;
    	
    	listeners.add(p);
    }
    
    /**
     * The loop keeps removing until remove returns false, so every copy goes, including duplicates
     * added straight to the list.
     */
    public void removeProgressListener(ProgressListener p) {
    	while(listeners.remove(p));
    }
    
    /**
     * Listeners are called in the order they were registered, on the calling thread.
     */
    public void plotsUpdated() {
		for (ProgressListener p : listeners)
			p.plotsUpdated(this);
    }
    
    public void completed() {
		for (ProgressListener p : listeners)
			p.completed(this);
    }
    
}
