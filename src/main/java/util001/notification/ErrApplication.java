/*
 * Application subclass that starts ErrReport once its base context is attached.
 */
package util001.notification;

import android.app.Application;
import android.content.Context;

public class ErrApplication extends Application {

	@Override
	protected void attachBaseContext(Context base) {
		// A NullPointerException from either call is swallowed here.
		try{
		super.attachBaseContext(base);
		ErrReport.start(this);
	}catch(NullPointerException ae){
		// Startup goes on even if the error reporter cannot start.
	}
} 

}
