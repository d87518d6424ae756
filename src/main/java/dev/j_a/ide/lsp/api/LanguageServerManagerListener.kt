/*
 * Callbacks for the server life events that LanguageServerManager publishes. Each method has an
 * empty default, so a subscriber overrides only the events it needs.
 */
package dev.j_a.ide.lsp.api

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

/** What LanguageServerManager reports on the project's message bus about the life of its servers. */
interface LanguageServerManagerListener {
    fun serverStarted(descriptor: LanguageServerDescriptor<*>) {}

    fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, error: Throwable) {}

    /**
     * exitCode is the process's non-zero exit value as text.
     */
    fun serverCrashed(descriptor: LanguageServerDescriptor<*>, exitCode: String) {}

    fun serverRestarted(descriptor: LanguageServerDescriptor<*>, configuration: LanguageServerConfiguration<*>) {}

    /**
     * reason is the text the manager passes, for a clean exit or a project close.
     */
    fun serverTerminated(descriptor: LanguageServerDescriptor<*>, reason: String) {}

    fun serverTooManyRestarts(descriptor: LanguageServerDescriptor<*>) {}

    companion object {
        val TOPIC = Topic(LanguageServerManagerListener::class.java)
    }
}
