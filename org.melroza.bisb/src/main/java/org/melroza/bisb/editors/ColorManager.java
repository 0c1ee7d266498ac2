package org.melroza.bisb.editors;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Creates each colour once and disposes all of them together.
 */
public class ColorManager {

	private final Map<RGB, Color> colors = new HashMap<RGB, Color>(4);

	/**
	 * Must be called on the UI thread the first time a colour is asked for.
	 */
	public Color getColor(RGB rgb) {
		Color color = colors.get(rgb);
		if (color == null) {
			color = new Color(Display.getCurrent(), rgb);
			colors.put(rgb, color);
		}
		return color;
	}

	/**
	 * Safe to call more than once.
	 */
	public void dispose() {
		for (Color color : colors.values())
			color.dispose();
		colors.clear();
	}

}
