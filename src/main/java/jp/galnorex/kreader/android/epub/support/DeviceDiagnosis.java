/*
 * Builds a device diagnostic report as one growing text log, plus a map of results keyed by
 * integer resource IDs, and runs a write, read and delete round trip on external storage.
 * collectReport calls the device, storage, running-service and battery sections in that order, and
 * each appends its lines to the shared log field. The storage section also fills the results map,
 * and below API 33 it may cast the context to an Activity to ask for a permission.
 * inspectDiagnostics copies two bundled assets through the app's files directory to the storage
 * path, checks that they read back, and deletes them, with logFailure recording any failure in
 * resultText.
 */
package jp.galnorex.kreader.android.epub.support;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.os.Build;
import android.os.StatFs;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.valvizo.ReflectFile;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import util001.framework.init.AppStrings;

/**
 * 動作検証のためのユーティリティ
 */
public class DeviceDiagnosis {

    /**
     * ログ収集用
     */
    String log;
    /**
     * 取得した診断結果
     */
    HashMap results;
    /**
     * 問題発生時のメッセージ出力用
     */
    String resultText;
    /** コンテキスト */
    Context context;
    /** 例外のスタックトレース */
    String stackTrace;

    /** バッテリー状態 */
    private final SparseArray batteryStatuses = new SparseArray();
    /** バッテリーヘルス */
    private final SparseArray batteryHealths;
    /** 接続状態 */
    private final SparseArray pluggedTypes;

    /**
     * The three SparseArrays turn the integers from the battery broadcast into labels; a key with
     * no entry makes get return null, which string concatenation logs as "null".
     */
    public DeviceDiagnosis(Context context) {
        // バッテリー状態
        batteryStatuses.put(0, "取得失敗");
        // Keys 1 to 5 follow the platform BATTERY_STATUS_* codes, and key 0 matches the default
        // that logBatteryStatus passes to getIntExtra when the extra is absent.
        batteryStatuses.put(1, "不明");
        batteryStatuses.put(2, "充電中");
        batteryStatuses.put(3, "放電中");
        batteryStatuses.put(4, "充電されてない");
        batteryStatuses.put(5, "充電完了");

        // バッテリーヘルス
        batteryHealths = new SparseArray();
        // Keys 1 to 7 follow the platform BATTERY_HEALTH_* codes, and 0 again covers a missing
        // extra.
        batteryHealths.put(0, "取得失敗");
        batteryHealths.put(1, "不明");
        batteryHealths.put(2, "良好");
        batteryHealths.put(3, "温度異常");
        batteryHealths.put(4, "壊れている");
        batteryHealths.put(5, "電圧異常");
        batteryHealths.put(6, "不明");
        batteryHealths.put(7, "低温状態");

        // プラグ挿入
        pluggedTypes = new SparseArray();
        // The plugged extra is a bit value, so only 0 and the three single sources listed here
        // have labels; any other value maps to null.
        pluggedTypes.put(0, "検出なし");
        pluggedTypes.put(BatteryManager.BATTERY_PLUGGED_AC, "ACアダプタ");
        pluggedTypes.put(BatteryManager.BATTERY_PLUGGED_USB, "USB");
        pluggedTypes.put(
                BatteryManager.BATTERY_PLUGGED_WIRELESS, "ワイヤレス充電器");


        // The log starts empty and the results map is created once, so repeated calls on the same
        // instance keep adding to both.
        this.context = context;

        log = "";
        results = new HashMap();
    }

    /**
     * 動作検証ログを収集する
     * 
     * @return 収集したログ
     */
    public String collectReport() {
        // Each step appends its own start and end block; if the storage step returns early after a
        // permission request, the later sections still run.
        logDeviceInfo();
        logSdCardStatus();
        logRunningServices();
        logBatteryStatus();
        return log;
    }

    /**
     * 診断結果を返す
     * @return 診断結果
     */
    public HashMap<Integer, String> getResults() {
        // The caller gets the live map, not a copy, so entries added later by inspectDiagnostics
        // appear in it too.
        return results;
    }

    /**
     * ログに追記する
     * 
     * @param msg 追記する文字列
     */
    private void appendLog(String msg) {
        // Every message gets the shared line terminator, so each appended item becomes its own
        // line in the report.
        log += msg + AppStrings.LINE_END;
    }

    /**
     * 端末情報をログに追記する
     */
    private void logDeviceInfo() {
        // LinkedHashMap keeps insertion order, so the log lists the fields in exactly the order
        // they are put here.
        Map map = new LinkedHashMap();
        map.put("キャリア", Build.BRAND);
        map.put("CPU", Build.CPU_ABI);
        map.put("デバイス名", Build.DEVICE);
        map.put("メーカ", Build.MANUFACTURER);
        map.put("モデル名", Build.MODEL);
        map.put("製品コード", Build.PRODUCT);
        map.put("ビルドタイプ", Build.TYPE);
        map.put("ユーザ情報", Build.USER);
        map.put("OSバージョン", Build.VERSION.RELEASE);
        map.put("SDKバージョン", String.valueOf(Build.VERSION.SDK_INT));

        appendLog("---- DeviceInfoLog start ----");
        // Both casts hold because every value put above is a String; the SDK level is converted
        // with String.valueOf for that reason.
        for (Iterator<Map.Entry> e = map.entrySet().iterator(); e.hasNext(); ) {
            Map.Entry entry = e.next();
            appendLog((String) entry.getKey() + AppStrings.KEY_VALUE_SEPARATOR + (String) entry.getValue());
        }
        appendLog("---- DeviceInfoLog end ----");
    }

