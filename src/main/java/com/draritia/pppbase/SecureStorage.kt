/*
 * Stores string key-value pairs in an encrypted preferences file and passes a string to and from
 * Google Play Services Block Store. putValue, getValue and remove each reopen the file through
 * openEncryptedPrefs. That method builds an AES-256-GCM master key and, if opening throws, deletes
 * the file and tries once more, so unreadable stored values are dropped rather than blocking every
 * access. migratePreferences copies the entries of another encrypted file into this one. The Block
 * Store methods return Tasks that the caller must wait on.
 */
package com.draritia.pppbase

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.google.android.gms.auth.blockstore.Blockstore
import com.google.android.gms.auth.blockstore.StoreBytesData
import com.google.android.gms.tasks.Task

// Manage encrypted storage and reads
abstract class SecureStorage {
    companion object StorageHelper {
        /**
         * isRetry is true on the retry after the file was deleted. The success message appears
         * only then.
         */
        private fun openEncryptedPrefs(isRetry: Boolean): android.content.SharedPreferences? {
            try {
                val masterKey = MasterKey.Builder(Util.getAppContext())
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()

                // This file name must match the one deleted in the catch below, or the retry would
                // reopen the same failing file.
                val result = EncryptedSharedPreferences.create(
                    Util.getAppContext(),
                    "encrypted_shared_preferences",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )

                if (isRetry) {
                    Util.showMessage(
                        R.string.open_preferences_succeed,
                        R.string.open_preferences_ignore,
                        null,
                        false,
                        false,
                        false,
                        false
                    )
                }

                return result
            } catch (exception: Exception) {
                // The recursion is at most one level deep: the retry passes true, so a second
                // failure logs the error and returns null.
                if (!isRetry) {
                    // The stored file could not be opened: delete it and retry once
                    Util.getAppContext().deleteSharedPreferences("encrypted_shared_preferences")
                    return openEncryptedPrefs(true)
                } else {
                    Util.logError(Util.getFormattedText(R.string.open_preferences_fail, exception.localizedMessage))
                    return null
                }
            }
        }

        fun migratePreferences(oldFileName: String): Boolean {
            try {
                val masterKey = MasterKey.Builder(Util.getAppContext())
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()

                // The old file is opened with the same master key and schemes as the current one,
                // so only files written that way can be read.
                val oldStore = EncryptedSharedPreferences.create(
                    Util.getAppContext(),
                    oldFileName,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )

                // The old file's entries are read, and the old file itself is left in place.
                val oldKeyValues = oldStore.all

                for ((oldKey, oldValue) in oldKeyValues) {
                    // A key or value that is not a String throws ClassCastException, and the catch
                    // turns that into false; entries copied before it stay in the new file.
                    oldKey as String
                    oldValue as String
                    // Each call reopens the target file, and its Boolean result is not checked, so
                    // only exceptions make the migration return false.
                    putValue(oldKey, oldValue)
                }

                return true
            } catch (exception: Exception) {
                return false
            }
        }

        /**
         * Returns false only when the file cannot be opened; apply writes in the background, so
         * true does not guarantee the value is already on disk.
         */
        fun putValue(key: String, value: String): Boolean {
            val preferences = openEncryptedPrefs(isRetry=false)

            if (preferences == null) {
                return false
            } else {
                preferences.edit().putString(key, value).apply()
                return true
            }
        }

        /**
         * Null covers both a missing key and a file that could not be opened, and the caller
         * cannot tell them apart.
         */
        fun getValue(key: String): String? {
            val preferences = openEncryptedPrefs(isRetry=false)

            if (preferences == null) {
                return null
            } else {
                return preferences.getString(key, null)
            }
        }

        /**
         * Removing a key that is not present still returns true when the file opens.
         */
        fun remove(key: String): Boolean {
            val preferences = openEncryptedPrefs(isRetry=false)

            if (preferences == null) {
                return false
            } else {
                preferences.edit().remove(key).apply()
                return true
            }
        }

        // Work with protected storage across devices through Google Play Services on Android

        fun storeBytes(data: String): Task<Int> {
            val backupClient = Blockstore.getClient(Util.getAppContext())
            // Stored as UTF-8 bytes, so callers of retrieveBytes must decode with the same
            // charset.
            val bytes = data.toByteArray(charset=Charsets.UTF_8)

            val builder = StoreBytesData.Builder().setBytes(bytes)

            // Asks Block Store to include these bytes in cloud backup as well as local storage.
            builder.setShouldBackupToCloud(true)

            return backupClient.storeBytes(builder.build())
        }

        fun retrieveBytes(): Task<ByteArray> {
            val backupClient = Blockstore.getClient(Util.getAppContext())
            // No decoding happens here; the Task completes with the raw stored bytes.
            return backupClient.retrieveBytes()
        }
    }
}
