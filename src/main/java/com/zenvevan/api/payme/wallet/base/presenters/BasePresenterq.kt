/*
 * Keeps the attached view in a property that only this class can set: onAttach stores the view and
 * onDetach sets it back to null. Callers must therefore check view for null once the view has been
 * detached.
 */
package com.zenvevan.api.payme.wallet.base.presenters

import com.zenvevan.api.payme.wallet.base.interfaces.IPresenter

open class BasePresenterq<V : IPresenter.Ui> : IPresenter<V> {
    /**
     * Final, so subclasses can read the view but cannot override how it is held.
     */
    final override var view: V? = null
        private set

    public override fun onAttach(view: V) {
        this.view = view
    }

    public override fun onDetach() {
        view = null
    }
}
