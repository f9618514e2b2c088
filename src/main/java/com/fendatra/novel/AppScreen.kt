/*
 * Enumerates eleven screen identifiers as plain constants that carry no data.
 */
package com.fendatra.novel

enum class AppScreen { MAIN, NOVEL_DETAIL, CHAPTER_LIST, EDITOR, READER, ABOUT_US, PRIVACY_POLICY, DISCLAIMER, SERVICE_AGREEMENT, AI_WRITING, CREATE_WORK }
