/*
 * Holds composable UI content that is built once and shared, so each call reuses the same lambda
 * object instead of allocating a new one on every recomposition. Each field wraps one fixed Text
 * label through composableLambdaInstance. The RowScope-receiver fields fit content slots laid out
 * in a row, and the plain fields fit slots with no receiver. The first integer argument is the key
 * the Compose runtime uses to identify that lambda, and it matches the number in the field name.
 */
package com.raltemex.demo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

object ComposableSingletonsWerkplaatsSchermKt {
    /**
     * The false argument leaves the lambda untracked, which holds because the block captures
     * nothing and reads no state. The cast exposes the returned object as the plain composable
     * function type that callers expect.
     */
    internal val `lambda$-840174590`: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
        -840174590, false,
        @Composable { _: RowScope ->
            Text("← Hoofdmenu")
        }
    ) as @Composable() (RowScope.() -> Unit)

    internal val `lambda$-328616331`: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
        -328616331, false,
        @Composable { _: RowScope ->
            Text("QR-code scannen")
        }
    ) as @Composable() (RowScope.() -> Unit)

    internal val `lambda$-974670996`: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
        -974670996, false,
        @Composable { _: RowScope ->
            Text("Vernieuwen")
        }
    ) as @Composable() (RowScope.() -> Unit)

    internal val `lambda$1923260959`: @Composable() (() -> Unit) = composableLambdaInstance(
        1923260959, false,
        @Composable {
            Text("Zoek FOX-nummer of machine")
        }
    ) as @Composable() (() -> Unit)

    internal val `lambda$-767368129`: @Composable() (() -> Unit) = composableLambdaInstance(
        -767368129, false,
        @Composable {
            Text("Notitie (optioneel)")
        }
    ) as @Composable() (() -> Unit)

    /**
     * This field has the same text as the one above but is a separate instance with its own key,
     * so each call site keeps a distinct identity.
     */
    internal val `lambda$-1054280403`: @Composable() (() -> Unit) = composableLambdaInstance(
        -1054280403, false,
        @Composable {
            Text("Notitie (optioneel)")
        }
    ) as @Composable() (() -> Unit)

    internal val `lambda$-1121035261`: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
        -1121035261, false,
        @Composable { _: RowScope ->
            Text("Annuleren")
        }
    ) as @Composable() (RowScope.() -> Unit)

    internal val `lambda$431739890`: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
        431739890, false,
        @Composable { _: RowScope ->
            Text("Bevestigen")
        }
    ) as @Composable() (RowScope.() -> Unit)
}
