/*
 * Stores reminder state and turns it into shown notifications and scheduled alarms. A caller takes
 * a lease through registerOwner. It then pushes revisioned reminder lists through
 * replaceReminders, which merges them with the stored items by key. sync cancels queued
 * notification ids, shows due items and records delivery facts. reschedule picks the next alarm
 * time and writes the state with the alarm slot flipped. Each step reads the whole state from
 * storage, copies it and writes it back.
 */
package app.reminder

import java.time.LocalDateTime
import java.time.ZoneId

class ReminderScheduler(
    private val storage: ReminderStore,
    private val system: ReminderNotifier,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * A new owner drops the old items and facts and queues every old item id for cancellation,
     * while the same owner keeps them. Setting revision to -1 lets the first update under the new
     * lease use any revision of 0 or more.
     */
    fun registerOwner(owner: String): Long {
        val current = storage.read()
        val sameOwner = current.owner == owner
        val lease = storage.nextLease(current.lease)
        storage.write(current.copy(
            owner = owner,
            lease = lease,
            revision = -1,
            items = if (sameOwner) current.items else emptyList(),
            facts = if (sameOwner) current.facts else emptyMap(),
            cancellations = current.cancellations + if (sameOwner) emptySet() else current.items.map { it.id }.toSet(),
        ))
        refresh()
        return lease
    }

    /**
     * Succeeds only with the current lease, and then clears the owner and all items.
     */
    fun dismiss(lease: Long): Boolean {
        val current = storage.read()
        if (current.lease != lease) return false
        val nextLease = storage.nextLease(current.lease)
        storage.write(current.copy(
            owner = null, lease = nextLease, revision = -1,
            items = emptyList(), facts = emptyMap(),
            cancellations = current.cancellations + current.items.map { it.id },
        ))
        refresh()
        return true
    }

    fun replaceReminders(
        lease: Long,
        revision: Long,
        incoming: List<PrivateReminderItem>,
        channelName: String,
        channelDescription: String,
    ): Boolean {
        val current = storage.read()
        // Rejects stale or replayed updates: with a stored revision of 5, revision 5 fails and 6
        // passes.
        if (current.owner == null || current.lease != lease || revision <= current.revision) return false
        val incomingKeys = incoming.map { it.key }.toSet()
        require(incomingKeys.size == incoming.size) { "duplicate_reminder_key" }
        val existing = current.items.associateBy { it.key }
        var nextId = current.nextId
        // Facts older than 24 hours are dropped, and overdue facts survive only while their key is
        // still incoming.
        val nextFacts = current.facts.filterValues { it + 24 * 60 * 60 * 1000L >= clock() }
            .filterKeys { !it.startsWith("overdue:") || it in incomingKeys }
        val retainedOverdue = current.items.firstOrNull { it.delivered && it.key.startsWith("overdue:") }
        // Takes the numeric suffix of the first delivered overdue item, e.g. "overdue:3" gives 3.
        val retainedOverdueIndex = retainedOverdue?.key?.substringAfter(':')?.toIntOrNull()
        val nextItems = incoming.map { item ->
            require(item.key.isNotEmpty() && item.dueAt > 0) { "invalid_reminder" }
            val previous = existing[item.key]
            // A new overdue key with a lower index than the retained one counts as already shown.
            // With retained index 3, "overdue:1" is delivered at once. A non-numeric suffix
            // becomes Int.MAX_VALUE and never qualifies.
            val overdueAlreadyShown = previous == null && retainedOverdueIndex != null && item.key.startsWith("overdue:") &&
                (item.key.substringAfter(':').toIntOrNull() ?: Int.MAX_VALUE) < retainedOverdueIndex
            // Keeping the id per key keeps notification ids stable, and new keys take increasing
            // ids.
            val id = previous?.id ?: nextId++
            val token = item.token ?: previous?.token
            item.copy(
                id = id,
                delivered = previous?.delivered == true || item.key in nextFacts || overdueAlreadyShown,
                token = token,
                shown = previous?.shown == true,
            )
        }
        // Ids whose key is no longer sent are queued for cancellation.
        val staleIds = current.items.filter { existingItem -> nextItems.none { it.id == existingItem.id } }.map { it.id }
        val replacement = current.copy(
            revision = revision,
            nextId = nextId,
            items = nextItems,
            facts = nextFacts,
            cancellations = current.cancellations + staleIds,
            channelName = channelName,
            channelDesc = channelDescription,
        )
        // reschedule writes the replacement before sync reads it back.
        reschedule(current, replacement)
        sync()
        return true
    }

    fun refresh() {
        try {
            sync()
        } catch (_: Exception) {
            try {
                // If sync throws, a fallback alarm in slot 0 retries in 15 minutes.
                system.scheduleAlarm(0, clock() + 15 * 60 * 1000)
            } catch (_: Exception) {
            }
        }
    }

    fun pendingKeys(lease: Long): List<String> {
        val state = storage.read()
        return if (state.lease == lease)
            // Returns only items actually shown, and nothing for a stale lease.
            state.items.filter { it.shown }.map { it.key }
        else emptyList()
    }

    fun sync() {
        val current = storage.read()
        val now = clock()
        // Work per pass is capped by count and time; leftover work triggers a quick retry.
        val deadline = System.nanoTime() + 7_000_000_000L
        val cancellations = mutableListOf<Int>()
        var attempts = 0
        var quotaRemaining = false
        // Ids past the 128-attempt cap or the 7-second deadline, and ids whose cancel threw, stay
        // queued for the next pass.
        current.cancellations.forEach { id ->
            val cancelled = if (attempts >= 128 || System.nanoTime() >= deadline) {
                quotaRemaining = true
                false
            } else {
                attempts++
                try {
                    system.cancelNotification(id)
                    true
                } catch (_: Exception) {
                    false
                }
            }
            if (!cancelled) cancellations.add(id)
        }
        val nextFacts = current.facts.filterValues { it + 24 * 60 * 60 * 1000L >= now }.toMutableMap()
        val nextItems = current.items.map { original ->
            var item = original
            // Local-time items are converted in the current system zone on every pass until they
            // are delivered.
            if (item.localAt != null && !item.delivered) {
                val meetingTime = LocalDateTime.parse(item.localAt).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                item = item.copy(fireAt = meetingTime, dueAt = meetingTime)
            }
            if (!item.delivered && item.fireAt <= now) {
                if (attempts >= 128 || System.nanoTime() >= deadline) {
                    quotaRemaining = true
                } else {
                    attempts++
                    val expired = if (item.meeting) now >= item.dueAt else now > item.dueAt + 15 * 60 * 1000
                    val shown = !expired && try {
                        system.show(item, current.channelName, current.channelDesc)
                    } catch (_: Exception) {
                        false
                    }
                    // Expired items are marked delivered without being shown, while a failed show
                    // stays pending for a retry.
                    if (expired || shown) {
                        nextFacts[item.key] = item.dueAt
                        item = item.copy(delivered = true, shown = shown)
                    }
                }
            }
            item
        }
        val updated = current.copy(items = nextItems, facts = nextFacts, cancellations = cancellations.toSet())
        storage.write(updated)
        // A pass cut short by the quota asks for a retry in one second.
        reschedule(updated, updated, quotaRemaining)
    }

    fun reschedule(
        current: PrivateReminderState,
        next: PrivateReminderState,
        retrySoon: Boolean = false,
    ): PrivateReminderState {
        val now = clock()
        // Alternate between two alarm slots so the old alarm is cancelled only after the new one is set.
        val another = next.copy(slot = 1 - current.slot)
        val retryDelay = if (retrySoon) 1_000L else 15 * 60 * 1000L
        // Items already due are clamped to now plus the retry delay, so the alarm never lies in
        // the past.
        val future = another.items.filter { !it.delivered }.minOfOrNull {
            if (it.fireAt <= now) now + retryDelay else it.fireAt
        }
        val deliveryAlarm = when {
            // Pending cancellations force an alarm within the retry delay even when the next
            // reminder is later.
            future != null -> if (another.cancellations.isNotEmpty()) minOf(future, now + retryDelay) else future
            another.cancellations.isNotEmpty() -> now + retryDelay
            else -> null
        }
        if (deliveryAlarm != null) system.scheduleAlarm(another.slot, deliveryAlarm)
        storage.write(another)
        try {
            system.cancelAlarm(current.slot)
        } catch (_: Exception) {
        }
        // With nothing to schedule, the new slot is cleared as well.
        if (deliveryAlarm == null) {
            try { system.cancelAlarm(another.slot) } catch (_: Exception) {}
        }
        return another
    }
}
