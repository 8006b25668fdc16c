/*
 * Cancels any queued unique WorkManager job for warehouse push registration, then shows the
 * Compose UI.
 */
package com.raltemex.demo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.work.WorkManager

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Annuleer een eventueel nog ingeplande push-registratie.
        WorkManager.getInstance(this).cancelUniqueWork("magazijn-push-registratie")
        setContent { ForemanApp() }
    }
}
