/*
 * Option-label function that returns each option string unchanged, so it is shown as is.
 */
package com.fendatra.novel

internal val SelectionDropdownIdentity: (String) -> String = { it }
