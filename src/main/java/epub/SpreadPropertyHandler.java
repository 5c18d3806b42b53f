/*
 * Converts the text of the meta matching its expanded property with OrientationLock.fromValue and
 * stores it as renditionSpread.
 */
package epub;

class SpreadPropertyHandler extends OpfParser.NamespacedMetaHandler {
	final OpfParser outer;

	SpreadPropertyHandler(OpfParser outer, String prefix) {
		outer.super(prefix);
		this.outer = outer;
	}

	@Override
	protected void onText(String text) {
		outer.renditionSpread = Rendition.OrientationLock.fromValue(text);
	}
}
