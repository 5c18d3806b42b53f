/*
 * Holds one shared executor service, created once at class load from the provider's factory, with
 * threads labeled GAC_Executor.
 */
package app.connection;

import app.concurrent.LabeledThreadFactory;
import app.parcel.ExecutorProvider;

import java.util.concurrent.ExecutorService;

public abstract class GacExecutors{
	private static final ExecutorService executor=ExecutorProvider.getFactory().create(2,new LabeledThreadFactory("GAC_Executor"),2);
	public static ExecutorService getExecutor(){
		return executor;
	}
}
