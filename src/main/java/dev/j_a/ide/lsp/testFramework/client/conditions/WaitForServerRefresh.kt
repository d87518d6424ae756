/*
 * Runs block, then waits until the language server described by the receiver asks for an editor
 * refresh. A listener on the project's message bus calls the condition's finished callback for an
 * event that matches this project, this server's support id and, if given, the expected reason.
 * The wait is limited by timeout.
 */
package dev.j_a.ide.lsp.testFramework.client.conditions

import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.TestTimeouts
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration

fun LanguageServerDescriptor<*>.waitForServerRefreshEvent(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    filterReason: LanguageServerRefreshListener.EditorRefreshReason? = null,
    block: () -> Unit,
) {
    val id = serverSupport.id

    condition(timeout) { finished ->
        val listener = object : LanguageServerRefreshListener {
            override fun refreshRequested(
                serverDescriptor: LanguageServerDescriptor<*>,
                reason: LanguageServerRefreshListener.EditorRefreshReason
            ) {
                // A null filter accepts any refresh reason
                if (serverDescriptor.project == project
                    && serverDescriptor.serverSupport.id == id
                    && (filterReason == null || reason == filterReason)
                ) {
                    finished()
                }
            }
        }

        // Passing scope ties the bus connection to that coroutine scope, so the listener stays
        // subscribed for as long as the scope lives.
        project.messageBus.connect(scope).subscribe(
            LanguageServerRefreshListener.TOPIC,
            listener
        )
    }.await(block)
}
