/*
 * Pairs a model ID with the manufacturer IDs that RecorderManufacturerGroup matches against.
 */
package app.device

data class RecorderModelDiscoveryProfile(val id: String, val manufacturerIds: Set<Int>)
