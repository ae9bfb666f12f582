/*
 * Carrier of a card-recording download's bytes: BLE or recorder Wi-Fi.
 */
package app.device

enum class TransferTransport { BLE, WIFI }
