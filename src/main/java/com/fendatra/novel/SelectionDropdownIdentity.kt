package com.fendatra.novel

/**
 * Default label mapping that shows each option string unchanged.
 */
private val SelectionDropdownIdentity: (String) -> String = { it }
