/*
 * Converts the text of the meta matching its expanded property with ViewportOrientation.fromValue
 * and stores it as the parser's orientationLock.
 */
package epub;

class OrientationPropertyHandler extends OpfParser.NamespacedMetaHandler {
	final OpfParser outer;

	OrientationPropertyHandler(OpfParser outer, String prefix) {
		outer.super(prefix);
		this.outer = outer;
	}

	@Override
	protected void onText(String text) {
		outer.orientationLock = Rendition.ViewportOrientation.fromValue(text);
	}
}
