package app.device

/** ExclusiveGate's single permit is already held. */
class GateBusyException : IllegalStateException("exclusive_gate_busy")
