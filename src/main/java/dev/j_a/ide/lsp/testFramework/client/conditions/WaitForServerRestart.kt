/*
 * Lets a test run an action and then wait until the language server for a descriptor reports a
 * restart, returning the configuration it restarted with. The fixture overload gets its descriptor
 * through get() and delegates to the descriptor overload. That overload builds a condition
 * completed by the first matching serverRestarted event and awaits it within timeout.
 */
package dev.j_a.ide.lsp.testFramework.client.conditions

import com.intellij.testFramework.junit5.fixture.TestFixture
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.TestTimeouts
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration

fun TestFixture<out LanguageServerDescriptor<*>>.waitForLanguageServerRestart(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit
): LanguageServerConfiguration<*> = get().waitForLanguageServerRestart(scope, timeout, block)

fun LanguageServerDescriptor<*>.waitForLanguageServerRestart(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit
): LanguageServerConfiguration<*> {
    val id = serverSupport.id
    val result = conditionWithResult<LanguageServerConfiguration<*>>(timeout) { finished ->
        project.messageBus.connect(scope).subscribe(
            LanguageServerManagerListener.TOPIC,
            object : LanguageServerManagerListener {
                override fun serverRestarted(
                    descriptor: LanguageServerDescriptor<*>,
                    configuration: LanguageServerConfiguration<*>
                ) {
                    // Only the support id is compared, so a restart reported for any descriptor
                    // with that id counts.
                    if (descriptor.serverSupport.id == id) {
                        finished(configuration)
                    }
                }
            }
        )
    }
    // block runs after the condition is created; moving it above would let a restart it causes
    // happen before any condition exists.
    block()
    return result.await()
}
