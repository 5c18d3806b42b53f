/*
 * Contract for a client driven by start, stop and destroy events that also reports whether it is
 * active, transforms requests, handles book records and dumps its state.
 */
package app.connection;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public interface LifecycleClient{
	void onStart();

	boolean isActive();

	com.google.android.gms.common.api.internal.a_2 transform(com.google.android.gms.common.api.internal.a_2 request);

	void onStop();

	void onDestroy();

	boolean handleRequest(BookRecord request);

	void dump(String prefix,FileDescriptor fd,PrintWriter writer,String[] args);
}
