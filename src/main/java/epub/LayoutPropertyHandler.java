/*
 * Converts the text of the meta matching its expanded property with LayoutType.fromValue and
 * stores it as renditionLayout.
 */
package epub;

class LayoutPropertyHandler extends OpfParser.NamespacedMetaHandler {
	final OpfParser outer;

	LayoutPropertyHandler(OpfParser outer, String prefix) {
		outer.super(prefix);
		this.outer = outer;
	}

	@Override
	protected void onText(String text) {
		outer.renditionLayout = Rendition.LayoutType.fromValue(text);
	}
}
