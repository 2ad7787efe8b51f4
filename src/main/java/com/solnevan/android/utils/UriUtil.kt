package com.solnevan.android.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/** What a picked document's content uri tells: its name, its size and its bytes. */
class UriUtil {
    companion object {
        fun fileName(context: Context, uri: Uri): String = column(context, uri, OpenableColumns.DISPLAY_NAME)
            ?: uri.lastPathSegment ?: ""

        /** The size in bytes, as text (callers parse it with Long.valueOf). */
        fun fileSize(context: Context, uri: Uri): String = column(context, uri, OpenableColumns.SIZE)
            ?: fileBtyes(context, uri).size.toString()

        fun fileBtyes(context: Context, uri: Uri): ByteArray =
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)

        private fun column(context: Context, uri: Uri, name: String): String? =
            context.contentResolver.query(uri, arrayOf(name), null, null, null)?.use {
                val index = it.getColumnIndex(name)
                if (it.moveToFirst() && index >= 0 && !it.isNull(index)) it.getString(index) else null
            }
    }
}
