/*
 * Collects every file in a project, searching all nested folders, whose content type the platform
 * detects as the SBML type, and exposes them as children of a tree node under its ProjectScope.
 * Detection reads each file's contents together with its path, so the file name alone does not
 * decide membership. After the constructor's scan, refreshAdd and refreshRemove keep modelsarray
 * current, and getChildren returns it only while the models list is non-empty.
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

/**
 * Used by {@link ProjectScope} for the Models sub-group of a Biobayes project.
 * 
 */
public class ModelsCategory extends Category
{
	IProject project;
	ProjectScope parent;
	ArrayList<AFile> models;
	/**
	 * Array given to viewers; each refresh assigns a new array, so callers holding an older one
	 * see no change.
	 */
	Object[] modelsarray;

	/**
	 * Constructor
	 * 
	 * @param project the actual eclipse project
	 * @param parent the parent project scope
	 */
	public ModelsCategory(IProject project, ProjectScope parent)
	{
		this.project = project;
		this.parent = parent;
		models = scanProject(project, parent);
		if(models.isEmpty()) modelsarray = new AFile[0];
		else modelsarray = models.toArray();
	}

	/**
	 * Depth-first walk: files are tested in the order members() returns them, and each folder's
	 * matches are appended where that folder appears in the listing.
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
			// A project or folder whose members cannot be listed contributes nothing, and the scan
			// of its siblings goes on.
			return result;
		}
		int len = members.length;
		for(int i = 0; i < len; i++)
		{
			if(members[i].getType() == IResource.FILE)
			{
				IFile file = (IFile) members[i];
				IContentTypeManager contentTypeManager = Platform
						.getContentTypeManager();
				String name = file.getFullPath().toPortableString();
				try(InputStream contents = file.getContents())
				{
					IContentType contentType = contentTypeManager
							.findContentTypeFor(contents, name);
					// A null content type, meaning nothing matched, excludes the file just like a
					// different id.
					if(contentType != null && contentType.getId().equals(
							"org.melroza.bisb.SBMLType"))
					{
						result.add(new AFile(parent, members[i]));
					}
				}
				catch(Exception e)
				{
					continue;
				}
			}
			else if(members[i].getType() == IResource.FOLDER)
				result.addAll(scanProject(members[i], parent));
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.melroza.bisb.structure.Category#getChildren()
	 */
	public Object[] getChildren()
	{
		if(models.isEmpty()) return new Object[0];
		// The field itself is returned, not a copy.
		return modelsarray;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.melroza.bisb.structure.Category#getName()
	 */
	public String getName()
	{
		return "models";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.melroza.bisb.structure.Category#getParent()
	 */
	public Object getParent()
	{
		return parent;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.melroza.bisb.structure.Category#getIcon()
	 */
	public ImageDescriptor getIcon()
	{
		URL url = Platform
				.getBundle("org.melroza.bisb").getEntry("icons/models.gif");
		return ImageDescriptor.createFromURL(url);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.melroza.bisb.structure.Category#refreshAdd(org.eclipse.core.resources.
	 * IResource)
	 */
	public void refreshAdd(IResource res)
	{
		AFile newmodel = new AFile(parent, res);
		models.add(newmodel);
		// Copies the old children and appends the new one last; e.g. 4 models become an array of 5
		// with the new AFile at index 4. The resource is not checked for type or duplicates.
		AFile[] newchildren = new AFile[modelsarray.length + 1];
		for(int i = 0; i < modelsarray.length; i++)
		{
			newchildren[i] = (AFile) modelsarray[i];
		}
		newchildren[modelsarray.length] = newmodel;
		modelsarray = newchildren;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.melroza.bisb.structure.Category#refreshRemove(org.eclipse.core.resources
	 * .IResource)
	 */
	public void refreshRemove(IResource res)
	{
		// The list is rescanned, but the array is rebuilt by filtering the old one by full path,
		// and cut to the children kept (none is dropped when res was never listed).
		models = scanProject(project, parent);
		AFile[] newchildren = new AFile[modelsarray.length];
		int j = 0;
		for(int i = 0; i < modelsarray.length; i++)
		{
			if(!((AFile) modelsarray[i]).getFile().getFullPath().equals(
					res.getFullPath())) newchildren[j++] = (AFile) modelsarray[i];
		}
		// For 4 children where the third path equals res, j reaches 3 and the kept entries stay in
		// their old order.
		modelsarray = Arrays.copyOf(newchildren, j);
	}

}
