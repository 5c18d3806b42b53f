package com.talbeza.bookreader;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.welvimex.android.mars.core.FileProvider;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import util001.framework.init.InitStrings;

/**
 * Index of an XHTML page's element tree and its Kobo spans, used to resolve CFI positions
 * and to build CFI ranges.
 */
class SpanIndex {
    private final ElementNode root;
    private final HashMap spansById;
    private final List sortedIds;

    private SpanIndex(ElementNode root, HashMap spansById) {
        this.root = root;
        // Pruning has to run before the keys are copied, so that sortedIds holds only the spans
        // that survive. pruneUnrooted removes entries from the map passed in.
        this.spansById = pruneUnrooted(spansById);
        this.sortedIds = new ArrayList(this.spansById.keySet());
        Collections.sort(this.sortedIds, new LocationComparator());
    }
    
    /** Whether both offsets lie within their text nodes and the position (a1:a2) does not come after (b1:b2). */
    static boolean precedes(ElementNode a1, int a2, ElementNode b1, int b2) {
        // The offset is the text length for text nodes and 0 for elements. An element position
        // therefore passes only with offset 0, while a text node of length 5 accepts offsets 0 to
        // 5.
        int a1o = a1.getOffset();
        if (a1o < a2) return false;
        int b1o = b1.getOffset();
        if (b1o < b2) return false;
        int[] a1indices = a1.toIndexArray();
        int[] b1indices = b1.toIndexArray();
        // toIndexArray yields null at depth 1, so the root element and text directly under it
        // never take part in a comparison or a range.
        if (a1indices == null) return false;
        else if (b1indices == null) return false;
        // Only a negative result counts as a coming first. Equal arrays fall through to the offset
        // check.
        int ordering = IntArrayComparator.compareArrays(a1indices, b1indices);
        if (ordering < 0) return true;
        else if (ordering != 0) return false;
        // same node: order by offset
        else if (a2 <= b2) return true;
        else return false;
    }
    
    /** Returns the CFI range for the two positions, or null if they are out of order or share no parent path. */
    static String rangeKey(ElementNode a1, int a2, ElementNode b1, int b2) {
        // precedes rejects depth-1 nodes, so toPath below is never reached for the root element,
        // where it would throw.
        if (!precedes(a1, a2, b1, b2)) return null;
        // resolve locations common to a and b.
        String a = a1.toPath();
        String b = b1.toPath();
        if (a.equals(b)) return a + ",:" + a2 + ",:" + b2;
        int al = a.length(), bl = b.length();
        int preLength = 0;
        // The loop starts at 1, so the leading '/' never sets preLength. For a = "/4/2/1" and b =
        // "/4/6/1", the '/' at index 2 matches and '2' differs from '6', giving preLength 2 and
        // "/4,/2/1:a2,/6/1:b2".
        for (int i = 1; i < al && i < bl; ++i) {
            char ac = a.charAt(i), bc = b.charAt(i);
            if (ac != bc) break;
            if (ac == '/') preLength = i; 
        }
        // A preLength of 0 means the paths share nothing beyond the leading slash.
        if (preLength == 0) return null;
        return a.substring(0, preLength) + "," + a.substring(preLength) + ":" + a2 + "," + b.substring(preLength) + ":" + b2;
    }

