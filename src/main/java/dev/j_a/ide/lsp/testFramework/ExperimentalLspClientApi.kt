/*
 * Marks API that callers must opt in to before use.
 */
package dev.j_a.ide.lsp.testFramework

@RequiresOptIn
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalLspClientApi
