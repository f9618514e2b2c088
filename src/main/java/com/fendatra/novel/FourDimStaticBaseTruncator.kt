/*
 * Cuts text to its first partBudget characters; zero gives empty text and a negative budget
 * throws.
 */
package com.fendatra.novel

internal class FourDimStaticBaseTruncator(
    private val partBudget: Int,
) : (String) -> CharSequence {
    override fun invoke(text: String): CharSequence = text.take(partBudget)
}
