package dev.j_a.ide.lsp.api

/** One kind of language server, known by its id. */
open class LanguageServerSupport(val id: String)
