/*
 * Exposes FileProvider.getUriForFile as an instance method that returns a content Uri for a file
 * under the given authority.
 */
package com.quabero.androidclient.data

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

class VOFileProvider : FileProvider() {
    fun toContentUri(context: Context, authority: String, file: File): Uri = getUriForFile(context, authority, file)
}
