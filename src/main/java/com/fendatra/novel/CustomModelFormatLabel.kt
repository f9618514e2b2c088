/*
 * Maps "anthropic" to its label; every other value, empty included, gets the OpenAI label.
 */
package com.fendatra.novel

internal object CustomModelFormatLabel : (String) -> String {
    override fun invoke(value: String): String = if (value == "anthropic") "Anthropic Messages" else "OpenAI Chat Completions"
}
