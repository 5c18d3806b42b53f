/*
 * The native side of the pigeon API between the Flutter components and the app: the data that
 * crosses the channels and the two host APIs. Each call arrives on its own channel as a list of
 * arguments and is answered with wrapResult or wrapError.
 */
package jp.galnorex.externalcomponents.pigeon

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger

enum class ThemeMode {
    LIGHT,
    DARK,
    SYSTEM
}

/**
 * Both URLs default to null when none is given.
 */
data class NativeConfig(
    val galnoRexBaseUrl: String? = null,
    val trialBookConfigurationBaseUrl: String? = null
)

/**
 * The params map and its keys and values may each be null.
 */
data class LogEvent(
    val logName: String,
    val params: Map<String?, Any?>? = null
)

/**
 * Prefixes the name, so "NativeScreenApi.close" is sent on
 * "dev.flutter.pigeon.NativeScreenApi.close"; the Flutter side must use the same full name for
 * messages to arrive.
 */
private fun channel(binaryMessenger: BinaryMessenger, name: String) =
    BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.$name")

/**
 * Replies exactly once: the call's result through wrapResult, or any Throwable it throws through
 * wrapError, so an exception from the api reaches the caller as an error reply.
 */
private fun reply(reply: BasicMessageChannel.Reply<Any?>, call: () -> Any?) {
    reply.reply(
        try {
            NativeApi_gKt.wrapResult(call())
        } catch (exception: Throwable) {
            NativeApi_gKt.wrapError(exception)
        }
    )
}

interface NativeDelegatorApi {
    fun getNativeConfig(): NativeConfig
    fun getThemeMode(): ThemeMode
    fun fetchGalnoRexCookie(callback: (Result<String>) -> Unit)
    fun sendEventLog(event: LogEvent)
    fun sendCrashLog(logMessage: String, stackTrace: FlutterStackTrace?)

    companion object {
        // With a null api every channel gets a null handler, which removes its handler; a second
        // setUp replaces the handlers on the same names.
        fun setUp(binaryMessenger: BinaryMessenger, api: NativeDelegatorApi?) {
            channel(binaryMessenger, "NativeDelegatorApi.getThemeMode").setMessageHandler(api?.let { NativeDelegatorHandlerA(it) })
            channel(binaryMessenger, "NativeDelegatorApi.sendCrashLog").setMessageHandler(api?.let { NativeDelegatorHandlerB(it) })
            channel(binaryMessenger, "NativeDelegatorApi.fetchGalnoRexCookie").setMessageHandler(api?.let { NativeDelegatorHandlerC(it) })
            channel(binaryMessenger, "NativeDelegatorApi.sendEventLog").setMessageHandler(api?.let { NativeDelegatorHandlerD(it) })
            channel(binaryMessenger, "NativeDelegatorApi.getNativeConfig").setMessageHandler(api?.let { NativeDelegatorHandlerE(it) })
        }

        fun handleGetThemeMode(api: NativeDelegatorApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
            reply(reply) { api.getThemeMode() }
        }

        fun handleGetNativeConfig(api: NativeDelegatorApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
            reply(reply) { api.getNativeConfig() }
        }

        fun handleFetchGalnoRexCookie(api: NativeDelegatorApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
            // The reply waits until the api calls the callback. A success holding null is still
            // sent through wrapResult. An exception thrown by fetchGalnoRexCookie itself is not
            // caught here.
            api.fetchGalnoRexCookie { result ->
                val error = result.exceptionOrNull()
                reply.reply(if (error == null) NativeApi_gKt.wrapResult(result.getOrNull()) else NativeApi_gKt.wrapError(error))
            }
        }

        fun handleSendEventLog(api: NativeDelegatorApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
            // The message is the argument list, cast before reply runs, so only failures inside
            // the lambda become error replies.
            val args = message as List<Any?>
            // sendEventLog returns nothing, so the lambda yields null and the success reply
            // carries null.
            reply(reply) { api.sendEventLog(args[0] as LogEvent); null }
        }

        fun handleSendCrashLog(api: NativeDelegatorApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
            val args = message as List<Any?>
            // The message comes first and the stack trace second; the stack trace may be null.
            reply(reply) { api.sendCrashLog(args[0] as String, args[1] as FlutterStackTrace?); null }
        }
    }
}

interface NativeScreenApi {
    fun close()

    companion object {
        fun setUp(binaryMessenger: BinaryMessenger, api: NativeScreenApi?) {
            channel(binaryMessenger, "NativeScreenApi.close").setMessageHandler(api?.let { NativeScreenHandler(it) })
        }

        // The reply is sent only after close returns, and it carries null.
        fun onMessage(api: NativeScreenApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
            reply(reply) { api.close(); null }
        }
    }
}
