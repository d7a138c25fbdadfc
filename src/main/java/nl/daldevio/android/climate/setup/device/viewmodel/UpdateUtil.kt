/*
 * Maps device type enums from two sources onto WiFiDeviceType and returns null for any value
 * without a match. The Any? overload picks one of the two typed overloads by runtime type.
 */
package nl.daldevio.android.climate.setup.device.viewmodel

import nl.daldevio.android.link.library.climate.device.enums.ClimateModelEnum
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum
import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceType

object UpdateUtil {

    /**
     * Smart casts in each branch make Kotlin choose the typed overload instead of recursing into
     * this one; null and other types fall to else and give null.
     */
    fun convertToWiFiDeviceType(deviceType: Any?): WiFiDeviceType? = when (deviceType) {
        is AuthGatewayTypeEnum -> convertToWiFiDeviceType(deviceType)
        is ClimateModelEnum    -> convertToWiFiDeviceType(deviceType)
        else                   -> null
    }

    fun convertToWiFiDeviceType(deviceType: AuthGatewayTypeEnum) = when (deviceType) {
        AuthGatewayTypeEnum.Heater -> WiFiDeviceType.Heater
        AuthGatewayTypeEnum.Purifier -> WiFiDeviceType.Purifier
        AuthGatewayTypeEnum.AirCooler -> WiFiDeviceType.AirCooler
        else -> null
    }

    /**
     * Only the gateway mapping reaches AirCooler; both purifier sizes here collapse to Purifier.
     */
    fun convertToWiFiDeviceType(deviceType: ClimateModelEnum) = when (deviceType) {
        ClimateModelEnum.HeaterModel -> WiFiDeviceType.Heater
        ClimateModelEnum.SmallPurifier,
        ClimateModelEnum.LargePurifier -> WiFiDeviceType.Purifier
        else -> null
    }
}
