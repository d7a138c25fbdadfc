/*
 * Initializes the notification manager when the app process starts, because Android creates
 * declared content providers and calls their onCreate before the application's own onCreate. Only
 * onCreate does work, passing the provider's context to HWNotificationManager.initialize.
 */
package nl.daldevio.android.notification.library.main

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.util.Log

/**
 * Create a ContentProvider without functionality that automatically gets loaded on library import.
 * This way the library automatically gets initialized.
 */
class InitProvider : ContentProvider() {

    /**
     * Tags logs with ContentProvider's simple name, not this class's.
     */
    private val TAG = ContentProvider::class.simpleName

    override fun onCreate(): Boolean {
        Log.d(TAG, "Initializing notification library")

        val context = this.context!!

        HWNotificationManager.initialize(context)

        // Returning true reports the provider as successfully loaded.
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        TODO("not implemented")
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        TODO("not implemented")
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        TODO("not implemented")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        TODO("not implemented")
    }


    override fun getType(uri: Uri): String? {
        TODO("not implemented")
    }

}
