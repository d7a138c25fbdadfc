/*
 * Maps each WiFiDeviceType to its device and state classes and builds a device from a type by
 * reflection. newInstance reads deviceClass, takes its only constructor and calls it with the
 * identifier plus either the given state or a fresh stateClass instance from createInstance. Both
 * when expressions list every enum entry with no else branch, so a newly added WiFiDeviceType
 * fails to compile until it is mapped in both places. JvmName fixes the Java class name under
 * which these top-level members are reached.
 */
@file:JvmName("WiFiDeviceTypeKt")

package nl.daldevio.android.wifidevices.wifidevices.models.base

import kotlin.reflect.KClass
import kotlin.reflect.full.createInstance

import nl.daldevio.android.wifidevices.wifidevices.models.device.aircooler.AirCooler
import nl.daldevio.android.wifidevices.wifidevices.models.device.aircooler.AirCoolerState
import nl.daldevio.android.wifidevices.wifidevices.models.device.dehumidifier.Dehumidifier
import nl.daldevio.android.wifidevices.wifidevices.models.device.dehumidifier.DehumidifierState
import nl.daldevio.android.wifidevices.wifidevices.models.device.energymeter.EnergyMeter
import nl.daldevio.android.wifidevices.wifidevices.models.device.energymeter.EnergyMeterState
import nl.daldevio.android.wifidevices.wifidevices.models.device.energysocket.EnergySocket
import nl.daldevio.android.wifidevices.wifidevices.models.device.energysocket.EnergySocketState
import nl.daldevio.android.wifidevices.wifidevices.models.device.heater.Heater
import nl.daldevio.android.wifidevices.wifidevices.models.device.heater.HeaterState
import nl.daldevio.android.wifidevices.wifidevices.models.device.p1dongle.P1Dongle
import nl.daldevio.android.wifidevices.wifidevices.models.device.p1dongle.P1DongleState
import nl.daldevio.android.wifidevices.wifidevices.models.device.purifier.Purifier
import nl.daldevio.android.wifidevices.wifidevices.models.device.purifier.PurifierState
import nl.daldevio.android.wifidevices.wifidevices.models.device.socket.Socket
import nl.daldevio.android.wifidevices.wifidevices.models.device.socket.SocketState

/**
 * This file provide type mapping for instantiating devices types.
 */
val WiFiDeviceType.deviceClass: KClass<out AbstractWiFiDevice<*>>
    get() = when (this) {
            // Every class listed here must have exactly one constructor taking (identifier,
            // state), because newInstance uses constructors.single(), which throws when there are
            // none or several.
            WiFiDeviceType.Heater -> Heater::class
            WiFiDeviceType.P1Dongle -> P1Dongle::class
            WiFiDeviceType.EnergyMeter -> EnergyMeter::class
            WiFiDeviceType.EnergySocket -> EnergySocket::class
            WiFiDeviceType.Purifier -> Purifier::class
            WiFiDeviceType.AirCooler -> AirCooler::class
            WiFiDeviceType.Dehumidifier -> Dehumidifier::class
            WiFiDeviceType.Socket -> Socket::class
        }

/**
 * Each state class here needs a constructor with no parameters, or only optional ones, because
 * newInstance falls back to createInstance, which throws otherwise.
 */
val WiFiDeviceType.stateClass: KClass<out WiFiDeviceState>
    get() = when (this) {
        // A state passed to newInstance should be this type's own state class, since a mismatched
        // argument makes the reflective constructor call throw.
        WiFiDeviceType.Heater -> HeaterState::class
        WiFiDeviceType.Dehumidifier -> DehumidifierState::class
        WiFiDeviceType.Purifier -> PurifierState::class
        WiFiDeviceType.AirCooler -> AirCoolerState::class
        WiFiDeviceType.P1Dongle -> P1DongleState::class
        WiFiDeviceType.Socket -> SocketState::class
        WiFiDeviceType.EnergySocket -> EnergySocketState::class
        WiFiDeviceType.EnergyMeter -> EnergyMeterState::class
    }

/**
 * Instantiate device model by type. For example WiFiDeviceType.Heater will return Heater instantiated object
 * with HeaterState() as current state object when no state is given. Each device class has one
 * constructor (identifier, state); Heater's is a secondary one.
 */
fun WiFiDeviceType.newInstance(identifier: String, state: WiFiDeviceState? = null): AbstractWiFiDevice<*> = deviceClass.constructors.single().call(identifier, state ?: stateClass.createInstance())
