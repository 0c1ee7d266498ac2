/*
 * Supplies the workbench with tree-viewer adapters for three kinds of object: the workspace scope,
 * any Category subclass such as ProjectScope or AFile, and plain resources. Each adapter is a
 * stateless anonymous instance created once per factory and returned for every matching object; it
 * answers children, label, icon and parent by delegating to the object.
 */
package org.melroza.bisb.structure;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * This class implements an ADAPTER, that matches object instances
 * (IProject, Category etc.) to WorkbenchAdapter implementations. Workbench
 * Adapters provide an ordered list of children and a label string for the
 * viewer's display.
 * 
 */
@SuppressWarnings("unchecked")
public class ProjectAdapterFactory implements IAdapterFactory
{

	/**
	 * Top node: fixed label, no icon, and a null parent so the tree has no level above it.
	 */
	private IWorkbenchAdapter workspaceAdapter = new IWorkbenchAdapter()
	{
		public Object[] getChildren(Object o)
		{
			return ((WorkspaceScope) o).getChildren();
		}

		public ImageDescriptor getImageDescriptor(Object object)
		{
			return null;
		}

		public String getLabel(Object o)
		{
			return "Your Workspace";
		}

		public Object getParent(Object o)
		{
			return null;
		}
	};

	/**
	 * Pure delegation to Category, so a subclass's own getChildren, getIcon, getName and getParent
	 * decide what is shown.
	 */
	private IWorkbenchAdapter categoryAdapter = new IWorkbenchAdapter()
	{
		public Object[] getChildren(Object o)
		{
			return ((Category) o).getChildren();
		}

		public ImageDescriptor getImageDescriptor(Object object)
		{
			return ((Category) object).getIcon();
		}

		public String getLabel(Object o)
		{
			return ((Category) o).getName();
		}

		public Object getParent(Object o)
		{
			return ((Category) o).getParent();
		}
	};

	private IWorkbenchAdapter resourceAdapter = new IWorkbenchAdapter()
	{
		public Object[] getChildren(Object o)
		{
			if(o instanceof IProject)
			{
				IProject prj = (IProject) o;
				try
				{
					// A project whose members cannot be listed, for example one that is closed,
					// shows no children instead of failing.
					return prj.members();
				}
				catch(CoreException e)
				{
					return new Object[0];
				}
			}
			else if(o instanceof IFolder)
			{
				IFolder fld = (IFolder) o;
				try
				{
					return fld.members();
				}
				catch(CoreException e)
				{
					return new Object[0];
				}
			}
			else
				return new Object[0];
		}

		public ImageDescriptor getImageDescriptor(Object object)
		{
			return null;
		}

		public String getLabel(Object o)
		{
			return ((IResource) o).getName();
		}

		public Object getParent(Object o)
		{
			// Projects report the workspace root as parent; folders and files report their
			// container; other resources get null.
			if(o instanceof IProject)
				return ResourcesPlugin.getWorkspace().getRoot();
			else if(o instanceof IFolder)
			{
				IFolder fld = (IFolder) o;
				return fld.getParent();
			}
			else if(o instanceof IFile)
			{
				IFile fil = (IFile) o;
				return fil.getParent();
			}
			else
				return null;
		}
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @seeorg.eclipse.core.runtime.IAdapterFactory#getAdapter(java.lang.Object,
	 * java.lang.Class)
	 */
	public Object getAdapter(Object adaptableObject, Class adapterType)
	{
		// Because AFile and ProjectScope extend Category, they get categoryAdapter here, and only
		// objects outside the Category hierarchy reach resourceAdapter.
		if(adapterType == IWorkbenchAdapter.class
				&& adaptableObject instanceof WorkspaceScope)
		{
			return workspaceAdapter;
		}
		else if(adapterType == IWorkbenchAdapter.class
				&& adaptableObject instanceof Category)
		{
			return categoryAdapter;
		}
		else if(adapterType == IWorkbenchAdapter.class
				&& adaptableObject instanceof IResource)
		{
			return resourceAdapter;
		}
		// Any other adapter type or object yields null, the usual answer for no adapter.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @seeorg.eclipse.core.runtime.IAdapterFactory#getAdapterList()
	 */
	public Class[] getAdapterList()
	{
		return new Class[] { IWorkbenchAdapter.class };
	}

}
