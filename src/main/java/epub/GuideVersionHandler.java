/*
 * Writes the text of the meta matching its expanded property into the parser's guideVersion.
 */
package epub;

class GuideVersionHandler extends OpfParser.NamespacedMetaHandler {
	final OpfParser outer;

	GuideVersionHandler(OpfParser outer, String prefix) {
		outer.super(prefix);
		this.outer = outer;
	}

	@Override
	protected void onText(String text) {
		outer.guideVersion = text;
	}
}
