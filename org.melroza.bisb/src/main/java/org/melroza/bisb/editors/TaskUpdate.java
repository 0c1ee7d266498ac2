package org.melroza.bisb.editors;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.melroza.bisb.algorithms.Algorithm;
import org.melroza.bisb.algorithms.AlgorithmDescriptor;
import org.melroza.bisb.algorithms.AlgorithmParameter;
import org.melroza.bisb.algorithms.ProgressListener;
import org.melroza.bisb.algorithms.TaskClassNode;
import org.melroza.bisb.tasks.Checksum;
import org.melroza.bisb.tasks.Dataset;
import org.melroza.bisb.tasks.Model;
import org.melroza.bisb.tasks.ObjectFactory;
import org.melroza.bisb.tasks.Parameter;
import org.melroza.bisb.tasks.Task;

/**
 * Displays content of the task object in the visible form
 *
 */
public class TaskUpdate implements Runnable {
	
	/*
	 * The Composite presenting the content of the task.
	 */
	private Composite composite;

	/*
	 * Task being updated by this GUI.
	 */
	private JAXBElement<Task> jtask;
	
	/*
	 * Task to display
	 */
	private Task task;

	/*
	 * Editor containing this task
	 */
	private TaskEditor editor;

	/**
	 * Label provider for the model list
	 */
	private class ModelLabelProvider extends LabelProvider implements ITableLabelProvider { 
		// Made once for the table and disposed with it.
		private final Image delete = ImageDescriptor.createFromURL(Platform.getBundle("org.melroza.bisb").getEntry("icons/del1.png")).createImage();
		private final Image icon = ImageDescriptor.createFromURL(Platform.getBundle("org.melroza.bisb").getEntry("icons/model.gif")).createImage();
		/**
		 * Frees both images when the viewer disposes its label provider; SWT images hold
		 * operating-system resources that garbage collection does not release.
		 */
		public void dispose() {
			delete.dispose();
			icon.dispose();
			super.dispose();
		}
		/**
		 * Column 0 shows the delete icon on every row, and the table's mouseUp handler treats a
		 * click inside that cell as a request to remove the row; column 1 shows the model icon
		 * beside the text.
		 */
		public Image getColumnImage( Object element, int columnIndex ) {
			if( columnIndex == 0 ) {
				return delete;
			}
			if( columnIndex == 1 ) {
				return icon;
			}
			return null; 
		}
		public String getColumnText( Object element, int columnIndex ) {
			// Only column 1 carries text, the model's href; column 0 stays blank so its cell holds
			// just the delete icon.
			if( columnIndex == 1 ) {
				Model model = (Model)element;
				return model.getHref();
			}
			return null; 
		}
	}

	/**
	 * Same two-column layout as ModelLabelProvider, but for Dataset rows and with the dataset icon
	 * in column 1.
	 */
	private class DatasetLabelProvider extends LabelProvider implements ITableLabelProvider { 
		// Made once for the table and disposed with it.
		private final Image delete = ImageDescriptor.createFromURL(Platform.getBundle("org.melroza.bisb").getEntry("icons/del1.png")).createImage();
		private final Image icon = ImageDescriptor.createFromURL(Platform.getBundle("org.melroza.bisb").getEntry("icons/dataf.gif")).createImage();
		public void dispose() {
			delete.dispose();
			icon.dispose();
			super.dispose();
		}
		public Image getColumnImage( Object element, int columnIndex ) {
			if( columnIndex == 0 ) {
				return delete;
			}
			if( columnIndex == 1 ) {
				return icon;
			}
			return null; 
		}
		public String getColumnText( Object element, int columnIndex ) {
			if( columnIndex == 1 ) {
				Dataset dataset = (Dataset)element;
				return dataset.getHref();
			}
			return null; 
		}
	}

	
	/**
	 * Keeps both the JAXBElement and the Task it wraps; listeners edit the Task and hand the
	 * wrapper to the editor, so both must refer to the same object.
	 */
	public TaskUpdate(Composite c, JAXBElement<Task> t, TaskEditor e) {
        this.composite = c;
        jtask = t;
        this.task = jtask.getValue();
        this.editor = e;
	}

    /*
     * Cache of algorithm descriptors;
     */
    private static AlgorithmDescriptor[] cachedAlgorithms;

	/**
     * Return proxies for all algorithms created via the extension registry
     * @return Algorithm descriptors on success (<code>length()==0</code> 
     * if no descriptors are defined).
     */
    public static AlgorithmDescriptor[] getAlgorithms() {
    	
    	// After the first call the cached array is returned as is, so later registry changes are
    	// not seen here; an empty array is cached too, since only null triggers a rebuild.
    	if( cachedAlgorithms != null )
    		return cachedAlgorithms;
    	
        // Looks up the "algorithms" extension point declared by the org.melroza.bisb bundle.
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint point = registry.getExtensionPoint("org.melroza.bisb",
                "algorithms");

        IExtension[] extensions = point.getExtensions();
        // Build list of algorithms from bundles
        List<AlgorithmDescriptor> found = new ArrayList<AlgorithmDescriptor>( 5 );
        // Walks every configuration element of every extension; the ordinal handed to
        // parseAlgorithm is the count of descriptors accepted so far, so it equals the
        // descriptor's index in the final array. Example: if the second element is rejected, the
        // third gets ordinal 1.
        for( int i = 0; i < extensions.length; i++ ) {
            IConfigurationElement[] configElements= extensions[i].getConfigurationElements();
            for (int j = 0; j < configElements.length; j++) {
                final AlgorithmDescriptor proxy = parseAlgorithm(configElements[j], found.size());
                if( proxy != null )
                    found.add(proxy);
            }
        }
        // The array order matches the ordinals, which TaskClassNode entries store as algorithm
        // indices later used to index this array.
        cachedAlgorithms = found.toArray( new AlgorithmDescriptor[found.size()] );
        return cachedAlgorithms;
    }
    
