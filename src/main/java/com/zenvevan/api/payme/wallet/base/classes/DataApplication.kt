package com.zenvevan.api.payme.wallet.base.classes

import com.zenvevan.api.payme.wallet.base.executors.classes.MainThreadExecutor
import com.zenvevan.api.payme.wallet.base.executors.classes.ThreadExecutor
import com.zenvevan.api.payme.wallet.base.executors.interfaces.IInteractorExecutor
import com.zenvevan.api.payme.wallet.base.executors.interfaces.IMainThreadExecutor

/**
 * The executors the repositories run on: one background pool and the main looper, made on first
 * use and shared by the process.
 */
class DataApplication {
    companion object {
        val threadExecutor: IInteractorExecutor? by lazy { ThreadExecutor() }
        val mainThreadExecutor: IMainThreadExecutor? by lazy { MainThreadExecutor() }
    }
}
