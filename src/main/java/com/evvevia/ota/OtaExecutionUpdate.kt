/*
 * One progress report; target stays null when the report concerns no single chip.
 */
package com.evvevia.ota

data class OtaExecutionUpdate(
  val stage: OtaExecutionStage,
  val progress: Int,
  val message: String,
  val target: OtaChipTarget? = null
)
