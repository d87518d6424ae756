/*
 * Runs an action and waits, within timeout, until the language server manager reports that the
 * server for a descriptor restarted too many times. The fixture overload gets the descriptor with
 * get() and delegates. The listener finishes the condition on the first serverTooManyRestarts
 * event that carries the same support id.
 */
package dev.j_a.ide.lsp.testFramework.client.conditions

import com.intellij.testFramework.junit5.fixture.TestFixture
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.TestTimeouts
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration

fun TestFixture<out LanguageServerDescriptor<*>>.waitForLanguageServerTooManyRestarts(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit
) = get().waitForLanguageServerTooManyRestarts(scope, timeout, block)

fun LanguageServerDescriptor<*>.waitForLanguageServerTooManyRestarts(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit
) {
    val id = serverSupport.id
    val condition = condition(timeout) { finished ->
        project.messageBus.connect(scope).subscribe(
            LanguageServerManagerListener.TOPIC,
            object : LanguageServerManagerListener {
                override fun serverTooManyRestarts(descriptor: LanguageServerDescriptor<*>) {
                    if (descriptor.serverSupport.id == id) {
                        finished()
                    }
                }
            }
        )
    }
    // block comes after the condition is created, so the events it provokes have a condition to
    // finish.
    block()
    condition.await()
}
