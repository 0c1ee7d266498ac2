/*
 * Abstract node type for the project tree: subclasses supply name, icon, parent and children for
 * display, and update their children when a resource is added or removed.
 */
package org.melroza.bisb.structure;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Used by {@link ProjectScope} to represent Biobayes project sub-groups;
 * 
 */
public abstract class Category extends PlatformObject
{

	public abstract String getName();

	public abstract Object[] getChildren();

	public abstract Object getParent();

	public abstract void refreshAdd(IResource res);

	public abstract void refreshRemove(IResource res);

	public abstract ImageDescriptor getIcon();

}
