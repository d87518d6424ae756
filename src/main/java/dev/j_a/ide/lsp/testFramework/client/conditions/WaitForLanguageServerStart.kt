/*
 * Blocks a test until a descriptor's language server has started, then returns its
 * LanguageServerConfiguration. The main overload first looks for an existing configuration.
 * Otherwise it subscribes to LanguageServerManagerListener on the project message bus, runs a
 * start action, and waits for a serverStarted event carrying the same server id. The other
 * overloads unwrap a TestFixture or supply ensureServerStarted as the default start action.
 */
package dev.j_a.ide.lsp.testFramework.client.conditions

import com.intellij.testFramework.junit5.fixture.TestFixture

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.TestTimeouts

import kotlinx.coroutines.CoroutineScope

import org.eclipse.lsp4j.services.LanguageServer

import kotlin.time.Duration

/**
 * Unwraps the fixture with get() and keeps the server type parameter in the result.
 */
fun <T : LanguageServer> TestFixture<out LanguageServerDescriptor<out T>>.waitForLanguageServerTypeStart(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
): LanguageServerConfiguration<out T> {
    return get().waitForLanguageServerStart(scope, timeout)
}

/**
 * Runs the same wait but widens the result type to LanguageServer.
 */
fun <T : LanguageServer> TestFixture<out LanguageServerDescriptor<out T>>.waitForLanguageServerStart(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
): LanguageServerConfiguration<out LanguageServer> {
    return this.waitForLanguageServerTypeStart(scope, timeout)
}

/**
 * Triggers the start through LanguageServerManager.ensureServerStarted for this descriptor.
 */
fun <T : LanguageServer> LanguageServerDescriptor<out T>.waitForLanguageServerStart(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
): LanguageServerConfiguration<T> {
    return waitForLanguageServerStart(scope, timeout) {
        LanguageServerManager.getInstance(project).ensureServerStarted(this)
    }
}

@Suppress("UNCHECKED_CAST")
fun <T : LanguageServer> LanguageServerDescriptor<out T>.waitForLanguageServerStart(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit,
): LanguageServerConfiguration<T> {
    val serverId = serverSupport.id
    // an already running server is returned without waiting
    val existing = LanguageServerManager.getInstance(project).findServerConfigurations(serverId).singleOrNull()
    // singleOrNull returns null for zero or for several configurations. With two configurations
    // for the id, the code therefore still waits for a start event.
    if (existing != null) return existing as LanguageServerConfiguration<T>

    // The subscription is made while conditionWithResult is being built, before await(block) runs
    // block. Its connection is bound to scope.
    return conditionWithResult<LanguageServerConfiguration<T>>(timeout) { onFinished ->
        project.messageBus.connect(scope)
            .subscribe(LanguageServerManagerListener.TOPIC, object : LanguageServerManagerListener {
                override fun serverStarted(descriptor: LanguageServerDescriptor<*>) {
                    if (descriptor.serverSupport.id == serverId) {
                        // single() throws unless exactly one configuration exists for the id when
                        // the event arrives.
                        val configuration = LanguageServerManager.getInstance(project).findServerConfigurations(serverId).single()
                        onFinished(configuration as LanguageServerConfiguration<T>)
                    }
                }
            })
    }.await(block)
}
