// Stand-in for the IntelliJ Platform's Project (the host, which no registry here serves): a message bus
// and project services, one per class, made through their (Project) constructor.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.util.messages.MessageBus
import java.util.concurrent.ConcurrentHashMap

class Project : Disposable {
    val messageBus = MessageBus()

    private val services = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> getService(serviceClass: Class<T>): T {
        return serviceClass.cast(services.computeIfAbsent(serviceClass) { it.getConstructor(Project::class.java).newInstance(this) })
    }

    override fun dispose() {
        services.values.filterIsInstance<Disposable>().forEach { it.dispose() }
        messageBus.dispose()
    }
}
