/*
 * Provides a base class for tests against a mock language server described by a
 * CustomMockServerDescriptor, using a MockLanguageServerSupport with id "mock-server" unless
 * another is given. Each wait helper registers a waiter on messageRecorder, runs the test action,
 * then blocks until the matching message is recorded or the timeout passes. waitForMockServer gets
 * the mock server setup from languageServerDescriptor within testScope.
 */
package dev.j_a.ide.lsp.testFramework

import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequest
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequests
import dev.j_a.ide.lsp.testFramework.client.mockServer.BaseMockLanguageServer
import dev.j_a.ide.lsp.testFramework.client.mockServer.CustomMockServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockLanguageServerSupport
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockServerSetup

import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage
import org.eclipse.lsp4j.services.LanguageServer

import kotlin.time.Duration

@OptIn(ExperimentalLspClientApi::class)
abstract class MockLanguageServerTest<T : BaseMockLanguageServer>(
    descriptorType: Class<out CustomMockServerDescriptor<LanguageServer, T>>,
    serverSupport: MockLanguageServerSupport = MockLanguageServerSupport("mock-server"),
) : LanguageServerDescriptorProjectTest<LanguageServer, CustomMockServerDescriptor<LanguageServer, T>>(
    serverSupport = serverSupport,
    descriptorType = descriptorType,
) {

    /**
     * Delegates to the descriptor and waits within testScope, which ties the wait to the test's
     * lifetime.
     */
    protected fun waitForMockServer(): MockServerSetup<out LanguageServer, out T> {
        return languageServerDescriptor.waitForMockServer(testScope)
    }

    /**
     * The waiter is created before block runs, so a didOpen notification caused by block can be
     * matched. Creating it afterwards could miss a notification sent while block runs. await then
     * blocks for the notification, up to timeout, and returns it.
     */
    protected inline fun waitForDidOpenMessage(timeout: Duration = TestTimeouts.DEFAULT, block: () -> Unit): NotificationMessage {
        val waitFor = messageRecorder.waitForNotification(
            ServerRequests.TextSync.didOpen,
            timeout,
        )
        block()
        return waitFor.await()
    }

    /**
     * Follows the same order as waitForDidOpenMessage but matches didChange notifications.
     */
    protected inline fun waitForDidChangeMessage(timeout: Duration = TestTimeouts.DEFAULT, block: () -> Unit): NotificationMessage {
        val waitFor = messageRecorder.waitForNotification(
            ServerRequests.TextSync.didChange,
            timeout,
        )
        block()
        return waitFor.await()
    }

    /**
     * Follows the same order as waitForDidOpenMessage but matches didClose notifications.
     */
    protected inline fun waitForDidCloseMessage(timeout: Duration = TestTimeouts.DEFAULT, block: () -> Unit): NotificationMessage {
        val waitFor = messageRecorder.waitForNotification(
            ServerRequests.TextSync.didClose,
            timeout,
        )
        block()
        return waitFor.await()
    }

    /**
     * Responses are matched only by comparing the method of the originating request with
     * request.method. Any response to a request of that method satisfies the wait, and the
     * response itself is not returned.
     */
    protected inline fun waitForResponse(request: ServerRequest<*>, timeout: Duration = TestTimeouts.DEFAULT, block: () -> Unit) {
        // waits for the response to a request of the given type
        val waitFor = messageRecorder.waitForResponse(timeout) { _, requestMessage ->
            requestMessage.method == request.method
        }
        block()
        waitFor.await()
    }

}
