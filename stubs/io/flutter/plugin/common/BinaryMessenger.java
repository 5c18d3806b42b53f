/*
 * Stand-in for the Flutter embedding's BinaryMessenger (no registry serves the Flutter engine, and a
 * host engine is not rebuilt). There is no Dart side here: it routes each message in-process to the
 * handler set on its channel name, unencoded, and a message to a channel with no handler gets a
 * null reply.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, BasicMessageChannel.MessageHandler<Object>> handlers = new HashMap<>();

    void setMessageHandler(String channel, BasicMessageChannel.MessageHandler<Object> handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void send(String channel, Object message, BasicMessageChannel.Reply<Object> callback) {
        BasicMessageChannel.MessageHandler<Object> handler = handlers.get(channel);
        if (handler == null) {
            if (callback != null) {
                callback.reply(null);
            }
            return;
        }
        handler.onMessage(message, callback != null ? callback : reply -> { });
    }
}
