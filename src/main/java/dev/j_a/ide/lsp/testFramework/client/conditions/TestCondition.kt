/*
 * Defines awaitable test conditions and factories that build them from a prepare callback. Each
 * factory creates a TestWaitFor or TestWaitForResult with the timeout, then calls prepare at once,
 * passing an onFinished callback that completes it. await blocks until completion or timeout. The
 * disposable variants also give prepare a child of parentDisposable to tie listeners to, and
 * dispose it when await ends.
 */
package dev.j_a.ide.lsp.testFramework.client.conditions

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.CheckedDisposable
import com.intellij.openapi.util.Disposer

import dev.j_a.ide.lsp.testFramework.TestTimeouts
import dev.j_a.ide.lsp.testFramework.conditions.TestWaitFor
import dev.j_a.ide.lsp.testFramework.conditions.TestWaitForResult

import java.util.concurrent.TimeoutException

import kotlin.time.Duration

interface TestCondition {
    @Throws(TimeoutException::class)
    fun await()
}

interface TestConditionWithResult<T> {
    @Throws(TimeoutException::class)
    fun await(): T
}

/**
 * The condition already exists when this runs, so listeners set up in prepare can see events
 * caused by block. Swapping the two calls would block before the action had run.
 */
@Throws(TimeoutException::class)
fun TestCondition.await(block: () -> Unit) {
    block.invoke()
    await()
}

@Throws(TimeoutException::class)
inline fun <T> TestConditionWithResult<T>.await(block: () -> Unit): T {
    block.invoke()
    return await()
}

fun condition(
    timeout: Duration = TestTimeouts.DEFAULT,
    prepare: (onFinished: () -> Unit) -> Unit,
): TestCondition {
    return object : TestCondition {
        /**
         * Declared before init so that waitFor is already set when prepare runs. prepare may call
         * onFinished immediately, and that call would otherwise reach an uninitialized field.
         */
        private val waitFor = TestWaitFor.create(timeout)

        init {
            prepare { waitFor.complete() }
        }

        override fun await() {
            waitFor.await()
        }
    }
}

fun disposableCondition(
    parentDisposable: Disposable,
    timeout: Duration = TestTimeouts.DEFAULT,
    prepare: (onFinished: () -> Unit, disposable: Disposable) -> Unit,
): TestCondition {
    return object : TestCondition {
        /**
         * Created as a child of parentDisposable, so it is also disposed if the parent goes first.
         */
        private val disposable: CheckedDisposable = Disposer.newCheckedDisposable(parentDisposable, "TestCondition")

        private val waitFor = TestWaitFor.create(timeout)

        init {
            prepare({ waitFor.complete() }, disposable)
        }

        override fun await() {
            try {
                waitFor.await()
            } finally {
                // Disposed in finally, so anything registered on it is released after a timeout as
                // well as after success.
                Disposer.dispose(disposable)
            }
        }
    }
}

fun <T> conditionWithResult(
    timeout: Duration = TestTimeouts.DEFAULT,
    prepare: (onFinished: (T) -> Unit) -> Unit,
): TestConditionWithResult<T> {
    return object : TestConditionWithResult<T> {
        private val waitFor = TestWaitForResult.create<T>(timeout)

        init {
            prepare { result -> waitFor.complete(result) }
        }

        override fun await(): T {
            return waitFor.await()
        }
    }
}

fun <T> disposableConditionWithResult(
    parentDisposable: Disposable,
    timeout: Duration = TestTimeouts.DEFAULT,
    prepare: (onFinished: (T) -> Unit, disposable: Disposable) -> Unit,
): TestConditionWithResult<T> {
    return object : TestConditionWithResult<T> {
        private val disposable: CheckedDisposable = Disposer.newCheckedDisposable(parentDisposable, "TestConditionWithResult")

        private val waitFor = TestWaitForResult.create<T>(timeout)

        init {
            // prepare may deliver a result immediately. complete is then called on waitFor, which
            // was initialized just above.
            prepare({ result -> waitFor.complete(result) }, disposable)
        }

        override fun await(): T {
            try {
                return waitFor.await()
            } finally {
                Disposer.dispose(disposable)
            }
        }
    }
}
