package net.selnotra.android

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** A content provider for picked files: content://test.files/<name> serves a file of the cache folder. */
class Files : ContentProvider() {
    override fun onCreate() = true
    private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
    /**
     * Only names ending in .png count as images; every other file is reported as a PDF.
     */
    override fun getType(uri: Uri) = if (uri.toString().endsWith(".png")) "image/png" else "application/pdf"
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * Whatever the projection, the cursor has one row holding the display name, the URI's last
     * segment.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    companion object {
        fun put(name: String, bytes: ByteArray): Uri {
            // Registers the provider under its authority on each call, before the file is written.
            Robolectric.setupContentProvider(Files::class.java, "test.files")
            File(RuntimeEnvironment.getApplication().cacheDir, name).writeBytes(bytes)
            return Uri.parse("content://test.files/$name")
        }
    }
}
