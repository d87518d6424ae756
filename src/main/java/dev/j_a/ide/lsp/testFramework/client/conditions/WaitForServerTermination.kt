/*
 * Runs an action and waits, within timeout, until the language server for a descriptor reports
 * termination. The fixture overload gets its descriptor via get() and delegates. A
 * serverTerminated event completes the condition when its descriptor's support id matches; the
 * termination reason is received but not kept.
 */
package dev.j_a.ide.lsp.testFramework.client.conditions

import com.intellij.testFramework.junit5.fixture.TestFixture
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.TestTimeouts
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration

fun TestFixture<out LanguageServerDescriptor<*>>.waitForLanguageServerTermination(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit
) = get().waitForLanguageServerTermination(scope, timeout, block)

fun LanguageServerDescriptor<*>.waitForLanguageServerTermination(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit
) {
    val id = serverSupport.id
    val condition = condition(timeout) { finished ->
        project.messageBus.connect(scope).subscribe(
            LanguageServerManagerListener.TOPIC,
            object : LanguageServerManagerListener {
                override fun serverTerminated(
                    descriptor: LanguageServerDescriptor<*>,
                    reason: String
                ) {
                    // Matching uses the support id alone. The project is not compared here, unlike
                    // in the refresh wait.
                    if (descriptor.serverSupport.id == id) {
                        finished()
                    }
                }
            }
        )
    }
    block()
    condition.await()
}
