/*
 * Immutable value pairing a client key with a service feature. Equality, hash code and string form
 * all derive from those two fields, so equal pairs behave alike as map or set keys, and the static
 * accessors give package code read access to them.
 */
package app.connection;

import app.common.ServiceFeature;
import app.internal.ObjectUtils;

final class ApiKeyFeature{
	private final UrlBuilder key;
	private final ServiceFeature feature;
	ApiKeyFeature(UrlBuilder k,ServiceFeature f,AlignMode mode){
		key=k;
		feature=f;
	}

	static ServiceFeature getFeature(ApiKeyFeature feature){
		return feature.feature;
	}
	static UrlBuilder getKey(ApiKeyFeature feature){
		return feature.key;
	}
	@Override
	public final boolean equals(Object obj){
		if(obj==null){
			return false;
		}
		boolean feature;
		feature=obj instanceof ApiKeyFeature;
		if(!feature){
			return false;
		}
		ApiKeyFeature f2=(ApiKeyFeature)obj;
		feature=ObjectUtils.equal(key,f2.key);
		if(!feature){
			return false;
		}
		feature=ObjectUtils.equal(this.feature,f2.feature);
		if(!feature){
			return false;
		}
		return true;
	}

	@Override
	public final int hashCode(){
		// Hashes the same two fields that equals compares, so equal instances always share a hash
		// code.
		return ObjectUtils.hash(key,feature);
	}

	@Override
	public final String toString(){
		return ObjectUtils.toStringHelper(this).add("key",key).add("feature",feature).toString();
	}
}
