/*
 * Names the two display themes, light and dark, as enum constants.
 */
package com.fendatra.novel

enum class ThemeMode { LIGHT, DARK }
