/*
 * Runs interactors on a shared background thread pool that is created once per ThreadExecutor,
 * with each run call submitting one task.
 */
package com.zenvevan.api.payme.wallet.base.executors.classes

import com.zenvevan.api.payme.wallet.base.executors.interfaces.IInteractor
import com.zenvevan.api.payme.wallet.base.executors.interfaces.IInteractorExecutor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ThreadExecutor: IInteractorExecutor {

    private val CORE_POOL_SIZE = 3
    private val MAX_POOL_SIZE = 5
    private val KEEP_ALIVE_TIME = 120
    private val TIME_UNIT: TimeUnit = TimeUnit.SECONDS
    /**
     * This queue has no capacity limit, so with ThreadPoolExecutor, tasks that arrive while the
     * three core threads are busy wait here rather than starting extra threads.
     */
    private val WORK_QUEUE: LinkedBlockingQueue<Runnable> = LinkedBlockingQueue()

    private var threadPoolExecutor: ThreadPoolExecutor

    init {
        this.threadPoolExecutor = ThreadPoolExecutor(
            CORE_POOL_SIZE,
            MAX_POOL_SIZE,
            KEEP_ALIVE_TIME.toLong(),
            TIME_UNIT,
            WORK_QUEUE
        )
    }

    override fun run(interactor: IInteractor?) {
        // The Future returned by submit is dropped, so any exception thrown by the interactor is
        // held in it and never rethrown.
        threadPoolExecutor.submit(interactor)
    }

}
