/*
 * Keeps an encrypted snapshot of reminder state and a separate plain-text lease number in
 * no-backup storage, both replaced through AtomicFile. The lease only grows: nextLease stores a
 * value above every earlier one, and read compares it with the snapshot's own lease to drop
 * superseded state. A snapshot that cannot be decoded or decrypted is replaced by a fresh state
 * that cancels the notifier's active ids.
 */
package app.reminder

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class EncryptedReminderStore(
    context: Context,
    private val keyProvider: (() -> SecretKey)? = null
) : ReminderStore {
    private val reminderFile = AtomicFile(File(context.noBackupFilesDir, FILE_NAME))
    private val leaseFile = AtomicFile(File(context.noBackupFilesDir, LEASE_FILE_NAME))
    private val notifier = AndroidReminderNotifier(context)

    override fun nextLease(minimumExclusive: Long): Long {
        // The clock is scaled to microseconds and the result is one above the largest candidate,
        // so if the stored lease already equals the scaled clock, the next call returns it plus
        // one.
        val lease = (maxOf(readLease(), maxOf(minimumExclusive, System.currentTimeMillis() * 1000L)) + 1L)
        val stream = leaseFile.startWrite()
        try {
            stream.write(lease.toString().toByteArray(Charsets.UTF_8))
            leaseFile.finishWrite(stream)
            return lease
        } catch (error: Exception) {
            leaseFile.failWrite(stream)
            throw error
        }
    }

    override fun write(state: PrivateReminderState) {
        val cipher = Cipher.getInstance(TRANSFORM)
        // No IV is passed, so the cipher picks one and it is saved after the version byte.
        cipher.init(Cipher.ENCRYPT_MODE, loadOrCreateKey())
        // The layout is a version byte, then the IV that read takes from bytes 1 to 12, then the
        // ciphertext with its tag.
        val payload = byteArrayOf(VERSION.toByte()) + cipher.iv +
            cipher.doFinal(state.toJson().toString().toByteArray(Charsets.UTF_8))
        val stream = reminderFile.startWrite()
        try {
            stream.write(payload)
            reminderFile.finishWrite(stream)
        } catch (error: Exception) {
            reminderFile.failWrite(stream)
            throw error
        }
    }

    private fun readLease(): Long {
        // AtomicFile may leave only the .bak copy after an interrupted write, and openRead
        // restores from it, so both must be missing to mean no lease.
        if (!leaseFile.baseFile.exists() && !File(leaseFile.baseFile.path + ".bak").exists()) return 0L
        return try {
            leaseFile.openRead().bufferedReader(Charsets.UTF_8).use { it.readText().trim().toLong() }
        } catch (_: NumberFormatException) { 0L }
    }

    override fun read(): PrivateReminderState {
        val currentLease = readLease()
        if (!reminderFile.baseFile.exists() && !File(reminderFile.baseFile.path + ".bak").exists()) {
            return PrivateReminderState(lease = currentLease)
        }
        return try {
            val data = reminderFile.openRead().use { it.readBytes() }
            // Any failure from here on, other than an IOException, falls into the reset path
            // below.
            require(data.size > 13 && data[0].toInt() == VERSION) { "invalid_reminder_snapshot" }
            val cipher = Cipher.getInstance(TRANSFORM)
            cipher.init(
                Cipher.DECRYPT_MODE,
                loadOrCreateKey(),
                GCMParameterSpec(128, data.copyOfRange(1, 13))
            )
            val state = PrivateReminderState.fromJson(
                JSONObject(String(cipher.doFinal(data.copyOfRange(13, data.size)), Charsets.UTF_8))
            )
            // A newer stored lease means a later nextLease superseded this snapshot, so its items
            // move to cancellations and the owner, facts and revision are cleared.
            if (currentLease > state.lease) {
                state.copy(
                    owner = null,
                    lease = currentLease,
                    revision = -1,
                    items = emptyList(),
                    facts = emptyMap(),
                    cancellations = state.cancellations + state.items.map { it.id }
                )
            } else {
                state
            }
        } catch (error: IOException) {
            throw error
        } catch (_: Exception) {
            val ids = notifier.getActiveIds()
            val state = PrivateReminderState(
                lease = nextLease(0),
                nextId = (ids.maxOrNull() ?: 0) + 1,
                cancellations = ids
            )
            try {
                write(state)
            } catch (error: GeneralSecurityException) {
                // Deleting the unusable keystore entry lets the retried write generate a fresh
                // key.
                if (keyProvider != null) throw error
                KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(KEY)
                write(state)
            }
            // Cancelling runs only after the new state is saved, so a crash here still leaves the
            // ids recorded in cancellations.
            ids.forEach {
                try {
                    notifier.cancelNotification(it)
                } catch (_: Exception) { /* a failed cancel must not stop the reset */ }
            }
            return state
        }
    }

    private fun loadOrCreateKey(): SecretKey {
        keyProvider?.let { return it() }
        val keystore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keystore.getKey(KEY, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    private companion object {
        const val FILE_NAME = "private-reminders.enc"
        const val LEASE_FILE_NAME = "private-reminders.lease"
        const val VERSION = 1
        const val KEY = "galbelia.private.reminders.v1"
        const val TRANSFORM = "AES/GCM/NoPadding"
    }
}
