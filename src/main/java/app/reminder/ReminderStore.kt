package app.reminder

/** Where the scheduler keeps its state and takes its leases. */
interface ReminderStore {
    fun read(): PrivateReminderState

    fun nextLease(minimumExclusive: Long): Long

    fun write(state: PrivateReminderState)
}
