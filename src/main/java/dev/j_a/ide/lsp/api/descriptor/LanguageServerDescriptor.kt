package dev.j_a.ide.lsp.api.descriptor

import com.google.gson.GsonBuilder
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerSupport
import org.eclipse.lsp4j.services.LanguageServer

/**
 * How to start one language server for a project. serverInterface is the interface of the client's
 * proxy of the server.
 */
abstract class LanguageServerDescriptor<T : LanguageServer>(
    val project: Project,
    val serverSupport: LanguageServerSupport,
    val serverInterface: Class<T>,
) {
    /** Starts the server process; the client talks to it over the process's streams. */
    abstract fun startServer(): Process

    open fun configureGson(builder: GsonBuilder) {}
}
