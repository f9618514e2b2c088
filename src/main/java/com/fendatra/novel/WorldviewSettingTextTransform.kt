/*
 * Returns a material's content with surrounding whitespace trimmed, in the shape of a joinToString
 * transform.
 */
package com.fendatra.novel

internal object WorldviewSettingTextTransform : kotlin.jvm.functions.Function1<OutlineMaterial, CharSequence> {
    override fun invoke(material: OutlineMaterial): CharSequence = material.content.trim()
}
