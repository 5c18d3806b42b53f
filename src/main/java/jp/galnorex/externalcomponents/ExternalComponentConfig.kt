/*
 * Holds two optional base URLs for the external components, passes them between Android components
 * as a Parcelable and converts them to the pigeon NativeConfig. Parcel fields are positional, so
 * the write and read sides must keep the same order.
 */
package jp.galnorex.externalcomponents

import android.os.Parcel
import android.os.Parcelable

import jp.galnorex.externalcomponents.pigeon.NativeConfig

/// 外部コンポーネントの設定を保持するModel
data class ExternalComponentConfig (
    val galnoRexBaseUrl: String? = null,
    val trialBookConfigurationBaseUrl: String? = null
) : Parcelable {
    /**
     * Writes galnoRexBaseUrl first and trialBookConfigurationBaseUrl second, and
     * createFromParcel reads them back in that order, so swapping either side swaps the URLs.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(galnoRexBaseUrl)
        parcel.writeString(trialBookConfigurationBaseUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ExternalComponentConfig> {
        override fun createFromParcel(parcel: Parcel): ExternalComponentConfig {
            return ExternalComponentConfig(
                parcel.readString(),
                parcel.readString())
        }

        override fun newArray(size: Int): Array<ExternalComponentConfig?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Both values pass through unchanged, nulls included.
     */
    fun toNativeConfig(): NativeConfig {
        return NativeConfig(galnoRexBaseUrl, trialBookConfigurationBaseUrl)
    }
}
