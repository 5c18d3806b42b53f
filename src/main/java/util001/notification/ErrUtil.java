/*
 * Holds process-wide option flags and helper checks for an error-report notification feature.
 * setOption reads static int fields by reflection from a configuration class and checks them
 * against a fixed set of option names. It then applies a preset chosen by optMode and overwrites
 * the preset with the declared values. The other methods read this shared static state or query
 * the Android system: isAppStatus and isNotification inspect the process importance and whether
 * notifications are enabled, while the two callGet methods invoke static no-argument methods on a
 * second class loaded by name and turn any failure into an empty string.
 */
package util001.notification;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

public class ErrUtil {
    
    public static final int DIRECT_NOTIFY_WAIT = 2*1000;
    /**
     * Upper bound on the length of the string returned by callGetErrLogString; longer logs are cut
     * to their first 100 characters.
     */
    public static final int ERRLOG_STRINGLIMIT = 100;
    /**
     * Return codes of isAppStatus.
     */
    public static final int APPSTATUS_DEFAULT = 0;
    public static final int APPSTATUS_FOREGROUND = 1;
    public static final int APPSTATUS_BACKGROUND = 2;
  
    // なお、本クラスのメソッドは全て static である。

    public static int optMode = 0;
    /**
     * These option fields start at their declared values, 0 where none is given, until setOption
     * or an optMode preset changes them; each name is also a key setOption looks up in the
     * configuration class.
     */
    public static int minApiNotif = Build.VERSION_CODES.LOLLIPOP;
    public static int addErrLog;
    public static int minApiNewNotif;
    public static int minApiNewFinMethods;
    public static int useOldFinMethodsPartly;
    public static int useBackGroundNotif = 1;
    public static int useDirectNotif;
    public static int useToast;
    public static int useCustomToast;
    
    /**
     * Loaded by name in setOption; if the class is absent, setOption returns early and leaves
     * every option unchanged.
     */
    public static final String configClass = "util001.notification.CustomOption";
    /**
     * Looked up again on each call to the two callGet methods; if it is absent they return an
     * empty string instead of throwing.
     */
    public static final String getDataClass = "util001.notification.ErrReportCustom";

    public static final int MINAARSUPPORTAPI = Build.VERSION_CODES.LOLLIPOP;

    /**
     * Return values of isNotification.
     */
    public static final boolean NOTIFICATION_VALID = true;
    public static final boolean NOTIFICATION_INVALID = false;

    public static final String getCustomToastMessage = "getCustomToastMessage";
    public static final String getErrLogString = "getErrLogString";
    
