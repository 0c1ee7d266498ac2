/*
 * Implements a multi-page Eclipse editor for a task XML file, with the pages Task, Priors, XML (a
 * nested ModelEditor on the same input) and Results. The form pages are filled by loader jobs that
 * read the current XML document text. Form edits go back into that text by marshalling the shared
 * JAXB task element, which is set through setModel. Switching pages, saving and reverting keep the
 * text and the forms in step. An Algorithm chosen through setSelectedAlgorithm gets the task's
 * parameters and is re-instantiated with the document text after each text sync. The editor also
 * listens to workspace changes so it can close itself when its file is removed or its project
 * closes.
 */
package org.melroza.bisb.editors;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.melroza.bisb.algorithms.Algorithm;
import org.melroza.bisb.algorithms.AlgorithmDescriptor;
import org.melroza.bisb.tasks.Dataset;
import org.melroza.bisb.tasks.Model;
import org.melroza.bisb.tasks.Parameter;
import org.melroza.bisb.tasks.Task;

public class TaskEditor extends MultiPageEditorPart implements
		IResourceChangeListener {

	/** The composite holding the task form page. */
	private Composite composite;

	/**
	 * Composite that TaskPriorLoader fills for the Priors page.
	 */
	private Composite priorComposite;

	/**
	 * Composite that TaskResultsLoader fills for the Results page.
	 */
	private Composite resultsComposite;

	/** The nested XML text editor. */
	private ModelEditor editor;

	/**
	 * Page index of the nested XML editor, used with getEditor(epage) for saving and marker
	 * navigation.
	 */
	private int epage;

	private int priorpage;

	private int respage;

	/**
	 * One-shot flag that is set by postponeModify and read-and-cleared by isPostponed.
	 */
	private boolean postponed = false;

	/**
	 * Descriptor last passed to setSelectedAlgorithm; algorithm holds the instance it produced,
	 * which may be null.
	 */
	private AlgorithmDescriptor selectedAlgorithm;

	private Algorithm algorithm;
	
	/**
	 * Only stored here for other code; this class never reads the button's state.
	 */
	private Button runButton;
	
	/**
	 * Single-permit semaphore that this class neither acquires nor releases; it only hands it out
	 * through getSemaphore.
	 */
	private Semaphore loaded = new Semaphore(1);

	public TaskEditor() {
		// Listens to every workspace change from construction on; dispose removes the listener.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
	}

	void createTaskPage() {
		composite = new Composite(getContainer(), SWT.NONE);
		composite.setLayout(new FillLayout());
		// As the first page added, the task page gets index 0, which doSave and doSaveAs rely on
		// when they compare getActivePage() with 0.
		int index = addPage(composite);
		setPageText(index, "Task");
	}

	void createXmlPage() {
		try {
			editor = new ModelEditor();
			// The nested editor shares this editor's input, so its document is the text that every
			// loader reads.
			int index = addPage(editor, getEditorInput());
			epage = index;
			setPartName(editor.getTitle());
			setPageText(index, "XML");
		} catch (PartInitException e) {
			ErrorDialog.openError(getSite().getShell(),
					"Error creating nested text editor", null, e.getStatus());
		}
	}

	void createPriorsPage() {
		priorComposite = new Composite(getContainer(), SWT.NONE);
		priorComposite.setLayout(new FillLayout());
		int index = addPage(priorComposite);
		priorpage = index;
		setPageText(index, "Priors");
	}

	void createResultsPage() {
		resultsComposite = new Composite(getContainer(), SWT.NONE);
		resultsComposite.setLayout(new FillLayout());
		int index = addPage(resultsComposite);
		respage = index;
		setPageText(index, "Results");
	}

	/**
	 * Creates the pages of the multi-page editor.
	 */
	protected void createPages() {
		// The XML page must exist before loadTask and loadPrior, because both read the nested
		// editor's document. This order fixes the page indices as Task 0, Priors 1, XML 2, Results
		// 3.
		createTaskPage();
		createPriorsPage();
		createXmlPage();
		loadTask();
		loadPrior();		
		createResultsPage();
		loadResults();
	}
	
	/**
	 * Provides a way to wait for the load of the form
	 * @return the semaphore guarding the form load
	 */
	public Semaphore getSemaphore(){
		return loaded;
	}

	private void loadTask() {
		// The loader gets the title, the target composite, this editor and a snapshot of the
		// document text. schedule() runs it as a background job, so the form fills after this
		// method returns.
		TaskLoader loader = new TaskLoader(editor.getTitle(), composite, this,
				editor.getDocumentProvider()
						.getDocument(editor.getEditorInput()).get());
		loader.schedule();
	}

	private void loadPrior() {
		TaskPriorLoader loader = new TaskPriorLoader(editor.getTitle(), priorComposite, this,
				editor.getDocumentProvider()
						.getDocument(editor.getEditorInput()).get());
		loader.schedule();
	}

	public void loadResults() {
		// Also passes the file's project, which requires the nested editor's input to be a
		// FileEditorInput.
		TaskResultsLoader loader = new TaskResultsLoader(editor.getTitle(),
				resultsComposite,
				this,
				editor.getDocumentProvider()
						.getDocument(editor.getEditorInput()).get(),((FileEditorInput)editor.getEditorInput()).getFile().getProject());
		loader.schedule();
	}


	/**
	 * Null until setModel is called. updateTextFromForm, DeltaPrinter and setSelectedAlgorithm all
	 * read the Task from its value.
	 */
	private JAXBElement taskelement;

	public void setModel(JAXBElement m) {
		taskelement = m;
	}

	public JAXBElement getModel() {
		return taskelement;
	}

	public IDocumentProvider getDocumentProvider() {
		return editor.getDocumentProvider();
	}

	private boolean isPageModified;

	/**
	 * Writes the form state into the text right away, but fires PROP_DIRTY only on the
	 * clean-to-dirty transition, so repeated edits send one event.
	 */
	public void modify() {
		boolean wasDirty = isDirty();
		isPageModified = true;
		updateTextFromForm();
		if (!wasDirty) {
			firePropertyChange(IEditorPart.PROP_DIRTY);
		}
	}

	/* @see org.eclipse.ui.part.MultiPageEditorPart#handlePropertyChange(int) */
	protected void handlePropertyChange(int propertyId) {
		if (propertyId == IEditorPart.PROP_DIRTY) {
			// isDirty() ORs this flag with the nested state, so this line can set the flag when
			// the nested text turns dirty but can never clear it. Only saving and entering the XML
			// page reset it.
			isPageModified = isDirty();
		}
		super.handlePropertyChange(propertyId);
	}

	/* @see org.eclipse.ui.ISaveablePart#isDirty() */
	public boolean isDirty() {
		boolean pageModified = isPageModified;
		boolean nestedDirty = super.isDirty();
		if (pageModified || nestedDirty) {
			return true;
		}
		return false;
	}

	public void dispose() {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		// Cancels the jobs of the job family identified by this editor before the part is
		// disposed.
		Job.getJobManager().cancel(this);
		super.dispose();
	}

	/**
	 * Saves the multi-page editor's document.
	 */
	public void doSave(IProgressMonitor monitor) {
		// The dialog appears only for Job.RUNNING, which its text reports to the user as running.
		if (algorithm != null && algorithm.getState()
				!=Job.NONE &&
				algorithm
				.getState() == Job.RUNNING) {
			// Index 0 is the default button and is also the value that the open() call below
			// returns for it.
			String[] buttons = { "Cancel the job", "Revert the changes" };
			MessageDialog dialog = new MessageDialog(getEditorSite()
					.getWorkbenchWindow().getShell(),
					"Task is running",
					null,
					"This task is currently running. The results of the task can be saved after the task is finished or cancelled. Would you like to cancel the execution of this task or to revert your changes?",
					MessageDialog.QUESTION, buttons, 0);

			dialog.setBlockOnOpen(true);
			// open it and check results
			int result = dialog.open();
			// Any other result reverts the nested text to the saved file and rebuilds the forms
			// from it. Either way the save continues below.
			if (result == 0) {
				// kill the job, continue saving
				algorithm.cancel();
			} else {
				// revert the changes
				editor.doRevertToSaved();
				updateFormFromText();
			}

		}
		// On a form page the latest form edits are not yet in the text; on the XML page the text
		// is already current.
		if (getActivePage() != epage) {
			updateTextFromForm();
		}
		// The nested editor writes the file. Clearing the flag afterwards and firing PROP_DIRTY
		// lets the workbench show the editor as saved.
		getEditor(epage).doSave(monitor);
		isPageModified = false;
		firePropertyChange(IEditorPart.PROP_DIRTY);
		
		// The page the user is viewing is not rebuilt. Other form pages are reloaded from the
		// saved text.
		if (getActivePage() != 0) {
			loadTask();
		} 

		if (getActivePage() != priorpage) {
			loadPrior();
		}

		// Results are reloaded only when there is no algorithm or its state is not Job.RUNNING.
		if (algorithm == null || algorithm
				.getState() != Job.RUNNING) {
			// A running algorithm leaves the Results page as it is, so its output is not replaced
			// mid-run.
			if (getActivePage() != respage) {
				loadResults();
			}
		}
	}

	/**
	 * Saves the multi-page editor's document as another file. Also updates the
	 * part name and this multi-page editor's input to correspond to the
	 * nested editor's.
	 */
	public void doSaveAs() {

		if (getActivePage() != epage) {
			updateTextFromForm();
		}

		// Cleared before the nested save, as in doSave, so the dirty change it fires shows the
		// editor as saved.
		isPageModified = false;
		// This local variable shadows the field; it is the nested XML editor.
		IEditorPart editor = getEditor(epage);
		editor.doSaveAs();
		setPartName(editor.getTitle());
		// Adopts the nested editor's new input, so later loaders and resource checks follow the
		// new file.
		setInput(editor.getEditorInput());

		if (getActivePage() != 0) {
			loadTask();
		}
		if (getActivePage() != priorpage) {
			loadPrior();
		}

		if (algorithm == null || algorithm
				.getState() != Job.RUNNING) {
			if ( getActivePage() != respage) {
				loadResults();
			}
		}
	}

	/**
	 * Switches to the XML page and moves its editor to the given marker.
	 */
	public void gotoMarker(IMarker marker) {
		// The page is activated first so that the nested editor is visible before the marker is
		// revealed.
		setActivePage(epage);
		IDE.gotoMarker(getEditor(epage), marker);
	}

	/**
	 * Checks that the input is an instance of <code>IFileEditorInput</code>.
	 */
	public void init(IEditorSite site, IEditorInput editorInput)
			throws PartInitException {
		// Non-file inputs are rejected before super.init runs, so the part never opens on them.
		if (!(editorInput instanceof IFileEditorInput))
			throw new PartInitException("Invalid Input: Must be IFileEditorInput");
		super.init(site, editorInput);
	}

	/*
	 * (non-Javadoc) Method declared on IEditorPart.
	 */
	public boolean isSaveAsAllowed() {
		return true;
	}

	/**
	 * Rebuilds the form pages from the document text. Results are skipped while the algorithm
	 * runs, and an existing algorithm is re-instantiated with the same text.
	 */
	protected void updateFormFromText() {
		loadTask();
		loadPrior();
		
		if (algorithm == null || algorithm
				.getState() != Job.RUNNING) {
				loadResults();		
		}
		if (algorithm != null) {
			IResource thisfile = editor.getEditorInput()
					.getAdapter(IFile.class);
			IProject prj = thisfile.getProject();
			// Hands the algorithm the whole current text plus the file's project.
			algorithm.instantiate(editor.getDocumentProvider()
					.getDocument(editor.getEditorInput()).get(), prj);
		}

	}

	/**
	 * Marshals taskelement as formatted XML into a byte buffer and replaces the entire document
	 * with it. On JAXBException the document is left unchanged.
	 */
	protected void updateTextFromForm() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Writer wout = new OutputStreamWriter(out);
		try {
			// A JAXB context for the tasks package is created on every call.
			JAXBContext jc = JAXBContext.newInstance("org.melroza.bisb.tasks");
			Marshaller m = jc.createMarshaller();
			// Set pretty printing
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
			// Marshal the code to the text
			// editor
			m.marshal(taskelement, wout);
			String text = out.toString();
			editor.getDocumentProvider()
					.getDocument(editor.getEditorInput()).set(text);
			if (algorithm != null) {
				IResource thisfile = editor.getEditorInput()
						.getAdapter(IFile.class);
				IProject prj = thisfile.getProject();
				algorithm.instantiate(editor.getDocumentProvider()
						.getDocument(editor.getEditorInput()).get(), prj);
			}
		} catch (JAXBException e) {
		}
	}

	/**
	 * Synchronizes the XML text and the form pages when the page changes.
	 */
	protected void pageChange(int newPageIndex) {
		// Entering the XML page pushes pending form edits into the text once. Leaving it for a
		// form page rebuilds the forms whenever the editor is dirty.
		if (newPageIndex == epage) {
			if (isPageModified) {
				updateTextFromForm();
				isPageModified = false;
			}
		} else {
			if (isDirty()) {
				updateFormFromText();
			}
		}
		super.pageChange(newPageIndex);
	}

	public void postponeModify() {
		postponed = true;
	}
	
	/**
	 * Reading resets the flag: after postponeModify(), the first isPostponed() returns true and
	 * the second returns false.
	 */
	public boolean isPostponed() {
		boolean res = postponed;
		postponed = false;
		return res;
	}

	/**
	 * Closes this editor when its file is removed or its project is closed.
	 */
	public void resourceChanged(final IResourceChangeEvent event) {
		// For POST_CHANGE, only a REMOVED delta on this editor's own file leads to closing; any
		// other kind returns early.
		if (event.getType() == IResourceChangeEvent.POST_CHANGE) {
			IResourceDelta delta = event.getDelta();
			if (editor == null)
				return;
			if (editor.getEditorInput() == null)
				return;
			IFile file = ((FileEditorInput) editor.getEditorInput()).getFile();
			if (file == null)
				return;
			final IResourceDelta fileDelta = delta.findMember(file.getFullPath());
			if (fileDelta != null) {
				if (fileDelta.getKind() != IResourceDelta.REMOVED)
					return;
				// UI work is posted to the display thread because resource events may arrive on
				// other threads.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						IWorkbenchPage pages[] = getSite().getWorkbenchWindow()
								.getPages();
						for (int i = 0; i < pages.length; i++) {
							IPath p1 = ((FileEditorInput) editor
									.getEditorInput()).getFile().getFullPath();
							IPath p2 = fileDelta.getResource().getFullPath();
							// The path test does not depend on i, so each page on which the editor
							// is found closes it without saving.
							if (p1.equals(p2)) {
								IEditorPart editorPart = pages[i].findEditor(editor
										.getEditorInput());
								pages[i].closeEditor(
										editorPart, false);
								editor.dispose();
							}
						}
					}
				});
			}
		} else if (event.getType() == IResourceChangeEvent.PRE_CLOSE) {
			// PRE_CLOSE is reported for a project about to close, and event.getResource() is that
			// project. This editor's jobs are cancelled first.
			Job.getJobManager().cancel(this);

			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					IWorkbenchPage pages[] = getSite().getWorkbenchWindow()
							.getPages();
					for (int i = 0; i < pages.length; i++) {
						if (((FileEditorInput) editor.getEditorInput())
								.getFile().getProject()
								.equals(event.getResource())) {
							IEditorPart editorPart = pages[i].findEditor(editor
									.getEditorInput());
							// Passing true asks the page to save the contents if needed before
							// closing.
							pages[i].closeEditor(editorPart,
									true);
						}
					}
				}
			});
		}
	}

	/**
	 * Reloads the task form when a model or dataset referenced by the task
	 * changes.
	 */
	class DeltaPrinter implements IResourceDeltaVisitor {
		/**
		 * Reloads the task form when a CHANGED file's project-relative portable path equals a
		 * Model or Dataset href; for example, "data/a.csv" matches a Dataset with href
		 * "data/a.csv". A file matching several entries triggers one loadTask per match. The
		 * visitor recurses by hand only from the root into projects and from projects into their
		 * children, and always returns false, so folders are never entered and only files directly
		 * inside a project are checked.
		 */
		public boolean visit(IResourceDelta delta) throws CoreException {
			IResource res = delta.getResource();

			if (delta.getKind() == IResourceDelta.CHANGED) {
				if (res instanceof IFile) {
					IFile file = (IFile) res;
					String path = file.getProjectRelativePath()
							.toPortableString();
					Iterator modelit = ((Task) taskelement
							.getValue()).getModel()
							.iterator();
					while (modelit.hasNext()) {
						Model mod = (Model) modelit.next();
						if (path.equals(mod.getHref())) {
							loadTask();
						}
					}
					Iterator datasetit = ((Task) taskelement
							.getValue()).getDataset()
							.iterator();
					while (datasetit.hasNext()) {
						Dataset dataset = (Dataset) datasetit.next();
						if (path.equals(dataset.getHref())) {
							loadTask();
						}
					}
				}
				if (res instanceof IWorkspaceRoot) {
					IResourceDelta[] children = delta
							.getAffectedChildren(IResourceDelta.CHANGED);
					for (IResourceDelta child : children)
						child.accept(this);
				}
				if (res instanceof IProject) {
					IResourceDelta[] children = delta
							.getAffectedChildren(IResourceDelta.CHANGED);
					for (IResourceDelta child : children)
						child.accept(this);
					return false;
				}
			}
			return false;
		}
	}

	public AlgorithmDescriptor getSelectedAlgorithm() {
		return selectedAlgorithm;
	}

	/**
	 * This is the way to create or reuse the algorithm
	 */
	public void setSelectedAlgorithm(AlgorithmDescriptor selectedAlgorithm) {
		this.selectedAlgorithm = selectedAlgorithm;
		// The descriptor may yield no instance, in which case the setup below is skipped.
		algorithm = selectedAlgorithm.getAlgorithm();
		// No instance (no algorithm plug-in, or it failed to load): nothing to set up.
		if (algorithm == null)
			return;
		// Copies each parameter of the task's algorithm element into the instance by id, before
		// instantiate sees the document.
		for (Parameter param : ((Task) taskelement.getValue())
				.getAlgorithm().getParameter()) {
			algorithm.setParameter(param.getId(), param.getValue());
		}
		
		IResource thisfile = editor.getEditorInput()
				.getAdapter(IFile.class);
		IProject prj = thisfile.getProject();

		// Instantiates the algorithm with the current document text and the project of the edited
		// file.
		algorithm.instantiate(editor.getDocumentProvider()
				.getDocument(editor.getEditorInput()).get(), prj);
	}

	public Algorithm getAlgorithm() {
		return algorithm;
	}

	public Button getRunButton() {
		return runButton;
	}

	public void setRunButton(Button runButton) {
		this.runButton = runButton;
	}

}
