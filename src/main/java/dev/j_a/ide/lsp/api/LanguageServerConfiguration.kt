package dev.j_a.ide.lsp.api

import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import org.eclipse.lsp4j.services.LanguageServer

/** One running server: server is the client's proxy of it. */
class LanguageServerConfiguration<T : LanguageServer>(
    val descriptor: LanguageServerDescriptor<T>,
    val server: T,
    internal val process: Process,
)
