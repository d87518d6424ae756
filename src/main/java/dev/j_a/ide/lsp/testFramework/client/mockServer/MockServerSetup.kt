package dev.j_a.ide.lsp.testFramework.client.mockServer

import org.eclipse.lsp4j.services.LanguageServer

/** The client's proxy of a started server, with the mock that serves it. */
data class MockServerSetup<S : LanguageServer, T : BaseMockLanguageServer>(val server: S, val mockServer: T)
