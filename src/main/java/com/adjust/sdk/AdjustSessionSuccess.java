/*
 * Holds the fields of a successful session response and turns them into text by filling a decoded
 * format with the message, timestamp, adid and JSON response.
 */
package com.adjust.sdk;

import strings.StringDecoder;

import org.json.JSONObject;

public class AdjustSessionSuccess {
    public String message;
    public String timestamp;
    public String adid;
    public JSONObject jsonResponse;

    @Override
    public String toString() {
        try {
            // The decoded format depends on a check against the decoder's seed
            String format;
            int seed = StringDecoder.seed();
            if (seed * 2 % seed != 0) {
                format = StringDecoder.decode(26, "");
            } else {
                format = "";
            }
            // The four fields are passed in this fixed order, so the decoded format's placeholders
            // must follow it.
            return Util.formatString(StringDecoder.decode(102, format), new Object[] { message, timestamp, adid, jsonResponse });
        } catch (AdjustSessionSuccess$NullPointerException unused) {
            return null;
        }
    }
}