    private static AlgorithmDescriptor parseAlgorithm(IConfigurationElement configElement, int ordinal) {
        // Only elements named "algorithm" become descriptors; anything else yields null and is
        // skipped by the caller.
        if (!configElement.getName().equals("algorithm")) {
            return null;
        }

        try {
            // Any exception from the descriptor constructor drops just that element, so one broken
            // contribution does not stop the others from loading.
            return new AlgorithmDescriptor(configElement, ordinal);
        }
        catch (Exception e) {
            return null;
        }
    }

	/**
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Without a composite there is nothing to draw into.
		if( composite == null )
			return;
		// A disposed composite means the editor was closed while loading, and its text went with
		// it, so a postponed model is pushed to the editor only while it is open.
		if( composite.isDisposed() )
			return;
		// When the editor reports a postponed model, the task loaded here is pushed to it and the
		// editor's text is regenerated from the form before the widgets are rebuilt.
		if( editor.isPostponed() ) {	
			editor.setModel(jtask);
			editor.updateTextFromForm();
			editor.modify();
		}
		
		
		// Bounds are saved so they can be restored after pack at the end; pack alone would resize
		// the composite to its preferred size.
		Rectangle oldBounds = composite.getBounds();
		// Old children are disposed so that a repeated run replaces the form instead of stacking a
		// second copy below the first.
		Control[] children = composite.getChildren();
		if( children != null ) {
			for( int i = 0; i < children.length; i++ ) {
				children[i].dispose();
			}
		}
		// FillLayout makes the single scrolled composite occupy the whole area.
		composite.setLayout(new FillLayout());
        final ScrolledComposite scroll = new ScrolledComposite(composite, SWT.H_SCROLL | SWT.V_SCROLL);
        final Composite container = new Composite(scroll, SWT.NONE);
		container.setLayout(new GridLayout(1,false));
		

		// Run button
		final Button run = new Button( container, SWT.PUSH );
		run.setText("Run Task");
		
		
		// Task name
		Group group;
		group = new Group(container, SWT.NONE);
		group.setText("Task parameters");
		group.setLayout(new GridLayout(2, false));
		GridData gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = SWT.BEGINNING;
		group.setLayoutData(gd);
		final Label label1 = new Label(group, SWT.NONE);
		label1.setText("Task name:");
        gd = new GridData();
        gd.horizontalAlignment = GridData.END;
        gd.verticalAlignment = GridData.CENTER;
        label1.setLayoutData(gd);
        // A task without a name is shown with an empty field.
        String taskName = task.getName();
        if (taskName == null) {
            taskName = "";
        }
		final Text taskNameText = new Text(group, SWT.BORDER | SWT.SINGLE);
		// The text is filled before the modify listener is attached, so the initial fill does not
		// mark the editor modified.
		taskNameText.setText(taskName);
		gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.verticalAlignment = GridData.CENTER;
		gd.minimumWidth = 100;
        gd.widthHint = 200;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = false;
		taskNameText.setLayoutData(gd);
		taskNameText.addModifyListener( new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// A null name is only replaced once the field holds some text, so an untouched
				// field never turns null into an empty string; once a name exists, every change,
				// including clearing it, is written back.
				String oldName = task.getName();
				String newName = taskNameText.getText();
				if( oldName == null && newName.length() != 0 ) {
					task.setName(newName);
					editor.setModel(jtask);
					editor.modify();
				} else if( oldName != null ) {
					task.setName(newName);
					editor.setModel(jtask);
					editor.modify();
				}
			}});
		
		// Task type
		final Label label2 = new Label(group, SWT.NONE);
		label2.setText("Task type:");
        gd = new GridData();
        gd.horizontalAlignment = GridData.END;
        gd.verticalAlignment = GridData.CENTER;
        label2.setLayoutData(gd);

        // Groups descriptors into task classes. Example: descriptors [A class "X", B class "", C
        // class "X"] give nodes X with A at index 0 and C at index 2, then Unknown with B at index
        // 1.
        AlgorithmDescriptor[] algorithms = getAlgorithms();
        final List<TaskClassNode> taskTypes = new ArrayList<TaskClassNode>(6);
        if( algorithms != null ) {
        	int algorithmIndex;
        	// Task types
        	for( algorithmIndex = 0; algorithmIndex < algorithms.length; algorithmIndex++ ) {
        		AlgorithmDescriptor desc = algorithms[algorithmIndex];
           		// A missing or empty task class is filed under "Unknown".
           		String temporaryTaskType = desc.getTaskClass();
            	if( temporaryTaskType == null || temporaryTaskType.length() == 0 )
            		temporaryTaskType = "Unknown";
        		boolean found = false;
        		int index = 0; 
        		// Linear search for an existing node with the same name; index keeps 0 until a
        		// match is found.
        		for( int i = 0; i < taskTypes.size() && !found; i++ ) {
        			if( taskTypes.get(i).getName().equals(temporaryTaskType) ) {
        				found = true;
        				index = i;
        			}
        		}
        		// A class seen for the first time gets a new node at the end of the list, so nodes
        		// keep discovery order.
        		if( !found ) {
        			// Create new task type
        			TaskClassNode newtask = new TaskClassNode(temporaryTaskType);
        			taskTypes.add(newtask);
        			index = taskTypes.size() - 1;
        		}
        		// Add algorithm to the task type
        		int existing = taskTypes.get(index).getNumberOfAlgorithms();
        		String[] alIDs = taskTypes.get(index).getAlgorithmIDs();
        		found = false;
        		for( int i = 0; i < existing && !found; i++ ) {
        			if( alIDs[i].equals(desc.getId()) ) {
        				found = true;
        			}
        		}
        		if( !found ) {
        			taskTypes.get(index).addAlgorithm(desc.getName(),desc.getId(),algorithmIndex);
        		}
        	}
        }
        // With no descriptors at all, a local one-element array holding
        // AlgorithmDescriptor.UNKNOWN stands in, and the "Unknown" node's index 0 points into it;
        // the static cache itself is left unchanged.
        if( taskTypes.isEmpty() ) {
        	// Register null task type and null algorithm
        	algorithms = new AlgorithmDescriptor[1];
        	algorithms[0] = AlgorithmDescriptor.UNKNOWN;
        	TaskClassNode newt = new TaskClassNode("Unknown");
        	newt.addAlgorithm("Unknown", "unknown", 0);
        	taskTypes.add(newt);
        }
        String[] taskClassNames = new String[taskTypes.size()];
        for( int i = 0; i < taskTypes.size(); i++ ) {
        	taskClassNames[i] = taskTypes.get(i).getName();
        }
        // Combo items follow the order of taskTypes, so a combo index is also a taskTypes index,
        // which every listener below relies on.
        final Combo taskTypeCombo = new Combo(group, SWT.READ_ONLY);
        taskTypeCombo.setItems(taskClassNames);
        boolean foundatype = false;
        for( int i = 0; i < taskClassNames.length; i++ ) {
        	// Selects the entry equal to the task's type.
        	if( task.getType().equals(taskClassNames[i]) ) {
        		taskTypeCombo.select(i);
        		foundatype = true;
        	}
        }
        // If the saved type is not among the known classes, the first class is selected and
        // written back, marking the editor modified.
        if( !foundatype ) {
        	taskTypeCombo.select(0);
        	task.setType(taskClassNames[0]);
        	editor.setModel(jtask);
        	editor.modify();
        }
        gd = new GridData();
        gd.horizontalAlignment = GridData.BEGINNING;
        gd.verticalAlignment = GridData.CENTER;
        gd.grabExcessHorizontalSpace = false;
        gd.grabExcessVerticalSpace = false;
        taskTypeCombo.setLayoutData(gd);

		// The empty label fills the first grid column so the checkbox lands in the second column
		// of the two-column layout.
		final Label emptyLabel = new Label(group, SWT.NONE);
		emptyLabel.setText("");
		
		
        // Experimental noise checkbox (before algorithm parameters)
        final Button merge = new Button( group, SWT.CHECK );
        merge.setText("Merge experimental noise parameters where possible");
        // The checkbox starts from the task's stored flag.
        merge.setSelection(task.isMergenoise());

        gd = new GridData();
        gd.horizontalAlignment = GridData.BEGINNING;
        gd.verticalAlignment = GridData.CENTER;
        gd.grabExcessHorizontalSpace = false;
        gd.grabExcessVerticalSpace = false;
        merge.setLayoutData(gd);
        
        merge.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The handler flips the stored flag rather than reading the button state.
				task.setMergenoise(!task.isMergenoise());
				// Overwrites the value of only the first Checksum entry in the task's result with
				// "INVALIDATED", then pushes the model and reloads results in the editor.
				List<Object> results = jtask.getValue().getResult().getChecksumAndContent();
				for( Object ores : results ) {
					if( ores instanceof Checksum ) {
						Checksum checksum = (Checksum)ores;
						checksum.setChecksum("INVALIDATED");
						break;
					}
				}				
				editor.setModel(jtask);
				editor.modify();
				editor.loadResults();
			}});        
        
        
        
		// Algorithm (Identifier) by algorithm category
		final Label allab = new Label(group, SWT.NONE);
		allab.setText("Algorithm:");
        gd = new GridData();
        gd.horizontalAlignment = GridData.END;
        gd.verticalAlignment = GridData.CENTER;
        allab.setLayoutData(gd);
        
        
		
		final Combo algorithmCombo = new Combo(group, SWT.READ_ONLY);
    	// The algorithm combo is filled from the node chosen in the type combo; the names and IDs
    	// arrays share positions, so combo index i corresponds to ID i.
    	String[] algorithmNames = taskTypes.get(taskTypeCombo.getSelectionIndex()).getAlgorithmNames();
    	String[] algorithmIDs = taskTypes.get(taskTypeCombo.getSelectionIndex()).getAlgorithmIDs();
        algorithmCombo.setItems(algorithmNames);
        boolean foundanalgorithm = false;
        for( int i = 0; i < algorithmIDs.length; i++ ) {
        	// Selects the algorithm whose ID matches the task's saved ID.
        	if( task.getAlgorithm().getId().equals(algorithmIDs[i]) ) {
        		algorithmCombo.select(i);
        		foundanalgorithm = true;
        	}
        }
        // With no match, the first algorithm of the selected type is chosen and its ID written
        // into the task.
        if( !foundanalgorithm ) {
        	algorithmCombo.select(0);
        	task.getAlgorithm().setId(algorithmIDs[0]);
        	editor.setModel(jtask);
        	editor.modify();
        }

        // Final copies let the anonymous listeners reach these values; algorithms may have been
        // replaced by the fallback array, so listeners must use this copy and not the static
        // cache.
        final List<TaskClassNode> finalTaskTypes = taskTypes;
        final AlgorithmDescriptor[] finalAlgorithms = algorithms;

        gd = new GridData();
        gd.horizontalAlignment = GridData.BEGINNING;
        gd.verticalAlignment = GridData.CENTER;
        gd.grabExcessHorizontalSpace = false;
        gd.grabExcessVerticalSpace = false;
		algorithmCombo.setLayoutData(gd);
		
        // The expand bar spans both grid columns with a fixed height hint of 150 pixels.
        final ExpandBar bar = new ExpandBar (group, SWT.V_SCROLL);
        gd = new GridData();
        gd.horizontalAlignment = SWT.FILL;
        gd.verticalAlignment = SWT.FILL;
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = false;
        gd.heightHint = 150;
        gd.horizontalSpan = 2;
        bar.setLayoutData(gd);
        bar.setSpacing(5);

		// Maps the two selections to a descriptor: type index to node, algorithm index into that
		// node's algorithm indices, then into finalAlgorithms. Example: type X selected with its
		// second entry C gives indices[1] = 2 and finalAlgorithms[2].
		AlgorithmDescriptor selectedAlg = finalAlgorithms[finalTaskTypes.get(taskTypeCombo.getSelectionIndex()).getAlgorithmIndeces()[algorithmCombo.getSelectionIndex()]];
		editor.setSelectedAlgorithm(selectedAlg);
		// generateParameters runs before createExpandItem because it fills each parameter's
		// current value from the task.
		List<AlgorithmParameter> parameters = generateParameters(selectedAlg);
		createExpandItem(bar, parameters);

        taskTypeCombo.addModifyListener( new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Acts only when the selected type differs from the task's stored type.
				String old = task.getType();
				String newType = taskTypeCombo.getItem(taskTypeCombo.getSelectionIndex());
				if( !old.equals(newType)) {
					task.setType(newType);
					String[] algorithmNamesP = finalTaskTypes.get(taskTypeCombo.getSelectionIndex()).getAlgorithmNames();
					String[] algorithmIDsP = finalTaskTypes.get(taskTypeCombo.getSelectionIndex()).getAlgorithmIDs();
					// setItems replaces the algorithm list; if the task's current algorithm ID
					// also belongs to the new type it is selected and the parameter panel is left
					// as it is.
					algorithmCombo.setItems(algorithmNamesP);
			        boolean foundanalgorithm = false;
			        for( int i = 0; i < algorithmIDsP.length; i++ ) {
			        	if( task.getAlgorithm().getId().equals(algorithmIDsP[i]) ) {
			        		algorithmCombo.select(i);
			        		foundanalgorithm = true;
			        	}
			        }
			        if( !foundanalgorithm ) {
			        	algorithmCombo.select(0);
			    		// Expand items are disposed first, then any remaining bar controls such as
			    		// the old parameter composite, so nothing from the previous algorithm
			    		// stays visible.
			    		Control[] children = bar.getChildren();
			    		ExpandItem[] items = bar.getItems();
			    		for( ExpandItem ei : items ) {
			    			ei.dispose();
			    		}
			    		for( Control child : children ) {
			    			child.dispose();
			    		}
						// The task takes the new ID first, so generateParameters records the new
						// algorithm's parameters in place of the old ones.
			        	task.getAlgorithm().setId(algorithmIDsP[0]);
						AlgorithmDescriptor selectedAlg = finalAlgorithms[finalTaskTypes.get(taskTypeCombo.getSelectionIndex()).getAlgorithmIndeces()[algorithmCombo.getSelectionIndex()]];
						List<AlgorithmParameter> parameters = generateParameters(selectedAlg);
						createExpandItem(bar, parameters);
			        }
					// The descriptor is looked up again after any change of selection and handed
					// to the editor.
					AlgorithmDescriptor selectedAlg = finalAlgorithms[finalTaskTypes.get(taskTypeCombo.getSelectionIndex()).getAlgorithmIndeces()[algorithmCombo.getSelectionIndex()]];
					editor.setSelectedAlgorithm(selectedAlg);
		        	editor.setModel(jtask);
		        	editor.modify();
				}
			}});

        algorithmCombo.addModifyListener( new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Acts only when the selected algorithm's ID differs from the task's stored ID.
				String old = task.getAlgorithm().getId();
				// The ID is taken from the node of the currently selected type, at the position
				// selected in the algorithm combo.
				String newAlgorithmId = finalTaskTypes.get(taskTypeCombo.getSelectionIndex()).getAlgorithmIDs()[algorithmCombo.getSelectionIndex()];
				if( !old.equals(newAlgorithmId)) {
					task.getAlgorithm().setId(newAlgorithmId);
		    		// Removes the old parameter composite; createExpandItem disposes the old
		    		// expand items itself.
		    		Control[] children = bar.getChildren();
		    		for( Control child : children ) {
		    			child.dispose();
		    		}
					AlgorithmDescriptor selectedAlg = finalAlgorithms[finalTaskTypes.get(taskTypeCombo.getSelectionIndex()).getAlgorithmIndeces()[algorithmCombo.getSelectionIndex()]];
					List<AlgorithmParameter> parameters = generateParameters(selectedAlg);
					createExpandItem(bar, parameters);
					// The editor receives the new descriptor before the model is pushed and marked
					// modified.
					editor.setSelectedAlgorithm(selectedAlg);
		        	editor.setModel(jtask);
		        	editor.modify();
				}
			}});

		// Models
		group = new Group(container, SWT.NONE);
		// The models group gets a fixed height hint of 145 pixels.
		group.setText("Models");
		group.setLayout(new GridLayout(1, false));
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = SWT.BEGINNING;
		gd.heightHint = 145;
		group.setLayoutData(gd);
        
        final TableViewer modelViewer = new TableViewer( group );
        modelViewer.setLabelProvider( new ModelLabelProvider() );
        modelViewer.setContentProvider(new ArrayContentProvider());
        final Table modelTable = modelViewer.getTable();
        modelTable.setHeaderVisible(true);
        modelTable.setLinesVisible(true);
        // Two columns: a narrow 23-pixel unnamed column for the delete icon and a 195-pixel
        // "Model" column.
        final String[] columnNames = new String[2];
        final int[] columnWidth = new int[2];
        final int[] columnAlignments = new int[2];
        int columnIndex = 0;
        columnWidth[columnIndex] = 23;
        columnNames[columnIndex] = "";
        columnAlignments[columnIndex++] = SWT.LEFT;
        columnWidth[columnIndex] = 195;
        columnNames[columnIndex] = "Model";
        columnAlignments[columnIndex++] = SWT.LEFT;
        for( int i = 0; i < columnNames.length; i++ ) {
        	final TableColumn column = new TableColumn(modelTable, columnAlignments[i]);
        	column.setText(columnNames[i]);
        	column.setWidth(columnWidth[i]);
        }
        // The input is an array built from the model list, so after every change to the list
        // setInput is called again with a fresh array.
        modelViewer.setInput(task.getModel().toArray());
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        gd.verticalAlignment = SWT.FILL;
        gd.grabExcessVerticalSpace = true;
        modelTable.setLayoutData(gd);

        // The drop target attaches itself to the viewer and works with the same task and editor;
        // no reference to it is kept here.
        new ModelDropTarget(jtask,modelViewer, editor);
        modelTable.addMouseListener( new MouseListener() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {}

			@Override
			public void mouseDown(MouseEvent e) {}

			@Override
			public void mouseUp(MouseEvent e) {
				// Left button only: finds the row whose column-0 cell, holding the delete icon,
				// contains the click, and removes the model at that row index; rows follow list
				// order because the input array was built from the list. Stops after the first
				// hit.
				if( e.button == 1 ) {
					Point where = new Point( e.x, e.y );
					for( int i = 0; i < modelTable.getItemCount(); i++ ) {
						Rectangle rect = modelTable.getItem(i).getBounds(0);
						if( rect.contains(where) ) {
							task.getModel().remove(i);
							modelViewer.setInput(task.getModel().toArray());
							modelViewer.refresh();
				        	editor.setModel(jtask);
				        	editor.modify();
				        	return;
						}
					}
				}
		 	}} );
		 	
			// The add label acts as a button: it shows the pressed icon on mouseDown and the
			// normal icon on mouseUp, then opens the selection dialog.
			final Label addl = new Label(group, SWT.NONE);
	         URL url = Platform.getBundle("org.melroza.bisb").getEntry("icons/add.png");
		     Image image = ImageDescriptor.createFromURL(url).createImage();
		     addl.setImage(image);
	        addl.addMouseListener( new MouseListener() {
				@Override
				public void mouseDoubleClick(MouseEvent e) {}

				@Override
				public void mouseDown(MouseEvent e) {
					URL url1 = Platform.getBundle("org.melroza.bisb").getEntry("icons/addp.png");
				    Image image = ImageDescriptor.createFromURL(url1).createImage();
				    addl.setImage(image);
			 	}

				@Override
				public void mouseUp(MouseEvent e) {
					URL url1 = Platform.getBundle("org.melroza.bisb").getEntry("icons/add.png");
				    Image image = ImageDescriptor.createFromURL(url1).createImage();
				    addl.setImage(image);
					// The dialog is scoped to the project of the file being edited.
					IResource thisfile = editor.getEditorInput().getAdapter(IFile.class);
					IProject prj = thisfile.getProject();
		        	AddModelDialog md = new AddModelDialog( composite.getShell(), prj);
		        	List<Model> models = task.getModel();
		        	// The dialog opens with the task's current hrefs preselected.
		        	List<String> selection = new ArrayList<String>();
		        	for( Model model : models ) {
		        		selection.add(model.getHref());
		        	}
		        	md.setSelected(selection);
		        	// Cancelling leaves the model list unchanged.
		        	if( md.open() != Dialog.OK )
		        		return;
		        	boolean updateRequired = false;
		        	selection = md.getSelected();
		        	// Models to remove are collected first and removed afterwards, so the list is
		        	// not modified while it is being iterated.
		        	List<Model> deleted = new ArrayList<Model>();
		        	for( Model model : models ) {
		        		if( !selection.contains(model.getHref()) ) {
		        			deleted.add(model);
		        		}
		        	}
		        	for( Model model : deleted ) {
		        		models.remove(model);
		        		updateRequired = true;
		        	}
		        	// Each selected href not yet present gets a new Model appended. Example:
		        	// current [a, b], dialog returns [b, c], so a is removed and c appended,
		        	// giving [b, c]; a repeated href in the selection matches the one just added
		        	// and is not added twice.
		        	for( String selectedHref : selection ) {
		        		boolean found = false;
		        		for( Model model : models ) {
		        			if( model.getHref().equals(selectedHref) ) {
		        				found = true;
		        				break;
		        			}
		        		}
		        		if( !found ) {
		        			ObjectFactory of = new ObjectFactory();
		        			Model newmodel = of.createModel();
		        			newmodel.setHref(selectedHref);
		        			models.add(newmodel);
		        			updateRequired = true;
		        		}
		        	}
		        	// The viewer and editor are updated only when something was actually removed
		        	// or added.
		        	if( updateRequired ) {
		        		modelViewer.setInput(task.getModel().toArray());
			        	editor.setModel(jtask);
			        	editor.modify();
		        		modelViewer.refresh();
		        	}
				}});

		
		// Datasets
		group = new Group(container, SWT.NONE);
		// The datasets group mirrors the models group, with a height hint of 135 pixels.
		group.setText("Datasets");
		group.setLayout(new GridLayout(1, false));
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = SWT.BEGINNING;
		gd.heightHint = 135;
		group.setLayoutData(gd);

		final TableViewer datasetViewer = new TableViewer( group );
        datasetViewer.setLabelProvider( new DatasetLabelProvider() );
        datasetViewer.setContentProvider(new ArrayContentProvider());
        final Table datasetTable = datasetViewer.getTable();
        datasetTable.setHeaderVisible(true);
        datasetTable.setLinesVisible(true);
        // Same two columns as the model table: a 23-pixel delete-icon column and a 195-pixel
        // "Dataset" column.
        final String[] dcolumnNames = new String[2];
        final int[] dcolumnWidth = new int[2];
        final int[] dcolumnAlignments = new int[2];
        int datasetColumnIndex = 0;
        dcolumnWidth[datasetColumnIndex] = 23;
        dcolumnNames[datasetColumnIndex] = "";
        dcolumnAlignments[datasetColumnIndex++] = SWT.LEFT;
        dcolumnWidth[datasetColumnIndex] = 195;
        dcolumnNames[datasetColumnIndex] = "Dataset";
        dcolumnAlignments[datasetColumnIndex++] = SWT.LEFT;
        for( int i = 0; i < dcolumnNames.length; i++ ) {
        	final TableColumn column = new TableColumn(datasetTable, dcolumnAlignments[i]);
        	column.setText(dcolumnNames[i]);
        	column.setWidth(dcolumnWidth[i]);
        }
        // As with models, the viewer gets a fresh array from the dataset list each time it
        // changes.
        datasetViewer.setInput(task.getDataset().toArray());
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        gd.verticalAlignment = SWT.FILL;
        gd.grabExcessVerticalSpace = true;
        datasetTable.setLayoutData(gd);

        new DatasetDropTarget(jtask,datasetViewer, editor);
        datasetTable.addMouseListener( new MouseListener() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {}

			@Override
			public void mouseDown(MouseEvent e) {}

			@Override
			public void mouseUp(MouseEvent e) {
				// Left-click inside a row's delete-icon cell removes the dataset at that row
				// index, which matches list order.
				if( e.button == 1 ) {
					Point where = new Point( e.x, e.y );
					for( int i = 0; i < datasetTable.getItemCount(); i++ ) {
						Rectangle rect = datasetTable.getItem(i).getBounds(0);
						if( rect.contains(where) ) {
							task.getDataset().remove(i);
							datasetViewer.setInput(task.getDataset().toArray());
							datasetViewer.refresh();
				        	editor.setModel(jtask);
				        	editor.modify();
				        	return;
						}
					}
				}
			}});
		 	
        // The same press-and-release icon swap as for models, opening the dataset dialog on
        // release.
        final Label addd = new Label(group, SWT.NONE);
        url = Platform.getBundle("org.melroza.bisb").getEntry("icons/add.png");
        image = ImageDescriptor.createFromURL(url).createImage();
        addd.setImage(image);
        addd.addMouseListener( new MouseListener() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {}

			@Override
			public void mouseDown(MouseEvent e) {
				URL url1 = Platform.getBundle("org.melroza.bisb").getEntry("icons/addp.png");
			    Image image = ImageDescriptor.createFromURL(url1).createImage();
			    addd.setImage(image);
		 	}

			@Override
			public void mouseUp(MouseEvent e) {
				URL url1 = Platform.getBundle("org.melroza.bisb").getEntry("icons/add.png");
			    Image image = ImageDescriptor.createFromURL(url1).createImage();
			    addd.setImage(image);
				IResource thisfile = editor.getEditorInput().getAdapter(IFile.class);
				IProject prj = thisfile.getProject();
	        	AddDatasetDialog md = new AddDatasetDialog( composite.getShell(), prj);
	        	List<Dataset> datasets = task.getDataset();
	        	List<String> selection = new ArrayList<String>();
	        	for( Dataset dataset : datasets ) {
	        		selection.add(dataset.getHref());
	        	}
	        	md.setSelected(selection);
	        	// Cancelling leaves the dataset list unchanged.
	        	if( md.open() != Dialog.OK )
	        		return;
	        	boolean updateRequired = false;
	        	selection = md.getSelected();
	        	// Removals are gathered first, then applied, then newly selected hrefs are
	        	// appended, so the list ends up matching the dialog's selection.
	        	List<Dataset> deleted = new ArrayList<Dataset>();
	        	for( Dataset dataset : datasets ) {
	        		if( !selection.contains(dataset.getHref()) ) {
	        			deleted.add(dataset);
	        		}
	        	}
	        	for( Dataset dataset : deleted ) {
	        		datasets.remove(dataset);
	        		updateRequired = true;
	        	}
	        	for( String selectedHref : selection ) {
	        		boolean found = false;
	        		for( Dataset dataset : datasets ) {
	        			if( dataset.getHref().equals(selectedHref) ) {
	        				found = true;
	        				break;
	        			}
	        		}
	        		if( !found ) {
	        			ObjectFactory of = new ObjectFactory();
	        			Dataset newdataset = of.createDataset();
	        			newdataset.setHref(selectedHref);
	        			datasets.add(newdataset);
	        			updateRequired = true;
	        		}
	        	}
	        	// The viewer and editor are updated only when the list changed.
	        	if( updateRequired ) {
	        		datasetViewer.setInput(task.getDataset().toArray());
		        	editor.setModel(jtask);
		        	editor.modify();
		        	datasetViewer.refresh();
	        	}
			}});
        
        // The editor keeps the run button so the progress listener can re-enable it through
        // editor.getRunButton().
        editor.setRunButton(run);

        run.addSelectionListener( new SelectionListener() {
        	@Override
			public void widgetDefaultSelected(SelectionEvent e) {}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// A postponed or unsaved task is refused with a single-button dialog, and the
				// handler returns without running anything.
				if( editor.isPostponed() || editor.isDirty() ) {
					String[] buttons = {"Yes, I understand"};
					MessageDialog dialog = new MessageDialog(run.getShell(), "Task is not saved", null,
							"This task is not saved. You cannot run the task unless you save it first. You can use Projects -> Save menu to save this task.",
							MessageDialog.QUESTION, buttons, 0); 
					dialog.setBlockOnOpen(true);
					dialog.open();
					return;
				}
				// The button stays disabled until the algorithm reports completion.
				run.setEnabled(false);
				Algorithm alg = editor.getAlgorithm();
				// Copies every saved parameter value into the editor's Algorithm before it is
				// scheduled.
				for( Parameter param : task.getAlgorithm().getParameter() ) {
					alg.setParameter(param.getId(), param.getValue());
				}
				alg.addProgressListener( new ProgressListener() {
					@Override
					public void completed(Algorithm source) {
						// Skips re-enabling once the button is disposed; asyncExec moves the call
						// onto the display thread, where SWT widgets must be touched.
						if( !editor.getRunButton().isDisposed() ) {
							editor.getRunButton().getDisplay().asyncExec( new Runnable() {
								@Override
								public void run() {
									editor.getRunButton().setEnabled(true);
								}});
						}
					}
					@Override
					public void plotsUpdated(Algorithm source) {}});
				alg.schedule();
	        }});

        // The scrolled composite stretches its content and shows scroll bars once the area is
        // smaller than 600 by 775 pixels.
        scroll.setContent(container);
        scroll.setExpandHorizontal(true);
        scroll.setExpandVertical(true);
        scroll.setMinHeight(775);
        scroll.setMinWidth(600);
        scroll.getVerticalBar().setIncrement(10);
        // pack lays out the new widgets, then the saved bounds restore the composite's size and
        // position.
        composite.pack();
        composite.setBounds(oldBounds);
        // Focus goes to the name field with the caret placed after the last character.
        taskNameText.setFocus();
        taskNameText.setSelection(taskNameText.getText().length());
	}

	/**
	 * Returns the descriptor's parameters with current values taken from the task's saved
	 * parameters, and brings the task's saved list in line with the descriptor: entries with
	 * unknown IDs are dropped and missing ones added. A null descriptor yields an empty list.
	 * Reconciling happens only when the task's algorithm ID equals the descriptor's ID, which is
	 * why the type listener sets the new ID before calling this.
	 */
	private List<AlgorithmParameter> generateParameters(
			AlgorithmDescriptor selectedAlg) {
		List<AlgorithmParameter> parameters;
		if( selectedAlg == null ) {
        	parameters = new ArrayList<AlgorithmParameter>(1);
		} else {

        	ObjectFactory of = new ObjectFactory();
        	// A task without an algorithm element gets one carrying the selected ID, so the ID
        	// check below then passes.
        	if( task.getAlgorithm() == null ) {
        		// Init algorithm object
        		org.melroza.bisb.tasks.Algorithm newAlgorithm = of.createAlgorithm();
        		newAlgorithm.setId(selectedAlg.getId());
        		task.setAlgorithm(newAlgorithm);
        	}
			parameters = selectedAlg.getParameters();
			// Saved values are copied onto the parameter objects returned by the descriptor,
			// matched by ID.
			if( task.getAlgorithm() != null && task.getAlgorithm().getId().equals(selectedAlg.getId()) ) {
				// Set saved values
				List<Parameter> savedpar = task.getAlgorithm().getParameter();
				if( savedpar != null && !savedpar.isEmpty() ) {
					for( Parameter savedParameter : savedpar ) {
						String savedId = savedParameter.getId();
						String savedValue = savedParameter.getValue();
						for( int i = 0; i < parameters.size(); i++ ) {
							if( parameters.get(i).getId().equals(savedId) ) {
								parameters.get(i).setCurrentValue(savedValue);
								break;
							}
						}
					}
				}
				// Cleanup saved parameters if necessary
        		boolean changes = true;
        		// Restarts the scan after each removal, since removing shifts later indices;
        		// !changes ends the inner loop at the first removal. Example: saved [p, q, r] with
        		// q unknown removes q on the first pass and finds nothing on the second.
        		while( changes ) {
        			changes = false;
					for( int i = 0; i < savedpar.size() && !changes; i++ ) {
						boolean found = false;
						for( int j = 0; j < parameters.size() && !found; j++ ) {
							if( parameters.get(j).getId().equals(savedpar.get(i).getId()) ) {
								found = true;
							}
						}
						if( !found ) {
							savedpar.remove(i);
							editor.setModel(jtask);
							editor.modify();
			        		changes = true;
						}
					}
        		}
				// Adds a saved entry for each descriptor parameter the task lacks, using that
				// parameter's current value. Example: descriptor [p, s] with saved [p] adds s.
				for( int i = 0; i < parameters.size(); i++ ) {
					boolean found = false;
					for( int j = 0; j < savedpar.size() && !found; j++ ) {
						if( parameters.get(i).getId().equals(savedpar.get(j).getId()) ) {
							found = true;
						}
					}
					if( !found ) {
						Parameter newp = of.createParameter();
						newp.setId(parameters.get(i).getId());
						newp.setValue(parameters.get(i).getCurrentValue());
						task.getAlgorithm().getParameter().add(newp);
						editor.setModel(jtask);
						editor.modify();
					}
				}
			}
		}
		return parameters;
	}

