/**
 * Stand-in for the device's Android Keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" with a KeyStore and an AES KeyGenerator, so that androidx.security-crypto's
 * MasterKey and EncryptedSharedPreferences (via Tink) work on the JVM. Keys live in memory only,
 * in plain software: for tests and host runs, never for real secrets.
 */
package org.callenia.callenia_mobile.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object FakeAndroidKeyStore {
    private const val NAME = "AndroidKeyStore"
    private val entries = ConcurrentHashMap<String, Pair<Key, Date>>()

    /** Idempotent. Also replaces a copy left by another Robolectric sandbox (other class loader). */
    fun install() {
        if (Security.getProvider(NAME) is FakeProvider) return
        Security.removeProvider(NAME)
        Security.insertProviderAt(FakeProvider(), 1)
    }

    class FakeProvider : Provider(NAME, "1.0", "In-memory Android Keystore stand-in (tests only)") {
        init {
            put("KeyStore.$NAME", Store::class.java.name)
            put("KeyGenerator.AES", AesGenerator::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.first
        override fun engineGetEntry(alias: String, p: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            (entries[alias]?.first as? SecretKey)?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = key to Date()
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases() = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.second
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
    }

    /** With a KeyGenParameterSpec, stores the key under its alias; with a plain size, just generates one. */
    class AesGenerator : KeyGeneratorSpi() {
        /**
         * Keys come from SunJCE, so getEncoded returns their raw bytes; Android Keystore keys do
         * not expose key material that way.
         */
        private val jdk = KeyGenerator.getInstance("AES", "SunJCE")
        private var alias: String? = null

        override fun engineInit(random: SecureRandom?) { alias = null }
        /**
         * A plain size gives an unstored key here, whereas the Android Keystore generator refuses
         * to initialize without a KeyGenParameterSpec.
         */
        override fun engineInit(keysize: Int, random: SecureRandom?) { alias = null; jdk.init(keysize) }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            alias = spec.keystoreAlias
            // Only the alias and key size are read from the spec. Purposes, block modes and
            // padding are ignored, so the key works for any use, unlike Android Keystore keys.
            jdk.init(if (spec.keySize > 0) spec.keySize else 256)
        }
        override fun engineGenerateKey(): SecretKey =
            jdk.generateKey().also { key -> alias?.let { entries[it] = key to Date() } }
    }
}
