/*
 * Answers one server's client-side callbacks. The five refresh requests become events on the
 * project's bus and are answered at once. Diagnostics, messages, log lines and telemetry are
 * dropped.
 */
package dev.j_a.ide.lsp.api.client

import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.services.LanguageClient

/** The client side of one server's connection: refresh requests are published on the project's bus. */
class LanguageServerClient(private val descriptor: LanguageServerDescriptor<*>) : LanguageClient {
    private val publisher = descriptor.project.messageBus.syncPublisher(LanguageServerRefreshListener.TOPIC)

    override fun refreshSemanticTokens() = refresh(EditorRefreshReason.SemanticTokens)

    override fun refreshCodeLenses() = refresh(EditorRefreshReason.CodeLenses)

    override fun refreshInlayHints() = refresh(EditorRefreshReason.InlayHints)

    override fun refreshInlineValues() = refresh(EditorRefreshReason.InlineValues)

    override fun refreshDiagnostics() = refresh(EditorRefreshReason.Diagnostics)

    /**
     * Listeners run before the future is returned, so the server gets its response only after they
     * have run. The response carries a null result.
     */
    private fun refresh(reason: EditorRefreshReason): CompletableFuture<Void> {
        publisher.refreshRequested(descriptor, reason)
        return CompletableFuture.completedFuture(null)
    }

    override fun telemetryEvent(`object`: Any?) {}

    override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams?) {}

    override fun showMessage(messageParams: MessageParams?) {}

    /**
     * Answers at once with no chosen action.
     */
    override fun showMessageRequest(requestParams: ShowMessageRequestParams?): CompletableFuture<MessageActionItem?> = CompletableFuture.completedFuture(null)

    override fun logMessage(message: MessageParams?) {}
}
