/*
 * Tokenizes text within XML tags: single- or double-quoted values on one line get the string
 * colour, whitespace is skipped, and any other character gets the scanner's default token.
 */
package org.melroza.bisb.editors;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;

/**
 * An XML tag scanner.
 */
public class XMLTagScanner extends RuleBasedScanner {

	public XMLTagScanner(ColorManager manager) {

		IToken string = new Token(new TextAttribute(manager
				.getColor(IXMLColorConstants.STRING)));

		IRule[] rules = new IRule[3];

		// Add rule for single and double quotes
		rules[0] = new SingleLineRule("\"", "\"", string, '\\');
		// A backslash escapes the closing quote, so \' does not end the string; an unclosed quote
		// on its line is not taken as a string.
		rules[1] = new SingleLineRule("'", "'", string, '\\');
		// Add generic whitespace rule.
		rules[2] = new WhitespaceRule(new XMLWhitespaceDetector());

		setRules(rules);
	}

}
