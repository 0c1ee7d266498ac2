/*
 * Runs as an Eclipse background job that builds the list of priors for a task editor and displays
 * it. run takes the editor's semaphore and, on the UI thread, replaces the composite's contents
 * with a loading label and progress bar. It then unmarshals the task text with JAXB, unless the
 * editor already holds a model. createPriors derives priors from each referenced SBML model and
 * dataset file, and updatePriors reconciles them with the priors stored in the task. A
 * TaskPriorUpdate is then queued on the UI thread to show the result; unread is filled by
 * createPriors and read by updatePriors, so createPriors must run first.
 */
package org.melroza.bisb.editors;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.melroza.bisb.odesolver.NativeSolver;
import org.melroza.bisb.tasks.Dataset;
import org.melroza.bisb.tasks.ObjectFactory;
import org.melroza.bisb.tasks.Task;

public class TaskPriorLoader extends Job {

	/**
	 * Editor area that this job clears and fills; every widget access goes through its display's
	 * asyncExec because the job runs off the UI thread.
	 */
	private final Composite composite;

	private final TaskEditor editor;

	/**
	 * Task XML, parsed only when the editor has no model yet.
	 */
	private final String text;

	/**
	 * Task model shared by createPriors and updatePriors; run sets it before calling either.
	 */
	private JAXBElement<Task> content;

	/**
	 * Created on the UI thread by the first runnable in run, so it stays null until that runs;
	 * later runnables check for null and disposal.
	 */
	private ProgressBar progressBar;

	/** Hrefs of the models and datasets that createPriors could not read. */
	private final List<String> unread = new ArrayList<String>();

	/**
	 * The name only goes into the job's title; the other arguments are kept for run.
	 */
	public TaskPriorLoader(String name, Composite c, TaskEditor editor,
			String text) {
		super("Loading priors definition:" + name);
		this.composite = c;
		this.editor = editor;
		this.text = text;
	}

	/**
	 * Puts this job in the family of its own editor, so job manager calls such as cancel or join
	 * given that editor reach it; any other object, including another editor, is refused.
	 */
	@Override
	public boolean belongsTo(Object family) {
		if (family instanceof TaskEditor) {
			if (family.equals(editor))
				return true;
		}
		return false;
	}

