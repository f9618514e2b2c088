/*
 * Status shows the chapter and its position: start 4 and chapter 6 give 3/total.
 */
package com.fendatra.novel

internal suspend fun AppViewModel.showExpandContinueProgress(chapterNo: Int, normalizedStart: Int, total: Int) {
    expandContinueStatus = "正在生成第 $chapterNo 章摘要、细纲与钩子（${chapterNo - normalizedStart + 1}/$total）"
}
