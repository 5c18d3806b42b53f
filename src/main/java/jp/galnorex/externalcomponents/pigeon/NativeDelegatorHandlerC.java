package jp.galnorex.externalcomponents.pigeon;

import io.flutter.plugin.common.BasicMessageChannel;

/**
 * Channel handler that forwards each message, with its reply, to handleFetchGalnoRexCookie on
 * the held api.
 */
public final class NativeDelegatorHandlerC implements BasicMessageChannel.MessageHandler<Object> {
   public final NativeDelegatorApi api;

   public NativeDelegatorHandlerC(NativeDelegatorApi api) {
      this.api = api;
   }

   @Override
   public final void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
      NativeDelegatorApi.Companion.handleFetchGalnoRexCookie(this.api, message, reply);
   }
}
