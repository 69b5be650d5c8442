package com.zenvevan.api.payme.util.security

import android.util.Base64
import com.zenvevan.api.payme.wallet.models.request.CardDataRequest
import com.zenvevan.api.payme.wallet.models.request.DeleteTokenRequest
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/**
 * Card data and wallet signatures for the gateway. encrypt uses the gateway's RSA public key
 * (Base64 X.509, from the view settings); a wallet signature is the lowercase hex SHA-512 of the
 * request fields and the merchant, concatenated in the order of each function's parameters.
 */
class Crypto {

    /**
     * RSA/ECB/PKCS1Padding; the result is Base64 without line breaks.
     */
    fun encrypt(value: String, publicKey: String): String {
        val keySpec = X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))
        val key = KeyFactory.getInstance("RSA").generatePublic(keySpec)
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return Base64.encodeToString(cipher.doFinal(value.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    fun getWalletListSha512(request: CardDataRequest, merchant: String): String {
        return sha512(request.device, request.user, merchant)
    }

    fun getWalletDeleteSha512(request: DeleteTokenRequest, merchant: String): String {
        return sha512(request.device, request.user, request.token, merchant)
    }

    fun getWalletAddSha512(cardNumber: String?, securityCode: String?, expirationDate: String?, user: String, deviceId: String, merchantID: String): String {
        return sha512(cardNumber, securityCode, expirationDate, user, deviceId, merchantID)
    }

    fun getWalletUpdateSha512(merchantID: String, token: String, user: String, deviceID: String): String {
        return sha512(merchantID, token, user, deviceID)
    }

    private fun sha512(vararg parts: String?): String {
        val digest = MessageDigest.getInstance("SHA-512")
            .digest(parts.joinToString("") { it.orEmpty() }.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
