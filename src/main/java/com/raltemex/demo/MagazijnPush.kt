package com.raltemex.demo

import androidx.compose.runtime.Composable

/** Toont niets. */
@Composable
fun MagazijnPushToestemming(toegang: AccountToegang) {
}

/** Toont niets. */
@Composable
fun MagazijnPushInstelling() {
}
