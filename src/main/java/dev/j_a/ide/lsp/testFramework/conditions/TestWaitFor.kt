package dev.j_a.ide.lsp.testFramework.conditions

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.time.Duration

/**
 * A wait for one value: the first value given by complete or proceed wins, later ones are ignored.
 */
class TestWaitForResult<T> private constructor(private val timeout: Duration) {
    private val result = CompletableFuture<T>()

    fun complete(value: T) {
        result.complete(value)
    }

    fun proceed(value: T) = complete(value)

    /** Runs action once, when the wait finishes. */
    fun withOnComplete(action: () -> Unit): TestWaitForResult<T> {
        result.whenComplete { _, _ -> action() }
        return this
    }

    @Throws(TimeoutException::class)
    fun await(): T = result.get(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)

    companion object {
        fun <T> create(timeout: Duration): TestWaitForResult<T> = TestWaitForResult(timeout)
    }
}

class TestWaitFor private constructor(timeout: Duration) {
    private val result = TestWaitForResult.create<Unit>(timeout)

    fun complete() = result.complete(Unit)

    @Throws(TimeoutException::class)
    fun await() = result.await()

    companion object {
        fun create(timeout: Duration): TestWaitFor = TestWaitFor(timeout)
    }
}
