package com.pelnenix.bearing.client.util

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException

import com.pelnenix.bearing.client.annotation.DBContext
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.exception.DatabaseException
import com.pelnenix.util.CCLogger

import java.io.UnsupportedEncodingException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Stores cipher key and IV values in the Storage Manager DB and builds ciphers from them.
 */
abstract class SecureKey {

    /**
     * Resolved on first use so a subclass can override the property before the database is
     * touched.
     */
    protected open val storageManager: StorageManager by lazy {
        StorageManager.getInstance()
    }

    protected abstract fun getTableName(): String

    /**
     * Returns an empty set when no row matches, and each field is added only if its column exists
     * and is non-null. A failing query is logged and thrown, so it is never taken for a missing key.
     */
    protected open fun getCipherParams(keyName: String): ContentValues {
        val databaseQueryHelper = storageManager.getDatabaseQueryHelper()
        val keyParams = ContentValues()
        try {
            // Only the first row for a key name is read.
            databaseQueryHelper.cursorForQuery(getTableName(), arrayOf("key_value", "iv_value"),
                "key_name=?", arrayOf(keyName), null, null,
                null, DBContext.DBContextType.EVENT)?.use {
                if (it.moveToFirst()) {
                    val keyIndex = it.getColumnIndex("key_value")
                    if (keyIndex >= 0) {
                        it.getBlob(keyIndex)?.let {
                            keyParams.put("key_value", it)
                        }
                    }

                    val ivIndex = it.getColumnIndex("iv_value")
                    if (ivIndex >= 0) {
                        it.getBlob(ivIndex)?.let {
                            keyParams.put("iv_value", it)
                        }
                    }
                }
            }
        } catch (e: SQLiteException) {
            CCLogger.error(getTableName(), "Unable to read from database: " + e.message)
            throw e
        }

        return keyParams
    }

    /**
     * Prepare encoded key value to insert into the Storage Manager DB.
     * @return Encoded key.
     */
    @Throws(UnsupportedEncodingException::class, NoSuchAlgorithmException::class)
    protected fun getEncodedKey(): ByteArray {
        val keyGenerator = KeyGenerator.getInstance("AES")
        val securePRNG = SecureRandom()

        // Seeding with generateSeed adds to the generator's state instead of replacing it.
        securePRNG.setSeed(securePRNG.generateSeed(16))

        // Produces a 128-bit AES key, i.e. 16 bytes.
        keyGenerator.init(128, securePRNG)
        return keyGenerator.generateKey().encoded
    }

    /**
     * Get cipher used for encryption.
     * @param keyName The Key DB name.
     * @return Encrypted Cipher.
     */
    @Throws(NoSuchPaddingException::class, NoSuchAlgorithmException::class, InvalidKeyException::class,
        UnsupportedEncodingException::class, InvalidAlgorithmParameterException::class)
    protected open fun getEncryptCipher(keyName: String): Cipher {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val cipherParams = getCipherParams(keyName)

        var key = cipherParams.getAsByteArray("key_value")
        val iv = cipherParams.getAsByteArray("iv_value")

        // Both the stored key and IV must be present to reuse them; otherwise fresh parameters are
        // saved.
        if (cipherParams.containsKey("key_value") && cipherParams.containsKey("iv_value")) {
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        } else {
            // A stored key without an IV is kept, while a missing key is generated.
            key = (key ?: getEncodedKey())
            // Initialising without an IV lets the cipher pick a random one, which is read back and
            // stored next.
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))

            // The generated IV must be saved, or data encrypted with this cipher could not be
            // decrypted later.
            saveCipherParams(keyName, key, cipher.iv)
        }

        return cipher
    }

    /**
     * Get cipher used for decryption.
     * @param keyName The Key DB name.
     * @return Decrypted Cipher.
     */
    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class,
        NoSuchPaddingException::class)
    private fun getDecryptCipher(keyName: String): Cipher? {
        var cipher: Cipher? = null

        val cipherParams = getCipherParams(keyName)
        // With no stored key, null is returned rather than a cipher.
        if (cipherParams.containsKey("key_value")) {
            if (cipherParams.containsKey("iv_value")) {
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")

                cipher?.let {
                    it.init(Cipher.DECRYPT_MODE,
                            SecretKeySpec(cipherParams.getAsByteArray("key_value"), "AES"),
                            IvParameterSpec(cipherParams.getAsByteArray("iv_value")))
                }
            } else {
                // Rows holding a key but no IV are decrypted with the provider's default AES
                // transformation.
                cipher = Cipher.getInstance("AES")

                cipher?.let {
                    it.init(Cipher.DECRYPT_MODE, SecretKeySpec(cipherParams.getAsByteArray("key_value"), "AES"))
                }
            }
        }

        return cipher
    }

    /**
     * Save encryption key and iv to storage manager DB.
     * @param keyName The Key DB name.
     * @param key Encoded key to store in DB.
     * @param iv InitVector value to store in DB.
     */
    private fun saveCipherParams(keyName: String, key: ByteArray, iv: ByteArray) {
        val databaseQueryHelper = storageManager.getDatabaseQueryHelper()

        val cipherParams = ContentValues()
        cipherParams.put("key_name", keyName)
        cipherParams.put("key_value", key)
        cipherParams.put("iv_value", iv)
        try {
            // CONFLICT_REPLACE overwrites an existing row with the same key name rather than
            // adding a second one.
            databaseQueryHelper.insertWithOnConflict(DBContext.DBContextType.EVENT, getTableName(), "key_name", cipherParams, SQLiteDatabase.CONFLICT_REPLACE)
        } catch (e: SQLiteException) {
            // Save failures are logged and thrown, so no cipher encrypts with parameters that were
            // never stored.
            CCLogger.error(getTableName(), "Unable to save to database" + e.message)
            throw e
        } catch (e: DatabaseException) {
            CCLogger.error(getTableName(), "Unable to save to database" + e.message)
            throw e
        }

    }

    /**
     * Retrieve encrypted or decrypted cipher.
     * @param opmode Encrypt or Decrypt.
     * @param keyName The Key DB name.
     * @return Cipher.
     */
    @Throws(NoSuchPaddingException::class, NoSuchAlgorithmException::class, InvalidKeyException::class,
        UnsupportedEncodingException::class, InvalidAlgorithmParameterException::class)
    protected fun getCipher(opmode: Int, keyName: String): Cipher? {
        // Any mode other than ENCRYPT_MODE is treated as decryption.
        return if (opmode == Cipher.ENCRYPT_MODE) getEncryptCipher(keyName) else getDecryptCipher(keyName)
    }
}
