/*
 * An in-process language server that answers initialize with full text sync and otherwise does
 * nothing with what it receives. connect stores the client proxy before listening starts. shutdown
 * sets a flag that exit reads, so exit completes exitCode with 0 only after a shutdown. exitCode
 * is what the surrounding mock process reports as its exit value.
 */
package dev.j_a.ide.lsp.testFramework.client.mockServer

import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageClientAware
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService

/**
 * An in-process language server with full text sync. Subclasses change its behaviour, and send
 * requests to the client through client.
 */
open class BaseMockLanguageServer : LanguageServer, LanguageClientAware {
    /**
     * Set by connect; reading it before connect throws.
     */
    protected lateinit var client: LanguageClient

    /**
     * Volatile because shutdown and exit may be handled on different threads.
     */
    @Volatile
    private var shutdownRequested = false

    /** Completed by exit: 0 after shutdown, 1 without. */
    internal val exitCode = CompletableFuture<Int>()

    override fun connect(client: LanguageClient) {
        this.client = client
    }

    override fun initialize(params: InitializeParams): CompletableFuture<InitializeResult> {
        val capabilities = ServerCapabilities()
        // Full sync is sent as textDocumentSync 1 in the initialize response.
        capabilities.setTextDocumentSync(TextDocumentSyncKind.Full)
        return CompletableFuture.completedFuture(InitializeResult(capabilities))
    }

    override fun shutdown(): CompletableFuture<Any> {
        shutdownRequested = true
        return CompletableFuture.completedFuture(null)
    }

    override fun exit() {
        // Only the first completion counts: a second exit, or a destroy after it, leaves the code
        // unchanged.
        exitCode.complete(if (shutdownRequested) 0 else 1)
    }

    /**
     * A new do-nothing service is made on each call. The notifications still cross the connection,
     * so the client side sees them.
     */
    override fun getTextDocumentService(): TextDocumentService = object : TextDocumentService {
        override fun didOpen(params: DidOpenTextDocumentParams) {}
        override fun didChange(params: DidChangeTextDocumentParams) {}
        override fun didClose(params: DidCloseTextDocumentParams) {}
        override fun didSave(params: DidSaveTextDocumentParams) {}
    }

    override fun getWorkspaceService(): WorkspaceService = object : WorkspaceService {
        override fun didChangeConfiguration(params: DidChangeConfigurationParams) {}
        override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) {}
    }
}
