/*
 * Maps each app theme choice one-to-one onto the pigeon ThemeMode.
 */
package jp.galnorex.externalcomponents

import jp.galnorex.externalcomponents.pigeon.ThemeMode

/// 外部コンポーネントに渡すテーマモード
enum class ExternalComponentThemeMode {
    LIGHT,
    DARK,
    SYSTEM;

    /**
     * A new constant stops compiling until it is mapped here.
     */
    fun toModuleThemeMode(): ThemeMode = when (this) {
        LIGHT -> ThemeMode.LIGHT
        DARK -> ThemeMode.DARK
        SYSTEM -> ThemeMode.SYSTEM
    }
}
