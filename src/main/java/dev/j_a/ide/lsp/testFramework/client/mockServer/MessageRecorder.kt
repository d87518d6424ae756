/*
 * Records the LSP requests, responses and notifications that the project's message bus reports,
 * either for one language server or for all of them when no filter is given, and keeps each
 * message together with its Gson JSON form. Tests register one-shot waits that match incoming
 * messages. Each wait adds a Listener to a shared list, the bus callbacks append the message and
 * its JSON before calling each listener, and the wait's completion callback removes the listener.
 * Responses are paired with their requests through an identity map of origins (server and
 * direction), which is filled before listeners run. A wait must exist before the traffic it
 * expects arrives, and the overloads that take a block arrange this.
 */
package dev.j_a.ide.lsp.testFramework.client.mockServer

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerMessageListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerMessageListener.MessageDirection
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequest
import dev.j_a.ide.lsp.testFramework.TestTimeouts
import dev.j_a.ide.lsp.testFramework.conditions.TestWaitForResult
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.jsonrpc.messages.Message
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage
import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage

/**
 * Messages from servers other than serverDescriptorFilter are dropped in every callback. The
 * filter is compared with ==, so equals decides whether a descriptor matches.
 */
@Suppress("MemberVisibilityCanBePrivate")
public class MessageRecorder(
    project: Project,
    listenerScope: CoroutineScope,
    serverDescriptorFilter: LanguageServerDescriptor<*>? = null
) {

    /**
     * Copy-on-write lists let test threads read the recordings while bus callbacks append to them
     * from another thread.
     */
    private val _requests: MutableList<RequestMessage> = CopyOnWriteArrayList()
    private val _responses: MutableList<ResponseMessage> = CopyOnWriteArrayList()
    private val _notifications: MutableList<NotificationMessage> = CopyOnWriteArrayList()

    /**
     * Each getter returns the backing list itself, typed as List. A caller's reference therefore
     * keeps showing later additions, and close empties it.
     */
    public val requests: List<RequestMessage> get() = _requests
    public val responses: List<ResponseMessage> get() = _responses
    public val notifications: List<NotificationMessage> get() = _notifications

    /**
     * The callbacks iterate over a snapshot. If a listener is removed mid-loop, iteration carries
     * on without ConcurrentModificationException.
     */
    private val listeners: MutableList<Listener> = CopyOnWriteArrayList()
    private val gsonCache = ConcurrentHashMap<LanguageServerDescriptor<*>, Gson>()

    /**
     * These maps use the messages' own equals and hashCode, so two messages that compare equal
     * share one JSON entry, whichever was written last.
     */
    private val requestsJson = ConcurrentHashMap<RequestMessage, String>()
    private val responsesJson = ConcurrentHashMap<ResponseMessage, String>()
    private val notificationsJson = ConcurrentHashMap<NotificationMessage, String>()
    /**
     * Identity keys keep one origin per message object even when two messages compare equal, for
     * example requests with the same id from two different servers. Notifications are never stored
     * here.
     */
    private val origins: MutableMap<Message, Pair<LanguageServerDescriptor<*>, MessageDirection>> = Collections.synchronizedMap(IdentityHashMap())

    private val defaultGsonBuilder: GsonBuilder get() = DefaultGsonBuilderProvider(emptyMap()).getDefaultGsonBuilder()

    /**
     * The bus connection is bound to listenerScope, so recording ends with that scope and not with
     * close.
     */
    init {
        project.messageBus.connect(listenerScope).subscribe(LanguageServerMessageListener.TOPIC, object : LanguageServerMessageListener {
            override fun notification(descriptor: LanguageServerDescriptor<*>, name: String, message: NotificationMessage, direction: MessageDirection) {
                if (serverDescriptorFilter == null || serverDescriptorFilter == descriptor) {
                    _notifications += message
                    // The message is listed and its JSON is stored before listeners run, so a wait
                    // that fires can already find it in notifications and through asJson.
                    notificationsJson[message] = findGson(descriptor).toJson(message)
                    listeners.forEach { it.onNotification(message) }
                }
            }

            override fun request(descriptor: LanguageServerDescriptor<*>, name: String, message: RequestMessage, direction: MessageDirection) {
                if (serverDescriptorFilter == null || serverDescriptorFilter == descriptor) {
                    // The origin is stored first because the response listener looks up the origin
                    // of every recorded request.
                    origins[message] = descriptor to direction
                    _requests += message
                    requestsJson[message] = findGson(descriptor).toJson(message)
                    listeners.forEach { it.onRequest(message) }
                }
            }

            override fun response(descriptor: LanguageServerDescriptor<*>, name: String, message: ResponseMessage, direction: MessageDirection) {
                if (serverDescriptorFilter == null || serverDescriptorFilter == descriptor) {
                    // This must precede the listener loop, because the response listener reads
                    // this entry with getValue, which throws if the key is absent.
                    origins[message] = descriptor to direction
                    _responses += message
                    responsesJson[message] = findGson(descriptor).toJson(message)
                    listeners.forEach { it.onResponse(message) }
                }
            }
        })
    }

    /**
     * Removes every pending wait's listener, so none of those waits can match afterwards, and
     * empties the three message lists.
     */
    public fun close() {
        listeners.clear()
        _requests.clear()
        _responses.clear()
        _notifications.clear()
    }

    /**
     * Matches by the request's method name only, by delegating to the String overload.
     */
    public fun waitForRequest(request: ServerRequest<*>, timeout: Duration = TestTimeouts.DEFAULT): TestWaitForResult<RequestMessage> = waitForRequest(request.method, timeout)

    /**
     * The wait is registered before block runs, so a request sent by block cannot slip past it.
     * Because await sits in finally, it runs even when block throws.
     */
    public inline fun <T> waitForRequest(timeout: Duration = TestTimeouts.DEFAULT, request: ServerRequest<*>, block: () -> T): T {
        val waitForRequest = waitForRequest(request.method, timeout)

        try {
            return block()
        } finally {
            waitForRequest.await()
        }
    }

    public fun waitForRequest(method: String, timeout: Duration = TestTimeouts.DEFAULT): TestWaitForResult<RequestMessage> {
        return waitForRequest(timeout) { it.method == method }
    }

    /**
     * Unlike the overload above, await runs only after block returns normally, and the matched
     * request is paired with block's result.
     */
    public inline fun <T> waitForRequestMessage(timeout: Duration = TestTimeouts.DEFAULT, request: ServerRequest<*>, block: () -> T): Pair<T, RequestMessage> {
        val waitForRequest = waitForRequest(request.method, timeout)
        return block() to waitForRequest.await()
    }

    /**
     * Only requests recorded after this call are tested with condition. Requests already in
     * requests are never examined.
     */
    public fun waitForRequest(timeout: Duration = TestTimeouts.DEFAULT, condition: (RequestMessage) -> Boolean): TestWaitForResult<RequestMessage> {
        val result = TestWaitForResult.create<RequestMessage>(timeout)
        val listener = object : Listener() {
            override fun onRequest(request: RequestMessage) {
                if (condition(request)) {
                    result.proceed(request)
                }
            }
        }
        listeners += listener

        // The completion callback unregisters the listener, so a finished wait stops testing new
        // traffic.
        return result.withOnComplete {
            listeners.remove(listener)
        }
    }

    public fun waitForNotification(notification: ServerRequest<*>, timeout: Duration = TestTimeouts.DEFAULT): TestWaitForResult<NotificationMessage> = waitForNotification(notification.method, timeout)

    /**
     * Follows the same order as the request variant: register, run block, then await in finally.
     * Here notification comes before timeout in the parameter list.
     */
    public inline fun <T> waitForNotification(notification: ServerRequest<*>, timeout: Duration = TestTimeouts.DEFAULT, block: () -> T): T {
        val waitForNotification = waitForNotification(notification.method, timeout)

        try {
            return block()
        } finally {
            waitForNotification.await()
        }
    }

    public fun waitForNotification(method: String, timeout: Duration = TestTimeouts.DEFAULT): TestWaitForResult<NotificationMessage> {
        return waitForNotification(timeout) { it.method == method }
    }

    /**
     * Pairs block's result with the matched notification. If block throws, await is skipped.
     */
    public inline fun <T> waitForNotificationMessage(timeout: Duration = TestTimeouts.DEFAULT, notification: ServerRequest<*>, block: () -> T): Pair<T, NotificationMessage> {
        val waitForNotification = waitForNotification(notification.method, timeout)
        return block() to waitForNotification.await()
    }

    /**
     * As with requests, only notifications that arrive after registration are checked.
     */
    public fun waitForNotification(timeout: Duration = TestTimeouts.DEFAULT, condition: (NotificationMessage) -> Boolean): TestWaitForResult<NotificationMessage> {
        val result = TestWaitForResult.create<NotificationMessage>(timeout)
        val listener = object : Listener() {
            override fun onNotification(notification: NotificationMessage) {
                if (condition(notification)) {
                    result.proceed(notification)
                }
            }
        }
        listeners += listener

        return result.withOnComplete {
            listeners.remove(listener)
        }
    }

    /**
     * The response content plays no part in matching, so any response to a request with that
     * method completes the wait.
     */
    public inline fun <T> waitForResponseMessage(timeout: Duration = TestTimeouts.DEFAULT, request: ServerRequest<*>, block: () -> T): Pair<T, ResponseMessage> {
        // matches the response whose originating request has the given method
        val result = waitForResponse(timeout) { _, requestMessage -> requestMessage.method == request.method }
        return block() to result.await()
    }

    /**
     * Example: the client sends request id 7 to a server, and that server answers with id 7 in the
     * opposite direction. The listener scans requests from the end, finds that request and calls
     * condition with both messages.
     */
    public fun waitForResponse(timeout: Duration = TestTimeouts.DEFAULT, condition: (ResponseMessage, RequestMessage) -> Boolean): TestWaitForResult<ResponseMessage> {
        val waitFor = TestWaitForResult.create<ResponseMessage>(timeout)
        val listener = object : Listener() {
            override fun onResponse(response: ResponseMessage) {

                // The originating request is the last recorded one with the response's id from the
                // same server in the other direction. A response whose request was not recorded is
                // not matched.
                val origin = origins.getValue(response)
                val message = requests.lastOrNull { it.id == response.id && origins[it]?.first == origin.first && origins[it]?.second != origin.second } ?: return
                if (condition(response, message)) {
                    waitFor.proceed(response)
                }
            }
        }

        listeners += listener
        return waitFor.withOnComplete { listeners.remove(listener) }
    }

    /**
     * Returns null for any message this recorder never recorded, such as one dropped by
     * serverDescriptorFilter.
     */
    public fun asJson(notification: NotificationMessage): String? = notificationsJson[notification]
    public fun asJson(request: RequestMessage): String? = requestsJson[request]
    public fun asJson(response: ResponseMessage): String? = responsesJson[response]

    /**
     * Each descriptor gets one Gson, cached, so configureGson runs at most once per descriptor.
     * Every descriptor is handed a new defaultGsonBuilder, so no descriptor's settings reach another's.
     */
    private fun findGson(descriptor: LanguageServerDescriptor<*>): Gson {
        return gsonCache.computeIfAbsent(descriptor) {
            val builder = defaultGsonBuilder
            descriptor.configureGson(builder)
            builder.create()
        }
    }

    /**
     * Every hook does nothing by default, so each wait overrides only the kind of message it
     * watches.
     */
    private open class Listener {
        open fun onRequest(request: RequestMessage) {}
        open fun onResponse(response: ResponseMessage) {}
        open fun onNotification(notification: NotificationMessage) {}
    }
}
