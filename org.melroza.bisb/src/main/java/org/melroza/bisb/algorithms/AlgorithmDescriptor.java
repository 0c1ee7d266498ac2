package org.melroza.bisb.algorithms;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * 
 * A descriptor of a single classification algorithm. This class caches that metadata
 * in a lightweight descriptor. 
 * The class is loaded from an {@link IConfigurationElement} contributed to the Eclipse
 * registry using the algorithms extension point.
 * 
 *
 */
public class AlgorithmDescriptor {

    private static final String ATT_ID = "id"; //$NON-NLS-1$

    private static final String ATT_NAME = "name"; //$NON-NLS-1$
    
    private static final String ATT_CLASS = "class"; //$NON-NLS-1$

    private static final String ATT_ICON = "icon"; //$NON-NLS-1$
    
    private static final String ATT_TASKCLASS = "taskclass"; //$NON-NLS-1$

    private static final String ELM_PARAMETERS = "parameter"; //$NON-NLS-1$

    private static final String ELM_PLOTS = "plot"; //$NON-NLS-1$

    
    /** The id of this algorithm type (from XML). */
    private final String id;

    /** The name of this algorithm type (from XML). */
    private final String name;

    private final String taskclass;
    
    /** The creation ordinal number of this algorithm type. */
    private final int ordinal;
    
    /** The configuration element of this algorithm type (from XML). */
    private final IConfigurationElement configurationElement;

    /** The icon descriptor for this this algorithm type (from XML) or <code>null</code> if none. */
    private ImageDescriptor imageDescriptor;
    
    private Algorithm algorithm;
    
    private List<AlgorithmParameter> parameters;
    
    private List<AlgorithmPlot> plots;
    
    /**
     * Fields are read eagerly. A missing id, taskclass or class attribute throws
     * IllegalArgumentException, and a missing name falls back to the id.
     */
    public AlgorithmDescriptor(IConfigurationElement configElement, int ordinal) {
        this.configurationElement = configElement;
        this.ordinal=ordinal;

        this.id = getAttribute(configElement, ATT_ID, null);
        this.name = getAttribute(configElement, ATT_NAME, id);

        this.taskclass=getAttribute(configElement,ATT_TASKCLASS,null);
        
        // make sure the class attribute is present
        this.getAttribute(configElement,ATT_CLASS,null);
        
        // read parameters
        this.parameters=new ArrayList<AlgorithmParameter>(2);
        // Both a null and an empty child array leave the list empty, never null. The same holds
        // for plots below.
        IConfigurationElement[] params=configElement.getChildren(ELM_PARAMETERS);
        if (params != null && params.length != 0) {
        	for (int i=0;i<params.length;i++) {
        		AlgorithmParameter newParameter=new AlgorithmParameter(params[i]);
        		this.parameters.add(newParameter);
        	}
        }
        
        this.plots=new ArrayList<AlgorithmPlot>(2);
        IConfigurationElement[] plts=configElement.getChildren(ELM_PLOTS);
        if (plts != null && plts.length != 0) {
        	for (int i=0;i<plts.length;i++) {
        		AlgorithmPlot plot=new AlgorithmPlot(plts[i]);
        		this.plots.add(plot);
        	}
        }        	        
    }
    
    /**
     * Returns the attribute definition or throws an {@link IllegalArgumentException} if missing.
     */
    private static String getAttribute(IConfigurationElement configElement, String name, String defaultValue) {
        String value = configElement.getAttribute(name);
        if (value != null) {
            return value;
        } else if (defaultValue != null) {
            return defaultValue;
        }
        throw new IllegalArgumentException("Missing " + name + " attribute");
    }
    
    /** 
     * A special entry to be used together with an algorithm type resolver to keep references unresolved. 
     */
    public final static AlgorithmDescriptor UNKNOWN = new AlgorithmDescriptor() { 
    		// Never creates an instance, so callers get null, just as when creation fails.
    		@Override
    		public Algorithm getAlgorithm() { return null; }
    };

	/**
	 * Used only for UNKNOWN. It has no configuration element, and its id, name and task class all
	 * read "Unknown".
	 */
	private AlgorithmDescriptor() {  
		this.id="Unknown";
		this.ordinal=0;
		this.name="Unknown";
		this.configurationElement=null;
		this.taskclass="Unknown";
		this.parameters=new ArrayList<AlgorithmParameter>(1);
		this.plots=new ArrayList<AlgorithmPlot>(1);
	}
    
	public String getId() {
        return id;
    }
    
    public String getName() {
        return name;
    }
    
    public String getTaskClass() {
    	return taskclass;
    }
    
    /**
     * The icon is loaded from the plug-in that contributes this extension and is cached. When no
     * icon attribute is declared, the method returns null and nothing is cached, so the lookup
     * repeats on each call.
     */
    public ImageDescriptor getImageDescriptor() {
        if (imageDescriptor != null) {
            return imageDescriptor;
        }
        String iconName = configurationElement.getAttribute(ATT_ICON);
        if (iconName == null) {
            return null;
        }
        IExtension extension = configurationElement.getDeclaringExtension();
        String extendingPluginId = extension.getContributor().getName();
        imageDescriptor = AbstractUIPlugin.imageDescriptorFromPlugin(extendingPluginId, iconName);

        return imageDescriptor;
    }

    /**
     * Each call creates a new instance and replaces the stored one. On any failure the stack trace
     * goes to standard output and null is returned, so callers must check for null.
     */
    public Algorithm getAlgorithm() {
        try {
           algorithm = (Algorithm) configurationElement.createExecutableExtension(ATT_CLASS);
        } catch (Exception e) {
        	e.printStackTrace(System.out);
            return null;
        }
		return algorithm;
    }
    
    public List<AlgorithmParameter> getParameters() {
    	return parameters;
    }
    
    public List<AlgorithmPlot> getPlots() {
    	return plots;
    }

	public int getOrdinal() {
		return ordinal;
	}
    
}
