/*
 * Declares a single operation that takes a Runnable, possibly null; each implementation decides on
 * which thread and when it runs.
 */
package com.zenvevan.api.payme.wallet.base.executors.interfaces

interface IMainThreadExecutor {
    fun execute(runnable: Runnable?)
}
