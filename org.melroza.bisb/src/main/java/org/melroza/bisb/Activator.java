package org.melroza.bisb;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.melroza.bisb.odesolver.ODEQueue;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "org.melroza.bisb";

	// The shared instance
	private static Activator plugin;

	/**
	 * Replaced by a new queue whenever the pathPreference value changes, so a reference kept from
	 * an earlier getQueue call may be one that shutdownGently was called on.
	 */
	private ODEQueue queue;

	private int numberOfSolvers;

	/**
	 * The constructor
	 */
	public Activator() {
		// Shared instance is set here, so getDefault returns null before construction and again
		// after stop.
		plugin = this;
	}
	
	public void start(BundleContext context) throws Exception {
		super.start(context);
		numberOfSolvers = getDefault().getPreferenceStore().getInt("pathPreference");
		queue = new ODEQueue(numberOfSolvers);
		
		getDefault().getPluginPreferences().addPropertyChangeListener(new Preferences.IPropertyChangeListener() { //kill threads if preferences change
			public void propertyChange(Preferences.PropertyChangeEvent event) {
				if(event.getProperty().equals("pathPreference")){
					int newNumberOfSolvers = Activator.getDefault().getPreferenceStore().getInt("pathPreference");
					// Only a real change of value restarts the queue; an event that carries the
					// same value leaves the running queue alone.
					if(newNumberOfSolvers != numberOfSolvers){
						queue.shutdownGently();
						numberOfSolvers = newNumberOfSolvers;
						queue = new ODEQueue(numberOfSolvers);
					}
					
				}
				
			}
		});

	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
	
		// The queue is shut down before the shared instance is cleared.
		queue.shutdown();
		plugin = null;
		super.stop(context);
	}

	public ODEQueue getQueue() {
		return queue;
	}
	
	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
	
}
