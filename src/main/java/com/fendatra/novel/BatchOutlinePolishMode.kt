/*
 * Six batch outline modes, each with a label: fill only empty detail outlines or hooks, or
 * regenerate them.
 */
package com.fendatra.novel

enum class BatchOutlinePolishMode(val label: String) {
    FILL_DETAIL_ONLY("补空白细纲"),
    FILL_HOOK_ONLY("只补空白钩子"),
    FILL_MISSING_BOTH("两者都补"),
    REGENERATE_DETAIL_ONLY("重新生成细纲"),
    REGENERATE_HOOK_ONLY("重新生成钩子"),
    REGENERATE_BOTH("重新生成钩子和细纲")
}