    /**
     * SDカードの書き込み設定状態と保存サイズをログに追記する
     */
    private void logSdCardStatus() {
        // SDカード関連情報記録
        boolean readSdPermission = true;
        // Both flags start true, so on API 33 and later, where these checks are skipped, the log
        // and the result report the permission as granted.
        boolean writeSdPermission = true;
        int sdkVer = Build.VERSION.SDK_INT;
        if (sdkVer < Build.VERSION_CODES.TIRAMISU) {
            readSdPermission = hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        appendLog("SDカードの読み込み許可 : "
                + (readSdPermission ? "許可" : "不許可"));
        KReaderLog.warn("READ_EXTERNAL_STORAGE : " + readSdPermission);
        if (sdkVer < Build.VERSION_CODES.TIRAMISU) {
            writeSdPermission
                    = hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // One of two string resources is chosen by the write flag; the same text goes to the
        // warning log, the report and the result entry.
        String writePermissionResult = context.getString(
                writeSdPermission ? 2131756303 : 2131756302);
        KReaderLog.warn("WRITE_EXTERNAL_STORAGE : " + writePermissionResult);
        appendLog("SDカードへの書き込み許可 : " + writePermissionResult);
        // 書き込み許可の結果を保存
        results.put(2131297143, writePermissionResult);

        // 保存先指定状態を記録
        String filePath = context.getApplicationContext()
                .getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString("filePath", "");
        appendLog("---- SDCardStatusLog start ----");
        // The internal path is followed by the EXTERNAL_STORAGE environment value between the
        // detail delimiters; getStoragePath(true) asks for the removable volume.
        String primaryPath = getStoragePath(false)
                + AppStrings.PATH_DETAIL_OPEN + System.getenv("EXTERNAL_STORAGE") + AppStrings.PATH_DETAIL_CLOSE;
        String secondaryPath = getStoragePath(true);
        appendLog("内蔵ストレージパス : " + primaryPath);
        appendLog("SDカードパス : " + secondaryPath);
        // An empty or null removable path skips permission checks and size analysis, records a
        // not-found message, and goes straight to the save-path and mount lines.
        if (EpubTextUtils.isNullOrEmpty(secondaryPath)) {
            appendLog("SDカードとして認識できる領域がありません。");
            results.put(2131297137, context.getString(2131756292));
        } else {
            if (sdkVer < Build.VERSION_CODES.TIRAMISU) {
                // This second check uses ContextCompat directly; when write access is missing the
                // context must be an Activity, because it is cast for the rationale check and the
                // request.
                int permission =
                        ContextCompat.checkSelfPermission(context,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    boolean isAccept
                            = ActivityCompat.shouldShowRequestPermissionRationale(
                            (Activity) context,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // When the platform wants a rationale shown, the result records a denial
                    // message and the section ends without a request being made.
                    if (isAccept) {
                        results.put(2131297137, context.getString(2131756416));
                        appendLog("---- SDCardStatusLog end ----");
                        return;
                    }
                    // 権限要求の結果は呼び出し元のActivityで受け取る
                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            88);
                    return;
                }
                // Reached only when write access is granted, but the read flag from earlier must
                // also be true to continue.
                boolean granted = (readSdPermission && writeSdPermission);
                if (!granted) {
                    results.put(2131297137, context.getString(2131756416));
                    appendLog("---- SDCardStatusLog end ----");
                    return;
                }
            }
            // The removable path is stored first and overwritten with the not-found message if
            // StatFs cannot use it.
            results.put(2131297137, secondaryPath);
            // サイズ解析
            StatFs sdCardStatFs;
            try {
                // StatFs throws IllegalArgumentException for a path it cannot stat, which is
                // treated the same as having no SD card.
                sdCardStatFs = new StatFs(secondaryPath);
            } catch (IllegalArgumentException e) {
                appendLog("SDカード領域 " + secondaryPath + " の認識ができませんでした。");
                results.put(2131297137, context.getString(2131756292));
                appendLog("---- SDCardStatusLog end ----");
                return;
            }
            // Both sizes are block size times a block count, for example 4096 × 1,000,000 =
            // 4,096,000,000 bytes; the long getters avoid int overflow on large volumes.
            long sdCardCapacity = sdCardStatFs.getBlockSizeLong() * sdCardStatFs.getBlockCountLong();
            long sdCardAvailable = sdCardStatFs.getBlockSizeLong() * sdCardStatFs.getAvailableBlocksLong();
            // The ',' flag adds locale grouping and the 3 is only a minimum width, so 4096000000
            // prints as "4,096,000,000 bytes" in an English locale.
            String sdCardCapatityStr = String.format(Locale.getDefault(), "%1$,3d bytes", sdCardCapacity);
            String sdCardAvailableStr = String.format(Locale.getDefault(), "%1$,3d bytes", sdCardAvailable);
            appendLog("SDカード容量 : " + sdCardCapatityStr);
            appendLog("SDカード空き容量 : " + sdCardAvailableStr);
            results.put(2131297149, sdCardCapatityStr);
            results.put(2131297146, sdCardAvailableStr);
        }

        // This point is reached both when no SD card was found and after a successful size
        // analysis, but not after any early return above.
        appendLog("保存先指定パス : " + filePath);
        if (EpubTextUtils.isNullOrEmpty(filePath)) {
            appendLog("保存先指定パスは設定されていません。");
        }
        readMountFileSystem(secondaryPath);
        appendLog("---- SDCardStatusLog end ----");
    }

    /**
     * バッテリー状態情報をログに追記する
     */
    private void logBatteryStatus() {
        // バッテリー関連ログ記録
        final IntentFilter mFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver registers nothing and simply returns the current sticky
        // battery broadcast.
        Intent batteryStatusIntent = context.registerReceiver(null, mFilter, Context.RECEIVER_EXPORTED);
        if (batteryStatusIntent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            // status of battery
            boolean present = batteryStatusIntent.getBooleanExtra(
                    BatteryManager.EXTRA_PRESENT, false);
            // Each integer extra defaults to 0 when missing, which the status and health tables
            // label as a failed read.
            int status = batteryStatusIntent.getIntExtra(
                    BatteryManager.EXTRA_STATUS, 0);
            int health = batteryStatusIntent.getIntExtra(
                    BatteryManager.EXTRA_HEALTH, 0);
            int iPlugged = batteryStatusIntent.getIntExtra(
                    BatteryManager.EXTRA_PLUGGED, 0);
            // Level and scale are logged raw, not as a percentage; a level of 45 with a scale of
            // 100 means 45 percent.
            int level = batteryStatusIntent.getIntExtra(
                    BatteryManager.EXTRA_LEVEL, 0);
            int scale = batteryStatusIntent.getIntExtra(
                    BatteryManager.EXTRA_SCALE, 0);
            int voltage = batteryStatusIntent.getIntExtra(
                    BatteryManager.EXTRA_VOLTAGE, 0);
            int temperature = batteryStatusIntent.getIntExtra(
                    BatteryManager.EXTRA_TEMPERATURE, 0);
            String technology = batteryStatusIntent
                    .getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            // 各ステータス変換
            String statusString = (String) batteryStatuses.get(status);
            String healthString = (String) batteryHealths.get(health);
            String pluggedType = (String) pluggedTypes.get(iPlugged);
            appendLog("---- BatteryStatusLog start ----");
            appendLog("バッテリー接続確認 : " + present);
            appendLog("ステータス : " + statusString);
            appendLog("バッテリー最大値 : " + scale);
            appendLog("バッテリー残量 : " + level);
            appendLog("充電接続 : " + pluggedType);
            appendLog("ヘルス : " + healthString);
            // The temperature extra is in tenths of a degree Celsius, so 312 × 0.1 is formatted as
            // "31.2".
            appendLog("バッテリー温度 : " + String.format(Locale.getDefault(), "%.1f", temperature * 0.1) + "℃");
            appendLog("バッテリー電圧 : " + voltage + "mV");
            appendLog("バッテリー種別 : " + technology);
            appendLog("---- BatteryStatusLog end ----");
        }
    }

    /**
     * サービス動作状態をログに追記する
     */
    private void logRunningServices() {
        // サービスの動作状態を列挙
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        appendLog("---- RunningServioceLog start ----");
        // Integer.MAX_VALUE asks for every entry; from API 26 the platform returns only the
        // calling app's own services.
        List<ActivityManager.RunningServiceInfo> list = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (Iterator<ActivityManager.RunningServiceInfo> itr = list.iterator(); itr.hasNext(); ) {
            // Each service's class name goes to both the report and the warning log.
            ActivityManager.RunningServiceInfo service = (ActivityManager.RunningServiceInfo) itr.next();
            appendLog(service.service.getClassName());
            KReaderLog.warn(service.service.getClassName());
        }
        appendLog("---- RunningServioceLog end ----");
    }
    
    /**
     * 指定した権限が付与されているかどうか
     * 
     * @param context コンテキスト
     * @param permission 権限名
     * @return 付与されていればtrue
     */
    public boolean hasPermission(Context context, String permission) {
         // Only PERMISSION_GRANTED gives true; a denied result gives false.
         if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
             return false;
         } else {
             return true;
         }
    }

    /**
     * A new helper is built on every call; true selects the removable volume and false the primary
     * one.
     */
    private String getStoragePath(boolean isRemovable) {
        ExternalStorageHelper storageHelper = new ExternalStorageHelper(context);
        return storageHelper.getPrimaryPath(isRemovable);
    }

    /**
     * SDカード診断処理
     * @return メッセージ
     */
    public String inspectDiagnostics() {
        // Both runs share resultText and each resets it at the start, so the returned value
        // describes the image run: null when it passed, "" when no storage path was found, or the
        // failure text otherwise.
        inspectDiagnosticDir("diagnosisOpf");
        inspectDiagnosticDir("diagnosisImage");
        return resultText;
    }

    /**
     * ディレクトリを作成, ファイルの作成移動を行う
     *
     * @param assetsFileName ファイル名
     */
    private void inspectDiagnosticDir(String assetsFileName) {
        appendLog("---- SdCardInspection " + assetsFileName + " start ----");
        // resultText is cleared so that a failure from the previous asset run does not carry over.
        resultText = null; // 初期化
        Context context = this.context;
        // 保存先指定パス(アプリ設定メニュー) の値を取得
        String directoryPath = context
                .getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString("filePath", "");
        // 保存先指定パス(アプリ設定メニュー)設定状態確認
        if (!EpubTextUtils.isNullOrEmpty(directoryPath)) {
            appendLog("外部保存先 : " + directoryPath);
        } else {
            // 指定設定されていない場合はSDカードのパスを使う
            directoryPath = getStoragePath(true);
            // With no configured save path, the removable volume is used; if that is empty too,
            // resultText becomes "" and the result records the not-found message.
            if (!EpubTextUtils.isNullOrEmpty(directoryPath)) {
                appendLog("外部保存先設定なし、SDカード検出 : " + directoryPath);
            } else {
                resultText = "";
                appendLog("外部保存先設定なし、SDカード未検出のため中断");
                appendLog("---- SdCardInspection " + assetsFileName + " end ----");
                results.put(2131297368, context.getString(2131756292));
                return;
            }
        }
        // A missing storage permission is logged through logFailure, which sets resultText and
        // writes an end marker, but the inspection still continues and a later success does not
        // clear that text.
        boolean fileAccessSetting
                = ExternalStorageHelper.hasStoragePermission(context);
        if (!fileAccessSetting) {
            appendLog("ストレージアクセス設定 - 不許可");
            logFailure(assetsFileName, "ストレージアクセス設定 - 不許可", null);
            // 処理は続行
        }
        results.put(2131297368, directoryPath);
        // A base that already ends in "files" is used as is; any other base gets the app data
        // prefix, package name and suffix appended.
        if (!directoryPath.endsWith("files")) {
            directoryPath = directoryPath + AppStrings.APP_DATA_PATH_PREFIX
                    + context.getPackageName() + AppStrings.APP_DATA_PATH_SUFFIX;
        }

        try {
            ReflectFile outDirectory = new ReflectFile(directoryPath + AppStrings.PATH_SEPARATOR + "diagnosis/");

            // ディレクトリ作成
            if (!outDirectory.exists()) {
                // mkdirs also creates missing parents; a new Throwable is passed only so that a
                // stack trace appears in the log.
                if (outDirectory.mkdirs()) {
                    appendLog(assetsFileName + " : ディレクトリ作成完了");
                } else {
                    logFailure(assetsFileName, "ディレクトリ作成に失敗", new Throwable());
                    return;
                }
            } else {
                appendLog(assetsFileName + " : ディレクトリ作成完了");
            }

            // アセットディレクトリから内部ストレージに移動
            copyDiagnosisAsset(assetsFileName);
            // The asset was written into getFilesDir under its own name by copyDiagnosisAsset,
            // whose boolean result is not checked here.
            ReflectFile intFileName =
                    new ReflectFile(context.getFilesDir() + AppStrings.PATH_SEPARATOR + assetsFileName);
            // ファイル移動
            ReflectFile extFileName =
                    new ReflectFile(outDirectory, assetsFileName);
            // The internal copy is deleted only after the copy to external storage succeeds, so a
            // failed copy leaves it in place.
            if (!FileUtil.copyTo(intFileName, extFileName.getAbsolutePath(), true)) {
                logFailure(assetsFileName, "ファイル移動に失敗", new Throwable());
                return;
            }
            if (intFileName.exists()) {
                intFileName.delete();
            }
            appendLog(assetsFileName + " : ファイル作成完了");
            // Existence and a logged length confirm that the copy actually landed on the target
            // volume.
            if (extFileName.exists()) {
                appendLog(assetsFileName + " : ファイルサイズ = " + extFileName.length());
            } else {
                logFailure(assetsFileName, "ファイル移動に失敗", new Throwable());
                return;
            }

            // 読み込みチェック
            if (assetsFileName.equals("diagnosisOpf")) {
                // OPFの場合
                String check = context.getString(2131756293);
                try {
                    FileInputStream fis = new FileInputStream(extFileName.toFile());
                    BufferedReader reader
                            = new BufferedReader(new InputStreamReader(fis));
                    // Only the first line is read, and it must contain the expected resource
                    // string; an empty file gives null here, which the outer catch reports as an
                    // exception.
                    String line = reader.readLine();
                    reader.close();
                    if (line.contains(check)) {
                        appendLog(assetsFileName + " : 読み込みチェック完了");
                    } else {
                        logFailure(assetsFileName, "ファイル読み込みに失敗",
                                new Throwable());
                        return;
                    }
                } catch (IOException e) {
                    logFailure(assetsFileName, "ファイル読み込みに失敗", e);
                    return;
                }
            } else {
                // 画像の場合
                Bitmap bitmap;
                InputStream is;
                try {
                    FileInputStream fis = new FileInputStream(extFileName.toFile());
                    is = new BufferedInputStream(fis);
                    // decodeStream returns null for data it cannot decode, and a decoded image
                    // must also have positive height and width.
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    if ((bitmap == null)
                            || (!(bitmap.getHeight() > 0 && bitmap.getWidth() > 0))) {
                        logFailure(assetsFileName, "ファイル読み込みに失敗",
                                new Throwable());
                        return;
                    }
                    KReaderLog.warn("diagnosisImage : h = " + bitmap.getHeight() + ", w = " + bitmap.getWidth());
                    appendLog(assetsFileName + " : 読み込みチェック完了");
                } catch (IOException e) {
                    logFailure(assetsFileName, "ファイル読み込みに失敗", e);
                    return;
                }
            }

            // ファイル削除
            if (extFileName.delete()) {
                // The file is removed before its directory so that the directory is empty when it
                // is deleted.
                appendLog(assetsFileName + " : ファイル削除完了");
            } else {
                logFailure(assetsFileName, "ファイル削除に失敗", new Throwable());
                return;
            }
            // ディレクトリ削除
            if (!outDirectory.delete()) {
                logFailure(assetsFileName, "ディレクトリ削除に失敗", new Throwable());
                return;
            }
        } catch (Exception e) {
            // Any exception from the steps above, checked or not, ends the run with a general
            // exception message and its stack trace.
            logFailure(assetsFileName, "例外発生", e);
            return;
        }
        // These lines are written only when every copy, read and delete step succeeded.
        appendLog(assetsFileName + " : ディレクトリ削除完了");
        appendLog("正常終了");
        appendLog("---- SdCardInspection " + assetsFileName + " end ----");
    }
    
    /**
     * Sets resultText to the asset name, separator and message; when a Throwable is given its
     * stack trace replaces the stackTrace field, otherwise the earlier trace or null is logged
     * again. It writes the end marker, so callers return right after.
     */
    private void logFailure(String fileName, String failString, Throwable e) {
        resultText = fileName + AppStrings.KEY_VALUE_SEPARATOR + failString;
        appendLog(resultText);
        if (e != null) {
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);
            printWriter.flush();
            stackTrace = writer.toString();
        }
        appendLog(stackTrace);
        appendLog("---- SdCardInspection " + fileName + " end ----");
    }

