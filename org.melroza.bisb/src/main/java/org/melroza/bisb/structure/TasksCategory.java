/*
 * Collects a project's files whose detected content type has the id org.melroza.bisb.TaskType, by
 * walking the project's folders once at construction. It keeps the matches both as a list and as
 * the array handed out as tree children. refreshAdd appends to both. refreshRemove rebuilds the
 * list by a new walk and filters the array by path.
 */
package org.melroza.bisb.structure;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.jface.resource.ImageDescriptor;

public class TasksCategory extends Category {
	IProject project;
	ProjectScope parent;
	/**
	 * Matches found by the walk; getChildren checks this list for emptiness before handing out
	 * tasksarray.
	 */
	ArrayList<AFile> tasks;
	/**
	 * Array of AFile returned as children, kept apart from tasks and replaced, not resized, by
	 * each refresh.
	 */
	Object []tasksarray;
	
	public TasksCategory(IProject project, ProjectScope parent) {
		this.project = project;
		this.parent = parent;
		// The scan runs here, so building a category opens the contents of every file in the
		// project.
		tasks = scanProject(project,parent);
		if (tasks.isEmpty()) {
			tasksarray = new AFile[0];
		} else {
			tasksarray = tasks.toArray();
		}
	}

	/**
	 * Depth-first walk: files are classified by content, and folders recurse with the same parent,
	 * so all matches end up in one flat list. A resource that is neither project nor folder has no
	 * members and yields an empty result. A CoreException from members() returns an empty result
	 * for that level only.
	 */
	private ArrayList<AFile> scanProject(IResource project, ProjectScope parent) {
		ArrayList<AFile> result = new ArrayList<AFile>();
		IResource[] members = new IResource[0];
		try {
			if (project instanceof IProject) {
				members = ((IProject) project).members();
			} else if (project instanceof IFolder) {
				members = ((IFolder) project).members();
			}
		} catch (CoreException e) {
			return result;
		}
		int len = members.length;
		for (int i = 0; i < len; i++) {
			if (members[i].getType() == IResource.FILE) {
				IFile file = (IFile) members[i];
				IContentTypeManager contentTypeManager = Platform
						.getContentTypeManager();
				String name = file.getFullPath().toPortableString();
				// The stream lets the content type manager detect by content as well as by name.
				// Try-with-resources closes it even when detection fails, and any exception skips
				// just this file.
				try (InputStream contents = file.getContents()) {
					IContentType contentType = contentTypeManager
							.findContentTypeFor(contents, name);
					if (contentType == null)
						continue;
					if (contentType.getId().equals("org.melroza.bisb.TaskType"))
						result.add(new AFile(parent, members[i]));
				} catch (Exception e) {
				}

			} else if (members[i].getType() == IResource.FOLDER) {
				result.addAll(scanProject(members[i], parent));
			}
		}
		return result;
	}	
	
	
	@Override
	public Object[] getChildren() {
		if (tasks.isEmpty()) return new Object[0];
		return tasksarray;
	}

	@Override
	public String getName() {
		return "tasks";
	}

	@Override
	public Object getParent() {
		return parent;
	}

	public ImageDescriptor getIcon() {
		URL url = Platform.getBundle("org.melroza.bisb").getEntry("icons/tasks.gif");
		return ImageDescriptor.createFromURL(url);
	}

	/**
	 * Appends without checking for a duplicate path, so adding the same resource twice lists it
	 * twice. Example: with 2 children the new array has length 3 and the new task sits at index 2.
	 */
	public void refreshAdd(IResource res) {
		AFile newtask = new AFile(parent,res);
		tasks.add(newtask);
		AFile []newchildren = new AFile [tasksarray.length+1];
		for (int i=0;i<tasksarray.length;i++) {
			newchildren[i] = (AFile)tasksarray[i];
		}
		newchildren[tasksarray.length] = newtask;
		tasksarray = newchildren;
	}

	/**
	 * Drops the children whose path is res's; the array is cut to those kept, so a res that was
	 * never listed leaves it as it was.
	 */
	public void refreshRemove(IResource res) {

		tasks = scanProject(project,parent);
		// Sized for the case where nothing matches; j counts the kept entries and copyOf trims to
		// that count, so 3 children with one match leave an array of length 2.
		AFile []newchildren = new AFile [tasksarray.length];
		int j=0;
		for (int i=0;i<tasksarray.length;i++) {
			if (!((AFile)tasksarray[i]).getFile().getFullPath().equals(res.getFullPath()))
				newchildren[j++] = (AFile)tasksarray[i];
		}
		tasksarray = Arrays.copyOf(newchildren, j);
		
	}
	
}
