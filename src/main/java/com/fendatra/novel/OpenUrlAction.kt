package com.fendatra.novel

import android.content.Context

internal class OpenUrlAction(private val context: Context) : (String) -> Unit {
    override fun invoke(url: String) {
        // The URL is passed through unchanged, using the construction-time context.
        openExternalUrl(context, url)
    }
}
