package org.melroza.bisb.structure;

import java.net.URL;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Used by {@link ProjectScope} to represent a Biobayes-related file.
 * 
 */
public class AFile extends Category
{

	private ProjectScope project;
	private IResource file;

	/**
	 * Constructor
	 * 
	 * @param project the {@link ProjectScope} that contains this file.
	 * @param file the actual file
	 */
	public AFile(ProjectScope project, IResource file)
	{
		this.file = file;
		this.project = project;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.melroza.bisb.structure.Category#getChildren()
	 */
	public Object[] getChildren()
	{
		// A file is always a leaf in the tree.
		return new Object[0];
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.melroza.bisb.structure.Category#getName()
	 */
	public String getName()
	{
		return file.getName();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.melroza.bisb.structure.Category#getParent()
	 */
	public Object getParent()
	{
		// The parent is the project scope, not the category listing this file, so walking up skips
		// the category level.
		return project;
	}

	/**
	 * Returns the corresponding IResource.
	 * 
	 * @return IResource the corresponding IResource
	 */
	public IResource getFile()
	{
		return file;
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

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.melroza.bisb.structure.Category#getIcon()
	 */
	public ImageDescriptor getIcon()
	{
		URL url;
		// Chosen by suffix only; .xml and .sbml share the model icon, and any other suffix returns
		// null so no image is shown. The bundle id must match this plug-in for getEntry to find
		// the icon.
		if(file.getName().endsWith(".xml") || file.getName().endsWith(".sbml"))
		{
			url = Platform.getBundle("org.melroza.bisb")
					.getEntry("icons/model.gif");
			return ImageDescriptor.createFromURL(url);
		}
		else if(file.getName().endsWith(".prior"))
		{
			url = Platform.getBundle("org.melroza.bisb")
					.getEntry("icons/prior.gif");
			return ImageDescriptor.createFromURL(url);
		}
		else if(file.getName().endsWith(".data"))
		{
			url = Platform.getBundle("org.melroza.bisb")
					.getEntry("icons/dataf.gif");
			return ImageDescriptor.createFromURL(url);
		}
		else if(file.getName().endsWith(".task"))
		{
			url = Platform.getBundle("org.melroza.bisb")
					.getEntry("icons/task.gif");
			return ImageDescriptor.createFromURL(url);
		}
		else return null;
	}

}
