package nl.daldevio.android.wifidevices.websockets.models
