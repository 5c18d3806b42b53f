/*
 * Package-private contract that resolves an href against a base href into a URI.
 */
package epub;

import java.net.URI;

interface UriResolver {
    URI resolve(String href, String baseHref);
}