    static SpanIndex parse(InputStream is) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, "utf-8");
        HashMap spans = new HashMap();
        ElementNode current = null;
        
        // depth is assigned in the loop condition. Events at depth 0 are skipped, and text seen
        // before the first element is dropped because current is still null.
        for (int event = parser.getEventType(), depth; event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if ((depth = parser.getDepth()) >= 1) {
                if (event == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    if (depth == 1) {
                        // The document element must be <html>.
                        if (!"html".equalsIgnoreCase(tagName)) throw new IllegalArgumentException("Invalid XHTML file");
                    }
                    String elementId = parser.getAttributeValue(null, "id");
                    if (current != null) {
                        int currentDepth = current.getDepth();
                        // A new element is a child of the last-seen element, its sibling,
                        // or a sibling of one of its ancestors.
                        if (depth > currentDepth) {
                            // Child of the current element
                            current = current.addChild(tagName, elementId);
                        } else if (depth == current.getDepth()) {
                            // Sibling of the current element
                            current = current.addSibling(tagName, elementId);
                        } else if (depth > 1) {
                            // Sibling of the current element's ancestor at this depth.
                            ElementNode ol = current.ancestorAtDepth(depth);
                            current = ol.addSibling(tagName, elementId);
                        } else throw new IllegalArgumentException("Invalid XHTML file");
                    } else current = new ElementNode(null, tagName, elementId);
                    // register Kobo spans by id
                    if ("span".equalsIgnoreCase(tagName)) {
                        // A span without an id is stored under a null key, and a later span with
                        // the same id replaces the earlier one.
                        if ("koboSpan".equals(parser.getAttributeValue(null, "class"))) spans.put(current.elementId, current);
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if (current != null) {
                        int currentDepth = current.getDepth();
                        // Text belongs to the last-seen element or to its ancestor at this depth;
                        // text deeper than the last-seen element is ignored.
                        if (depth < currentDepth) {
                            ElementNode predecessor = current.ancestorAtDepth(depth);
                            // Only the length of each TEXT event is kept. Every event, including
                            // whitespace between tags, becomes its own text node.
                            predecessor.addText(parser.getText().length());
                        } else if (depth == current.getDepth()) {
                            current.addText(parser.getText().length());
                        }
                    }
                }
            }
        }
        // current is the last element opened; getContainer walks up from it to the root element. A
        // document with no element at all throws.
        if (current != null) return new SpanIndex(current.getContainer(), spans);
        else throw new IllegalArgumentException("Invalid XHTML file");
    }
    
    static SpanIndex load(FileProvider files, String pageId) throws IOException, XmlPullParserException {
        InputStream pageStream = files.getInputStream(pageId);
        // A missing page is reported as IOException. The try-with-resources closes the stream even
        // when parsing fails.
        if (pageStream == null) throw new IOException();
        try (InputStream is = pageStream) {
            return parse(is);
        }
    }
    
    /** Drops spans that have no text node. */
    private HashMap pruneUnrooted(HashMap spansById) {
        for (Iterator iterator = spansById.entrySet().iterator(); iterator.hasNext(); ) {
            // Only direct text nodes count, so a span whose text lies wholly in child elements is
            // dropped as well.
            if (((ElementNode) ((Map.Entry) iterator.next()).getValue()).findTextChild(0) == null) iterator.remove();
        }
        return spansById;
    }

    ElementNode findNode(final String cfi) {
        List parsedCfi;
        try {
            parsedCfi = app.epubcfi.EpubCfi.parse(cfi);
        } catch (app.epubcfi.CfiParseException ex) {
            return null;
        }
        // A CFI of two steps or fewer names nothing below the root element.
        if (parsedCfi.size() <= 2) return null;
        ElementNode tree = this.root;
        int index = 0;
        for (Iterator iterator = parsedCfi.iterator(); iterator.hasNext(); ) {
            app.epubcfi.CfiStep step = (app.epubcfi.CfiStep) iterator.next();
            // the first two steps are skipped
            if (++index <= 2) continue;
            int offset = step.index % 2;
            if (offset == 0) {
                // even steps select child elements
                int elementIndex = step.index / 2 - 1;
                ElementNode childContainer = tree.findChild(elementIndex);
                if (childContainer == null) return null;
                tree = childContainer;
                continue;
            }

            // an odd step selects a text node and must be the last step
            if (index != parsedCfi.size()) return null;

            // Step 2k+1 selects the text after k child elements, the inverse of getStepIndex: step
            // 3 gives textIndex 2 and the text after the first element.
            int textIndex = step.index - 1;
            return tree.findTextAfter(textIndex / 2);
        }
        // A CFI made only of even steps resolves to an element.
        return tree;
    }

    ElementNode getById(String id) {
        return (ElementNode) spansById.get(id);
    }
    
    ElementNode getRoot() {
        return this.root;
    }
    
    static class ElementNode {
        private final ElementNode parent;
        private final String tagName;
        private final String elementId;
        private final List children;
        private final List textNodes;
        private final int offset;
        private final int precedingElements;
        
        /** Constructs an element node for an HTML element as-is, without knowing all of its payload. */
        private ElementNode(ElementNode parent, String tagName, String elementId) {
            this.parent = parent;
            this.tagName = tagName;
            // value of the element's id attribute
            this.elementId = elementId;
            this.children = new ArrayList();
            this.textNodes = new ArrayList();
            this.offset = 0;
            this.precedingElements = 0;
        }

        /** Constructs a text node with the given text length. */
        private ElementNode(ElementNode parent, int offset) {
            this.parent = parent;
            this.tagName = null;
            this.elementId = null;
            this.children = null;
            this.textNodes = null;
            this.offset = offset;
            // the child elements read so far come before this text
            this.precedingElements = parent.children.size();
        }

        private ElementNode addChild(String tag, String id) {
            if (this.children != null) {
                ElementNode child = new ElementNode(this, tag, id);
                this.children.add(child);
                return child;
            } else throw new UnsupportedOperationException();
        }

        private ElementNode addSibling(String tag, String id) {
            if (this.parent != null) return this.parent.addChild(tag, id);
            else throw new IllegalStateException();
        }

        private ElementNode addText(int offset) {
            if (this.textNodes != null) {
                ElementNode text = new ElementNode(this, offset);
                this.textNodes.add(text);
                return text;
            } else throw new UnsupportedOperationException();
        }

        /** Sum of the tag name and id lengths of this element and its descendant elements. */
        int getTextLength() {
            int total = this.tagName != null ? this.tagName.length() : 0;
            if (this.elementId != null) total += this.elementId.length();
            if (this.children == null) return total;
            else {
                for (Iterator iterator = this.children.iterator(); iterator.hasNext(); ) {
                    ElementNode child = (ElementNode) iterator.next();
                    total += child.getTextLength();
                }

                return total;
            }
        }

        /** This node's CFI path of step indices, with element ids in brackets. */
        String toPath() {
            if (this.parent == null) throw new IllegalStateException();
            else {
                StringBuilder p = new StringBuilder();
                // The root element contributes no step. For the text after the first element in an
                // element with id "c" that is child 1 of the root, the path is "/4[c]/3".
                for (ElementNode captureNode = this; captureNode.parent != null; captureNode = captureNode.parent) {
                    if (captureNode.elementId != null) {
                        p.insert(0, "]");
                        p.insert(0, captureNode.elementId);
                        p.insert(0, "[");
                    }
                    p.insert(0, captureNode.getStepIndex());
                    p.insert(0, "/");
                }
                return p.toString();
            }
        }
        
        /** Returns the step indices of this node and its ancestors below the top two levels, from the top down. */
        int[] toIndexArray() {
            int depth = this.getDepth();
            if (depth == 1) return null;
            else {
                if (this.textNodes != null) depth--;

                int[] indexes = new int[depth];

                ElementNode node = this;
                for (int i = depth - 2; i >= 0; --i) {
                    indexes[i] = node.getStepIndex();
                    node = node.parent;
                }

                return indexes;
            }
        }

        /** Finds the child element at the given index among this element's children. */
        ElementNode findChild(int stepIndex) {
            if (this.children != null) {
                for (Iterator iterator = this.children.iterator(); iterator.hasNext(); ) {
                    ElementNode child = (ElementNode) iterator.next();
                    if (child.getIndexInParent() == stepIndex) return child;
                }

                return null;
            } else return null;
        }

        /** Finds the child element with the given tag name and index among children of that tag name. */
        ElementNode findChild(String prefix, int sameNameIndex) {
            if (this.children != null) {
                for (Iterator iterator = this.children.iterator(); iterator.hasNext(); ) {
                    ElementNode child = (ElementNode) iterator.next();
                    if (!prefix.equalsIgnoreCase(child.tagName)) continue;
                    if (child.getSameNameIndex() == sameNameIndex) return child;
                }

                return null;
            } else return null;
        }

        /** Finds the text node at the given index among this element's text nodes. */
        ElementNode findTextChild(int idx) {
            if (this.textNodes != null) {
                for (Iterator iterator = this.textNodes.iterator(); iterator.hasNext(); ) {
                    ElementNode child = (ElementNode) iterator.next();
                    if (child.getIndexInParent() == idx) return child;
                }

                return null;
            } else return null;
        }

        /** Finds the first text node after the given number of child elements. */
        ElementNode findTextAfter(int elements) {
            if (this.textNodes != null) {
                for (Iterator iterator = this.textNodes.iterator(); iterator.hasNext(); ) {
                    ElementNode child = (ElementNode) iterator.next();
                    if (child.precedingElements == elements) return child;
                }

                return null;
            } else return null;
        }

        /** Finds the ancestor at the given depth, counting the root element as 1. */
        ElementNode ancestorAtDepth(int depth) {
            // The search starts at the parent, so asking for this node's own depth or a deeper one
            // throws IllegalArgumentException.
            for (ElementNode ancestor = this.parent; ancestor != null; ancestor = ancestor.parent) {
                if (ancestor.getDepth() == depth) return ancestor;
            }
            throw new IllegalArgumentException();
        }

        /** CFI step index within the parent: even for elements, odd for text nodes; -1 for the root. */
        int getStepIndex() {
            if (this.parent == null) return -1;
            else {
                // Index 0 gives step 2 for an element; a text node after k elements takes step 2k+1.
                int index = (this.getIndexInParent() + 1) * 2;
                if (this.children != null) return index;
                else return this.precedingElements * 2 + 1;
            }
        }

        /** Depth counted from the root element as 1; a text node has its parent's depth. */
        int getDepth() {
            // The count includes this node and every ancestor. A text node then subtracts itself
            // so that it reports its parent's depth.
            int depth = 0;
            Object ancestor;
            for (ancestor = this; ancestor != null; ancestor = ((ElementNode) ancestor).parent) {
                ++depth;
            }
            if (this.children != null) return depth;
            else return depth - 1;
        }

        /** Returns the root element of this node's tree. */
        ElementNode getContainer() {
            if (this.parent != null) return this.ancestorAtDepth(1);
            else return this;
        }

        /** Index among the parent's child elements, or among its text nodes for a text node. */
        int getIndexInParent() {
            if (this.parent == null) return 0;
            else {
                List siblings = this.parent.children;
                if (siblings == null) throw new IllegalStateException();
                else if (this.parent.textNodes == null) throw new IllegalStateException();
                else if (this.children == null) {
                    // text nodes are indexed among the parent's text nodes
                    int i = 0;
                    for (int len = this.parent.textNodes.size(); i < len; ++i) {
                        // Nodes are matched by identity, so siblings with equal tag and id are
                        // still told apart. A node missing from its parent's list throws
                        // IllegalStateException.
                        if (this == this.parent.textNodes.get(i)) return i;
                    }

                    throw new IllegalStateException();
                } else {
                    int i = 0;
                    for (int len = this.parent.children.size(); i < len; ++i) {
                        if (this == this.parent.children.get(i)) return i;
                    }

                    throw new IllegalStateException();
                }
            }
        }

        /** Index among the parent's child elements with the same tag name. */
        int getSameNameIndex() {
            if (this.parent == null) return 0;
            else if (this.tagName == null) return 0;
            else {
                List siblings = this.parent.children;
                if (siblings == null) throw new IllegalStateException();
                else {
                    int index = 0;
                    int i = 0;
                    for (int len = this.parent.children.size(); i < len; ++i) {
                        ElementNode sibling = (ElementNode) this.parent.children.get(i);
                        if (this == sibling) return index;
                        // This counts the earlier siblings whose tag name matches exactly, with
                        // case taken into account.
                        if (this.tagName.equals(sibling.tagName)) ++index;
                    }
                    
                    throw new IllegalStateException();
                }
            }
        }

        /** Text length of a text node; 0 for elements. */
        int getOffset() {
            return this.offset;
        }
    }

    /** Orders span ids by the two numbers that follow the first and last separator. */
    private static class LocationComparator implements Comparator {

        private LocationComparator() {
        }

        private int[] parseLocation(String co) {
            if (co == null) return new int[0];
            String separator = InitStrings.spanIdSeparator;
            int firstSeparator = co.indexOf(separator);
            int lastSeparator = co.lastIndexOf(separator);
            String spanLocation;
            String textOffset;
            int spanIndex;
            int textIndex;
            // At least two separator occurrences are needed. With one or none, firstSeparator
            // equals lastSeparator and an empty array is returned.
            if (firstSeparator < lastSeparator) {
                // The middle part is everything between the first and last separator, and the +1
                // skips one character. An id with three separators therefore leaves a non-numeric
                // middle part and fails to parse.
                spanLocation = co.substring(firstSeparator + 1, lastSeparator);
                textOffset = co.substring(lastSeparator + 1);

                try {
                    spanIndex = Integer.parseInt(spanLocation);
                    textIndex = Integer.parseInt(textOffset);
                    int spanIdx = spanIndex;
                    // Non-numeric, zero or negative parts give an empty array. Parts 3 and 7 give
                    // {3, 7}.
                    if (spanIndex < 1) return new int[0];
                    else {
                        if (textIndex < 1) return new int[0];
                        else return new int[]{spanIdx, textIndex};
                    }
                } catch (NumberFormatException e) {
                    return new int[0];
                }
            } else return new int[0];
        }

        public int compareLocations(String a, String b) {
            int[] aSpanLocation = this.parseLocation(a);
            int[] bSpanLocation = this.parseLocation(b);
            return IntArrayComparator.compareArrays(aSpanLocation, bSpanLocation);
        }

        @Override
        public int compare(Object first, Object second) {
            return this.compareLocations((String) first, (String) second);
        }
    }
}
