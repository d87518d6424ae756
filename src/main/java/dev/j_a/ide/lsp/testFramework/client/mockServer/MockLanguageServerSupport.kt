/*
 * A LanguageServerSupport for mock servers, known only by its id.
 */
package dev.j_a.ide.lsp.testFramework.client.mockServer

import dev.j_a.ide.lsp.api.LanguageServerSupport

class MockLanguageServerSupport(id: String) : LanguageServerSupport(id)
