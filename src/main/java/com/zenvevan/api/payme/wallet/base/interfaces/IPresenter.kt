/*
 * Defines a presenter that is generic over its view type, with calls to attach and detach the view
 * and a nested Ui contract of four error callbacks that take nullable messages.
 */
package com.zenvevan.api.payme.wallet.base.interfaces

interface IPresenter<V> {
    interface Ui {
        fun onError(error: String?)

        fun onNetworkError(error: String?)

        fun onParseError(error: String?)

        fun onTokenExpires(error: String?)
    }

    fun onAttach(view: V)

    fun onDetach()

    val view: V?
}
