/*
 * Serves one stored attachment to a Media3 player as a byte range. open gets a blob from the file
 * store, checks the requested start against its size and works out how many bytes the range may
 * yield. read then pulls bytes at the tracked position until that count is spent, so open must
 * come before read. close releases the blob, and Factory builds a fresh source bound to the same
 * attachment for each request.
 */
package com.briverix.vault.core.media

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import com.briverix.vault.core.io.VaultBlobSource
import com.briverix.vault.core.io.VaultFileStore
import com.briverix.vault.data.db.entity.VaultAttachmentEntity
import java.io.IOException
import kotlin.math.min

/**
 * [DataSource] для Media3, читающий одно вложение через [VaultFileStore.open]
 * с произвольным доступом по смещению.
 */
class VaultDataSource(
    private val fileStore: VaultFileStore,
    private val attachment: VaultAttachmentEntity,
) : BaseDataSource(false) {

    private var uri: Uri? = null
    private var blob: VaultBlobSource? = null
    private var position: Long = 0
    private var remaining: Long = 0

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        uri = dataSpec.uri
        val source = fileStore.open(attachment)
        blob = source
        // A start past the end closes the blob at once and fails, while a start exactly at the end
        // is allowed and opens an empty range.
        if (dataSpec.position > source.size) {
            source.close()
            blob = null
            throw IOException("Позиция за пределами файла")
        }
        position = dataSpec.position
        // Example: with size 1000 and position 200, an unset length gives 800, length 500 gives
        // 500, and length 5000 is capped to 800.
        remaining = if (dataSpec.length == C.LENGTH_UNSET.toLong()) {
            source.size - dataSpec.position
        } else {
            min(dataSpec.length, source.size - dataSpec.position)
        }
        transferStarted(dataSpec)
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        val source = blob ?: throw IOException("Источник закрыт")
        val toRead = min(length.toLong(), remaining).toInt()
        val read = source.read(position, buffer, offset, toRead)
        // A zero or negative read from the blob ends the stream, even if remaining is still above
        // zero.
        if (read <= 0) return C.RESULT_END_OF_INPUT
        position += read
        remaining -= read
        bytesTransferred(read)
        return read
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        uri = null
        val source = blob
        blob = null
        remaining = 0
        // transferEnded is reported only when open got as far as holding a blob, which pairs it
        // with the transferStarted call.
        if (source != null) {
            source.close()
            transferEnded()
        }
    }

    companion object {
        /** Собирает `vault://attachment/<id>` для вложения. */
        fun uriFor(attachment: VaultAttachmentEntity): Uri =
            Uri.parse("vault://attachment/${attachment.id}")
    }

    /** Фабрика [VaultDataSource] для одного вложения; [listener] подключается к каждому созданному источнику. */
    class Factory(
        private val fileStore: VaultFileStore,
        private val attachment: VaultAttachmentEntity,
        private val listener: TransferListener? = null,
    ) : DataSource.Factory {
        override fun createDataSource(): DataSource =
            VaultDataSource(fileStore, attachment).also { source ->
                listener?.let(source::addTransferListener)
            }
    }
}
