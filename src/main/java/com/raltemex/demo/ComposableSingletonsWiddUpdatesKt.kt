/*
 * Keeps the fixed text labels for update-related UI as composable lambdas that are built when the
 * object is first accessed and then reused on every call. Fields with a RowScope receiver suit
 * row-shaped content slots, and the others suit slots with no receiver. Each is registered with
 * its own integer key and left untracked, since none captures state.
 */
package com.raltemex.demo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

object ComposableSingletonsWiddUpdatesKt {
    internal val `lambda$403976817`: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
        403976817, false,
        @Composable { _: RowScope ->
            Text("Update downloaden")
        }
    ) as @Composable() (RowScope.() -> Unit)

    internal val `lambda$-1959864845`: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
        -1959864845, false,
        @Composable { _: RowScope ->
            Text("Later")
        }
    ) as @Composable() (RowScope.() -> Unit)

    /**
     * Unlike the RowScope fields, this one takes no receiver, so it can only fill a slot typed as
     * a plain composable lambda.
     */
    internal val `lambda$1169079096`: @Composable() (() -> Unit) = composableLambdaInstance(
        1169079096, false,
        @Composable {
            Text("Widd-update beschikbaar")
        }
    ) as @Composable() (() -> Unit)

    internal val `lambda$339147579`: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
        339147579, false,
        @Composable { _: RowScope ->
            Text("Sluiten")
        }
    ) as @Composable() (RowScope.() -> Unit)

    internal val `lambda$1251674562`: @Composable() (() -> Unit) = composableLambdaInstance(
        1251674562, false,
        @Composable {
            Text("Widd-updates")
        }
    ) as @Composable() (() -> Unit)
}
