/*
 * Keeps the running language servers of one project and carries each through start, crash, restart
 * and shutdown. ensureServerStarted starts a server only when none with the descriptor's id runs.
 * startServer launches the process and wires an LSP4J launcher to its streams, publishing every
 * message on the bus first; it then runs the initialize handshake and registers the configuration.
 * When a registered process exits, serverExited removes it, then either reports a clean end or
 * counts a crash and starts the server again. dispose removes each configuration before stopping
 * it, so its exit is not taken for a crash.
 */
package dev.j_a.ide.lsp.api

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.client.LanguageServerClient
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerMessageListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerMessageListener.MessageDirection
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.MessageConsumer
import org.eclipse.lsp4j.jsonrpc.json.StreamMessageConsumer
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage
import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Starts the language servers of a project and reports their life on the project's message bus. A
 * server that crashes is started again, up to MAX_RESTARTS times per server id.
 */
class LanguageServerManager(private val project: Project) : Disposable {
    /**
     * Configurations of running servers. An entry is removed by whichever of serverExited and
     * dispose gets it first, and only that one reports the end. Iteration runs over a
     * copy-on-write snapshot, so dispose can remove while it loops.
     */
    private val configurations = CopyOnWriteArrayList<LanguageServerConfiguration<*>>()
    /**
     * Crash count per server id. The code never resets it, so three crashes in a project's life
     * use up the restarts even with clean runs between them.
     */
    private val restarts = ConcurrentHashMap<String, Int>()

    private val publisher = project.messageBus.syncPublisher(LanguageServerManagerListener.TOPIC)

    fun findServerConfigurations(serverId: String): List<LanguageServerConfiguration<*>> {
        return configurations.filter { it.descriptor.serverSupport.id == serverId }
    }

    /**
     * Synchronized so that two callers cannot both find no server and start two.
     */
    @Synchronized
    fun ensureServerStarted(descriptor: LanguageServerDescriptor<*>) {
        if (findServerConfigurations(descriptor.serverSupport.id).isEmpty()) {
            startServer(descriptor)
        }
    }

    /** Returns the new configuration, or null when the start failed and serverStartFailed was published. */
    @Synchronized
    private fun <T : LanguageServer> startServer(descriptor: LanguageServerDescriptor<T>): LanguageServerConfiguration<T>? {
        // Declared outside the try so that a failed start can destroy a process that did start.
        var process: Process? = null
        try {
            process = descriptor.startServer()
            val launcher = Launcher.Builder<T>()
                .setLocalService(LanguageServerClient(descriptor))
                .setRemoteInterface(descriptor.serverInterface)
                .setInput(process.inputStream)
                .setOutput(process.outputStream)
                .configureGson { descriptor.configureGson(it) }
                .wrapMessages { publishing(descriptor, it) }
                .create()
            launcher.startListening()
            val server = launcher.remoteProxy
            // Blocks up to 30 seconds for the initialize response. A failed response arrives as an
            // ExecutionException and a slow one as a TimeoutException; the catch below handles
            // both.
            server.initialize(InitializeParams()).get(START_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            // The protocol expects the initialized notification after the initialize response and
            // before other traffic.
            server.initialized(InitializedParams())

            val configuration = LanguageServerConfiguration(descriptor, server, process)
            // Registered before onExit is hooked, so serverExited can find and remove it; a
            // process that has already ended still runs the callback.
            configurations += configuration
            publisher.serverStarted(descriptor)
            // Runs asynchronously, so the exit handling and any restart happen off the thread that
            // completed the exit.
            process.onExit().thenRunAsync { serverExited(configuration) }
            return configuration
        } catch (e: Exception) {
            process?.destroy()
            // For an ExecutionException its cause is reported, e.g. the ResponseErrorException of
            // a failed initialize, not the wrapper.
            publisher.serverStartFailed(descriptor, (e as? ExecutionException)?.cause ?: e)
            return null
        }
    }

    /** Only for a server that the manager did not stop itself. */
    private fun serverExited(configuration: LanguageServerConfiguration<*>) {
        // False when dispose already took this configuration, so a stop during project close is
        // not reported twice.
        if (!configurations.remove(configuration)) return
        val descriptor = configuration.descriptor
        val exitCode = configuration.process.exitValue()
        if (exitCode == 0) {
            publisher.serverTerminated(descriptor, "exited with code 0")
            return
        }

        publisher.serverCrashed(descriptor, exitCode.toString())
        // The count becomes 1 on the first crash. Crashes 1 to 3 restart the server; the fourth
        // finds 4 > 3 and leaves it down.
        if (restarts.merge(descriptor.serverSupport.id, 1, Int::plus)!! > MAX_RESTARTS) {
            publisher.serverTooManyRestarts(descriptor)
        } else {
            // A failed restart is already reported by startServer as serverStartFailed, so
            // serverRestarted is published only for a new configuration.
            startServer(descriptor)?.let { publisher.serverRestarted(descriptor, it) }
        }
    }

    /** Each message is published with its direction before it is passed on. */
    private fun publishing(descriptor: LanguageServerDescriptor<*>, consumer: MessageConsumer): MessageConsumer {
        // The launcher wraps the consumer that writes to the server and the endpoint that handles what it sends.
        val direction = if (consumer is StreamMessageConsumer) MessageDirection.ToServer else MessageDirection.ToClient
        val messages = project.messageBus.syncPublisher(LanguageServerMessageListener.TOPIC)
        val name = descriptor.serverSupport.id
        return MessageConsumer { message ->
            when (message) {
                is RequestMessage -> messages.request(descriptor, name, message, direction)
                is ResponseMessage -> messages.response(descriptor, name, message, direction)
                is NotificationMessage -> messages.notification(descriptor, name, message, direction)
            }
            // Listeners see the message before it is written out or handled.
            consumer.consume(message)
        }
    }

    /** The project closes: each running server is asked to shut down and exit. */
    @Synchronized
    override fun dispose() {
        // Removing first makes serverExited skip this configuration when its process ends below.
        for (configuration in configurations) {
            if (!configurations.remove(configuration)) continue
            // Errors of shutdown or exit, including the 5-second timeout, are ignored, and the
            // process wait below still runs.
            runCatching {
                configuration.server.shutdown().get(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                configuration.server.exit()
            }
            // A process still running after 5 seconds is destroyed.
            if (!configuration.process.waitFor(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                configuration.process.destroy()
            }
            publisher.serverTerminated(configuration.descriptor, "project closed")
        }
    }

    companion object {
        const val MAX_RESTARTS = 3
        private const val START_TIMEOUT_SECONDS = 30L
        private const val STOP_TIMEOUT_SECONDS = 5L

        /**
         * One manager per project, held as a project service.
         */
        fun getInstance(project: Project): LanguageServerManager = project.getService(LanguageServerManager::class.java)
    }
}
