package dev.j_a.ide.lsp.testFramework.client.mockServer

import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerStart
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.Channels
import java.nio.channels.Pipe
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Starts a new mock of type T for each start, in-process behind an LSP4J server launcher. Subclasses
 * have a (Project, LanguageServerSupport) constructor.
 */
abstract class CustomMockServerDescriptor<S : LanguageServer, T : BaseMockLanguageServer>(
    project: Project,
    serverSupport: LanguageServerSupport,
    serverInterface: Class<S>,
) : LanguageServerDescriptor<S>(project, serverSupport, serverInterface) {
    /** The mock made for the latest start. */
    @Volatile
    private var mockServer: T? = null

    abstract fun createMockServer(): T

    override fun startServer(): Process {
        val mock = createMockServer()
        mockServer = mock
        val toServer = Pipe.open()
        val toClient = Pipe.open()
        val launcher = LSPLauncher.createServerLauncher(mock, Channels.newInputStream(toServer.source()), Channels.newOutputStream(toClient.sink()))
        mock.connect(launcher.remoteProxy)
        launcher.startListening()
        // Closing the writing ends lets both sides read to the end of their input.
        mock.exitCode.whenComplete { _, _ ->
            toServer.sink().close()
            toClient.sink().close()
        }
        return MockServerProcess(Channels.newOutputStream(toServer.sink()), Channels.newInputStream(toClient.source()), mock.exitCode)
    }

    fun waitForMockServer(scope: CoroutineScope): MockServerSetup<S, T> {
        val configuration = waitForLanguageServerStart(scope)
        return MockServerSetup(configuration.server, mockServer!!)
    }

    /** The in-process server seen as a process: its exit value is the code that the mock's exit chose. */
    private class MockServerProcess(
        private val output: OutputStream,
        private val input: InputStream,
        private val exitCode: CompletableFuture<Int>,
    ) : Process() {
        override fun getOutputStream() = output

        override fun getInputStream() = input

        override fun getErrorStream(): InputStream = InputStream.nullInputStream()

        override fun waitFor(): Int = exitCode.get()

        override fun waitFor(timeout: Long, unit: TimeUnit) = runCatching { exitCode.get(timeout, unit) }.isSuccess

        override fun exitValue(): Int = exitCode.getNow(null) ?: throw IllegalThreadStateException("the mock server runs")

        override fun destroy() {
            exitCode.complete(DESTROYED_EXIT_CODE)
        }

        override fun onExit(): CompletableFuture<Process> = exitCode.thenApply { this }
    }

    private companion object {
        /** As a process ended by SIGTERM. */
        const val DESTROYED_EXIT_CODE = 143
    }
}
