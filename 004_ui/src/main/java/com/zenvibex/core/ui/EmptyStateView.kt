/*
 * Renders a centred placeholder for empty screens. EmptyStateView asks getEmptyStateContent for an
 * icon, title and description keyed by EmptyStateType, then stacks them in a column with fixed
 * spacing. Callers may override the title and description text and append their own composable
 * action below. The icon always comes from the type, so a custom title never changes the icon.
 */
package com.zenvibex.core.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * 空状态视图
 */
@Composable
fun EmptyStateView(
    type: EmptyStateType = EmptyStateType.GENERIC,
    customTitle: String? = null,
    customDescription: String? = null,
    action: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // The Triple is destructured in the order icon, title, description, and the defaults are
    // fetched even when both custom strings are given.
    val (icon, title, description) = getEmptyStateContent(type)

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon is decorative: a null contentDescription gives accessibility services nothing
        // to read for it, and the faded tint keeps it behind the text.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(80.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
        )

        Spacer(modifier = Modifier.height(20.dp))

        // Only null falls back to the type's title, so an empty customTitle is shown as empty
        // text.
        Text(
            text = customTitle ?: title,
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(8.dp))

        // With GENERIC and no customDescription this Text gets an empty string, yet it and the 8dp
        // spacer above still take part in the layout.
        Text(
            text = customDescription ?: description,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
            textAlign = TextAlign.Center
        )

        // The 24dp gap is added only with an action, so screens without one end at the
        // description.
        if (action != null) {
            Spacer(modifier = Modifier.height(24.dp))
            action()
        }
    }
}

/**
 * The when is exhaustive over EmptyStateType, so adding an enum value fails to compile until a
 * Triple is added here.
 */
private fun getEmptyStateContent(type: EmptyStateType): Triple<ImageVector, String, String> {
    return when (type) {
        EmptyStateType.NO_SONGS -> Triple(
            Icons.Default.MusicNote,
            "还没有歌曲",
            "点击右上角刷新按钮扫描本地音乐"
        )
        EmptyStateType.NO_SEARCH_RESULTS -> Triple(
            Icons.Default.SearchOff,
            "未找到匹配结果",
            "试试其他关键词"
        )
        EmptyStateType.NO_CUTS -> Triple(
            Icons.Default.ContentCut,
            "还没有切割记录",
            "导入音频文件开始切割"
        )
        EmptyStateType.NO_SCENES -> Triple(
            Icons.Default.Dashboard,
            "还没有场景",
            "创建自定义场景或使用预设场景"
        )
        EmptyStateType.NO_PLAYLIST -> Triple(
            Icons.Default.Audiotrack,
            "播放列表为空",
            "添加歌曲到播放列表"
        )
        EmptyStateType.GENERIC -> Triple(
            Icons.Default.Settings,
            "暂无内容",
            ""
        )
    }
}
