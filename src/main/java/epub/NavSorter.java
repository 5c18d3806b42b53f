/*
 * Holds navigation items and returns them as an array sorted by order number, and defines the item
 * and text types those items are built from.
 */
package epub;

import android.net.Uri;

import java.net.URI;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

final class NavSorter
{
	public final List items;

	NavSorter(List items)
	{
		this.items = items;
	}

	public SortableNavItem[] sortedItems()
	{
		SortableNavItem[] elements = new SortableNavItem[items.size()];
		// The list is copied into a typed array, so every element must be a SortableNavItem;
		// Arrays.sort on objects is stable, so equal orders keep list order.
		elements = (SortableNavItem[]) items.toArray(elements);
		Arrays.sort(elements, ORDER);
		return elements;
	}

	public static final Comparator ORDER = new Comparator()
	{
		public int compareOrder(SortableNavItem a, SortableNavItem b)
		{
			return a.order - b.order;
		}

		@Override
		public int compare(Object a, Object b)
		{
			return compareOrder((SortableNavItem) a, (SortableNavItem) b);
		}
	};

	public static class SortableNavItem extends PublicationLoader.LinkImpl
			implements ResourceRef
	{
		private final int order;

		SortableNavItem(int level, int order, List text, URI uri)
		{
			super(SortableNavItem.extractTitle(text), uri, level, null, false);
			this.order = order;
		}

		/**
		 * Only the first NavText is used: whitespace runs collapse to one space, so "  Part\n  One
		 * " becomes "Part One", and an empty list gives an empty title.
		 */
		private static String extractTitle(List text)
		{
			if (text.isEmpty()) return "";
			return ((NavText) text.get(0)).text
					.replaceAll("((\\n|\\s)+)", " ").trim();
		}

		@Override
		public Uri getUri()
		{
			return super.getUri();
		}

		public String getHref2()
		{
			return getHref();
		}
	}

	public static class NavText
	{
		public final String anchor;
		public final String text;

		NavText(String anchor, String text)
		{
			this.anchor = anchor;
			this.text = text;
		}
	}
}
