/*
 * Runs a two-page editor for one workspace file: page 0 is a form built from a parsed dataset, and
 * page 1 is a nested ModelEditor showing the raw XML text. Text goes from the nested editor's
 * document to a DataLoader job, which parses it, stores the model here through setModel and fills
 * the form composite. Form edits call modify(), and the model is marshalled back into the document
 * when the user switches to the text page or saves. isPageModified and the nested editor's own
 * dirty state together make up the editor's dirty state. A workspace listener closes the editor
 * when its file is removed or its project is closed.
 */
package org.melroza.bisb.editors;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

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
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorPart;

public class DataEditor extends MultiPageEditorPart implements
        IResourceChangeListener {

    /**
     * Nested text editor on page 1; its document is both the source the loader parses and the
     * target that updateTextFromForm overwrites.
     */
    private ModelEditor editor;
    /**
     * Set by the loader whenever fixModel had to repair the model; read once through isPostponed.
     */
    private boolean postponed;
    private Composite composite;
    private Label info;
    /**
     * Last parsed model, set from the loader's job thread and marshalled by updateTextFromForm.
     */
    private JAXBElement datamodel;
    /**
     * True when the form may hold changes not yet written into the text; handlePropertyChange also
     * raises it when the text page turns dirty.
     */
    private boolean isPageModified;

    @SuppressWarnings("unchecked")
    public DataEditor() {
        // Registered here and removed in dispose, so the listener lives exactly as long as the
        // editor.
        ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
        postponed = false;
    }

    void createPage0() {
        getContainer().setLayout(new FillLayout());
        composite = new Composite(getContainer(), SWT.NONE);
        composite.setLayout(new FillLayout());
        info = new Label(composite, SWT.NONE);
        info.setText("Loading data...");
        composite.pack();
        // Added first, so the form is page 0; pageChange, doSave and doSaveAs rely on 0 meaning
        // form and 1 meaning text.
        int index = addPage(composite);
        setPageText(index, "Data");
    }

    void createPage1() {
        try {

            editor = new ModelEditor();
            // The nested editor gets this editor's input, so both pages work on the same file.
            int index = addPage(editor, getEditorInput());
            setPageText(index, "XML");
            setPartName(editor.getTitle());
        } catch (PartInitException e) {
            ErrorDialog.openError(getSite().getShell(),
                    "Error creating nested text editor", null, e.getStatus());
        }
    }

    protected void createPages() {
        createPage0();
        createPage1();
        // Must come after createPage1, because loadData reads the nested editor's document.
        loadData();
    }

    private void loadData() {
        // Takes a snapshot of the text now; the job parses it later on another thread, so
        // datamodel is only set once the job has run.
        DataLoader loader = new DataLoader("Loading Dataset", editor
                .getDocumentProvider().getDocument(editor.getEditorInput())
                .get(), composite, this);
        loader.schedule();
    }

    public void setModel(JAXBElement m) {
        datamodel = m;
    }

    public void modify() {
        boolean wasDirty = isDirty();
        isPageModified = true;
        // Fires PROP_DIRTY only on the change from clean to dirty; a second form edit while
        // already dirty fires nothing.
        if (!wasDirty) {
            firePropertyChange(IEditorPart.PROP_DIRTY);
        }
    }

    protected void handlePropertyChange(int propertyId) {
        if (propertyId == IEditorPart.PROP_DIRTY) {
            // isDirty includes isPageModified, so the flag is never cleared here while it is
            // already set; it only becomes true when the nested editor reports itself dirty.
            isPageModified = isDirty();
        }
        super.handlePropertyChange(propertyId);
    }

    public boolean isDirty() {
        if (!isPageModified && !super.isDirty())
            return false;
        return true;
    }

    @Override
    public void dispose() {
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
        super.dispose();
    }

    public void doSave(IProgressMonitor monitor) {
        // Saving from the form page first writes the model into the text, so the file on disk gets
        // the form's changes.
        if (getActivePage() == 0)
            updateTextFromForm();
        // Cleared before the nested save so that its PROP_DIRTY event makes handlePropertyChange
        // recompute the flag from the now-clean nested editor, leaving the whole editor clean.
        isPageModified = false;
        getEditor(1).doSave(monitor);
        // Saving from the text page reparses it so the form matches what was saved.
        if (getActivePage() != 0)
            loadData();
        // Every TaskEditor in every page of the window is refreshed; getEditor(true) also restores
        // editors that have not been created yet.
        IWorkbenchPage[] pages = getSite().getWorkbenchWindow().getPages();
        for (int i = 0; i < pages.length; i++) {
            IEditorReference[] p = pages[i].findEditors(null,
                    "org.melroza.bisb.editors.TaskEditor", IWorkbenchPage.MATCH_ID);
            for (int j = 0; j < p.length; j++) {
                IEditorPart ep = p[j].getEditor(true);
                if (ep instanceof TaskEditor) {
                    ((TaskEditor) ep).updateFormFromText();
                }
            }
        }
    }

    public void doSaveAs() {
        if (getActivePage() == 0)
            updateTextFromForm();
        // After Save As the nested editor holds the new file, so the part name and this editor's
        // input follow it. Cleared before the nested save, as in doSave.
        isPageModified = false;
        IEditorPart editor = getEditor(1);
        editor.doSaveAs();
        setPartName(editor.getTitle());
        // Without this the multi-page editor would keep pointing at the old file.
        setInput(editor.getEditorInput());
        if (getActivePage() != 0)
            loadData();
        IWorkbenchPage[] pages = getSite().getWorkbenchWindow().getPages();
        for (int i = 0; i < pages.length; i++) {
            IEditorReference[] p = pages[i].findEditors(null,
                    "org.melroza.bisb.editors.TaskEditor", IWorkbenchPage.MATCH_ID);
            for (int j = 0; j < p.length; j++) {
                IEditorPart ep = p[j].getEditor(true);
                if (ep instanceof TaskEditor) {
                    ((TaskEditor) ep).updateFormFromText();
                }
            }
        }
    }

    public void gotoMarker(IMarker marker) {
        // Markers refer to the text, so the XML page is shown before moving to the marker.
        setActivePage(1);
        IDE.gotoMarker(getEditor(1), marker);
    }

    public void init(IEditorSite site, IEditorInput editorInput)
            throws PartInitException {
        // Only file inputs are accepted; resourceChanged later casts the nested editor's input to
        // FileEditorInput to get the file.
        if (!(editorInput instanceof IFileEditorInput))
            throw new PartInitException(
                    "Invalid Input: Must be IFileEditorInput");
        super.init(site, editorInput);
    }

    public boolean isSaveAsAllowed() {
        return true;
    }

    protected void updateFormFromText() {
        loadData();
    }

    protected void updateTextFromForm() {
        // Marshals the whole model as formatted XML through a default-charset writer and replaces
        // the entire document text with the result.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Writer wout = new OutputStreamWriter(out);
        try {
            JAXBContext jc = JAXBContext.newInstance("org.melroza.bisb.dataset");
            Marshaller m = jc.createMarshaller();
            m.setProperty(javax.xml.bind.Marshaller.JAXB_FORMATTED_OUTPUT,
                    new Boolean(true));
            m.marshal(datamodel, wout);
            String text = out.toString();
            editor.getDocumentProvider()
                    .getDocument(editor.getEditorInput()).set(text);
        } catch (JAXBException e) {
        }
    }

    public void postponeModify() {
        // Called by the loader from its job thread while it repairs the model.
        postponed = true;
    }

    // Returns the pending flag and clears it.
    public boolean isPostponed() {
        boolean res = postponed;
        postponed = false;
        return res;
    }

    protected void pageChange(int newPageIndex) {
        switch (newPageIndex) {
        // Going to the form reparses the text only when something is dirty.
        case 0:
            if (isDirty()) {
                updateFormFromText();
            }
            break;
        case 1:
            // Going to the text writes the model back only when the form changed, then clears the
            // flag so the next switch does not rewrite it.
            if (isPageModified) {
                updateTextFromForm();
                isPageModified = false;
            }
            break;
        }
        super.pageChange(newPageIndex);
    }

    public void resourceChanged(final IResourceChangeEvent event) {
        if (event.getType() == IResourceChangeEvent.POST_CHANGE) {
            IResourceDelta delta = event.getDelta();
            // The watched file is the one behind the nested editor's input, which after Save As is
            // the new file.
            IFile dao = ((FileEditorInput) editor.getEditorInput()).getFile();
            final IResourceDelta daoDelta = delta.findMember(dao
                    .getFullPath());
            if (daoDelta != null) {
                // Only removal closes the editor; content changes and moves are ignored here.
                if (daoDelta.getKind() != IResourceDelta.REMOVED)
                    return;
                // Closing runs later on the display thread, since workbench pages must be changed
                // from the UI thread.
                Display.getDefault().asyncExec(new Runnable() {
                    public void run() {
                        IWorkbenchPage[] pages = getSite().getWorkbenchWindow()
                                .getPages();
                        for (int i = 0; i < pages.length; i++) {
                            IPath p1 = ((FileEditorInput) editor
                                    .getEditorInput()).getFile().getFullPath();
                            IResource er = daoDelta.getResource();
                            IPath p2 = er.getFullPath();
                            if (p1.equals(p2)) {
                                IEditorPart editorPart = pages[i]
                                        .findEditor(editor
                                                .getEditorInput());
                                // false: the editor closes without asking to save, because its
                                // file no longer exists.
                                pages[i].closeEditor(editorPart, false);
                                editor.dispose();
                            }
                        }
                    }
                });
            }
        } else if (event.getType() == IResourceChangeEvent.PRE_CLOSE) {
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    IWorkbenchPage[] pages = getSite().getWorkbenchWindow()
                            .getPages();
                    for (int i = 0; i < pages.length; i++) {
                        IProject proj = ((FileEditorInput) editor
                                .getEditorInput()).getFile().getProject();
                        // For PRE_CLOSE the event's resource is the project being closed; the
                        // editor closes only if its file belongs to that project.
                        if (proj.equals(event.getResource())) {
                            IEditorPart editorPart = pages[i].findEditor(editor
                                    .getEditorInput());
                            // true: the user is asked to save before the project closes.
                            pages[i].closeEditor(editorPart, true);
                        }
                    }
                }
            });
        }
    }

}
