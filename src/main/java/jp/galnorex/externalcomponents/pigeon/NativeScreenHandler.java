/*
 * Passes each incoming channel message and its reply, together with the api given at construction,
 * to NativeScreenApi.Companion.onMessage; the handler does no work of its own.
 */
package jp.galnorex.externalcomponents.pigeon;

import io.flutter.plugin.common.BasicMessageChannel;

public final class NativeScreenHandler implements BasicMessageChannel.MessageHandler<Object> {
   public final NativeScreenApi api;

   public NativeScreenHandler(NativeScreenApi api) {
      this.api = api;
   }

   @Override
   public final void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
      NativeScreenApi.Companion.onMessage(this.api, message, reply);
   }
}
