/*
 * Background Eclipse job that runs after a task file is opened in the editor. It parses the task
 * XML when the editor has no model yet, resolves the algorithm plugin, and checks the saved
 * results against MD5 checksums of the task's model and dataset files. While it works, it replaces
 * the editor composite's children with a label and a progress bar, and updates them through
 * asyncExec on the display thread. If any checksum is missing or differs, or the result names a
 * file the task no longer lists, the result entries are cleared and rebuilt. The job holds the
 * editor's semaphore for its whole run and ends by queueing a TaskResultsUpdate on the display
 * thread.
 */
package org.melroza.bisb.editors;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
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
import org.melroza.bisb.algorithms.AlgorithmDescriptor;
import org.melroza.bisb.tasks.Checksum;
import org.melroza.bisb.tasks.Dataset;
import org.melroza.bisb.tasks.Model;
import org.melroza.bisb.tasks.ObjectFactory;
import org.melroza.bisb.tasks.Result;
import org.melroza.bisb.tasks.Task;

import java.util.Base64;

/**
 * Loads results after file load
 * 
 */
public class TaskResultsLoader extends Job {

	/**
	 * Editor area whose children this job replaces; it is tested for disposal on the job thread
	 * and changed only inside display-thread runnables.
	 */
	private Composite composite;
	/**
	 * Created by the first display runnable; later runnables check for null because that runnable
	 * returns early when the composite is already disposed.
	 */
	private ProgressBar progressBar;
	private TaskEditor editor;
	/**
	 * Task model, either reused from the editor or parsed from text, and written back into the
	 * editor after every change.
	 */
	private JAXBElement<Task> content;
	/**
	 * Raw task XML, used only when the editor does not yet hold a model.
	 */
	private String text;
	private IProject project;

	public TaskResultsLoader(String name, Composite c, TaskEditor editor,
			String txt, IProject p) {
		super(name);
		this.composite = c;
		this.editor = editor;
		this.text = txt;
		this.project = p;
	}

	/**
	 * Filled on the first call to getAlgorithms and returned from then on, so the extension
	 * registry is read only once.
	 */
	static private AlgorithmDescriptor[] cachedAlgorithms = null;

	/**
	 * Loads algorithm plugins
	 * 
	 * @return algorithm descriptions array
	 */
	public static AlgorithmDescriptor[] getAlgorithms() {

		if (cachedAlgorithms != null)
			return cachedAlgorithms;

		IExtension[] extensions = Platform.getExtensionRegistry()
				.getExtensionPoint("org.melroza.bisb", "algorithms")
				.getExtensions();
		// The ordinal passed is the number of descriptors accepted so far, so ordinals have no
		// gaps; elements [algorithm, other, algorithm] get ordinals 0 and 1.
		List<AlgorithmDescriptor> found = new ArrayList<AlgorithmDescriptor>(5);
		for (int i = 0; i < extensions.length; i++) {

			IConfigurationElement[] configElements = extensions[i]
					.getConfigurationElements();
			for (int j = 0; j < configElements.length; j++) {

				AlgorithmDescriptor proxy = parseAlgorithm(
						configElements[j], found.size());
				if (proxy != null)
					found.add(proxy);

			}
		}

		cachedAlgorithms = found.toArray(new AlgorithmDescriptor[found.size()]);
		return cachedAlgorithms;
	}

	/**
	 * Returns null for elements not named "algorithm" and when the descriptor constructor throws,
	 * and getAlgorithms skips those.
	 */
	private static AlgorithmDescriptor parseAlgorithm(
			IConfigurationElement configElement, int ordinal) {

		if (!configElement.getName().equals("algorithm"))
			return null;

		try {
			return new AlgorithmDescriptor(configElement, ordinal);
		} catch (Exception e) {
		}

		return null;
	}

	/*
	 * Calculates checksum for IFiles
	 */
	private static String checksum(IFile file) {

		// Any failure, such as an unreadable file, makes this return null, and a null never equals
		// a stored checksum.
		try {

			InputStream fin = file.getContents(true);

			MessageDigest md5er = MessageDigest.getInstance("MD5");

			byte[] buffer = new byte[1024];
			int read;
			// Reads in 1 KB chunks until read returns -1, so files of any length are hashed
			// without being loaded whole.
			do {
				read = fin.read(buffer);
				if (read > 0) {
					md5er.update(buffer, 0, read);
				}
			} while (read != -1);

			fin.close();

			byte[] digest = md5er.digest();
			if (digest == null)
				return null;
			String strDigest = "0x";
			for (int i = 0; i < digest.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) keeps the last two, which
				// keeps the leading zero: byte 0x0A gives 266, "10a", "0A". An MD5 digest yields
				// "0x" plus 32 uppercase hex digits.
				strDigest += Integer.toString((digest[i] & 0xff) + 0x100, 16)
						.substring(1).toUpperCase();
			}

			return strDigest;

		} catch (Exception e) {

		}

