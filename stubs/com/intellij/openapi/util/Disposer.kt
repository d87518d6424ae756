// Stand-in for the IntelliJ Platform's Disposer (the host, which no registry here serves): a tree of
// disposables with only the members this module calls.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.WeakHashMap

object Disposer {
    private val children = HashMap<Disposable, MutableList<Disposable>>()
    private val parents = HashMap<Disposable, Disposable>()
    private val disposed = Collections.newSetFromMap(WeakHashMap<Disposable, Boolean>())

    fun newCheckedDisposable(parent: Disposable, debugName: String): CheckedDisposable {
        val disposable = object : CheckedDisposable {
            @Volatile
            override var isDisposed = false

            override fun dispose() {
                isDisposed = true
            }

            override fun toString() = debugName
        }
        synchronized(this) {
            children.getOrPut(parent) { mutableListOf() } += disposable
            parents[disposable] = parent
        }
        return disposable
    }

    /** Disposes the children of disposable, then disposable itself, once. */
    fun dispose(disposable: Disposable) {
        val ownChildren = synchronized(this) {
            if (!disposed.add(disposable)) return
            parents.remove(disposable)?.let { children[it]?.remove(disposable) }
            children.remove(disposable).orEmpty()
        }
        ownChildren.asReversed().forEach(::dispose)
        disposable.dispose()
    }
}
