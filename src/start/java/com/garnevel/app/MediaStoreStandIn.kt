/*
 * Stand-in for the device's media provider (authority "media"), which Robolectric does not have:
 * keeps each inserted row and its file in a folder, so saved downloads can be written, opened,
 * updated and deleted by their content:// uri.
 */
package com.garnevel.app

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

class MediaStoreStandIn : ContentProvider() {
    private val rows = mutableMapOf<Long, ContentValues>()
    private var nextId = 1L
    /**
     * Lazy because the provider's context exists only once it is attached; reading dir before that
     * throws on context!!.
     */
    private val dir by lazy { File(context!!.cacheDir, "media-store").apply { mkdirs() } }

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Ids only grow, so a deleted id is never handed out again: the first insert gets 1, the
        // second 2.
        val id = nextId++
        rows[id] = ContentValues(values ?: ContentValues())
        // The empty file lets openFile succeed right after insert, before any bytes are written.
        File(dir, "$id").createNewFile()
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        // putAll merges, so keys the update leaves out keep their earlier values.
        values?.let { row.putAll(it) }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val id = ContentUris.parseId(uri)
        // The file is removed even when no row exists, but the returned count reports only whether
        // a row was removed.
        File(dir, "$id").delete()
        return if (rows.remove(id) != null) 1 else 0
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = ContentUris.parseId(uri)
        // Only ids still in rows can be opened; an unknown or deleted id throws
        // FileNotFoundException.
        if (id !in rows) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(dir, "$id"), ParcelFileDescriptor.parseMode(mode))
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val row = rows[ContentUris.parseId(uri)]
        // With no projection the row's own keys become the columns; an unknown id then gives a
        // cursor with no columns and no rows.
        val columns = projection ?: row?.keySet()?.toTypedArray() ?: emptyArray()
        return MatrixCursor(columns).apply { row?.let { r -> addRow(columns.map { r.get(it) }) } }
    }

    /**
     * Null when the row is unknown or was stored without a mime_type.
     */
    override fun getType(uri: Uri): String? = rows[ContentUris.parseId(uri)]?.getAsString("mime_type")

    /** The saved bytes behind [uri]. */
    fun bytes(uri: Uri): ByteArray = File(dir, "${ContentUris.parseId(uri)}").readBytes()
}
