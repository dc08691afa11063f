/*
 * Records Colab feature usage as counter events in a single statistics group: sign-in, sign-out,
 * server creation, server stop and notebook session start. Each public log method forwards its
 * arguments to exactly one event registered at initialization, so callers pass only an outcome
 * flag and, where the event has one, the server variant. The success flag and server-type fields
 * are declared once and shared by every event that carries them.
 */
package com.intellij.jupyter.py.colab.statistic

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.BooleanEventField
import com.intellij.internal.statistic.eventLog.events.EnumEventField
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.eventLog.events.EventId2
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.jupyter.py.colab.client.Variant

object ColabFeaturesCollector : CounterUsagesCollector() {

  private val GROUP = EventLogGroup("jupyter.colab.features", 2, "FUS", "Features used for Jupyter Colab Support")

  private val IS_SUCCESS = EventFields.Boolean("success")
  /**
   * Records the Variant constant of the server; events that carry it take the success flag first
   * and the variant second, matching the order the fields are registered in.
   */
  private val SERVER = EventFields.Enum<Variant>("server_type")

  /**
   * The order of the fields here fixes the argument order of SESSION_START_EVENT.log: success
   * first, then server type.
   */
  private val SESSION_START_EVENT = GROUP.registerEvent("notebook.session.start", IS_SUCCESS, SERVER, "Colab Session Start Result")

  private val SIGN_IN_EVENT = GROUP.registerEvent("sign.in", IS_SUCCESS, "Sign In to Colab")
  private val SIGN_OUT_EVENT = GROUP.registerEvent("sign.out", "Sign Out from Colab")

  private val SERVER_CREATE_EVENT = GROUP.registerEvent("server.create", IS_SUCCESS, SERVER, "Create Colab Server")
  private val SERVER_STOP_EVENT = GROUP.registerEvent("server.stop", IS_SUCCESS, "Stop Colab Server")

  override fun getGroup(): EventLogGroup = GROUP

  fun logSignIn(success: Boolean) {
    SIGN_IN_EVENT.log(success)
  }

  fun logSignOut() {
    SIGN_OUT_EVENT.log()
  }

  fun logServerCreate(success: Boolean, variant: Variant) {
    SERVER_CREATE_EVENT.log(success, variant)
  }

  fun logServerStop(success: Boolean) {
    SERVER_STOP_EVENT.log(success)
  }

  fun logNotebookSessionStart(success: Boolean, variant: Variant) {
    SESSION_START_EVENT.log(success, variant)
  }
}
