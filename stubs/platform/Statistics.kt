// Stand-in for the IDE platform's statistics event log: each logged event is recorded and printed with its fields.
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.eventLog.events.EventId2
import java.util.concurrent.CopyOnWriteArrayList

class EventLogGroup(val id: String, val version: Int, recorder: String, description: String) {
  fun registerEvent(eventId: String, description: String) = EventId(this, eventId)
  fun <T> registerEvent(eventId: String, field: EventField<T>, description: String) = EventId1(this, eventId, field)
  fun <T1, T2> registerEvent(eventId: String, field1: EventField<T1>, field2: EventField<T2>, description: String) =
    EventId2(this, eventId, field1, field2)

  internal fun log(eventId: String, vararg fields: Pair<EventField<*>, Any?>) {
    val event = "$id.$eventId " + fields.associate { (field, value) -> field.name to value }
    events += event
    println("[event] $event")
  }

  companion object {
    /** Every event logged so far, as "group.event {field=value}". */
    val events: MutableList<String> = CopyOnWriteArrayList()
  }
}
