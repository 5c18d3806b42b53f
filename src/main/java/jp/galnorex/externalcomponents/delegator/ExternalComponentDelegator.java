package jp.galnorex.externalcomponents.delegator;

import android.os.Bundle;

import jp.galnorex.externalcomponents.ExternalComponentConfig;
import jp.galnorex.externalcomponents.ExternalComponentThemeMode;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * [external_component_delegator] 外部コンポーネント差し込み用アプリ呼び出し窓口のインタフェースを定義
 *
 */
public interface ExternalComponentDelegator {

    /**
     * [get_external_component_config] 外部コンポーネント差し込み用設定値を取得する。
     *
     * @return 外部コンポーネント差し込み用設定値
     */
    ExternalComponentConfig getExternalComponentConfig();

    /**
     * [get_theme_mode] 現在のテーマモードを取得する。
     *
     * @return 現在のテーマモード
     */
    ExternalComponentThemeMode getThemeMode();

    /**
     * [fetchGalnoRexCookie] GalnoRex のCookie情報を取得する
     */
    void fetchGalnoRexCookie(Function1<? super String, Unit> onSuccess, Function1<? super Exception, Unit> onError);

    /**
     * [send_crash_log_by_ext_component] 外部コンポーネントで発生したクラッシュログを送信する。
     *
     * @param throwable 発生したクラッシュログのスタックトレース
     */
    void sendCrashLogByExtComponent(Exception throwable);

    /**
     * [send_event_log_by_ext_component] 外部コンポーネントで発生した任意のイベントログを送信する。
     */
    void sendEventLogByExtComponent(String event, Bundle data);
}
