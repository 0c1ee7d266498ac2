package org.melroza.bisb.editors;

import org.eclipse.swt.graphics.RGB;

/**
 * Colours of the XML pages.
 */
public interface IXMLColorConstants {

	/** Quoted attribute values. */
	RGB STRING = new RGB(0, 128, 0);

	/** Everything else. */
	RGB DEFAULT = new RGB(0, 0, 0);

}
