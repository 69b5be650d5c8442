package com.zenvevan.api.payme.wallet.pay.activities

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.zenvevan.api.payme.R
import com.zenvevan.api.payme.bean.StatusField
import com.zenvevan.api.payme.util.AppPrefs
import com.zenvevan.api.payme.wallet.models.Card
import com.zenvevan.api.payme.wallet.models.response.OperationResponse
import com.zenvevan.api.payme.wallet.pay.adapter.WalletPagerAdapter
import com.zenvevan.api.payme.wallet.pay.fragments.CardViewFragment
import com.zenvevan.api.payme.wallet.pay.fragments.PayFragment
import com.zenvevan.api.payme.wallet.pay.fragments.PayResultFragment
import com.zenvevan.api.payme.wallet.pay.fragments.RegularDataInputFragment
import com.zenvevan.api.payme.wallet.pay.views.CardViewPager
import com.zenvevan.api.payme.wallet.pay.views.FieldsViewPager
import com.viewpagerindicator.CirclePageIndicator

class PayActivity : AppCompatActivity(), RegularDataInputFragment.OnFragmentInteractionListener,
	PayResultFragment.OnResultFragmentListener {

	private var dialog: Dialog? = null
	private var merchantId = ""
	private var merchantEnabledMpos = true
	private var availableBrands: List<String>? = null
	private var userCode = ""
	private var businessService = "ecommerce"
	private var statusEmail = StatusField.UNDEFINED
	private var statusDocument = StatusField.UNDEFINED
	private var statusHolderName = StatusField.UNDEFINED
	private var enablePlanQuota = false
	private var enabledWallet = false

	private val fragmentsFields = ArrayList<Fragment>()
	private val fragmentsWallet = ArrayList<Fragment>()
	private var operationResponse: OperationResponse? = null

	private lateinit var walletAdapter: WalletPagerAdapter
	private lateinit var cardNumberField: Fragment
	private lateinit var expirationField: Fragment
	private lateinit var firstNameField: Fragment
	private lateinit var lastNameField: Fragment
	private lateinit var emailField: Fragment
	private lateinit var docField: Fragment
	private lateinit var secureCodeField: Fragment
	private lateinit var payField: Fragment

	var localStorage: AppPrefs? = null
		private set

	private fun setupCardsAdapter(fragmentsWallet: ArrayList<Fragment>) {

		// The new-card page is appended after any saved cards, so it is always the last wallet
		// page. onPageSelected, setupCardsDelete and the camera lookup below depend on that.
		fragmentsWallet.add(
			CardViewFragment.newInstance(
				true,
				null,
				this.merchantEnabledMpos,
				this.availableBrands
			)
		)
		walletAdapter = WalletPagerAdapter(this, fragmentsWallet, supportFragmentManager)

		findViewById<CardViewPager>(R.id.wallet_pager).adapter = walletAdapter
		findViewById<CardViewPager>(R.id.wallet_pager).setSwipeable(true)
		// A high limit keeps every card page's view alive, so the view!! lookups below and in
		// setupCardsDelete find a created view.
		findViewById<CardViewPager>(R.id.wallet_pager).offscreenPageLimit = 100
		findViewById<CardViewPager>(R.id.wallet_pager).pageMargin = 120

		findViewById<ImageView>(R.id.ic_plus).setOnClickListener {
			goToNewCard()
		}

		(findViewById<View>(R.id.titles) as CirclePageIndicator).setViewPager(findViewById<CardViewPager>(R.id.wallet_pager))
		findViewById<CardViewPager>(R.id.wallet_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

			override fun onPageScrolled(
				position: Int,
				positionOffset: Float,
				positionOffsetPixels: Int
			) {
			}

			override fun onPageSelected(position: Int) {
				// Fields are cleared on every page change so input typed for one card never
				// carries over to another.
				clearAllDataFields()
					// card is a new card
					if (currentCardIsNew) {
						testInitialData()
						findViewById<FieldsViewPager>(R.id.fields_pager).setCurrentItem(0, false)
						findViewById<Button>(R.id.payButton).visibility = View.INVISIBLE
						findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.VISIBLE
						findViewById<ImageView>(R.id.payfields_leftarrow).visibility = View.INVISIBLE
						// Remember-card is offered on a new card only when the wallet is enabled
						// and a user code is set.
						findViewById<FieldsViewPager>(R.id.fields_pager).getChildAt(fragmentsFields.size - 1).findViewById<AppCompatCheckBox>(R.id.rememberCard).visibility =
							if (enabledWallet && userCode.isNotEmpty()) View.VISIBLE else View.INVISIBLE

						findViewById<FieldsViewPager>(R.id.fields_pager).findViewById<EditText>(R.id.input).requestFocus()
						showKeyBoard(findViewById<FieldsViewPager>(R.id.fields_pager).findViewById(R.id.input))
						findViewById<ImageView>(R.id.ic_plus).visibility = View.GONE

					} else {
						// Outside ecommerce the secure code is always asked for. In ecommerce it
						// is asked when the card requires it, or when localStorage holds an empty
						// value for userCode.
						with(currentCard) {

							// verify if currentCard require secure code
							val requireCode: Boolean = if (businessService == "eCommerce".toLowerCase()) {
								if (this.codeRequired!!) {
									true
								} else {
									localStorage?.get(userCode)!!.isEmpty()
								}
							} else {
								true
							}

							if (requireCode) {
								// Index 2 is the secure-code page.
								findViewById<FieldsViewPager>(R.id.fields_pager).setCurrentItem(2, false)
								findViewById<Button>(R.id.payButton).visibility = View.INVISIBLE
								findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.VISIBLE
								findViewById<ImageView>(R.id.payfields_leftarrow).visibility = View.INVISIBLE
								findViewById<FieldsViewPager>(R.id.fields_pager).findViewById<EditText>(R.id.input).requestFocus()
								showKeyBoard(findViewById<FieldsViewPager>(R.id.fields_pager).findViewById(R.id.input))
							} else {
								// No code needed, so jump straight to the pay page and show the
								// pay button.
								findViewById<FieldsViewPager>(R.id.fields_pager).setCurrentItem(fragmentsFields.size - 1, false)
								findViewById<Button>(R.id.payButton).visibility = View.VISIBLE
								findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.INVISIBLE
								findViewById<ImageView>(R.id.payfields_leftarrow).visibility = View.INVISIBLE
								hideKeyBoard()
							}

							// enabled plans and quotes
							(fieldsAdapter.getItem(fragmentsFields.size - 1) as PayFragment).also { rdif ->

								if (enablePlanQuota) {
									// Plans and quotas are requested with the card's bin, the
									// operation's currency code and the merchant id. Without plan
									// quota the spinners are hidden.
									val operation = operationResponse?.operation?.operation?.currencyCode!!
									this@PayActivity.callPlanQuotaWS(
										this.bin!!,
										operation,
										merchantId
									)
								} else {
									rdif.spPlanes?.visibility = View.INVISIBLE
									rdif.spQuotas?.visibility = View.INVISIBLE
								}

								// rememberCard visibility
								rdif.view!!.findViewById<AppCompatCheckBox>(R.id.rememberCard).visibility = View.INVISIBLE
							}

							findViewById<ImageView>(R.id.ic_plus).visibility = View.VISIBLE
						}
					}
			}

			override fun onPageScrollStateChanged(state: Int) {
			}
		})

		setupCardsDelete()

		// On the last (new-card) page the camera icon opens card scanning. On saved cards the same
		// icon asks to delete the card.
		with(walletAdapter.getItem(fragmentsWallet.size - 1).view!!) {
			findViewById<ImageView>(R.id.imgCamera).setOnClickListener {
				openCardIO()
			}
		}

		setupFields()
		setupFieldsAdapter(fragmentsFields)
		// The dialog is dismissed only after both pagers are set up.
		if (dialog != null) { dialog!!.dismiss() }
	}

	/**
	 * Skips the last page, which is the new-card page, so only saved cards get a delete action.
	 * With a single page nothing is wired.
	 */
	private fun setupCardsDelete() {
		if (fragmentsWallet.size > 1) {
			for (i in 0 until fragmentsWallet.size - 1) {
				with(walletAdapter.getItem(i).view!!) {
					findViewById<ImageView>(R.id.imgCamera).setOnClickListener {
						val selectedCard =
							walletAdapter.getItem(i).arguments!!.get("card") as Card
						showAlertDelete(selectedCard, i)
					}
				}
			}
		}
	}

	/**
	 * Order matters here. Card number, expiration and secure code always sit at indices 0, 1 and
	 * 2, and the pay page is always last. onPageSelected jumps to index 2 and to size - 1 on that
	 * basis. Holder-name, document and email pages are inserted between them only when VISIBLE or
	 * EDITABLE.
	 */
	private fun setupFields() {
		fragmentsFields.add(cardNumberField)
		fragmentsFields.add(expirationField)
		fragmentsFields.add(secureCodeField)

		if (statusHolderName == StatusField.VISIBLE || statusHolderName == StatusField.EDITABLE){
			fragmentsFields.add(firstNameField)
			fragmentsFields.add(lastNameField)
		}
		if (statusDocument == StatusField.VISIBLE || statusDocument == StatusField.EDITABLE) {
			fragmentsFields.add(docField)
		}
		if (statusEmail == StatusField.VISIBLE || statusEmail == StatusField.EDITABLE) {
			fragmentsFields.add(emailField)
		}
		fragmentsFields.add(payField)
	}

}
