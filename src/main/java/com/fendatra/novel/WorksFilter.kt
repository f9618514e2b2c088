/*
 * Declares four constants whose ordinals follow declaration order, starting with ALL at zero.
 */
package com.fendatra.novel

enum class WorksFilter { ALL, SERIALIZING, COMPLETED, DRAFT }
