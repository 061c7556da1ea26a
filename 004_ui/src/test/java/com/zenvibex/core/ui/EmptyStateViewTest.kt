/*
 * Renders EmptyStateView in a Compose test host and finds its texts by exact string. The default
 * title and description come from the EmptyStateType, while a custom title, a custom description
 * and an action slot replace or add to them.
 */
package com.zenvibex.core.ui

import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class EmptyStateViewTest {

    @Test
    fun `shows the default title and description of its type`() = runComposeUiTest {
        setContent { EmptyStateView(type = EmptyStateType.NO_SONGS) }
        onNodeWithText("还没有歌曲").assertExists()
        onNodeWithText("点击右上角刷新按钮扫描本地音乐").assertExists()
    }

    @Test
    fun `custom texts replace the defaults and the action is shown`() = runComposeUiTest {
        setContent {
            EmptyStateView(
                type = EmptyStateType.NO_SEARCH_RESULTS,
                customTitle = "没有匹配",
                customDescription = "换个词",
                action = { Text("重新搜索") }
            )
        }
        onNodeWithText("没有匹配").assertExists()
        onNodeWithText("换个词").assertExists()
        onNodeWithText("重新搜索").assertExists()
        // The NO_SEARCH_RESULTS defaults must be absent, so the custom texts replace them rather
        // than appearing beside them.
        onNodeWithText("未找到匹配结果").assertDoesNotExist()
        onNodeWithText("试试其他关键词").assertDoesNotExist()
    }
}
