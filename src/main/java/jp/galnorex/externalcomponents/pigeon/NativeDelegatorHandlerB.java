/*
 * Passes each incoming channel message and its reply, together with the api given at construction,
 * to NativeDelegatorApi.Companion.handleSendCrashLog; the handler does no work of its own.
 */
package jp.galnorex.externalcomponents.pigeon;

import io.flutter.plugin.common.BasicMessageChannel;

public final class NativeDelegatorHandlerB implements BasicMessageChannel.MessageHandler<Object> {
   public final NativeDelegatorApi api;

   public NativeDelegatorHandlerB(NativeDelegatorApi api) {
      this.api = api;
   }

   @Override
   public final void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
      NativeDelegatorApi.Companion.handleSendCrashLog(this.api, message, reply);
   }
}
