package dev.j_a.ide.lsp.api.client

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

/** A server asked the client to refresh what it shows in the editor. */
interface LanguageServerRefreshListener {
    fun refreshRequested(serverDescriptor: LanguageServerDescriptor<*>, reason: EditorRefreshReason)

    enum class EditorRefreshReason { SemanticTokens, CodeLenses, InlayHints, InlineValues, Diagnostics }

    companion object {
        val TOPIC = Topic(LanguageServerRefreshListener::class.java)
    }
}
