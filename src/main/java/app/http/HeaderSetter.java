/*
 * Adapts an HttpURLConnection into a BiConsumer, so a map's forEach can add each of its entries as
 * a request header.
 */
package app.http;

import java.net.HttpURLConnection;
import java.util.function.BiConsumer;

public final class HeaderSetter implements BiConsumer {
    public final HttpURLConnection connection;

    public HeaderSetter(HttpURLConnection connection) {
        this.connection = connection;
    }

    @Override
    public final void accept(Object name, Object value) {
        // addRequestProperty appends, so a repeated name gets an extra value rather than replacing
        // the old one; a key or value that is not a String throws ClassCastException.
        this.connection.addRequestProperty((String) name, (String) value);
    }
}