	/**
	 * Depth-first search of a project or folder for the file whose project-relative portable path
	 * equals path, returning the first match in members() order. Example: path models/a.xml
	 * matches the file at models/a.xml under the project. Any other resource type, no match, or an
	 * exception while listing members gives null.
	 */
	private IFile findMember(IResource res, String path) {
		try {
			if (res instanceof IFile) {
				IFile file = (IFile) res;
				if (file.getProjectRelativePath().toPortableString()
						.equals(path))
					return file;
				else
					return null;
			} else if (res instanceof IProject) {
				IProject prj = (IProject) res;
				IResource[] children = prj.members();
				for (IResource newres : children) {
					IFile tmp = findMember(newres, path);
					if (tmp != null)
						return tmp;
				}
				return null;
			} else if (res instanceof IFolder) {
				IFolder folder = (IFolder) res;
				IResource[] children = folder.members();
				for (IResource newres : children) {
					IFile tmp = findMember(newres, path);
					if (tmp != null)
						return tmp;
				}
				return null;
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Fills priors from the task's model and dataset files and spends 60 progress units: 50 across
	 * the files and 10 on charts. Each file that fails goes into unread and is skipped, so the
	 * others still load.
	 */
	private void createPriors(List<Prior> priors, IProgressMonitor monitor) {
		Task task = content.getValue();
		List<org.melroza.bisb.tasks.Model> models = task.getModel();
		String newl = System.getProperty("line.separator");
		// models and datasets share 50 progress units between them
		int count = models.size() + task.getDataset().size();
		if (count == 0)
			count = 55;
		// With 3 models and 1 dataset, count is 4, so each file reports 12 units and the 2 left
		// over are reported after the loops; with no files, count 55 gives bit 0 and remainer 50,
		// so all 50 are still reported.
		int bit = 50 / count;
		int remainer = 50 % count;
		for (org.melroza.bisb.tasks.Model model : models) {
			try {
				String ref = model.getHref();
				IResource thisfile = editor.getEditorInput()
						.getAdapter(IFile.class);
				IProject prj = thisfile.getProject();
				// A missing file makes findMember return null, so getContents throws and the catch
				// below records the href as unread.
				IFile modelFile = findMember(prj, ref);
				String modelText = "";
				try (BufferedReader reader = new BufferedReader(
						new InputStreamReader(modelFile.getContents()))) {
					String line;
					while ((line = reader.readLine()) != null) {
						// Rebuilds the text with the platform line separator, since readLine
						// strips line endings.
						modelText = modelText + line + newl;
					}
				}
				NativeSolver solver = new NativeSolver();
				// A zero handle means the native parser rejected the text.
				long sbmlmodel = solver.parseSBMLModel(modelText);
				if (sbmlmodel == 0)
					throw new Exception("the model could not be parsed");
				// Compartments become SPECIAL priors, parameters KINETIC and species INITIAL; each
				// takes its default value from the model and the href as its file, with scope @
				// except for parameters, whose scope comes from the solver.
				int nc = solver.getNumberOfCompartments(sbmlmodel);
				for (int i = 0; i < nc; i++) {
					Prior newprior = new Prior();
					newprior.setType(Prior.SPECIAL);
					newprior.setName(solver.getCompartmentName(sbmlmodel, i));
					newprior.setHref(ref);
					newprior.setDefaultValue(solver.getCompartmentSize(
							sbmlmodel, i));
					newprior.setScope("@");
					priors.add(newprior);
				}
				int np = solver.getNumberOfParameters(sbmlmodel);
				for (int i = 0; i < np; i++) {
					Prior newprior = new Prior();
					newprior.setType(Prior.KINETIC);
					newprior.setName(solver.getParameterName(sbmlmodel, i));
					newprior.setHref(ref);
					newprior.setDefaultValue(solver
							.getParameterValue(sbmlmodel, i));
					newprior.setScope(solver.getParameterScope(sbmlmodel, i));
					priors.add(newprior);
				}
				int ns = solver.getNumberOfSpecies(sbmlmodel);
				for (int i = 0; i < ns; i++) {
					Prior newprior = new Prior();
					newprior.setName(solver.getSpeciesName(sbmlmodel, i));
					newprior.setHref(ref);
					newprior.setDefaultValue(solver.getSpeciesInit(sbmlmodel, i));
					newprior.setType(Prior.INITIAL);
					newprior.setScope("@");
					priors.add(newprior);
				}
				// Releases the native model once all names and values have been copied out.
				solver.freeSBMLModel(sbmlmodel);
			} catch (Exception e) {
				unread.add(model.getHref());
			}
			// A model that cannot be found, read or parsed adds no priors, and updatePriors keeps
			// its stored ones; it still uses up its share of progress.
			monitor.worked(bit);
			if (monitor.isCanceled())
				return;
		}
		List<Dataset> datasets = task.getDataset();
		// With mergenoise set, datasets of one noise type share a single common sigma prior added
		// after the loop, instead of each getting its own.
		boolean merge = task.isMergenoise();
		boolean commonlognormal = false;
		boolean commonnormal = false;
		for (Dataset dataset : datasets) {
			try {
				String ref = dataset.getHref();
				IResource thisfile = editor.getEditorInput()
						.getAdapter(IFile.class);
				IProject prj = thisfile.getProject();
				IFile dataFile = findMember(prj, ref);
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(
						dataFile.getContents()))) {
					JAXBContext jc = JAXBContext
							.newInstance("org.melroza.bisb.dataset");
					Unmarshaller unmarshaller = jc.createUnmarshaller();
					@SuppressWarnings("unchecked")
					JAXBElement<org.melroza.bisb.dataset.Dataset> ds = (JAXBElement<org.melroza.bisb.dataset.Dataset>) unmarshaller
							.unmarshal(reader);
					if (ds.getValue().getNoise() == org.melroza.bisb.dataset.NoiseType.LOGNORMAL) {
						if (merge)
							commonlognormal = true;
						else {
							Prior newprior = new Prior();
							newprior.setHref(ref);
							// Per-dataset noise priors are scoped to the href followed by $, so
							// two datasets with the same noise type stay separate keys in
							// updatePriors.
							newprior.setScope(ref + "$");
							newprior.setDefaultValue(new Double(1.0));
							newprior.setType(Prior.LOGNORMALNOISE);
							newprior.setName("sigma");
							priors.add(newprior);
						}
					}
					if (ds.getValue().getNoise() == org.melroza.bisb.dataset.NoiseType.NORMAL) {
						if (merge)
							commonnormal = true;
						else {
							Prior newprior = new Prior();
							newprior.setHref(ref);
							newprior.setScope(ref + "$");
							newprior.setDefaultValue(new Double(1.0));
							newprior.setType(Prior.NORMALNOISE);
							newprior.setName("Sigma");
							priors.add(newprior);
						}
					}
				}
			} catch (Exception e) {
				unread.add(dataset.getHref());
			}
			monitor.worked(bit);
			if (monitor.isCanceled())
				return;
		}
		// The common priors share href "" and scope @, so the names Sigma for normal and sigma for
		// lognormal are what keep them apart.
		if (commonnormal) {
			Prior newprior = new Prior();
			newprior.setHref("");
			newprior.setScope("@");
			newprior.setDefaultValue(new Double(1.0));
			newprior.setType(Prior.NORMALNOISE);
			newprior.setName("Sigma");
			priors.add(newprior);
		}
		if (commonlognormal) {
			Prior newprior = new Prior();
			newprior.setHref("");
			newprior.setScope("@");
			newprior.setDefaultValue(new Double(1.0));
			newprior.setType(Prior.LOGNORMALNOISE);
			newprior.setName("sigma");
			priors.add(newprior);
		}
		// Reports the remainder of the 50-unit split, whether or not every file was read.
		monitor.worked(remainer);
		// Charts get 10 units: with 3 priors each reports 3 and the final call adds the remaining
		// 1; with no priors the final call reports all 10.
		for (Prior prior : priors) {
			prior.buildChart();
			monitor.worked(10 / priors.size());
			if (monitor.isCanceled())
				return;
		}
		if (monitor.isCanceled())
			return;
		if (priors.size() == 0)
			monitor.worked(10);
		else
			monitor.worked(10 % priors.size());
	}

	/**
	 * Reconciles the task's stored priors with the derived ones, matching on href, name and scope,
	 * and spends 10 progress units. If the task has no prior list it returns at once without
	 * reporting progress.
	 */
	private void updatePriors(List<Prior> priors, IProgressMonitor monitor) {
		Task task = content.getValue();
		List<org.melroza.bisb.tasks.Prior> record = task.getPrior();
		if (record == null)
			return;
		// Removals are collected first because changing a standard list while a for-each loop
		// walks it throws ConcurrentModificationException.
		List<org.melroza.bisb.tasks.Prior> deleted = new ArrayList<org.melroza.bisb.tasks.Prior>();
		for (org.melroza.bisb.tasks.Prior prior : record) {
			String href = prior.getHref();
			String name = prior.getName();
			String scope = prior.getScope();
			boolean found = false;
			for (Prior element : priors) {
				if (element.getHref().equals(href)
						&& element.getName().equals(name)
						&& element.getScope().equals(scope)) {
					found = true;
				}
			}
			// Stored priors of a file that could not be read are kept.
			if (!found && !unread.contains(href)) {
				deleted.add(prior);
			}
		}
		for (org.melroza.bisb.tasks.Prior prior : deleted) {
			record.remove(prior);
		}
		if (!deleted.isEmpty())
			editor.postponeModify();
		monitor.worked(1);
		// Derived priors with no stored match are added to the task with their current settings,
		// converting distribution and type to BigInteger through their decimal text.
		for (Prior prior : priors) {
			String href = prior.getHref();
			String name = prior.getName();
			String scope = prior.getScope();
			boolean found = false;
			for (org.melroza.bisb.tasks.Prior element : record) {
				if (element.getHref().equals(href)
						&& element.getName().equals(name)
						&& element.getScope().equals(scope)) {
					found = true;
				}
			}
			if (!found) {
				ObjectFactory of = new ObjectFactory();
				org.melroza.bisb.tasks.Prior newprior = of.createPrior();
				newprior.setA(prior.getParA());
				newprior.setB(prior.getParB());
				newprior.setDistribution(new BigInteger(""
						+ prior.getDistribution()));
				newprior.setHref(prior.getHref());
				newprior.setName(prior.getName());
				// A null scope is stored as an empty string, which matches the empty-string
				// fallback the next loop uses.
				if (prior.getScope() == null)
					prior.setScope("");
				newprior.setScope(prior.getScope());
				newprior.setType(new BigInteger("" + prior.getType()));
				record.add(newprior);
				editor.postponeModify();
			}
		}
		monitor.worked(1);
		// Copies the stored type, distribution and parameters onto each derived prior and redraws
		// its chart; if several stored priors match, the last one in record wins.
		for (Prior prior : priors) {
			String href = prior.getHref();
			if (href == null)
				href = "";
			String name = prior.getName();
			if (name == null)
				name = "";
			String scope = prior.getScope();
			if (scope == null)
				scope = "";
			for (org.melroza.bisb.tasks.Prior element : record) {
				if (element.getHref().equals(href)
						&& element.getName().equals(name)
						&& element.getScope().equals(scope)) {
					prior.setType(element.getType().intValue());
					prior.setDistribution(element.getDistribution().intValue());
					prior.setParA(element.getA());
					prior.setParB(element.getB());
					prior.buildChart();
				}
			}
		}
		monitor.worked(8);
	}

	/**
	 * Each return after the acquire first releases the editor's semaphore. Progress adds up to
	 * 100: 1 + 9 + 10, then 60 in createPriors, 10 in updatePriors, then 7 + 3.
	 */
	@Override
	protected IStatus run(final IProgressMonitor monitor) {
		try {
			editor.getSemaphore().acquire();
		} catch (InterruptedException e) {
			return Status.CANCEL_STATUS;
		}
		monitor.beginTask("Loading data", 100);
		if (!composite.isDisposed())
			composite.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					if (composite == null || composite.isDisposed())
						return;
					// The old bounds are restored after pack so the composite keeps its size while
					// it shows the loading widgets.
					Rectangle oldBounds = composite.getBounds();
					Control[] children = composite.getChildren();
					if (children != null)
						for (int i = 0; i < children.length; i++)
							children[i].dispose();
					composite.setLayout(new GridLayout(1, false));
					GridData gd = new GridData();
					gd.grabExcessHorizontalSpace = true;
					gd.horizontalAlignment = SWT.FILL;
					gd.verticalAlignment = GridData.BEGINNING;
					Label info = new Label(composite, SWT.NONE);
					info.setText("Loading priors description...");
					Font font = new Font(info.getDisplay(), "Courier", 14, SWT.BOLD);
					info.setFont(font);
					// The font is created here, so it is disposed together with the label that
					// uses it.
					info.addDisposeListener(e -> font.dispose());
					info.setLayoutData(gd);
					progressBar = new ProgressBar(composite, SWT.NONE);
					progressBar.setMaximum(100);
					gd = new GridData();
					gd.grabExcessHorizontalSpace = true;
					gd.horizontalAlignment = SWT.FILL;
					gd.verticalAlignment = GridData.BEGINNING;
					composite.pack();
					composite.setBounds(oldBounds);
				}
			});
		monitor.worked(1);
		if (!composite.isDisposed())
			composite.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					if (progressBar != null && !progressBar.isDisposed())
						progressBar.setSelection(1);
				}
			});
		// An existing editor model is reused; only without one is the text parsed and the result
		// stored back on the editor.
		content = editor.getModel();
		if (content == null) {
			try {
				StringReader input = new StringReader(text);
				JAXBContext jc = JAXBContext.newInstance("org.melroza.bisb.tasks");
				Unmarshaller unmarshaller = jc.createUnmarshaller();
				monitor.worked(9);
				if (!composite.isDisposed())
					composite.getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							if (progressBar != null && !progressBar.isDisposed())
								progressBar.setSelection(10);
						}
					});
				@SuppressWarnings("unchecked")
				JAXBElement<Task> element = (JAXBElement<Task>) unmarshaller
						.unmarshal(input);
				content = element;
				editor.setModel(content);
			} catch (JAXBException e) {
				editor.getSemaphore().release();
				return Status.CANCEL_STATUS;
			}
		} else
			monitor.worked(9);
		try {
			monitor.worked(10);
			if (!composite.isDisposed())
				composite.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						if (progressBar != null && !progressBar.isDisposed())
							progressBar.setSelection(20);
					}
				});
			List<Prior> priorsModel = new ArrayList<Prior>();
			if (monitor.isCanceled()) {
				editor.getSemaphore().release();
				return Status.CANCEL_STATUS;
			}
			createPriors(priorsModel, monitor);
			if (!composite.isDisposed())
				composite.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						if (progressBar != null && !progressBar.isDisposed())
							progressBar.setSelection(80);
					}
				});
			if (monitor.isCanceled()) {
				editor.getSemaphore().release();
				return Status.CANCEL_STATUS;
			}
			updatePriors(priorsModel, monitor);
			if (!composite.isDisposed())
				composite.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						if (progressBar != null && !progressBar.isDisposed())
							progressBar.setSelection(90);
					}
				});
			if (monitor.isCanceled()) {
				editor.getSemaphore().release();
				return Status.CANCEL_STATUS;
			}
			// Gives the editor back the model, whose prior list now holds the reconciled priors,
			// before the UI update is queued.
			editor.setModel(content);
			// TaskPriorUpdate receives the derived priors and the task's stored prior list and
			// runs later on the UI thread.
			final TaskPriorUpdate update = new TaskPriorUpdate(composite,
					priorsModel, editor, content.getValue().getPrior(), content);
			monitor.worked(7);
			if (!composite.isDisposed()) {
				composite.getDisplay().asyncExec(update);
			}
			monitor.worked(3);
		} catch (Exception exc) {
			editor.getSemaphore().release();
			return new Status(IStatus.ERROR, "org.melroza.bisb", 1,
					"Error while loading priors: " + exc.getMessage(), exc);

		}
		editor.getSemaphore().release();
		// A cancel that arrives after the work has finished still reports the job as cancelled.
		if (monitor.isCanceled())
			return Status.CANCEL_STATUS;
		return Status.OK_STATUS;
	}

}
