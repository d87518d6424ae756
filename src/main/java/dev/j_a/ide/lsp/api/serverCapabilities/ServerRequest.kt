package dev.j_a.ide.lsp.api.serverCapabilities

/** A request or notification of the protocol, by its method; T is the type of its parameters. */
open class ServerRequest<T>(val method: String)
