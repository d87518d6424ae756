/*
 * Blocks a test until the language server with the descriptor's server id reports a crash, after
 * running an action meant to cause it. A listener on the project message bus, connected within
 * scope, completes the condition on a serverCrashed event for that id. The exit code is ignored.
 */
package dev.j_a.ide.lsp.testFramework.client.conditions

import com.intellij.testFramework.junit5.fixture.TestFixture

import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.TestTimeouts

import kotlinx.coroutines.CoroutineScope

import kotlin.time.Duration

fun TestFixture<out LanguageServerDescriptor<*>>.waitForLanguageServerCrash(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit,
) {
    // Unwraps the fixture and delegates to the descriptor overload.
    return this.get().waitForLanguageServerCrash(scope, timeout, block)
}

fun LanguageServerDescriptor<*>.waitForLanguageServerCrash(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit,
) {
    val serverId = serverSupport.id
    // The listener is registered before await(block) runs block, so a crash caused by block is
    // observed.
    condition(timeout) { onFinished ->
        project.messageBus.connect(scope).subscribe(
            LanguageServerManagerListener.TOPIC,
            object : LanguageServerManagerListener {
                override fun serverCrashed(descriptor: LanguageServerDescriptor<*>, exitCode: String) {
                    if (descriptor.serverSupport.id == serverId) {
                        onFinished()
                    }
                }
            }
        )
    }.await(block)
}
