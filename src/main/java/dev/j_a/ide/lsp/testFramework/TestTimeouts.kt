/*
 * Holds a ten-second Duration as the default for tests.
 */
package dev.j_a.ide.lsp.testFramework

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

object TestTimeouts {
    val DEFAULT: Duration = 10.seconds
}
