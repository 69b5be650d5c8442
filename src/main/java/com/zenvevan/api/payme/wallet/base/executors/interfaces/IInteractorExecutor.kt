/*
 * Declares a single operation that takes an interactor, possibly null, and leaves how it runs to
 * implementations.
 */
package com.zenvevan.api.payme.wallet.base.executors.interfaces

interface IInteractorExecutor {
    fun run(interactor: IInteractor?)
}
