package com.fendatra.novel

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Both fields default to null, so TextRequestResult() carries neither text nor error.
     */
    private data class TextRequestResult(
        val text: String? = null,
        val errorMessage: String? = null
    )

}
