/*
 * Only overlayCount is Compose state, so changing it triggers recomposition, while replacing
 * action does not.
 */
package com.fendatra.novel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** 系统返回前可执行的拦截动作，以及当前打开的弹层数量。 */
class BackPreparation {
    var action: (() -> Boolean)? = null
    var overlayCount by mutableIntStateOf(0)
}
