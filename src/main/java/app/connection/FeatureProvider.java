/*
 * Base for providers that decide per client whether to handle it and which service features to
 * supply, passing an API version up.
 */
package app.connection;

import app.common.ServiceFeature;

public abstract class FeatureProvider extends DownloadErrorListener{
	public FeatureProvider(int apiVersion){
		super(apiVersion);
	}
	public abstract boolean shouldHandle(BaseActivity2 client);
	public abstract ServiceFeature[] getFeatures(BaseActivity2 client);
}
