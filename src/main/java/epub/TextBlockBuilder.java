package epub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class TextBlockBuilder {

	private final StringBuilder text = new StringBuilder();
	private final List links = new ArrayList();
	private List types = null;

	protected TextBlockBuilder() {
	}

	public void addLink(ResourceItem link) {
		links.add(link);
	}

	public void appendText(CharSequence sequence) {
		text.append(sequence);
	}

	public void appendChars(char[] chars, int offset, int len) {
		text.append(chars, offset, len);
	}

	/**
	 * Build a text block using all data collected by this builder.
	 */
	public ResourceIndex build() {
		int length = text.length();
		// An empty buffer yields null text, not an empty string. Otherwise leading and trailing
		// whitespace is trimmed.
		String refinedText = (length == 0) ? null : text.toString().trim();
		return new PublicationLoader.CollectionImpl(refinedText, links, types);
	}

	/**
	 * Reset this builder for reuse.
	 */
	public void reset() {
		text.setLength(0);
		links.clear();
		// Null means no types, the same state setTypes(null) produces.
		types = null;
	}

	/**
	 * Set Types associated with the block being built.
	 *
	 * @param rdfaTypes the values of an epub:type attribute,
	 *                  split on whitespace.
	 */
	public void setTypes(String... rdfaTypes) {
		// A null array clears the types. Otherwise the list is a fixed-size view backed by the
		// given array.
		types = (rdfaTypes == null) ? null : Arrays.asList(rdfaTypes);
	}

}
