/*
 * Tests the manager, client and recorder against in-process mock servers. Each descriptor here
 * builds a new mock per start through TestDescriptor, so a restart shows up as a new mock and
 * proxy. The tests drive a server through the proxy, or make a mock send requests to the client.
 * They then wait on manager events, refresh events or recorded messages. Each wait takes the
 * action as a block, so it is listening before the action runs.
 */
package dev.j_a.ide.lsp.testFramework

import com.google.gson.GsonBuilder
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequest
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequests
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerCrash
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerRestart
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerStart
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerStartFailure
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerTermination
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerTooManyRestarts
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForServerRefreshEvent
import dev.j_a.ide.lsp.testFramework.client.mockServer.BaseMockLanguageServer
import dev.j_a.ide.lsp.testFramework.client.mockServer.CustomMockServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.mockServer.MessageRecorder
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockLanguageServerSupport
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration.Companion.milliseconds
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode
import org.eclipse.lsp4j.services.LanguageServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** A mock that lets the test send requests to the client. */
class ClientMock : BaseMockLanguageServer() {
    /**
     * Exposes the protected client, so a test can make the server send requests such as
     * refreshInlayHints to the client.
     */
    fun languageClient() = client
}

/**
 * create runs once per start, so every restart gets a new mock.
 */
abstract class TestDescriptor<T : BaseMockLanguageServer>(project: Project, serverSupport: LanguageServerSupport, private val create: () -> T) :
    CustomMockServerDescriptor<LanguageServer, T>(project, serverSupport, LanguageServer::class.java) {
    override fun createMockServer() = create()
}

class ClientMockDescriptor(project: Project, serverSupport: LanguageServerSupport) : TestDescriptor<ClientMock>(project, serverSupport, ::ClientMock)

/**
 * Same mock, but its Gson pretty-prints, so JSON made with these settings contains line breaks.
 */
class PrettyJsonDescriptor(project: Project, serverSupport: LanguageServerSupport) : TestDescriptor<ClientMock>(project, serverSupport, ::ClientMock) {
    override fun configureGson(builder: GsonBuilder) {
        builder.setPrettyPrinting()
    }
}

/**
 * Configurations the manager holds under the id mock-server, which the test's own descriptor uses.
 */
private fun runningServers(project: Project) = LanguageServerManager.getInstance(project).findServerConfigurations("mock-server")

class MockServerTest : MockLanguageServerTest<ClientMock>(ClientMockDescriptor::class.java) {
    @Test
    fun `a running server is given again without running the block`() {
        val configuration = languageServerDescriptor.waitForLanguageServerStart(testScope)
        assertSame(configuration, languageServerDescriptorFixture.waitForLanguageServerStart(testScope))
        // The server already runs, so the block is not run and the same configuration comes back.
        assertSame(configuration, languageServerDescriptor.waitForLanguageServerStart(testScope) { fail("block ran") })
    }

    @Test
    fun `exit without shutdown crashes the server, which restarts with a new mock`() {
        val (server, mock) = waitForMockServer()
        // The restart wait encloses the crash wait, so both listen before exit is sent. Exit
        // without shutdown gives exit code 1, and the manager reports a crash with count 1, which
        // is not over 3, then starts again.
        val restarted = languageServerDescriptorFixture.waitForLanguageServerRestart(testScope) {
            languageServerDescriptorFixture.waitForLanguageServerCrash(testScope) { server.exit() }
        }
        assertNotSame(server, restarted.server)
        // The crashed configuration was removed, leaving only the new one.
        assertSame(restarted, runningServers(project).single())
        // waitForMockServer gives the mock of the latest start.
        assertNotSame(mock, waitForMockServer().mockServer)
    }

    @Test
    fun `shutdown then exit terminates the server without a restart`() {
        val server = waitForMockServer().server
        // After shutdown the mock exits with 0, which the manager reports as a termination without
        // a restart.
        languageServerDescriptorFixture.waitForLanguageServerTermination(testScope) {
            server.shutdown().get()
            server.exit()
        }
        assertTrue(runningServers(project).isEmpty())
    }

    @Test
    fun `a refresh request finishes the refresh wait, one of another reason does not`() {
        val client = waitForMockServer().mockServer.languageClient()
        // The client publishes InlayHints, which matches the filter; get waits for the client's
        // answer.
        languageServerDescriptor.waitForServerRefreshEvent(testScope, filterReason = EditorRefreshReason.InlayHints) {
            client.refreshInlayHints().get()
        }
        assertThrows<TimeoutException> {
            // CodeLenses does not match the InlayHints filter, so nothing finishes the wait and it
            // times out after 300 ms.
            languageServerDescriptor.waitForServerRefreshEvent(testScope, 300.milliseconds, EditorRefreshReason.InlayHints) {
                client.refreshCodeLenses().get()
            }
        }
    }