    /**
     * Streams assets/diagnosis/<fileName> into the app's private files directory in 1024-byte
     * chunks, returns true at end of stream, and on IOException deletes the partial file and
     * returns false.
     */
    private boolean copyDiagnosisAsset(String fileName) {
        InputStream input = null;
        FileOutputStream output = null;

        try {
            input = context.getAssets().open("diagnosis/" + fileName);
            output = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            byte[] b = new byte[1024];

            int sz;
            // read returns -1 only at end of stream; a zero-length read just writes nothing and
            // the loop goes on.
            while ((sz = input.read(b)) >= 0) {
                output.write(b, 0, sz);
            }
            return true;
        } catch (IOException e) {
            // 書き込み途中のファイルを削除する
            String dir = context.getFilesDir().getAbsolutePath() + AppStrings.PATH_SEPARATOR + fileName;
            ReflectFile intFileName =
                    new ReflectFile(dir);
            FileUtil.deleteRecursively(intFileName);
            return false;
        } finally {
            try {
                input.close();
                output.close();
            } catch (IOException e) {
                // 処理断念
            }
        }
    }

    /**
     * Runs the mount command and, on each output line split on whitespace, takes the token after
     * one equal to secondaryPath as its filesystem type; for "/dev/x /storage/sd vfat rw" and
     * "/storage/sd" this gives "vfat".
     */
    private void readMountFileSystem(String secondaryPath) {
        // マウントされたファイルシステムの種類を出力
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("mount");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                String[] mountInfo = line.split("\\s+");
                int size = mountInfo.length - 1;
                // The loop stops one short of the last token so that i + 1 is always in range;
                // each match overwrites the result, so the last matching line wins.
                for (int i = 0; i < size; i++) {
                    if (mountInfo[i].contentEquals(secondaryPath)) {
                        String fileSystem = mountInfo[i + 1];
                        appendLog("ファイルシステム" + " : " + fileSystem);
                        results.put(2131297140, fileSystem);
                    }
                }
            }
            bufferedReader.close();
            // waitFor runs after all output has been read; errors are only printed, and finally
            // destroys the process in every case.
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
