/*
 * Four creative tool kinds, each carrying a display title and subtitle.
 */
package com.fendatra.novel

enum class CreativeToolType(val title: String, val subtitle: String) {
    NAMING("取名神器", "书名 / 人名 / 地名"),
    SCENE("场景描写", "环境 / 氛围 / 镜头感"),
    CHARACTER("角色设定", "身份 / 性格 / 关系"),
    PLOT("剧情灵感", "桥段 / 反转 / 卡点"),
}
