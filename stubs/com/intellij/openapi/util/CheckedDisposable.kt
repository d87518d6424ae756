// Stand-in for the IntelliJ Platform's CheckedDisposable (the host, which no registry here serves).
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

interface CheckedDisposable : Disposable {
    val isDisposed: Boolean
}
