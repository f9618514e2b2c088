/*
 * Inserts paragraph breaks into streamed text as it arrives: append joins "\r\n" pairs, even
 * across chunks, and passes each character to feed, which keeps the raw text plus a copy with
 * blank lines after long sentences. Call render between chunks and renderFinal last, which flushes
 * a held '\r'.
 */
package com.fendatra.novel

internal class StreamingParagraphFormatter {
    /**
     * Every character after the leading whitespace, used for blank-line detection and as the
     * passthrough output.
     */
    private val raw = StringBuilder()
    private val formatted = StringBuilder()
    private var started = false
    private var blankLineSeen = false
    private var passthrough = false
    /**
     * Non-whitespace characters since the last inserted break; a break becomes due once this
     * reaches 34.
     */
    private var paragraphLength = 0
    /**
     * Set after a qualifying sentence end; the "\n\n" is written before the next character, and
     * dropped if that character is itself a newline.
     */
    private var pendingBreak = false
    private var previousChar: Char? = null
    private var pendingCarriageReturn = false

    fun append(chunk: String) {
        var index = 0
        // A '\r' at the end of the previous chunk may be the first half of a "\r\n" pair.
        if (pendingCarriageReturn) {
            pendingCarriageReturn = false
            if (chunk.startsWith("\n")) {
                feed('\n')
                index = 1
            } else {
                feed('\r')
            }
        }

        while (index < chunk.length) {
            val char = chunk[index]
            if (char == '\r') {
                // Hold it until the next chunk or renderFinal shows whether a '\n' follows.
                if (index == chunk.length - 1) {
                    pendingCarriageReturn = true
                } else if (chunk[index + 1] == '\n') {
                    feed('\n')
                    index += 2
                    continue
                } else {
                    feed(char)
                }
            } else {
                feed(char)
            }
            index++
        }
    }

    fun render(): String {
        return if (passthrough) raw.toString().trim() else formatted.toString()
    }

    fun renderFinal(): String {
        if (pendingCarriageReturn) {
            pendingCarriageReturn = false
            feed('\r')
        }
        return render().trim()
    }

    private fun feed(char: Char) {
        if (!started) {
            if (char.isWhitespace()) return
            started = true
        }

        raw.append(char)

        if (passthrough) return

        // Once the text already contains a blank line, it is treated as pre-formatted and passed through.
        val wasBlankLineReady = blankLineSeen
        if (raw.length >= 2 && raw[raw.length - 2] == '\n' && char == '\n') {
            blankLineSeen = true
        }

        // The switch happens at the first non-whitespace character after the blank line, so the
        // formatted copy is discarded and render falls back to the raw text.
        if (wasBlankLineReady && !char.isWhitespace()) {
            passthrough = true
            formatted.clear()
            return
        }

        if (pendingBreak) {
            pendingBreak = false
            if (char != '\n') {
                formatted.append("\n\n")
                paragraphLength = 0
            }
        }

        formatted.append(char)
        if (!char.isWhitespace()) {
            paragraphLength += 1
        }

        // With 33 counted characters, a '。' brings the count to 34 and schedules a break before
        // the next character.
        val strongEnding = char == '。' || char == '！' || char == '？' || char == '…'
        val quotedEnding = char == '”' && (
            previousChar == '。' ||
                previousChar == '！' ||
                previousChar == '？' ||
                previousChar == '…'
            )

        // Break the paragraph after a sentence ending once it is long enough.
        if ((strongEnding || quotedEnding) && paragraphLength >= 34) {
            pendingBreak = true
        }

        previousChar = char
    }
}