    @Test
    fun `the recorder keeps messages of both directions with their JSON, and only its descriptor's`() {
        // Same id as the test's server but a different descriptor, so it must record nothing:
        // selection is by descriptor, not by id.
        val other = MessageRecorder(project, testScope, ClientMockDescriptor(project, MockLanguageServerSupport("mock-server")))
        val all = MessageRecorder(project, testScope)
        // A second server with pretty-printed JSON runs beside the test's own.
        LanguageServerManager.getInstance(project).ensureServerStarted(PrettyJsonDescriptor(project, MockLanguageServerSupport("pretty")))
        val (server, mock) = waitForMockServer()
        // So far only initialize has gone to this descriptor's server; the pretty server's
        // initialize is not in this recorder.
        val initialize = messageRecorder.requests.single()
        assertTrue(messageRecorder.asJson(initialize)!!.contains("\"method\":\"initialize\""))
        assertTrue(messageRecorder.asJson(messageRecorder.responses.single())!!.contains("\"textDocumentSync\":1"))
        assertEquals("initialized", messageRecorder.notifications.single().method)

        // The response the wait returns must answer the latest request, shutdown.
        val (_, response) = messageRecorder.waitForResponseMessage(request = ServerRequest<Any>("shutdown")) { server.shutdown().get() }
        assertEquals(messageRecorder.requests.last().id, response.id)
        // Set up before the refresh is sent and awaited afterwards.
        val refresh = messageRecorder.waitForRequest("workspace/inlayHint/refresh")
        // Its id is 1, as the client's initialize: the response must still meet the server's request.
        messageRecorder.waitForResponseMessage(request = ServerRequest<Any>("workspace/inlayHint/refresh")) { mock.languageClient().refreshInlayHints().get() }
        assertTrue(messageRecorder.asJson(refresh.await())!!.contains("inlayHint/refresh"))
        messageRecorder.waitForNotification(ServerRequests.TextSync.didClose) {
            server.textDocumentService.didClose(DidCloseTextDocumentParams(TextDocumentIdentifier("file:///a.txt")))
        }
        assertTrue(other.requests.isEmpty() && other.responses.isEmpty() && other.notifications.isEmpty())
        // A message of the test's server, turned into JSON by the recorder without a descriptor,
        // must have no line breaks, so the pretty server's settings were not used for it.
        assertFalse(all.asJson(messageRecorder.notifications.last())!!.contains("\n"), "another descriptor's Gson settings")
    }

    @Test
    fun `didChange, didClose and a response are waited for`() {
        val server = waitForMockServer().server
        val changed = waitForDidChangeMessage {
            server.textDocumentService.didChange(DidChangeTextDocumentParams(VersionedTextDocumentIdentifier("file:///a.txt", 2), listOf(TextDocumentContentChangeEvent("b"))))
        }
        assertEquals("file:///a.txt", (changed.params as DidChangeTextDocumentParams).textDocument.uri)
        waitForDidCloseMessage { server.textDocumentService.didClose(DidCloseTextDocumentParams(TextDocumentIdentifier("file:///a.txt"))) }
        // The wait finishes on the shutdown response; the future of shutdown is not awaited here.
        waitForResponse(ServerRequest<Any>("shutdown")) { server.shutdown() }
    }
}

/**
 * initialize fails with a RequestFailed error whose message is no start, so the manager destroys
 * the process and reports the failure.
 */
class FailingInitializeDescriptor(project: Project, serverSupport: LanguageServerSupport) : TestDescriptor<BaseMockLanguageServer>(project, serverSupport, {
    object : BaseMockLanguageServer() {
        override fun initialize(params: InitializeParams): CompletableFuture<InitializeResult> =
            CompletableFuture.failedFuture(ResponseErrorException(ResponseError(ResponseErrorCode.RequestFailed, "no start", null)))
    }
})

class StartFailureTest : MockLanguageServerTest<BaseMockLanguageServer>(FailingInitializeDescriptor::class.java) {
    @Test
    fun `a failing initialize comes back as the start failure`() {
        // The error is the ResponseErrorException itself, since the manager unwraps the
        // ExecutionException of the initialize future.
        val error = languageServerDescriptorFixture.waitForLanguageServerStartFailure(testScope)
        assertEquals("no start", (error as ResponseErrorException).responseError.message)
        // A failed start registers no configuration.
        assertTrue(runningServers(project).isEmpty())
    }
}

/**
 * The mock exits without shutdown as soon as initialized arrives, so every start ends in a crash
 * with exit code 1.
 */
class ExitAfterInitializedDescriptor(project: Project, serverSupport: LanguageServerSupport) : TestDescriptor<BaseMockLanguageServer>(project, serverSupport, {
    object : BaseMockLanguageServer() {
        override fun initialized(params: InitializedParams) = exit()
    }
})

class TooManyRestartsTest : MockLanguageServerTest<BaseMockLanguageServer>(ExitAfterInitializedDescriptor::class.java) {
    @Test
    fun `a server that keeps crashing stays down after three restarts`() {
        // Atomic, since restarts are reported from the thread that handles each exit.
        val restarts = AtomicInteger()
        project.messageBus.connect(testScope).subscribe(LanguageServerManagerListener.TOPIC, object : LanguageServerManagerListener {
            override fun serverRestarted(descriptor: LanguageServerDescriptor<*>, configuration: LanguageServerConfiguration<*>) {
                restarts.incrementAndGet()
            }
        })
        // The start happens inside the block so the wait is already listening. Crashes 1 to 3
        // restart the server, and the fourth exceeds MAX_RESTARTS.
        languageServerDescriptorFixture.waitForLanguageServerTooManyRestarts(testScope) {
            LanguageServerManager.getInstance(project).ensureServerStarted(languageServerDescriptor)
        }
        // The first start is not a restart, and the fourth crash starts nothing, which leaves
        // three.
        assertEquals(3, restarts.get())
        // The last crashed configuration was removed and not replaced.
        assertTrue(runningServers(project).isEmpty())
    }
}
