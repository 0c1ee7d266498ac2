package org.melroza.bisb.editors;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.melroza.bisb.tasks.Algorithm;
import org.melroza.bisb.tasks.Dataset;
import org.melroza.bisb.tasks.Model;
import org.melroza.bisb.tasks.ObjectFactory;
import org.melroza.bisb.tasks.Task;

/** A class for initially loading a task (XML) file and updating its known describers.
 * The class is implemented as an Eclipse Job for allowing asynchronous loading
 * of the contents rendered in the TaskEditor GUI.
 */
public class TaskLoader extends Job  {
	
	private final Composite composite;
	private final TaskEditor editor;
	private final String text;
	private JAXBElement<Task> content;
	
	/** Creates a new task loader
	 * @param name string object for identification of loader task in Job Monitor queue
	 * @param parent The GUI Composite object in which new task definition widgets are to be rendered
	 * @param editor Reference to TaskEditor representing the parent of this loader. Required for 
	 * editor lifecycle management
	 * @param text The textual contents read from Task File, to be unmarshalled into a Task and 
	 * rendered through the GUI
	 * */
	public TaskLoader(final String name, final Composite parent, final TaskEditor editor,final String text)
	{
		// The job name shown in the progress view is this prefix followed by the given name.
		super("Loading task definition:"+name);
		this.composite = parent;
		this.editor = editor;
		this.text = text;
		try {
			// The permit is taken when the loader is created, not when it runs, and run releases
			// it on both its success and its error path.
			editor.getSemaphore().acquireUninterruptibly();
		}catch (Exception exc)
		{
			
		}
	}
	
	/** Manages lifecycle of editor for jobs. Designates TaskLoader instance as belonging
	 * to a specific TaskEditor instance
	 */
	@Override
	public boolean belongsTo(final Object family)
	{
		// Only jobs created for this very editor match, so passing that editor as the job family
		// cancels or joins just its loaders.
		if (family instanceof TaskEditor)
			if  (family.equals(this.editor))
				return true;;
		return false;
	}
	
	/** Fixes some typical issues found in tasks: a missing algorithm and
	 *  models or datasets pointing to non-existing files
	 */
	public void fixTask() {
		final IResource thisfile = this.editor.getEditorInput().getAdapter(IFile.class);
		if (thisfile==null)
			return;
		if (this.content==null)
			return;
		final Task task = this.content.getValue();
		if (task==null)
			return;
		// A task without an algorithm gets one with the fixed id below, and the editor is told of
		// the change.
		if (task.getAlgorithm()==null)
		{
			final ObjectFactory factory = new ObjectFactory();
			final Algorithm algorithm = factory.createAlgorithm();
			algorithm.setId("Metropolis-Hastings");
			task.setAlgorithm(algorithm);
			this.editor.postponeModify();
		}
		
		 // Checks for models pointing to non-existing files and fixes them by removing wrong pointers
		final List<Model> models = task.getModel();
		// Bad entries are collected first and removed after the loop, since removing from the list
		// while iterating it could throw a ConcurrentModificationException.
		final List<Model> incorrect = new ArrayList<Model>();
		for (final Model model : models)
		{
			final String path =model.getHref();
			// A model without an href is dropped as well.
			if (path==null)
				incorrect.add(model);
			else {
				// Each href is resolved relative to the project that contains the edited file.
				final IProject prj =thisfile.getProject();
				final IPath ipath = new Path(path);
				if (!prj.exists(ipath))
				{					
					incorrect.add(model);
				}					
			}
		}
		if (!incorrect.isEmpty())
		{
			for (final Model model : incorrect )
			{
				models.remove(model);
			}
			// postponeModify is called at most once for each kind of fix.
			this.editor.postponeModify();
		}
		
		// Checks for datasets pointing to non-existing files and fixes them by removing wrong pointers
		final List<Dataset> datasets = task.getDataset();
		final List<Dataset> wrong = new ArrayList<Dataset>();
		for (final Dataset dataset : datasets)
		{
			final String path = dataset.getHref();
			// A dataset without an href is dropped as well.
			if (path==null)
				wrong.add(dataset);
			else {
				final IProject prj = thisfile.getProject();
				final IPath ipath = new Path(path);
				if (!prj.exists(ipath))
					wrong.add(dataset);					
			}
		}
		
		if (!wrong.isEmpty())
		{                        
			for (final Dataset dataset : wrong)
			{
				datasets.remove(dataset);
			}				
			this.editor.postponeModify();
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	protected IStatus run(final IProgressMonitor monitor) {
		
		// Total work is 100 units, matching the 1 + 9 + 40 + 40 + 7 + 3 reported below.
		monitor.beginTask("Loading data", 100);
		/* Any updates to the UI must happen from UI thread so we need a 
		 * (a)sync function for updating the UI
		 */
		// Hide all widgets and show a loading label there
		this.composite.getDisplay().asyncExec(new Runnable() {					
			public void run() {
				if (composite!=null && !composite.isDisposed())
				{
					// The old bounds are restored after pack so the loading label does not resize
					// the editor area.
					final Rectangle oldBounds = composite.getBounds();
					final Control [] children = composite.getChildren(); 
					if (children!=null)
						for (int i=0;i<children.length;i++)
							children[i].dispose();
					composite.setLayout(new FillLayout());
					final Label info = new Label(composite,SWT.NONE);
					info.setText("Loading task description...");
		            final Font font = new Font(info.getDisplay(),"Courier",14,SWT.BOLD);
					info.setFont(font);
					info.addDisposeListener(e -> font.dispose());
					composite.pack();
					composite.setBounds(oldBounds);				
				}
				}
			});	
		monitor.worked(1);
		try{
			// do the actual loading
			final StringReader source = new StringReader(this.text);
			final JAXBContext context = JAXBContext.newInstance("org.melroza.bisb.tasks");
			
			final Unmarshaller unmarshaller = context.createUnmarshaller();
			monitor.worked(9);
			// parse without DTDs or external entities
			final XMLInputFactory inputFactory = XMLInputFactory.newFactory();
			inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			final XMLStreamReader reader = inputFactory.createXMLStreamReader(source);
			// Unmarshalling with the declared type Task.class yields a Task element whatever the
			// root element is named.
			content = unmarshaller.unmarshal(reader,Task.class);	
			// fixTask runs after this call and edits the Task inside content, the same element
			// passed to setModel here.
			this.editor.setModel(content);
			monitor.worked(40);
			this.fixTask();
			monitor.worked(40);
			// create a runnable which updates the UI using the loaded Model
			final TaskUpdate update = new TaskUpdate(composite,content,editor);
			monitor.worked(7);
			// The editor may have been closed while loading; then no UI update is queued.
			if (!composite.isDisposed())
				this.composite.getDisplay().asyncExec(update);
			
			monitor.worked(3);		
			this.editor.getSemaphore().release();
		}catch (Exception exc)
		{
			// release the lock
			this.editor.getSemaphore().release();
			// Any failure while parsing or fixing ends the job with an error status carrying the
			// exception.
			return new Status(IStatus.ERROR,"org.melroza.bisb",1,"Error while loading task definition: "+exc.getMessage(),exc);
		}
		return Status.OK_STATUS;
	}
}
