package com.zenvevan.api.payme.wallet.base.executors.interfaces

/**
 * A unit of background work that an IInteractorExecutor runs on its thread pool.
 */
interface IInteractor : Runnable
