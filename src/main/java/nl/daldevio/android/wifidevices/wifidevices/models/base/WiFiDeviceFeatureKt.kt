package nl.daldevio.android.wifidevices.wifidevices.models.base