	/**
	 * Replaces the bar's contents with one "Algorithm Parameters" item holding a label and an
	 * input for each parameter; a null or disposed bar is left alone.
	 */
	private void createExpandItem(ExpandBar bar, List<AlgorithmParameter> parameters) {
		if( bar != null && !bar.isDisposed() ) {
			final ExpandBar finalBar = bar;
			// Existing items are disposed from the last index down, so the remaining indices stay
			// valid while the loop runs.
			bar.getDisplay().syncExec( new Runnable() {
				@Override
				public void run() {
					int size = finalBar.getItemCount();
					for( int i = size - 1; i >= 0; i-- ) {
						finalBar.getItem(i).dispose();
					}
				}});
			ExpandItem item0 = new ExpandItem (bar, SWT.NONE, 0);
	        URL lurl = Platform.getBundle("org.melroza.bisb").getEntry("icons/task.gif");
	        Image limage = ImageDescriptor.createFromURL(lurl).createImage();
			item0.setText("Algorithm Parameters");
			// Item height grows with the parameter count: 15 plus 30 per parameter, so 4
			// parameters give 135 pixels.
			item0.setHeight( 15 + 30 * parameters.size());
			item0.setImage(limage);
			
			final Composite cmpst = new Composite (bar, SWT.NONE);
			GridLayout layout = new GridLayout(2,false);
			layout.marginLeft = 10;
			layout.marginTop = 3;
			layout.marginRight = 10;
			layout.marginBottom = 3;
			layout.verticalSpacing = 1;
			cmpst.setLayout(layout);
		    for( AlgorithmParameter par : parameters ) {
				final Label l1 = new Label(cmpst, SWT.NONE);
				l1.setText(par.getName());
				// Parameters of class java.lang.Boolean become checkboxes, all others text fields;
				// each control's data holds the parameter ID, which its listener uses to find the
				// saved entry.
				if( par.getClassName().equals("java.lang.Boolean")) {
					Button btn = new Button( cmpst, SWT.CHECK );
					btn.setData(par.getId());
					// The box is ticked only when the current value reads "true", ignoring case.
					if( par.getCurrentValue().equalsIgnoreCase("true") ) {
						btn.setSelection(true);
					} else {
						btn.setSelection(false);
					}
					btn.addSelectionListener( new SelectionListener() {
						@Override
						public void widgetDefaultSelected( SelectionEvent  e) {}

						@Override
						public void widgetSelected(SelectionEvent e) {
							// Finds the saved entry by the control's ID; if the stored value
							// differs from "true" or "false" as now selected, it is updated, the
							// first result Checksum is overwritten with "INVALIDATED", the value
							// goes to the editor's Algorithm if there is one, and the editor is
							// refreshed. An equal value changes nothing.
							List<Parameter> savedpars = task.getAlgorithm().getParameter();
							boolean saved = false;
							for( Parameter savedpar : savedpars ) {
								if( savedpar.getId().equals(((Control)e.getSource()).getData()) ) {
									if( !savedpar.getValue().equals(((Button)e.getSource()).getSelection()+"") ) {
										savedpar.setValue(((Button)e.getSource()).getSelection()+"");
										List<Object> results = jtask.getValue().getResult().getChecksumAndContent();
										for( Object ores : results ) {
											if( ores instanceof Checksum ) {
												Checksum checksum = (Checksum)ores;
												checksum.setChecksum("INVALIDATED");
												break;
											}
										}				
										if( editor.getAlgorithm() != null ) {
											editor.getAlgorithm().setParameter(savedpar.getId(), savedpar.getValue());
										}
										editor.setModel(jtask);
										editor.modify();
										editor.loadResults();
									}
									saved = true;
									break;
								}
							}
							// With no saved entry, a new Parameter is appended and passed to the
							// editor; this path leaves the checksum as it is.
							if( !saved ) {
								Parameter newpar = new Parameter();
								newpar.setId(((Control)e.getSource()).getData().toString());
								newpar.setValue(((Button)e.getSource()).getSelection()+"");
								savedpars.add(newpar);
								if( editor.getAlgorithm() != null ) {
									editor.getAlgorithm().setParameter(newpar.getId(), newpar.getValue());
								}
								editor.setModel(jtask);
								editor.modify();
								editor.loadResults();
							}
						}});
				} else {
					Text edt = new Text (cmpst, SWT.BORDER | SWT.SINGLE);
					// The text is set before the listener is attached, so filling the field does
					// not count as an edit.
					edt.setText(par.getCurrentValue());
					edt.setData(par.getId());
					edt.addModifyListener(new ModifyListener() {
						@Override
						public void modifyText(ModifyEvent e) {
							// Same handling as the checkbox, using the field's text as the value:
							// an existing entry is updated only when the text differs, otherwise a
							// new entry is appended.
							List<Parameter> savedpars = task.getAlgorithm().getParameter();
							boolean saved = false;
							for( Parameter savedpar : savedpars ) {
								if( savedpar.getId().equals(((Control)e.getSource()).getData()) ) {
									if( !savedpar.getValue().equals(((Text)e.getSource()).getText()) ) {
										savedpar.setValue(((Text)e.getSource()).getText());
										List<Object> results = jtask.getValue().getResult().getChecksumAndContent();
										for( Object ores : results ) {
											if( ores instanceof Checksum ) {
												Checksum checksum = (Checksum)ores;
												checksum.setChecksum("INVALIDATED");
												break;
											}
										}				
										if( editor.getAlgorithm() != null ) {
											editor.getAlgorithm().setParameter(savedpar.getId(), savedpar.getValue());
										}
										editor.setModel(jtask);
										editor.modify();
										editor.loadResults();
									}
									saved = true;
									break;
								}
							}
							if( !saved ) {
								Parameter newpar = new Parameter();
								newpar.setId(((Control)e.getSource()).getData().toString());
								newpar.setValue(((Text)e.getSource()).getText());
								savedpars.add(newpar);
								if( editor.getAlgorithm() != null ) {
									editor.getAlgorithm().setParameter(newpar.getId(), newpar.getValue());
								}
								editor.setModel(jtask);
								editor.modify();
								editor.loadResults();
							}
						}});
					// Text fields stretch across the second column.
					GridData gd = new GridData();
					gd.grabExcessHorizontalSpace = true;
					gd.horizontalAlignment = GridData.FILL;
					gd.verticalAlignment = GridData.CENTER;
					edt.setLayoutData(gd);
				}
			}
			// Attaches the parameter composite as the item's content.
			item0.setControl(cmpst);
		}
	}
	
}
