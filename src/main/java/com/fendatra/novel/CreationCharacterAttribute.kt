/*
 * A named character attribute whose value starts empty, with a random id.
 */
package com.fendatra.novel

import java.util.UUID

data class CreationCharacterAttribute(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val value: String = "",
)
