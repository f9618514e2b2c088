/*
 * Declares three fixed tab values: workbench, library and profile.
 */
package com.fendatra.novel

enum class MainTab { WORKBENCH, LIBRARY, PROFILE }
