/*
 * Converts the text of the meta matching its expanded property with ScrollAxis.fromValue and
 * stores it as scrollMode.
 */
package epub;

class ScrollPropertyHandler extends OpfParser.NamespacedMetaHandler {
	final OpfParser outer;

	ScrollPropertyHandler(OpfParser outer, String prefix) {
		outer.super(prefix);
		this.outer = outer;
	}

	@Override
	protected void onText(String text) {
		outer.scrollMode = Rendition.ScrollAxis.fromValue(text);
	}
}
