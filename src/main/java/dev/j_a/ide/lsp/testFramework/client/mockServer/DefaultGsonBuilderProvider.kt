package dev.j_a.ide.lsp.testFramework.client.mockServer

import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler

/** Gives LSP4J's default GsonBuilder, which MessageJsonHandler builds for the given methods. */
class DefaultGsonBuilderProvider(methods: Map<String, JsonRpcMethod>) : MessageJsonHandler(methods)
