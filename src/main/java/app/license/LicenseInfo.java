/*
 * Parses license XML bytes into an immutable record of member ID, mail address, term UUID and two
 * generation numbers. parse builds a tree of XmlNode objects with parseNode, then findValue looks
 * up each field by element name anywhere in that tree, so nesting depth does not matter. A
 * pull-parser or I/O failure yields null rather than an exception.
 */
package app.license;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LicenseInfo
{
    /**
     * A tree node holding an element's name, its text, and its child nodes in document order;
     * parseNode always sets children, even to an empty list, so findValue can iterate without a
     * null check.
     */
    private static final class XmlNode
    {
        private List children;
        private String name;
        private String text;

        public List getChildren()
        {
            return children;
        }

        String getName()
        {
            return name;
        }

        public String getText()
        {
            return text;
        }

        void setChildren(List list)
        {
            children = list;
        }

        void setName(String s)
        {
            name = s;
        }

        public void setText(String s)
        {
            text = s;
        }

        private XmlNode()
        {
        }

    }


    private final int epubContentsEncryptGeneration;
    private final int licenseUnitGeneration;
    private final String memberId;
    private final String memberMailAddress;
    private final String termUuid;

    /**
     * Private, so parse is the only way to create an instance.
     */
    private LicenseInfo(String s, String s1, String s2, int i, int j)
    {
      this.memberId = s;
      memberMailAddress = s1;
      termUuid = s2;
      licenseUnitGeneration = i;
      epubContentsEncryptGeneration = j;
    }

    // Depth-first search for the first element with the given name; returns its text.
    private static String findValue(XmlNode xmlnode, String s)
    {
        // Checks the node before its children, so the first match in document order wins:
        // searching <a><memberId>7</memberId></a> for memberId gives "7". A matching element with
        // no text returns null, so the parent keeps searching its later siblings.
        if (s.equals(xmlnode.getName()))
          return xmlnode.getText();
        Iterator iterator = xmlnode.getChildren().iterator();
        while(iterator.hasNext()) {
          String s1 = findValue((XmlNode)iterator.next(), s);
          if (s1 != null)
            return s1;
        }
        return null;
    }

    /**
     * Must be called with the parser on a START_TAG. It reads until that element's own END_TAG,
     * because each nested START_TAG is consumed through its matching END_TAG by the recursive
     * call.
     */
    private static XmlNode parseNode(XmlPullParser xmlpullparser)
        throws IOException, XmlPullParserException
    {
        XmlNode xmlnode = new XmlNode();
        xmlnode.setName(xmlpullparser.getName());
        LinkedList linkedlist = new LinkedList();
        while(true) {
            int i = xmlpullparser.next();
            // 2: START_TAG, 3: END_TAG, 4: TEXT
            if (2 != i) {
                if (3 != i) {
                    if (4 != i)
                        continue;
                    // Each TEXT event overwrites the previous one, so <a>x<b/>y</a> keeps only
                    // "y", and whitespace between child tags can become the stored text.
                    xmlnode.setText(xmlpullparser.getText());
                    continue;
                }
              break;
            }
            linkedlist.add(parseNode(xmlpullparser));
        }
        xmlnode.setChildren(linkedlist);
        return xmlnode;
    }

    static LicenseInfo parse(byte abyte0[])
    {
        XmlNode xmlnode = null;
        try
        {
            XmlPullParser xmlpullparser = Xml.newPullParser();
            xmlpullparser.setInput(new ByteArrayInputStream(abyte0), "UTF-8");
            while(true) {
                int next = xmlpullparser.next();
                // 1: END_DOCUMENT, 2: START_TAG
                if(1 == next) {
                    break;
                }
                if(2 != next) continue;
                // A well-formed document has one root, which parseNode consumes whole. If no root
                // is found, xmlnode stays null and findValue throws NullPointerException, which
                // this catch does not handle.
                xmlnode = parseNode(xmlpullparser);
            }
            String s = findValue(xmlnode, "memberId");
            String s1 = findValue(xmlnode, "memberMailAddress");
            String s2 = findValue(xmlnode, "termUuid");
            String s3 = findValue(xmlnode, "licenseUnitGeneration");
            // A missing element gives 0, while non-numeric text throws NumberFormatException,
            // which is also not caught here.
            int i = s3 != null ? Integer.valueOf(s3) : 0;
            String s4 = findValue(xmlnode, "epubContentsEncryptGeneration");
            int j = s4 != null ? Integer.valueOf(s4) : 0;
            return new LicenseInfo(s, s1, s2, i, j);
        }
        catch(XmlPullParserException | IOException exception)
        {
            return null;
        }
    }

    public int getEpubContentsEncryptGeneration()
    {
        return epubContentsEncryptGeneration;
    }

    public int getLicenseUnitGeneration()
    {
        return licenseUnitGeneration;
    }

    public String getMemberId()
    {
        return memberId;
    }

    public String getMemberMailAddress()
    {
        return memberMailAddress;
    }
}
