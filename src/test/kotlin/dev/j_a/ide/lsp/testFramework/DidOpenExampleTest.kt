/*
 * Shows the smallest mock server test: a descriptor that builds a BaseMockLanguageServer, and a
 * check that a didOpen sent through the client's proxy is recorded with its document.
 */
package dev.j_a.ide.lsp.testFramework

import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.testFramework.client.mockServer.BaseMockLanguageServer
import dev.j_a.ide.lsp.testFramework.client.mockServer.CustomMockServerDescriptor
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.services.LanguageServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DidOpenExampleTest : MockLanguageServerTest<BaseMockLanguageServer>(DidOpenExampleTest.Descriptor::class.java) {
    /**
     * Keeps the (Project, LanguageServerSupport) constructor that CustomMockServerDescriptor
     * subclasses have.
     */
    class Descriptor(project: Project, serverSupport: LanguageServerSupport) :
        CustomMockServerDescriptor<LanguageServer, BaseMockLanguageServer>(project, serverSupport, LanguageServer::class.java) {
        override fun createMockServer() = BaseMockLanguageServer()
    }

    @Test
    fun `didOpen sent through the proxy is recorded`() {
        val server = waitForMockServer().server
        val document = TextDocumentItem("file:///hello.txt", "plaintext", 1, "hello")

        val message = waitForDidOpenMessage {
            server.textDocumentService.didOpen(DidOpenTextDocumentParams(document))
        }

        // The recorded message's params must carry the same item that was sent.
        assertEquals(document, (message.params as DidOpenTextDocumentParams).textDocument)
    }
}
