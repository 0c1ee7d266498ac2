package org.melroza.bisb.editors;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.ui.editors.text.TextEditor;

/**
 * The XML text page of the model, data and task editors. Quoted strings are coloured.
 */
public class ModelEditor extends TextEditor {

	private ColorManager colorManager;

	public ModelEditor() {
		super();
		colorManager = new ColorManager();
		setSourceViewerConfiguration(new XMLConfiguration(colorManager));
	}

	/**
	 * The colours go after the editor itself; a second call does no harm.
	 */
	@Override
	public void dispose() {
		super.dispose();
		colorManager.dispose();
	}

	/**
	 * Scans the whole document, which has only the default content type, with an
	 * {@link XMLTagScanner}.
	 */
	private static class XMLConfiguration extends SourceViewerConfiguration {

		private final ColorManager colorManager;

		XMLConfiguration(ColorManager colorManager) {
			this.colorManager = colorManager;
		}

		@Override
		public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
			PresentationReconciler reconciler = new PresentationReconciler();
			XMLTagScanner scanner = new XMLTagScanner(colorManager);
			scanner.setDefaultReturnToken(new Token(new TextAttribute(
					colorManager.getColor(IXMLColorConstants.DEFAULT))));
			DefaultDamagerRepairer dr = new DefaultDamagerRepairer(scanner);
			reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
			reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);
			return reconciler;
		}
	}

}
