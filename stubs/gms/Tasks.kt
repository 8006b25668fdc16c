/*
 * Stand-in for Google Play services Tasks (Task, Tasks.await), because Play services can't be had
 * here. The work behind a task runs when it is made; its listeners are posted to the main looper,
 * never called on the caller's stack, as Play services delivers them.
 */
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class Task<T> internal constructor() {
    internal val klaar = CountDownLatch(1)
    private var resultaat: T? = null
    private var fout: Exception? = null
    // Listeners added before completion wait here; later ones are posted at once.
    private val wachtend = mutableListOf<() -> Unit>()

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(luisteraar: (T) -> Unit): Task<T> = luister { if (fout == null) luisteraar(resultaat as T) }

    fun addOnFailureListener(luisteraar: (Exception) -> Unit): Task<T> = luister { fout?.let(luisteraar) }

    private fun luister(stap: () -> Unit): Task<T> {
        synchronized(this) { if (klaar.count > 0) { wachtend += stap; return this } }
        opHoofdthread(stap)
        return this
    }

    internal fun voltooi(waarde: T?, uitzondering: Exception?) {
        val stappen = synchronized(this) {
            resultaat = waarde
            fout = uitzondering
            klaar.countDown()
            wachtend.toList().also { wachtend.clear() }
        }
        stappen.forEach(::opHoofdthread)
    }

    @Suppress("UNCHECKED_CAST")
    internal fun uitkomst(): T = synchronized(this) { fout?.let { throw ExecutionException(it) }; resultaat as T }
}

object Tasks {
    /** Blocks a worker thread until the task is done; a failure comes out as ExecutionException. */
    fun <T> await(task: Task<T>, timeout: Long, unit: TimeUnit): T {
        if (!task.klaar.await(timeout, unit)) throw TimeoutException("Task is niet op tijd klaar.")
        return task.uitkomst()
    }
}

/** Runs the work now and completes the task with its result or its exception. */
internal fun <T> taak(werk: () -> T): Task<T> = Task<T>().also { t ->
    try {
        t.voltooi(werk(), null)
    } catch (e: Exception) {
        t.voltooi(null, e)
    }
}

internal fun opHoofdthread(stap: () -> Unit) {
    Handler(Looper.getMainLooper()).post(stap)
}
