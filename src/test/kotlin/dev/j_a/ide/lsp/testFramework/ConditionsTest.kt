/*
 * Checks the wait helpers. A condition finishes through the callback its block receives, and a
 * wait that is never finished throws TimeoutException after 200 ms. Disposable conditions dispose
 * their child after a finished or timed-out wait, and TestWaitForResult keeps its first value.
 */
package dev.j_a.ide.lsp.testFramework

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.CheckedDisposable
import dev.j_a.ide.lsp.testFramework.client.conditions.await
import dev.j_a.ide.lsp.testFramework.client.conditions.condition
import dev.j_a.ide.lsp.testFramework.client.conditions.conditionWithResult
import dev.j_a.ide.lsp.testFramework.client.conditions.disposableCondition
import dev.j_a.ide.lsp.testFramework.client.conditions.disposableConditionWithResult
import dev.j_a.ide.lsp.testFramework.conditions.TestWaitForResult
import java.util.concurrent.TimeoutException
import kotlin.time.Duration.Companion.milliseconds
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ConditionsTest {
    private val timeout = 200.milliseconds

    @Test
    fun `conditions finish through their callback, which is set up before block runs`() {
        var finish: (() -> Unit)? = null
        // The condition's block sets finish before await's block calls it; otherwise the !! would
        // throw.
        condition(timeout) { finish = it }.await { finish!!() }

        var finishWith: ((String) -> Unit)? = null
        assertEquals("done", conditionWithResult<String>(timeout) { finishWith = it }.await { finishWith!!("done") })
    }

    @Test
    fun `a wait that never finishes times out`() {
        assertThrows<TimeoutException> { condition(timeout) {}.await() }
    }

    @Test
    fun `disposable conditions dispose their child after await, also on a timeout`() {
        val parent = Disposable {}
        var child: Disposable? = null
        disposableCondition(parent, timeout) { finish, disposable -> child = disposable; finish() }.await()
        // The child handed to the block is checked through CheckedDisposable to see that await
        // disposed it.
        assertTrue((child as CheckedDisposable).isDisposed)

        assertThrows<TimeoutException> {
            // The block never calls finish, so the wait times out after 200 ms; the child must be
            // disposed all the same.
            disposableConditionWithResult<Int>(parent, timeout) { _, disposable -> child = disposable }.await()
        }
        assertTrue((child as CheckedDisposable).isDisposed)
    }

    @Test
    fun `the first value wins and onComplete runs once`() {
        var completions = 0
        val wait = TestWaitForResult.create<Int>(timeout).withOnComplete { completions++ }
        wait.proceed(1)
        wait.complete(2)
        // proceed(1) came first, so complete(2) is ignored, the value is 1 and the action ran
        // once.
        assertEquals(1, wait.await())
        assertEquals(1, completions)
    }
}
