/*
 * Holds every file under one project, in any nested folder, whose content type is detected as the
 * data type, for display in a tree. The constructor scans once; refreshAdd and refreshRemove then
 * build new children arrays, while the list decides whether getChildren reports any children at
 * all.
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

public class DataCategory extends Category
{
	IProject project;
	ProjectScope parent;
	ArrayList<AFile> data;
	/**
	 * Children handed to the viewer; always replaced by a new array, never edited in place, so an
	 * array returned earlier stays unchanged.
	 */
	Object[] dataarray;

	public DataCategory(IProject project, ProjectScope parent)
	{
		this.project = project;
		this.parent = parent;
		data = scanProject(project, parent);
		if(data.isEmpty()) dataarray = new AFile[0];
		else dataarray = data.toArray();
	}

	/**
	 * Recurses into folders; a resource that is neither project nor folder has no members and
	 * yields an empty list, as does a members() call that throws.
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
				IFile file = (IFile) members[i];
				IContentTypeManager contentTypeManager = Platform
						.getContentTypeManager();
				String name = file.getFullPath().toPortableString();
				// The stream is closed after detection, and a file whose contents cannot be read
				// or typed is skipped instead of ending the scan.
				try(InputStream contents = file.getContents())
				{
					IContentType contentType = contentTypeManager
							.findContentTypeFor(contents, name);
					if(contentType != null && contentType.getId().equals(
							"org.melroza.bisb.DataType"))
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

	public Object[] getChildren()
	{
		if(data.isEmpty()) return new Object[0];
		return dataarray;
	}

	public String getName()
	{
		return "data";
	}

	public Object getParent()
	{
		return parent;
	}

	public void refreshAdd(IResource res)
	{
		// The resource is appended as given, with no type or duplicate check; with 2 children the
		// new array has length 3 and the new file sits at index 2.
		AFile newdataset = new AFile(parent, res);
		data.add(newdataset);
		AFile[] newchildren = new AFile[dataarray.length + 1];
		for(int i = 0; i < dataarray.length; i++)
		{
			newchildren[i] = (AFile) dataarray[i];
		}
		newchildren[dataarray.length] = newdataset;
		dataarray = newchildren;
	}

	public void refreshRemove(IResource res)
	{
		// The list is rescanned, but the array is rebuilt by filtering the old one by full path,
		// and cut to the children kept (none is dropped when res was never listed).
		data = scanProject(project, parent);
		AFile[] newchildren = new AFile[dataarray.length];
		int j = 0;
		for(int i = 0; i < dataarray.length; i++)
		{
			if(!((AFile) dataarray[i]).getFile().getFullPath().equals(
					res.getFullPath())) newchildren[j++] = (AFile) dataarray[i];
		}
		// With 3 children and the second matching res, j ends at 2 and the array is cut to length
		// 2.
		dataarray = Arrays.copyOf(newchildren, j);
	}

	public ImageDescriptor getIcon()
	{
		URL url = Platform
				.getBundle("org.melroza.bisb").getEntry("icons/data.gif");
		return ImageDescriptor.createFromURL(url);
	}
}
