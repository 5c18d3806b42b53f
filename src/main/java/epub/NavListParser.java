/*
 * Converts a JSON array of navigation lists into built list objects, each made from the links in
 * its items array plus its types. One TextBlockBuilder and one LinkBuilder are reused and reset
 * before each list and each link. Results accumulate in a single list field, so a second call
 * appends to the lists of the first.
 */
package epub;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NavListParser {

    private final TextBlockBuilder navListBuilder = new TextBlockBuilder();
    private final LinkBuilder linkBuilder = new LinkBuilder();
    private final List navLists = new ArrayList();

    /**
     * These readers return false, 0, null or an empty array when a field is missing or has the
     * wrong type, instead of failing.
     */
    private boolean readBoolean(JSONObject obj, String name) {
        boolean result = false;
        try {
            result = obj.getBoolean(name);
        } catch (JSONException ex) {
        }
        return result;
    }

    private int readInt(JSONObject obj, String name) {
        int result = 0;
        try {
            result = obj.getInt(name);
        } catch (JSONException ex) {
        }
        return result;
    }

    private String readString(JSONObject obj, String name) {
        String result = null;
        try {
            result = obj.getString(name);
        } catch (JSONException ex) {
        }
        return result;
    }

    /**
     * A failure partway through keeps the strings already read.
     */
    private String[] readStringArray(JSONObject obj, String name) {
        ArrayList<String> v = new ArrayList();
        try {
            JSONArray arr = obj.getJSONArray(name);
            for (int i = 0, n = arr.length(); i < n; i++) {
                v.add(arr.getString(i));
            }
        } catch (JSONException ex) {
        }
        String[] result = new String[v.size()];
        v.toArray(result);
        return result;
    }

    /**
     * A JSON error stops parsing and returns the lists completed so far, while the list that was
     * being built is dropped.
     */
    public List parseNavLists(JSONArray arr) {
        try {
            for (int a = 0, n = arr.length(); a < n; a++) {
                navListBuilder.reset();
                JSONObject obj = arr.getJSONObject(a);
                JSONArray linkArr = obj.getJSONArray("items");
                for (int i = 0, n1 = linkArr.length(); i < n1; i++) {
                    JSONObject lo = linkArr.getJSONObject(i);
                    ResourceItem link = parseLink(lo);
                    navListBuilder.addLink(link);
                }
                String[] types = readStringArray(obj, "types");
                navListBuilder.setTypes(types);
                navLists.add(navListBuilder.build());
            }
        } catch (JSONException ex) {
            return navLists;
        }
        return navLists;
    }

    /**
     * A missing href leaves the link with no target. A malformed href makes URI.create throw
     * IllegalArgumentException, and so does a negative nest, through setNestLevel; neither is a
     * JSONException, so both escape parseNavLists.
     */
    public ResourceItem parseLink(JSONObject obj) {
        String href = readString(obj, "href");
        String title = readString(obj, "label");
        int nestLevel = readInt(obj, "nest");
        String[] types = readStringArray(obj, "types");
        boolean hidden = readBoolean(obj, "hidden");
        linkBuilder.reset();
        if (href != null) {
            linkBuilder.setHref(URI.create(href));
        }
        linkBuilder.appendTitle(title);
        linkBuilder.setNestLevel(nestLevel);
        linkBuilder.setTypes(types);
        linkBuilder.setHidden(hidden);
        return linkBuilder.build();
    }
}
