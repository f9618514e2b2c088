/*
 * A character grouping whose id is a random UUID unless one is given.
 */
package com.fendatra.novel

import java.util.UUID

data class CreationCharacterCategory(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
)
