// Stand-in for the IntelliJ Platform's Disposable (the host, which no registry here serves): only what this module calls.
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}
