/*
 * Roots the browser tree at one ProjectScope per workspace project and keeps that array in step
 * with the workspace through a post-change resource listener. Each change delta is walked. Added
 * or removed projects grow or shrink the scopes array, and added or removed files go to the scope
 * of the file's project via refreshAdd or refreshRemove. The single listener set by
 * addUpdateListener is then told of the event so a view can redraw; dispose unregisters the
 * workspace listener.
 */
package org.melroza.bisb.structure;

import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;

public class WorkspaceScope extends Category {
	/**
	 * Lets the inner visitor pass the enclosing scope as parent of new project scopes.
	 */
	private WorkspaceScope WS = this;
	private ProjectScope []scopes;
	/**
	 * Only one update listener is kept, so a second addUpdateListener call replaces the first.
	 */
	private IResourceChangeListener listener;
	/** Follows the workspace until dispose. */
	private IResourceChangeListener workspaceListener;
	
	
	public WorkspaceScope()
	{
		IProject [] projects =
			ResourcesPlugin.getWorkspace().getRoot().getProjects();
		int length = projects.length;
		scopes = new ProjectScope[length];
		listener = null;
		for (int i=0;i<length;i++) {
			scopes[i] = new ProjectScope(projects[i], this);
		}
	
		// Registered for POST_CHANGE, so the delta arrives after the workspace has applied the
		// change.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(workspaceListener = new IResourceChangeListener() {
			 
    		class DeltaPrinter implements IResourceDeltaVisitor {
        		public boolean visit(IResourceDelta delta) {
        			IResource res = delta.getResource();
        			switch (delta.getKind()) {
        			case IResourceDelta.ADDED:
        				if (res instanceof IProject) {
        					// A new project is placed first and existing scopes shift by one:
        					// scopes of length 2 become length 3 with the new scope at index 0.
        					ProjectScope []newscopes = new ProjectScope[scopes.length+1];
        					newscopes[0] = new ProjectScope((IProject)res, WS);
        					for (int i=0;i<scopes.length;i++)
        						newscopes[i+1] = scopes[i];
        					scopes = newscopes;
        					// The new scope has scanned the project's files: its children are not visited again.
        					return false;
        				}
        				if (res instanceof IFile) {
        					IFile fl = (IFile)res;
        					// .project is the descriptor file of every Eclipse project and is not
        					// passed on to the scopes.
        					if (!fl.getName().equals(".project"))
        					{
        						IProject prj = fl.getProject();
        						// Each scope whose project is the file's own project gets the
        						// file; other files in the delta are handled in their own visits.
        						for (int i=0;i<scopes.length;i++)
        							if (scopes[i].getProject()==prj)
        								scopes[i].refreshAdd(res); 
        					}
        				}
        				break;
        			case IResourceDelta.REMOVED:
        				if (res instanceof IProject) {
        					IProject prj = (IProject)res;
        					// Sized for exactly one removed entry, so 3 scopes become 2 after
        					// dropping the one whose project matches.
        					ProjectScope []newscopes = new ProjectScope[scopes.length-1];
        					int j=0;
        					for (int i=0;i<scopes.length;i++)
        						if (scopes[i].getProject()!=prj)
        							newscopes[j++] = scopes[i];
        					scopes = newscopes;
        				}
        				// When the children of a removed project are visited, its scope is already
        				// gone from the array, so no scope receives them.
        				if (res instanceof IFile) {
        					IFile fl = (IFile)res;
        					IProject prj = fl.getProject();
        					for (int i=0;i<scopes.length;i++)
        						if (scopes[i].getProject()==prj)
        							scopes[i].refreshRemove(res);        					
        				}
        				break;
        			}
            		//return true to continue visiting children.
            		return true;
        		}
    		}
 
    		public void resourceChanged(IResourceChangeEvent event) {
        		try {
					// A CoreException from the visit is ignored, and the update listener is still
					// notified below.
					event.getDelta().accept( new DeltaPrinter());
				} catch (CoreException e) {}
        		// Runs after the model has been updated, so a refresh reads the new children.
        		// While no listener is set, events update the model without notifying anyone.
        		if (listener != null)
        			listener.resourceChanged(event);
    		}
}, IResourceChangeEvent.POST_CHANGE);
		
	}

	/**
	 * Stops following the workspace; the view calls it when it closes.
	 */
	public void dispose() {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(workspaceListener);
	}

	public void addUpdateListener(IResourceChangeListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Returns the live array. It is replaced, not changed in place, when projects come and go, so
	 * an array a caller got earlier stays as it was.
	 */
	public Object[] getChildren() {
		return scopes;
	}

	public Object getParent() {
		return this;
	}

	public String getName() {
		return null;
	}

	@Override
	public void refreshAdd(IResource res) {
	}

	@Override
	public void refreshRemove(IResource res) {
		
	}

	public ImageDescriptor getIcon() {
		URL url = Platform.getBundle("org.melroza.bisb").getEntry("icons/proj.gif");
		return ImageDescriptor.createFromURL(url);
	}
}
