/*
 * Application subclass whose attachBaseContext stores itself statically, then runs startup calls
 * in a fixed order, ending with the onAttachInit hook.
 */
package tw.com.galnorex;

import android.app.Application;
import android.content.Context;

import jp.galnorex.kreader.android.epub.support.ApplicationStatus;

import util001.framework.load;

public class EntryApplication  extends Application {
    
    
    public static Context mContext;  

	@Override
	protected void attachBaseContext(Context base) {
		 super.attachBaseContext(base);
		 // Assigned before the init calls, so mContext is already non-null while they run.
		 mContext=this;
		 load.entry();
		 ApplicationStatus.staticInit();
		 onAttachInit();

	}
    
	@Override
	public void onCreate(){
		super.onCreate();
	 
	}

	// Hook run at the end of attachBaseContext; does nothing here.
	public void onAttachInit(){
	 
	};
}
