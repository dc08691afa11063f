// Stand-in for the IDE platform's statistics event ids and fields.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.eventLog.EventLogGroup

open class EventField<T>(val name: String)
class BooleanEventField(name: String) : EventField<Boolean>(name)
class EnumEventField<T : Enum<*>>(name: String) : EventField<T>(name)

object EventFields {
  fun Boolean(name: String): BooleanEventField = BooleanEventField(name)
  inline fun <reified T : Enum<*>> Enum(name: String): EnumEventField<T> = EnumEventField(name)
}

class EventId(private val group: EventLogGroup, private val id: String) {
  fun log() = group.log(id)
}

class EventId1<T>(private val group: EventLogGroup, private val id: String, private val field: EventField<T>) {
  /**
   * Only the form without a project exists here; the platform's EventId1 also has a log that takes
   * a Project first.
   */
  fun log(value: T) = group.log(id, field to value)
}

class EventId2<T1, T2>(private val group: EventLogGroup, private val id: String, private val f1: EventField<T1>, private val f2: EventField<T2>) {
  fun log(value1: T1, value2: T2) = group.log(id, f1 to value1, f2 to value2)
}
