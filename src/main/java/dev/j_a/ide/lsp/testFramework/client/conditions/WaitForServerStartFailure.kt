/*
 * Starts a language server and waits for it to report a startup failure, returning the error. The
 * fixture overload delegates to the descriptor overload through get(). A listener completes the
 * condition with the Throwable from a serverStartFailed event whose descriptor has the same
 * support id. No caller action is taken, because the start request itself is the trigger.
 */
package dev.j_a.ide.lsp.testFramework.client.conditions

import com.intellij.testFramework.junit5.fixture.TestFixture
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.TestTimeouts
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration

fun TestFixture<out LanguageServerDescriptor<*>>.waitForLanguageServerStartFailure(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT
): Throwable? = get().waitForLanguageServerStartFailure(scope, timeout)

fun LanguageServerDescriptor<*>.waitForLanguageServerStartFailure(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT
): Throwable? {
    val id = serverSupport.id
    val result = conditionWithResult<Throwable>(timeout) { finished ->
        project.messageBus.connect(scope).subscribe(
            LanguageServerManagerListener.TOPIC,
            object : LanguageServerManagerListener {
                override fun serverStartFailed(
                    descriptor: LanguageServerDescriptor<*>,
                    error: Throwable
                ) {
                    if (descriptor.serverSupport.id == id) {
                        finished(error)
                    }
                }
            }
        )
    }
    // This start request is issued only after the condition exists, so a failure it causes has a
    // condition to complete.
    LanguageServerManager.getInstance(project).ensureServerStarted(this)
    return result.await()
}
