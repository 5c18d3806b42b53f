/*
 * Predicate deciding whether a given link string matches.
 */
package app.reader.view;

import java.util.EventListener;

public interface LinkFilter extends EventListener {

    boolean matches(String link);
}
