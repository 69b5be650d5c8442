/*
 * Runs each Runnable later on the Android main thread by posting it to a Handler bound to the main
 * Looper.
 */
package com.zenvevan.api.payme.wallet.base.executors.classes

import android.os.Handler
import android.os.Looper
import com.zenvevan.api.payme.wallet.base.executors.interfaces.IMainThreadExecutor

class MainThreadExecutor constructor(): IMainThreadExecutor  {

    private val handler: Handler = Handler(Looper.getMainLooper())

    override fun execute(runnable: Runnable?) {
        handler.post(runnable)
    }

}
