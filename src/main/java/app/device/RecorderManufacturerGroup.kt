/*
 * Groups recorder model profiles. matchesManufacturers is true when any given ID appears in any
 * model's ID set; an empty input gives false.
 */
package app.device

data class RecorderManufacturerGroup(val id: String, val displayName: String, val models: List<RecorderModelDiscoveryProfile>) {
    fun matchesManufacturers(actualManufacturerIds: Set<Int>): Boolean {
        return models.any { profile -> actualManufacturerIds.any { id -> id in profile.manufacturerIds } }
    }
}
