/*
 * Converts the text of the meta matching its expanded property with Orientation.fromValue and
 * stores it as the parser's renditionOrientation.
 */
package epub;

class RenditionOrientationHandler extends OpfParser.NamespacedMetaHandler {
	final OpfParser outer;

	RenditionOrientationHandler(OpfParser outer, String prefix) {
		outer.super(prefix);
		this.outer = outer;
	}

	@Override
	protected void onText(String text) {
		outer.renditionOrientation = Rendition.Orientation.fromValue(text);
	}
}
