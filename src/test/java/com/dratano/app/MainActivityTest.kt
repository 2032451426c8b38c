/*
 * Robolectric tests of how MainActivity turns ACTION_VIEW intents into cached file copies and
 * hands their paths to Dart over the files channel. SharingProvider plays another app's content
 * provider, and registerProvider registers it under its authority before each test. The first test
 * follows a launch: the path is held until Dart calls "ready", then arrives as an "open" call, and
 * a later intent is sent at once. The second test checks which intents are ignored and how the
 * copy's file name is derived.
 */
package com.dratano.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import unnamed.BackGestureCodec
import unnamed.FakeDart

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** The other app's content provider: a display name (none when null) and the bytes. */
    class SharingProvider : ContentProvider() {
        override fun onCreate() = true

        /**
         * The cursor always has the display-name column, but it has no row when displayName is
         * null, so the activity must fall back to the URI for a name.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { if (displayName != null) addRow(arrayOf(displayName)) }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // Each open writes the current bytes to a new temporary file, so reassigning bytes
            // changes what the next read returns.
            val file = File.createTempFile("shared", null)
            file.writeBytes(bytes)
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            /**
             * Companion fields are static, so a value set in one test stays for the next unless it
             * is reassigned.
             */
            var displayName: String? = null
            var bytes = ByteArray(0)
        }
    }

    private val codec = BackGestureCodec.INSTANCE

    @Before
    fun registerProvider() {
        Robolectric.setupContentProvider(SharingProvider::class.java, "other.app.files")
    }

    private fun view(uri: Uri) = Intent(Intent.ACTION_VIEW, uri)

    @Test
    fun viewedFilesReachDartAsCachedCopies() {
        val source = File.createTempFile("plan", ".dratano").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val launch = view(Uri.fromFile(source))
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val dart = FakeDart(activity.binding.flutterJni)
        // Setup alone holds exactly one path and clears the launch intent's data, and nothing has
        // been sent yet because Dart is not ready.
        assertEquals(1, activity.pendingPaths.size)
        assertNull(launch.data)
        assertTrue(dart.callsOn("dratano/files", codec).isEmpty())

        // "ready" releases the held path as one "open" call whose argument is a list of one path:
        // a copy under the cache directory that keeps the source's name and bytes.
        dart.result("dratano/files", codec, "ready")
        val sent = dart.callsOn("dratano/files", codec).single()
        assertEquals("open", sent.first)
        val cached = File((sent.second as List<*>).single() as String)
        assertEquals(File(activity.cacheDir, "dratano-open/" + source.name), cached)
        assertArrayEquals(byteArrayOf(1, 2, 3), cached.readBytes())
        assertTrue(activity.pendingPaths.isEmpty())

        SharingProvider.displayName = "Devis.dratano"
        SharingProvider.bytes = byteArrayOf(9, 8)
        // Dart is already ready, so this intent is sent straight away as the second call, and its
        // copy takes the provider's display name.
        activity.onNewIntent(view(Uri.parse("content://other.app.files/doc/42")))
        val next = dart.callsOn("dratano/files", codec)[1]
        val copy = File((next.second as List<*>).single() as String)
        assertEquals("Devis.dratano", copy.name)
        assertArrayEquals(byteArrayOf(9, 8), copy.readBytes())
        // A method the channel doesn't handle gets a null raw reply, the notImplemented case.
        assertTrue(dart.call("dratano/files", codec, "close") == null)
    }

    @Test
    fun rejectedIntentsAndNameRules() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val held = activity.pendingPaths
        // A null intent, a non-VIEW action, VIEW with no data and an https URI must all be
        // ignored, leaving nothing held.
        activity.handleIntent(null)
        activity.handleIntent(Intent(Intent.ACTION_SEND, Uri.parse("content://other.app.files/x")))
        activity.handleIntent(Intent(Intent.ACTION_VIEW))
        activity.handleIntent(view(Uri.parse("https://example.org/plan.dratano")))
        assertTrue(held.isEmpty())

        // This reads the newest held path, so each handled intent must add exactly one entry.
        fun nameOf(displayName: String?, uri: String): String {
            SharingProvider.displayName = displayName
            activity.handleIntent(view(Uri.parse(uri)))
            return File(held.last() as String).name
        }
        // Only the part after the last slash is kept, with ':' and '*' turned into '_', and an
        // existing extension is kept regardless of case. "plan" gains the extension. With no
        // display name, the decoded last path segment "Ma liste" is used, and with no segment at
        // all the name falls back to "projet".
        assertEquals("Pl_an_x.DRATANO", nameOf("a/b/Pl:an*x.DRATANO", "content://other.app.files/doc"))
        assertEquals("plan.dratano", nameOf("plan", "content://other.app.files/doc"))
        assertEquals("Ma liste.dratano", nameOf(null, "content://other.app.files/Ma%20liste"))
        assertEquals("projet.dratano", nameOf(null, "content://other.app.files"))
    }
}
