package app.db;

import android.content.Context;

import java.util.List;

/**
 * Skin and layout data access; the method names do not always match the return types.
 */
public interface ShelfDataStore {

    void getAllSkin(List list);

    void getAllSkinSettingV2(String str, List list);

    void getAllSkinSetting(String str, List list);

    boolean getIsSkinMatch(String str);

    List getSkinManifest(String str, String str2);

    int getSkinDescriptionJson(String str);

    boolean getSkinDescription(String str);

    List getDatas(String str);

    List getDataList(String str);

    void deleteAll(String[] strs);

    void delete(String str);

    void setLayout(String str, String str2, String str3);

    /**
     * This delete overload returns boolean, while the one-argument form returns nothing.
     */
    boolean delete(String str, String str2);

    boolean exists(String str, String str2);

    boolean getOpacitySkins(String str, String str2, int i, int i2, Context context);

    void updateOrder(String str, String str2, double d);

}