		return null;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			// The finally below releases the semaphore once on every way out after this acquire;
			// an interrupted wait returns without releasing because nothing was acquired.
			editor.getSemaphore().acquire();
		} catch (InterruptedException e) {
			return Status.CANCEL_STATUS;
		}

		try {
			// On the checking path the worked() calls add up to 1+9+10+20+20+20+20 = 100, and on
			// the path with no saved entries to 1+9+10+60+20 = 100.
			monitor.beginTask("Loading results", 100);

			if (composite.isDisposed()) {
				return Status.OK_STATUS;
			}

			// The runnable is queued, not awaited, so the job goes on loading while the display
			// thread builds the progress view.
			composite.getDisplay().asyncExec(new Runnable() {
				public void run() {

					if (composite == null || composite.isDisposed())
						return;

					// Plants a progressbar
					Rectangle oldBounds = composite.getBounds();
					// Old children are disposed so that only the label and the progress bar
					// remain.
					Control[] children = composite.getChildren();
					if (children != null) {
						for (int i = 0; i < children.length; i++)
							children[i].dispose();
					}

					composite.setLayout(new GridLayout(1, false));
					GridData gd = new GridData();
					gd.grabExcessHorizontalSpace = true;
					gd.horizontalAlignment = GridData.FILL;
					gd.verticalAlignment = GridData.BEGINNING;

					Label info = new Label(composite, SWT.NONE);
					info.setText("Loading previous results...");
					Font font = new Font(info.getDisplay(), "Courier", 14, SWT.BOLD);
					info.setFont(font);
					// The font is an operating-system resource the label does not own, so it is
					// disposed together with the label.
					info.addDisposeListener(e -> font.dispose());
					info.setLayoutData(gd);

					progressBar = new ProgressBar(composite, SWT.NONE);
					progressBar.setMaximum(100);
					gd = new GridData();
					gd.grabExcessHorizontalSpace = true;
					gd.horizontalAlignment = GridData.FILL;
					gd.verticalAlignment = GridData.BEGINNING;

					// After pack, the old bounds are restored so the composite keeps its size
					// instead of shrinking to fit its new children.
					composite.pack();
					composite.setBounds(oldBounds);
				}
			});

			monitor.worked(1);

			// A parsed model is stored back into the editor, so a later run reuses it and skips
			// parsing.
			content = editor.getModel();
			if (content == null) {
				try {
					// Parse JAXB objects

					StringReader sr = new StringReader(text);

					JAXBContext jc = JAXBContext.newInstance("org.melroza.bisb.tasks");

					// create an Unmarshaller
					Unmarshaller unmarshaller = jc.createUnmarshaller();

					// external entities are not resolved
					XMLInputFactory xif = XMLInputFactory.newInstance();
					xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
					XMLStreamReader xsr = xif.createXMLStreamReader(sr);

					content = (JAXBElement<Task>) unmarshaller.unmarshal(xsr);
					editor.setModel(content);
				} catch (JAXBException e) {

					// Returning here still passes through the finally block, which releases the
					// semaphore.
					return Status.CANCEL_STATUS;
				} catch (XMLStreamException e) {

					return Status.CANCEL_STATUS;
				}

			}

			monitor.worked(9);

			if (!composite.isDisposed()) {
				composite.getDisplay().asyncExec(new Runnable() {
					public void run() {
						if (progressBar != null && !progressBar.isDisposed())
							progressBar.setSelection(10);
					}
				});
			} else {
				return Status.OK_STATUS;
			}

			if (content != null&&!composite.isDisposed()) {

				// Checks if anything changed since the last time results were
				// loaded (if they were)

				Task task = content.getValue();
				if (task == null) {
					return Status.CANCEL_STATUS;
				}

				// A task with no result gets a new empty one and the editor is marked as modified;
				// the empty entry list then leads to the rebuild block further down.
				Result savedResult = task.getResult();
				if (savedResult == null) {
					ObjectFactory of = new ObjectFactory();
					Result newres = of.createResult();
					task.setResult(newres);
					editor.setModel(content);
					editor.postponeModify();
					savedResult = newres;
				}

				AlgorithmDescriptor selectedAlgorithm = editor
						.getSelectedAlgorithm();

				// Without an editor selection, the task's algorithm id is matched against the
				// registered plugins, and the first match wins.
				if (selectedAlgorithm == null) {
					String selAlId = task.getAlgorithm().getId();
					AlgorithmDescriptor[] algorithms = getAlgorithms();

					int found = -1;
					for (int i = 0; i < algorithms.length && found < 0; i++) {
						if (algorithms[i].getId().equals(selAlId)) {
							found = i;
						}
					}
					if (found >= 0) {
						selectedAlgorithm = algorithms[found];
					}
				}

				// Without a matching plugin, a message replaces the progress view and the job ends
				// with the saved results left as they are.
				if (selectedAlgorithm == null) {

					if (!composite.isDisposed()) {
						composite.getDisplay().asyncExec(new Runnable() {
							public void run() {

								if (composite == null || composite.isDisposed())
									return;

								Rectangle oldBounds = composite.getBounds();
								Control[] children = composite.getChildren();
								if (children != null) {
									for (int i = 0; i < children.length; i++)
										children[i].dispose();
								}

								composite.setLayout(new GridLayout(1, false));
								GridData gd = new GridData();
								gd.grabExcessHorizontalSpace = true;
								gd.horizontalAlignment = GridData.FILL;
								gd.verticalAlignment = GridData.BEGINNING;

								Label info = new Label(composite, SWT.NONE);
								info.setText("This workbench does not have "
										+ "plugins installed to process "
										+ "current algorithm.");
								Font font = new Font(info.getDisplay(), "Courier",
										14, SWT.BOLD);
								info.setFont(font);
								info.addDisposeListener(e -> font.dispose());
								info.setLayoutData(gd);

								composite.pack();
								composite.setBounds(oldBounds);
							}
						});
					}
					return Status.OK_STATUS;
				}

				monitor.worked(10);

				if (!composite.isDisposed()) {
					composite.getDisplay().asyncExec(new Runnable() {
						public void run() {
							if (progressBar != null && !progressBar.isDisposed())
								progressBar.setSelection(20);
						}
					});
				} else {
					return Status.CANCEL_STATUS;
				}

				List<Model> models = task.getModel();
				List<Dataset> datasets = task.getDataset();

				// Checks run only when the result already holds entries; otherwise the else branch
				// just advances progress.
				if (!savedResult.getChecksumAndContent().isEmpty()) {
					boolean replaceRequired = false;
					List<Object> oldList = savedResult.getChecksumAndContent();

					// Each model needs a stored Checksum with the same href and a value equal to
					// the file's current MD5; a stored "0xAB…" against a current "0xCD…" forces
					// replacement.
					for (Model model : models) {

						boolean found = false;
						Checksum where = null;
						// Entries that are not Checksum objects, such as the encoded content
						// string, are skipped, and the first Checksum with a matching href is
						// used.
						for (int i = 0; i < oldList.size() && !found; i++) {
							if (oldList.get(i) instanceof Checksum) {
								Checksum tcs = (Checksum) (oldList.get(i));
								if (tcs.getHref().equals(model.getHref())) {
									found = true;
									where = tcs;
								}
							}
						}
						if (!found)
							replaceRequired = true;
						else {
							IFile file = project.getFile(model.getHref());
							if (where.getChecksum() == null || !where.getChecksum().equals(checksum(file)))
								replaceRequired = true;
						}
					}

					monitor.worked(20);
					if (composite.isDisposed()) {
						return Status.CANCEL_STATUS;
					}
					composite.getDisplay().asyncExec(new Runnable() {
						public void run() {
							if (progressBar != null && !progressBar.isDisposed())
								progressBar.setSelection(40);
						}
					});

					// Datasets are checked only if no model has already forced replacement.
					if (!replaceRequired) {
						for (Dataset dataset : datasets) {

							boolean found = false;
							Checksum where = null;
							for (int i = 0; i < oldList.size() && !found; i++) {
								if (oldList.get(i) instanceof Checksum) {
									Checksum tcs = (Checksum) (oldList.get(i));
									if (tcs.getHref().equals(dataset.getHref())) {
										found = true;
										where = tcs;
									}
								}
							}
							if (!found)
								replaceRequired = true;
							else {
								IFile file = project.getFile(dataset.getHref());
								if (where.getChecksum() == null || !where.getChecksum().equals(checksum(file)))
									replaceRequired = true;
							}
						}

					}
					monitor.worked(20);

					if (composite.isDisposed()) {
						return Status.CANCEL_STATUS;
					}
					composite.getDisplay().asyncExec(new Runnable() {
						public void run() {
							if (progressBar != null && !progressBar.isDisposed())
								progressBar.setSelection(60);
						}
					});

					// entries present in the saved result but no longer in the task
					for (int i = 0; i < oldList.size() && !replaceRequired; i++) {
						// This check runs the other way round: a stored checksum for an href that
						// matches no model and no dataset also forces replacement.
						if (oldList.get(i) instanceof Checksum) {
							Checksum tcs = (Checksum) (oldList.get(i));
							String href = tcs.getHref();
							boolean found = false;
							for (Model model : models) {
								if (model.getHref().equals(href)) {
									found = true;
								}
							}
							if (!found) {
								for (Dataset dataset : datasets) {
									if (dataset.getHref().equals(href)) {
										found = true;
									}
								}
							}
							if (!found)
								replaceRequired = true;
						}
					}
					if (replaceRequired) {
						// Clearing also drops the stored content string, so the block below
						// rebuilds everything.
						savedResult.getChecksumAndContent().clear();
					}

					monitor.worked(20);

					if (composite.isDisposed()) {
						return Status.CANCEL_STATUS;
					}
					composite.getDisplay().asyncExec(new Runnable() {
						public void run() {
							if (progressBar != null && !progressBar.isDisposed())
								progressBar.setSelection(80);
						}
					});

				} else {
					monitor.worked(60);

					if (composite.isDisposed()) {
						return Status.CANCEL_STATUS;
					}
					composite.getDisplay().asyncExec(new Runnable() {
						public void run() {
							if (progressBar != null && !progressBar.isDisposed())
								progressBar.setSelection(80);
						}
					});
				}

				// Reached when the list was empty from the start or has just been cleared.
				if (savedResult.getChecksumAndContent().isEmpty()) {
					ObjectFactory of = new ObjectFactory();

					// Checksums are added with models first, then datasets; the content string
					// goes last.
					for (Model model : models) {
						String href = model.getHref();

						IFile file = project.getFile(href);
						String cs = checksum(file);
						Checksum sum = of.createChecksum();
						sum.setHref(href);
						sum.setChecksum(cs);
						savedResult.getChecksumAndContent().add(sum);
						// The model is pushed to the editor and marked as modified after each
						// added entry, and once more after the content string.
						content.setValue(task);
						editor.setModel(content);
						editor.postponeModify();
					}

					for (Dataset dataset : datasets) {
						String href = dataset.getHref();

						IFile file = project.getFile(href);
						String cs = checksum(file);
						Checksum sum = of.createChecksum();
						sum.setHref(href);
						sum.setChecksum(cs);
						savedResult.getChecksumAndContent().add(sum);
						content.setValue(task);
						editor.setModel(content);
						editor.postponeModify();
					}

					ByteArrayOutputStream zipout;
					try {
						zipout = new ByteArrayOutputStream();
						ZipOutputStream zip = new ZipOutputStream(zipout);

						// Only the first byte is written, so the "status" entry holds the single
						// character '0'.
						byte[] buf = new byte[2];

						zip.putNextEntry(new ZipEntry("status"));
						buf[0] = (byte) '0';
						zip.write(buf, 0, 1);
						zip.closeEntry();

						zip.flush();
						zip.close();

						zipout.flush();

						// The MIME encoder wraps its output into lines of at most 76 characters
						// separated by CRLF.
						String scontent = Base64.getMimeEncoder().encodeToString(zipout
								.toByteArray());

						savedResult.getChecksumAndContent().add(scontent);

					} catch (Exception e) {
					}

					content.setValue(task);
					editor.setModel(content);
					editor.postponeModify();

				}

				monitor.worked(20);

				if (!composite.isDisposed()) {
					composite.getDisplay().asyncExec(new Runnable() {
						public void run() {
							if (progressBar != null && !progressBar.isDisposed())
								progressBar.setSelection(100);
						}
					});
				} else {
					return Status.CANCEL_STATUS;
				}

				// Queued after the progress runnables, so it reaches the display thread after the
				// bar is set to 100.
				TaskResultsUpdate update = new TaskResultsUpdate(composite, content,
						editor);

				if (!composite.isDisposed())
					composite.getDisplay().asyncExec(update);
			} else {
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		} finally {
			// Runs on every return after the acquire, including the early OK and CANCEL returns,
			// so other holders of the semaphore are never left blocked by this job.
			editor.getSemaphore().release();
		}
	}
}
