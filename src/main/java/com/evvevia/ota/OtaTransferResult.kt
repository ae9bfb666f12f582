/*
 * Summarizes a transfer: targets completed, plus, when it fails, the failing target and message.
 */
package com.evvevia.ota

data class OtaTransferResult(
  val success: Boolean,
  val completedTargets: Set<OtaChipTarget>,
  val failedTarget: OtaChipTarget? = null,
  val errorMessage: String? = null
)
