package org.melroza.bisb.structure;

import java.net.URL;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Used by {@link ProjectAdapterFactory} to represent Biobayes projects.
 * 
 */
@SuppressWarnings("unchecked")
public class ProjectScope extends Category
{

	private final IProject project;
	private final WorkspaceScope workspace;
	/**
	 * Order is fixed at 0 models, 1 data, 2 tasks; refreshAdd and refreshRemove route by these
	 * indices.
	 */
	private Category[] categories;

	/**
	 * Constructor
	 * 
	 * @param project the actual eclipse project
	 * @param workspace the parent workspace scope
	 */
	public ProjectScope(IProject project, WorkspaceScope workspace)
	{
		this.project = project;
		this.workspace = workspace;
		// Each category scans the whole project tree when built.
		ModelsCategory models = new ModelsCategory(project, this);
		DataCategory data = new DataCategory(project, this);
		TasksCategory tasks = new TasksCategory(project, this);
		categories = new Category[] { models, data, tasks };
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.melroza.bisb.structure.Category#getChildren()
	 */
	public Object[] getChildren()
	{
		return categories;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.melroza.bisb.structure.Category#getParent()
	 */
	public Object getParent()
	{
		return workspace;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.melroza.bisb.structure.Category#getName()
	 */
	public String getName()
	{
		return project.getName();
	}

	/**
	 * Returns the corresponding eclipse IProject object.
	 * 
	 * @return IProject the corresponding eclipse IProject object
	 */
	public IProject getProject()
	{
		return project;
	}

	/**
	 * Refreshes the children of all sub-categories.
	 */
	public void refresh()
	{
		// Replaces every category with a fresh scan, discarding changes made by refreshAdd or
		// refreshRemove.
		ModelsCategory models = new ModelsCategory(project, this);
		DataCategory data = new DataCategory(project, this);
		TasksCategory tasks = new TasksCategory(project, this);
		categories = new Category[] { models, data, tasks };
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
		String filename = res.getName();
		// Routed by suffix only; a name matching none of these is ignored, and the resource's
		// content type is not checked here.
		if((filename.endsWith(".xml") || filename.endsWith(".sbml")))
			categories[0].refreshAdd(res);
		if(filename.endsWith(".data")) categories[1].refreshAdd(res);
		if(filename.endsWith(".task")) categories[2].refreshAdd(res);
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
		String filename = res.getName();
		// Routed by the same suffixes as refreshAdd, so a file reaches the category that added it.
		if((filename.endsWith(".xml") || filename.endsWith(".sbml")))
			categories[0].refreshRemove(res);
		if(filename.endsWith(".data")) categories[1].refreshRemove(res);
		if(filename.endsWith(".task")) categories[2].refreshRemove(res);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.melroza.bisb.structure.Category#getIcon()
	 */
	public ImageDescriptor getIcon()
	{
		URL url = Platform
				.getBundle("org.melroza.bisb").getEntry("icons/proj.gif");
		return ImageDescriptor.createFromURL(url);
	}
}
