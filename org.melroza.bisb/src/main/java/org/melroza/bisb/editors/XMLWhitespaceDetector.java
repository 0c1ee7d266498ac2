/*
 * Decides, for JFace text rules, which single characters count as whitespace.
 */
package org.melroza.bisb.editors;

import org.eclipse.jface.text.rules.IWhitespaceDetector;

/**
 * Blanks, tabs and line breaks.
 */
public class XMLWhitespaceDetector implements IWhitespaceDetector {

	public boolean isWhitespace(char c) {
		// Form feeds and Unicode spaces are not matched here.
		return (c == ' ' || c == '\t' || c == '\n' || c == '\r');
	}

}
