/*
 * Sends the wallet card requests (list cards, add a card, delete a card, register a device)
 * through repository objects and reports each outcome back to the PayActivity. Each function
 * builds its repository from the activity and the two executors held in DataApplication, then
 * calls execute with a five-way callback. List and delete sign their own request, while add-card
 * and add-device take a ready-made signature from the caller. Every path other than onSuccess
 * hands the activity handler null, so those handlers must accept null as the failure signal.
 */
package com.zenvevan.api.payme.wallet.pay.activities

import com.zenvevan.api.payme.rest.interfaces.wallet.ICardDataRepository
import com.zenvevan.api.payme.rest.interfaces.wallet.IRegisterDeviceRepository
import com.zenvevan.api.payme.rest.interfaces.wallet.ITokenCreationRepository
import com.zenvevan.api.payme.rest.interfaces.wallet.ITokenDeleteRepository
import com.zenvevan.api.payme.rest.repositories.wallet.CardDataRepository
import com.zenvevan.api.payme.rest.repositories.wallet.RegisterDeviceRepository
import com.zenvevan.api.payme.rest.repositories.wallet.TokenCreationRepository
import com.zenvevan.api.payme.rest.repositories.wallet.TokenDeleteRepository
import com.zenvevan.api.payme.util.security.Crypto
import com.zenvevan.api.payme.wallet.base.classes.DataApplication
import com.zenvevan.api.payme.wallet.base.executors.interfaces.IInteractorExecutor
import com.zenvevan.api.payme.wallet.base.executors.interfaces.IMainThreadExecutor
import com.zenvevan.api.payme.wallet.models.request.CardDataRequest
import com.zenvevan.api.payme.wallet.models.request.DeleteTokenRequest
import com.zenvevan.api.payme.wallet.models.request.RegisterDeviceRequest
import com.zenvevan.api.payme.wallet.models.request.RegisterTokenRequest
import com.zenvevan.api.payme.wallet.models.response.CardDataResponse
import com.zenvevan.api.payme.wallet.models.response.DeleteTokenResponse
import com.zenvevan.api.payme.wallet.models.response.RegisterDeviceResponse
import com.zenvevan.api.payme.wallet.models.response.RegisterTokenResponse

/**
 * Services
 */
fun PayActivity.callListCard(publicKey: String, request: CardDataRequest, merchant: String) {
    try {
        val crypto = Crypto()
        // The signature is built in two steps: Crypto derives a digest from the request plus
        // merchant, then that digest is encrypted with publicKey, and the encrypted string is what
        // execute receives as its signature.
        var sha512 = crypto.getWalletListSha512(request, merchant)
        sha512 = crypto.encrypt(sha512, publicKey)

        // Both executors are cast with as, so a DataApplication holding another type throws here;
        // in this function that lands in the catch below and is reported as a null card list.
        val servicio = CardDataRepository(this, DataApplication.threadExecutor as IInteractorExecutor, DataApplication.mainThreadExecutor as IMainThreadExecutor)
        servicio.execute(object : ICardDataRepository.Callback {
            override fun onSuccess(response: CardDataResponse) {
                println("callUserDataWS.onSuccess")
                this@callListCard.setCardsWallet(response)
            }

            // The four failure callbacks end the same way, so setCardsWallet(null) cannot tell
            // them apart; only the printed log line differs.
            override fun onError(error: String) {
                println("callUserDataWS.onError: $error")
                this@callListCard.setCardsWallet(null)
            }

            override fun onNetworkError(error: String) {
                println("callUserDataWS.onNetworkError: $error")
                this@callListCard.setCardsWallet(null)
            }

            override fun onTokenExpires(error: String) {
                println("callUserDataWS.onTokenExpires: $error")
                this@callListCard.setCardsWallet(null)
            }

            override fun onParseError(error: String) {
                println("callUserDataWS.onParseError: $error")
                this@callListCard.setCardsWallet(null)
            }

        }, request, sha512, merchant)
    } catch (ex : Exception) {
        // Catches exceptions thrown while signing or starting the request, so the activity still
        // gets exactly one null result in that case.
        System.out.println("callUserDataWS.Exception: $ex")
        setCardsWallet(null)
    }
}

/**
 * Unlike callListCard there is no try block: an exception from building the repository or from
 * execute propagates to the caller, and signature is passed on unchanged.
 */
