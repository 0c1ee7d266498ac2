/*
 * Lists every file ending in .prior anywhere under a project as children of a tree node. Unlike
 * the content-based scans, only the file name is checked, so no file is opened. The children array
 * is patched on add and remove, and the list is rescanned on remove.
 */
package org.melroza.bisb.structure;

import java.net.URL;
import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;

public class PriorsCategory extends Category
{
	IProject project;
	ProjectScope parent;
	ArrayList<AFile> priors;
	Object[] priorsarray;

	public PriorsCategory(IProject project, ProjectScope parent)
	{
		this.project = project;
		this.parent = parent;
		priors = scanProject(project, parent);
		if(priors.isEmpty()) priorsarray = new AFile[0];
		else priorsarray = priors.toArray();
	}

	/**
	 * Recurses into folders; if members() throws, that level adds nothing. A name such as
	 * model.prior matches, while model.prior.bak does not.
	 */
	private ArrayList<AFile> scanProject(IResource project, ProjectScope parent)
	{
		ArrayList<AFile> result = new ArrayList<AFile>();
		IResource[] members = new IResource[0];
		try
		{
			if(project instanceof IProject) members = ((IProject) project)
					.members();
			else if(project instanceof IFolder) members = ((IFolder) project)
					.members();
		}
		catch(CoreException e)
		{
			return result;
		}
		int len = members.length;
		for(int i = 0; i < len; i++)
		{
			if(members[i].getType() == IResource.FILE)
			{
				if(((IFile) members[i]).getName().endsWith(".prior"))
					result.add(new AFile(parent, members[i]));
			}
			else if(members[i].getType() == IResource.FOLDER)
				result.addAll(scanProject(members[i], parent));
		}
		return result;
	}

	public Object[] getChildren()
	{
		// Returns the field itself; refreshes replace it with a new array.
		if(priors.isEmpty()) return new Object[0];
		return priorsarray;
	}

	public String getName()
	{
		return "priors";
	}

	public Object getParent()
	{
		return parent;
	}

	public void refreshAdd(IResource res)
	{
		AFile newprior = new AFile(parent, res);
		priors.add(newprior);
		// Appends res after the existing children without checking its name or duplicates; 2
		// priors become 3.
		AFile[] newchildren = new AFile[priorsarray.length + 1];
		for(int i = 0; i < priorsarray.length; i++)
		{
			newchildren[i] = (AFile) priorsarray[i];
		}
		newchildren[priorsarray.length] = newprior;
		priorsarray = newchildren;
	}

	public void refreshRemove(IResource res)
	{
		priors = scanProject(project, parent);
		// The new array is one shorter, so res is expected to match exactly one listed entry; with
		// 3 entries and the middle one matching, indexes 0 and 1 are filled.
		AFile[] newchildren = new AFile[priorsarray.length - 1];
		int j = 0;
		for(int i = 0; i < priorsarray.length; i++)
		{
			if(!((AFile) priorsarray[i]).getFile().getFullPath().equals(
					res.getFullPath())) newchildren[j++] = (AFile) priorsarray[i];
		}
		priorsarray = newchildren;
	}

	public ImageDescriptor getIcon()
	{
		URL url = Platform
				.getBundle("org.melroza.bisb").getEntry("icons/priors.gif");
		return ImageDescriptor.createFromURL(url);
	}
}
