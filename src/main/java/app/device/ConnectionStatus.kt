package app.device

/** The recorder link as the controller sees it, mapped from the BLE connection state. */
enum class ConnectionStatus { CONNECTED, CONNECTING, DISCONNECTING, DISCONNECTED }
