/*
 * Typed method names of the text sync notifications, so a test can wait for a message by its
 * method and know the type of its params.
 */
package dev.j_a.ide.lsp.api.serverCapabilities

import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams

object ServerRequests {
    object TextSync {
        val didOpen = ServerRequest<DidOpenTextDocumentParams>("textDocument/didOpen")
        val didChange = ServerRequest<DidChangeTextDocumentParams>("textDocument/didChange")
        val didClose = ServerRequest<DidCloseTextDocumentParams>("textDocument/didClose")
    }
}
