package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

/**
 * Version information that the application may hold for the viewer; its settings API takes back the
 * viewer's default settings when the settings screen resets them.
 */
public class AppVersionInfo {

    public interface SettingsApi {
        void applyDefaults(boolean customized);
    }

    private final SettingsApi settingsApi;

    public AppVersionInfo(SettingsApi settingsApi) {
        this.settingsApi = settingsApi;
    }

    public SettingsApi getSettingsApi() {
        return settingsApi;
    }
}