fun PayActivity.callAddCard(merchant: String, signature: String, request: RegisterTokenRequest) {
    val servicio = TokenCreationRepository(this, DataApplication.threadExecutor as IInteractorExecutor, DataApplication.mainThreadExecutor as IMainThreadExecutor)

    servicio.execute(object : ITokenCreationRepository.Callback {
        override fun onSuccess(response: RegisterTokenResponse) {
            println("TokenCreationRepository.onSuccess")
            this@callAddCard.callAddCardResponse(response)
        }

        override fun onError(error: String) {
            println("TokenCreationRepository.onError: $error ")
            this@callAddCard.callAddCardResponse(null)
        }

        override fun onNetworkError(error: String) {
            println("TokenCreationRepository.onNetworkError: $error ")
            this@callAddCard.callAddCardResponse(null)
        }

        override fun onTokenExpires(error: String) {
            println("TokenCreationRepository.onTokenExpires: $error ")
            this@callAddCard.callAddCardResponse(null)
        }

        override fun onParseError(error: String) {
            println("TokenCreationRepository.onParseError: $error ")
            this@callAddCard.callAddCardResponse(null)
        }

    }, request, signature, merchant)
}

/**
 * position is not sent to the server; it only rides through the callback so responseDeleteCard
 * receives it back with a successful response.
 */
fun PayActivity.callDeleteCard(publicKey: String, request: DeleteTokenRequest, merchant: String, position: Int) {
    try {
        val crypto = Crypto()
        var sha512 = crypto.getWalletDeleteSha512(request, merchant)
        sha512 = crypto.encrypt(sha512, publicKey)

        val servicio = TokenDeleteRepository(this, DataApplication.threadExecutor as IInteractorExecutor, DataApplication.mainThreadExecutor as IMainThreadExecutor)
        servicio.execute(object : ITokenDeleteRepository.Callback {
            override fun onSuccess(response: DeleteTokenResponse) {
                println("TokenDeleteRepository.onSuccess")
                this@callDeleteCard.responseDeleteCard(response, position)
            }

            override fun onError(error: String) {
                println("TokenDeleteRepository.onError: $error ")
                // Failure paths pass 0 instead of position, so the response must be checked for
                // null before the index is used; deleting position 3 that hits a network error
                // gives responseDeleteCard(null, 0).
                this@callDeleteCard.responseDeleteCard(null, 0)
            }

            override fun onNetworkError(error: String) {
                println("TokenDeleteRepository.onNetworkError: $error ")
                this@callDeleteCard.responseDeleteCard(null, 0)
            }

            override fun onTokenExpires(error: String) {
                println("TokenDeleteRepository.onTokenExpires: $error ")
                this@callDeleteCard.responseDeleteCard(null, 0)
            }

            override fun onParseError(error: String) {
                println("TokenDeleteRepository.onParseError: $error ")
                this@callDeleteCard.responseDeleteCard(null, 0)
            }

        }, request, sha512, merchant)
    } catch (ex : Exception) {
        println("TokenDeleteRepository.Exception: $ex")
        responseDeleteCard(null, 0)
    }
}

fun PayActivity.callAddDevice(signature: String, request: RegisterDeviceRequest, merchant: String) {
    val servicio = RegisterDeviceRepository(this, DataApplication.threadExecutor as IInteractorExecutor, DataApplication.mainThreadExecutor as IMainThreadExecutor)

    servicio.execute(object : IRegisterDeviceRepository.Callback {
        override fun onSuccess(response: RegisterDeviceResponse) {
            // onSuccess prints nothing here, unlike the other three functions, so only failures of
            // device registration reach the log.
            this@callAddDevice.callAddDeviceResponse(response)
        }

        override fun onError(error: String) {
            println("RegisterDeviceRepository.onError: $error ")
            this@callAddDevice.callAddDeviceResponse(null)
        }

        override fun onNetworkError(error: String) {
            println("RegisterDeviceRepository.onNetworkError: $error ")
            this@callAddDevice.callAddDeviceResponse(null)
        }

        override fun onTokenExpires(error: String) {
            println("RegisterDeviceRepository.onTokenExpires: $error ")
            this@callAddDevice.callAddDeviceResponse(null)
        }

        override fun onParseError(error: String) {
            println("RegisterDeviceRepository.onParseError: $error ")
            this@callAddDevice.callAddDeviceResponse(null)
        }

    }, request, signature, merchant)
}
