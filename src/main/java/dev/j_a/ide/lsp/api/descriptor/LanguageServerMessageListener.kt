package dev.j_a.ide.lsp.api.descriptor

import com.intellij.util.messages.Topic
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage
import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage

/** Each message between the client and a server, before it is passed on; name is the server's id. */
interface LanguageServerMessageListener {
    fun request(descriptor: LanguageServerDescriptor<*>, name: String, message: RequestMessage, direction: MessageDirection)

    fun response(descriptor: LanguageServerDescriptor<*>, name: String, message: ResponseMessage, direction: MessageDirection)

    fun notification(descriptor: LanguageServerDescriptor<*>, name: String, message: NotificationMessage, direction: MessageDirection)

    enum class MessageDirection { ToServer, ToClient }

    companion object {
        val TOPIC = Topic(LanguageServerMessageListener::class.java)
    }
}
