// Stand-in for the IntelliJ Platform's SimpleMessageBusConnection (the host, which no registry here
// serves): it disconnects when the job of its scope completes.
package com.intellij.util.messages

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

class SimpleMessageBusConnection internal constructor(private val bus: MessageBus, scope: CoroutineScope) {
    init {
        scope.coroutineContext.job.invokeOnCompletion { bus.subscriptions.removeIf { it.first === this } }
    }

    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
        bus.subscriptions += Triple(this, topic, handler)
    }
}
