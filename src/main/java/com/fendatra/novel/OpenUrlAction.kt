/*
 * Opens a URL string in an external app, either directly or through OpenUrlAction, a (String) ->
 * Unit callback bound to a Context.
 */
package com.fendatra.novel

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenUrlAction(private val context: Context) : (String) -> Unit {
    override fun invoke(url: String) {
        openExternalUrl(context, url)
    }
}

/** Opens [url] in whatever app handles ACTION_VIEW for it. */
internal fun openExternalUrl(context: Context, url: String) {
    // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when the context is not an Activity.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