    private static ActivityManager getActivityManager(Context context) {
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }
    /**
     * Matches only the running process whose name equals the package name exactly, so a process
     * with a suffixed name is not found and null is returned; null is also returned when the
     * system gives no process list.
     */
    private static ActivityManager.RunningAppProcessInfo findCurrentProcessInfo(Context context){
        ActivityManager am = getActivityManager(context);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(context.getPackageName())) {
                return process;
            }
        }
        return null;
    }
    /**
     * Maps the process importance to three codes: DEFAULT when there is no context or no matching
     * process, FOREGROUND only for IMPORTANCE_FOREGROUND, and BACKGROUND for every other
     * importance, including visible ones.
     */
    public static int isAppStatus() {
       Context context = ErrReport.getApplicationContext();
       if(context == null) {
           return APPSTATUS_DEFAULT;
       }
       ActivityManager.RunningAppProcessInfo info = findCurrentProcessInfo(context);
       if(info == null) {
           return APPSTATUS_DEFAULT;
       }
       int status = info.importance;

       if(status == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
           return APPSTATUS_FOREGROUND;
       }
       else
           return APPSTATUS_BACKGROUND;
    }

    /**
     * Defaults to true whenever it cannot ask: no context, no NotificationManager, or an API level
     * below 24 (N), where areNotificationsEnabled is not called.
     */
    public static boolean isNotification() {
        Context context = ErrReport.getApplicationContext();
        if(context == null) {
            return NOTIFICATION_VALID;
        }
        NotificationManager notMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notMgr == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return NOTIFICATION_VALID;
        }
        return notMgr.areNotificationsEnabled();
    }
    
    /**
     * Only the value 1 counts as enabled; 0, 2 or negative values all give false.
     */
    public static boolean isOptionEnable(int option) {

        switch(option) {
        case 0 : return false;
        case 1 : return true;
        default: return false;
        }
    }

    /**
     * These three wrappers differ only in name; each passes its argument straight to isApiAtLeast.
     */
    public static boolean isNewNotification(int useApi) {
        return isApiAtLeast(useApi);
    }
    public static boolean isNewFinishMethods(int useApi) {
        return isApiAtLeast(useApi);
    }
    
    public static boolean isErrorReportInit(int useApi) {
        return isApiAtLeast(useApi);
    }
    
    /**
     * The check is inclusive, e.g. a minimum of 33 gives true on a device at API 33 and false on
     * API 32.
     */
    private static boolean isApiAtLeast(int min) {
        // 0 は未指定として扱う。
        if(min == 0) {
            return false;
        }

        if(Build.VERSION.SDK_INT < min) {
            return false;
        } else {
            return true;
        }
    }

    
    /**
     * Invokes the data class's public static no-argument method with a null receiver; a missing
     * class or method, an access error, an exception thrown inside the method, or a null result
     * all give "".
     */
    public static String callGetErrLogString() {
        String errLog = null;
        try {
            // このクラスにおいては、static メソッドのみを使う。
            Class<?> cls = Class.forName(getDataClass); 
            String methodName = getErrLogString; 
            Method method = cls.getMethod(methodName);
            errLog = (String) method.invoke(null);
        }
        catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            return "";
        }
        if(errLog == null) {
            return "";
        }
        int ll = errLog.length();
        // Example: a 250-character log comes back as its characters 0 to 99.
        if(ll > ERRLOG_STRINGLIMIT) {
            errLog = errLog.substring(0, ERRLOG_STRINGLIMIT);
        }
        return errLog;
    }
    
    /**
     * Same lookup as callGetErrLogString but with no length limit on the result.
     */
    public static String callGetCustomToastMessage() {
        String msg = null;
        try {
            // このクラスにおいては、static メソッドのみを使う。
            Class<?> cls = Class.forName(getDataClass); 
            String methodName = getCustomToastMessage; 
            Method method = cls.getMethod(methodName);
    
            msg = (String) method.invoke(null);
        }
        catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            return "";
        }
        if(msg == null) {
            return "";
        }
        return msg;
    }
    
    // optMode に応じて各オプションを設定する。未対応の値なら false を返す。
    private static boolean applyOptMode() {
        // Fields a mode does not mention keep their current values. Mode 0 changes nothing, and an
        // unlisted mode makes setOption stop before copying the user's values.
        switch (optMode) {
        case 0:
            return true;

        // Mode 102 sets useOldFinMethodsPartly to 1 and mode 101 sets it to 2; modes 2 and 1
        // differ only in enabling useDirectNotif versus useToast.
        case 102:
            minApiNewNotif = Build.VERSION_CODES.TIRAMISU;
            minApiNewFinMethods = Build.VERSION_CODES.TIRAMISU;
            useOldFinMethodsPartly = 1;
            useBackGroundNotif = 0;
            return true;

        case 101:
            minApiNewFinMethods = Build.VERSION_CODES.TIRAMISU;
            useOldFinMethodsPartly = 2;
            return true;

        case 2:
            minApiNewNotif = Build.VERSION_CODES.TIRAMISU;
            minApiNewFinMethods = Build.VERSION_CODES.TIRAMISU;
            useBackGroundNotif = 0;
            useDirectNotif = 1;
            return true;

        case 1:
            minApiNewNotif = Build.VERSION_CODES.TIRAMISU;
            minApiNewFinMethods = Build.VERSION_CODES.TIRAMISU;
            useBackGroundNotif = 0;
            useToast = 1;
            return true;

        default: {
            return false;
        }
        }
    }
       /*
        * 宣言された全フィールドの static 値をマップに登録する。
        */
      
      private static boolean fillOptionMap(HashMap mapper) {
        Class<?> cls = null;
        Object value = null;
        try {  
            cls = Class.forName(configClass);

            // Copies every declared field, so unregistered names would also be added; setOption
            // calls this only after hasAllIntOptionFields has confirmed every name is registered.
            // For an instance field, field.get(null) throws NullPointerException, which is caught
            // and returns false.
            for(Field field :cls.getDeclaredFields()) {
                try {
                  String fieldName = field.getName();  
                  value = field.get(null);
                  mapper.put(fieldName, value);
                }catch(IllegalAccessException | NullPointerException  e) {
                      return false; 
                   }        
              }
        } catch (ClassNotFoundException e) {
            return false;
        }  
        
        return true;
    } 
      /*
       *   宣言された全フィールドの static 値が int で、登録済みのキーであり、値を持つかを調べる。
       */
      private static boolean hasAllIntOptionFields (HashMap mapper) {
          Class<?> cls = null;
          Object value = null;
          try {
              cls = Class.forName(configClass);

              // An empty configuration class passes, since the loop never runs and true is
              // returned.
              for(Field field :cls.getDeclaredFields()) {
                  try {
                    Class<?> type = field.getType();
                    String fieldName = field.getName();  
                    value = field.get(null);
                    // Compares against the primitive type name, so an Integer field fails the
                    // check.
                    boolean isI = type.getName().equals("int");
                    if(!isI) {
                        return false;
                    }
                    if(!mapper.containsKey(fieldName)) {
                        return false;
                    }
                    if(value == null) {
                        return false; 
                    }
                  }catch(IllegalAccessException | NullPointerException  e) {
                          return false; 
                      }
                }
          } catch (ClassNotFoundException e) {
              return false;
              }         
          return true;
      }
      
    /**
     * Order matters. The map keys are the allowed names, so validation runs before filling.
     * optMode is read before applyOptMode picks a preset. Declared values are written after the
     * preset, so they win. Example: declaring optMode = 1 and useToast = 0 ends with
     * minApiNewNotif at TIRAMISU, useBackGroundNotif 0 and useToast 0.
     */
    public static void setOption() {
        boolean needReplace = false;  
        HashMap<String, Object> mapper = new HashMap();
        // A name the configuration class does not declare stays null here, and the null checks
        // below then leave that option at its preset value.
        mapper.put("optMode", null);
        mapper.put("minApiNewNotif", null);
        mapper.put("minApiNewFinMethods", null);
        mapper.put("useOldFinMethodsPartly", null);
        mapper.put("useBackGroundNotif", null);
        mapper.put("useDirectNotif", null);
        mapper.put("useToast", null);
        mapper.put("minApiNotif", null);
        mapper.put("addErrLog", null);
        mapper.put("useCustomToast", null);
        
        needReplace = hasAllIntOptionFields(mapper);
        if(!needReplace) return;
        
        needReplace = fillOptionMap(mapper);
        if(!needReplace) return;
        
        // replace必須条件となるoptModeの設定値獲得。
        if(mapper.get("optMode") != null) {
            // If optMode is not declared, the current value is kept, 0 by default, which applies
            // no preset.
            optMode = (int) mapper.get("optMode");   
        }
        
        // An unknown mode returns here with optMode already stored but none of the other declared
        // values copied.
        needReplace = applyOptMode();
        if(!needReplace) return;
        
        // 利用者のオプション値で上書きする。
        if(mapper.get("minApiNewNotif") != null) {
        minApiNewNotif = (int) mapper.get("minApiNewNotif");   
        }

        if(mapper.get("minApiNewFinMethods") != null) {
        minApiNewFinMethods = (int) mapper.get("minApiNewFinMethods");   
        }

        if(mapper.get("useOldFinMethodsPartly") != null) {
        useOldFinMethodsPartly = (int) mapper.get("useOldFinMethodsPartly");   
        }

        if(mapper.get("useBackGroundNotif") != null) {
        useBackGroundNotif = (int) mapper.get("useBackGroundNotif");   
        }
        
        if(mapper.get("useDirectNotif") != null) {
        useDirectNotif = (int) mapper.get("useDirectNotif");   
        }
        
        if(mapper.get("useToast") != null) {
        useToast = (int) mapper.get("useToast");   
        }

        if(mapper.get("minApiNotif") != null) {
        minApiNotif = (int) mapper.get("minApiNotif");   
        }

        if(mapper.get("addErrLog") != null) {
        addErrLog = (int) mapper.get("addErrLog");   
        }
        
        if(mapper.get("useCustomToast") != null) {
        useCustomToast = (int) mapper.get("useCustomToast");   
        }


    }
}
