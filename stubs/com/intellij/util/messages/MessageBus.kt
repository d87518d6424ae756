// Stand-in for the IntelliJ Platform's MessageBus (the host, which no registry here serves): handlers are
// called right away on the publisher's thread.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope

class MessageBus : Disposable {
    internal val subscriptions = CopyOnWriteArrayList<Triple<SimpleMessageBusConnection, Topic<*>, Any>>()

    fun connect(scope: CoroutineScope): SimpleMessageBusConnection = SimpleMessageBusConnection(this, scope)

    /** A handler that throws is reported and stops neither the other handlers nor the publisher. */
    fun <L : Any> syncPublisher(topic: Topic<L>): L {
        val listenerClass = topic.listenerClass
        return listenerClass.cast(Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { _, method, args ->
            for ((_, subscribedTopic, handler) in subscriptions) {
                if (subscribedTopic != topic) continue
                try {
                    method.invoke(handler, *args.orEmpty())
                } catch (e: InvocationTargetException) {
                    e.targetException.printStackTrace()
                }
            }
            null
        })
    }

    override fun dispose() {
        subscriptions.clear()
    }
}
