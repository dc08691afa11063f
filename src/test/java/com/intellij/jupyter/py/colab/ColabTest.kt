/*
 * These tests run the plug-in end to end. ExampleHost loads plugin.xml and plays the IDE, and
 * setUp points colab.backend.url and colab.google.url at ColabStubServer, so both OAuth and
 * backend requests reach it. Each test signs in and creates servers by performing the registered
 * actions. It then checks the assignment manager's cache, the notebook's selected config, the
 * stub's runtimes, and the recorded statistic events and notifications. setUp clears stored
 * credentials, stored servers, events and notifications so that no test sees another's state.
 */
package com.intellij.jupyter.py.colab

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.icons.AllIcons
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.DefaultJupyterServerConfig
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.py.colab.actions.generateUniqueName
import com.intellij.jupyter.py.colab.assignments.*
import com.intellij.jupyter.py.colab.auth.GoogleOAuthService
import com.intellij.jupyter.py.colab.client.*
import com.intellij.jupyter.py.colab.keepAlive.ServerKeepAliveController
import com.intellij.jupyter.py.colab.keepAlive.ServerKeepAliveController.Companion.KEEP_ALIVE_INTERVAL_MS
import com.intellij.jupyter.py.colab.storage.ServerStorage
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.ui.DialogWrapper
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.*
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import stub.host.ExampleHost
import stub.server.ColabStubServer
import java.net.URI
import java.time.Instant
import javax.swing.JTextField

/** The plug-in as the example host loads it, against a fresh stub server, signed out and with nothing stored. */
class ColabTest {
    /**
     * The duplicate T4 lets the descriptor test check that each accelerator is offered once.
     */
    private val stub = ColabStubServer(eligibleGpus = listOf("T4", "T4", "A100")).start()
    private val file = ExampleHost.open("target/notebook.ipynb")
    private val project = ExampleHost.project
    private val settings = JupyterConnectionSettingsManager.getInstance()
    private val manager get() = JupyterColabManager.getInstance().assignmentManager
    private val events = EventLogGroup.events
    /**
     * This is a getter, so each read gives the notebook's config at that moment, after whatever
     * the last action changed.
     */
    private val selected get() = settings.getConfigForVirtualFileOrDefault(file, project)

    @BeforeEach
    fun setUp() {
        // Token, userinfo and sign-in addresses as well as backend calls all go to the stub, since
        // googleUrl and backend read these properties on every request.
        System.setProperty("colab.backend.url", stub.url)
        System.setProperty("colab.google.url", stub.url)
        ExampleHost.load()
        // Signing out and clearing the colab.assigned_servers entry remove any account or stored
        // servers left by an earlier test; the reload below then empties the manager's cache.
        GoogleOAuthService.getInstance().signOut()
        PasswordSafe.instance.set(CredentialAttributes("colab.assigned_servers"), null)
        settings.setConfigForFile(file, DefaultJupyterServerConfig)
        runBlocking { manager.getReloadedAssignedServers() }
        // Events and notifications are cleared after the setup calls, so nothing caused by setUp
        // itself is counted.
        events.clear()
        JupyterNotification.shown.clear()
    }

    @AfterEach
    fun tearDown() {
        // This undoes the registry test, which switches Colab off through this property.
        System.clearProperty("jupyter.colab.enabled")
        // The dialog hook is reset, so later tests no longer type into the create dialog.
        DialogWrapper.typeIn = {}
        stub.stop()
    }

    private fun perform(actionId: String) = ExampleHost.perform(ActionManager.getInstance().getAction(actionId), file)

    private fun signInAndCreateServer(): ColabAssignedServer {
        perform("GoogleSignInAction")
        perform("CreateNewColabServer")
        // perform waits for background work, so the created server is already in the cache when
        // this reads it.
        return manager.cachedAssignedServers.last()
    }

    @Test
    fun `sign in is recorded and sign out forgets the account and its servers`() {
        signInAndCreateServer()
        assertEquals("user@example.com", GoogleOAuthService.getInstance().notSecretCredentials?.userEmail)
        perform("GoogleSignOutAction")
        assertTrue(manager.cachedAssignedServers.isEmpty() && !GoogleOAuthService.getInstance().isSingIn())
        // Event names are compared without the jupyter.colab.features. prefix; sign-out logs no
        // fields.
        assertEquals(listOf("sign.in {success=true}", "server.create {success=true, server_type=DEFAULT}", "sign.out {}"),
                     events.map { it.removePrefix("jupyter.colab.features.") })
    }

    @Test
    fun `menu shows the account, the servers with the notebook's checked, and the actions`() {
        signInAndCreateServer()
        val menu = ExampleHost.menu(file).map { it.second }
        // The header carries the signed-in email. Sign In is listed but, as the visibility list
        // below shows, hidden while signed in.
        assertEquals(listOf("Colab βeta (user@example.com)", "Colab CPU", null, "Stop Selected Colab Server", "Create Colab Server...",
                            "Sign Out from Google", "Sign In with Google"), menu.map { it.text })
        // Only the first two entries are checked for icons: the header has none and the notebook's
        // server carries the checked mark.
        assertEquals(listOf(null, AllIcons.Actions.Checked), menu.take(2).map { it.icon })
        assertEquals(listOf(true, true, true, true, true, true, false), menu.map { it.isVisible })
    }

    @Test
    fun `a created server takes the typed name, is selected, offered, picked, runs a session under content and stops`() = runBlocking {
        // The hook types Mine into the dialog's second component, a JTextField, and that name
        // replaces the generated one.
        DialogWrapper.typeIn = { (it.getComponent(1) as JTextField).text = "Mine" }
        val server = signInAndCreateServer()
        assertEquals("Mine", server.name)
        assertEquals(server, selected)
        assertEquals(listOf(server), ExampleHost.providers.single().getConfigs())
        val execution = JupyterExecutionManager.getInstance(project, file)
        // The session is kept on the execution manager so that the check below can see that
        // picking a server clears it.
        execution.session = ExampleHost.run(file)
        val runtime = stub.runtimes.values.single()
        // The stub records each session's path; the notebook is opened under /content by its file
        // name.
        assertEquals("/content/notebook.ipynb", runtime.sessions.values.single()["path"])
        settings.setConfigForFile(file, DefaultJupyterServerConfig)
        // With the notebook moved back to the default config, performing the server's menu entry
        // (index 1, after the header) selects it again.
        ExampleHost.perform(ExampleHost.menu(file)[1].first, file)
        // Picking a server sets it as the notebook's config and drops the notebook's running
        // session.
        assertTrue(selected == server && execution.session == null)
        perform("StopSelectedServerAction")
        // Stopping deletes the runtime's session, unassigns the server in the stub and empties the
        // manager's cache.
        assertTrue(runtime.sessions.isEmpty() && stub.runtimes.isEmpty() && manager.cachedAssignedServers.isEmpty())
        assertEquals(DefaultJupyterServerConfig, selected)
        // drop(2) skips the sign-in and create events that the first test already checks.
        assertEquals(listOf("notebook.session.start {success=true, server_type=DEFAULT}", "server.stop {success=true}"),
                     events.drop(2).map { it.removePrefix("jupyter.colab.features.") })
    }

    @Test
    fun `reload drops servers gone remotely and the notebook lets go of them`() = runBlocking {
        signInAndCreateServer()
        // With idleSeconds at -1 the stub no longer keeps the server, so the reload below returns
        // an empty list.
        stub.idleSeconds = -1
        assertTrue(manager.getReloadedAssignedServers().isEmpty())
        // The notebook lets go of the server in background work, so the test waits for that work
        // before checking the config.
        ExampleHost.waitForBackgroundWork()
        assertEquals(DefaultJupyterServerConfig, selected)
    }

    @Test
    fun `keep-alive reaches each server every interval until disposed`() = runTest {
        signInAndCreateServer()
        val runtime = stub.runtimes.values.single()
        // backgroundScope runs on the test's virtual clock, so advanceTimeBy skips the
        // controller's delay rather than waiting it out.
        val controller = ServerKeepAliveController(JupyterColabManager.getInstance().client, manager, backgroundScope)
        // One millisecond past the interval ends the first delay. The keep-alive then does HTTP on
        // real IO threads, so the loop polls up to 200 times with 20 ms sleeps, about 4 s at most,
        // until the stub counts a call.
        advanceTimeBy(KEEP_ALIVE_INTERVAL_MS + 1)
        repeat(200) { if (runtime.keepAlives == 0) runCurrent().also { Thread.sleep(20) } }
        controller.dispose()
        // Three more intervals after dispose would give three more calls if the job still ran, yet
        // the count must stay at 1.
        advanceTimeBy(KEEP_ALIVE_INTERVAL_MS * 3)
        repeat(20) { runCurrent().also { Thread.sleep(20) } }
        assertEquals(1, runtime.keepAlives)
    }

    @Test
    fun `descriptors list CPU first and each accelerator once`() = runBlocking {
        perform("GoogleSignInAction")
        // Eligible GPUs T4, T4 and A100 give the CPU descriptor first, then one GPU descriptor per
        // distinct accelerator in order.
        assertEquals(listOf("Colab CPU", "Colab GPU T4", "Colab GPU A100"), manager.getAvailableServerDescriptors().map { it.label })
    }

    @Test
    fun `storage keeps the first assigned date, ignores unknown ids and lists nothing signed out`() = runBlocking {
        val server = signInAndCreateServer()
        val storage = ServerStorage()
        // A renamed copy with a date 60 s later is stored; the assertions below expect the new
        // name but the original date.
        storage.store(listOf(server.copy(name = "renamed", dateAssigned = Instant.now().plusSeconds(60))))
        // remove gives false for an id that is not stored.
        assertFalse(storage.remove("unknown"))
        val stored = storage.refreshAndListServers().single()
        assertEquals("renamed" to server.dateAssigned.toEpochMilli(), stored.name to stored.dateAssigned.toEpochMilli())
        perform("GoogleSignOutAction")
        // After sign-out the same storage lists nothing.
        assertTrue(storage.refreshAndListServers().isEmpty())
    }

    @Test
    fun `each refusal of assign shows its message`() = runBlocking {
        perform("GoogleSignInAction")
        // Each stub setting below makes assign refuse with a different reason, which send turns
        // into the matching exception.
        stub.maxAssignments = 0
        assertThrows(TooManyAssignmentsException::class.java) { runBlocking { manager.assignServer(project, DEFAULT_CPU_SERVER) } }
        stub.maxAssignments = 1
        assertThrows(InsufficientQuotaException::class.java) { runBlocking { manager.assignServer(project, ColabServerDescriptor("GPU", Variant.GPU, "V100")) } }
        stub.denylisted = true
        assertThrows(DenylistedException::class.java) { runBlocking { manager.assignServer(project, DEFAULT_CPU_SERVER) } }
        // Besides throwing, each refusal shows one notification, checked here by message key in
        // order.
        assertEquals(listOf("error.too.many.assignments", "error.insufficient.quota", "error.account.banned").map(JupyterColabBundle::message),
                     JupyterNotification.shown)
    }

    @Test
    fun `a session that fails every attempt is tried three times, recorded as failed and rethrown`() = runTest {
        perform("GoogleSignInAction")
        // The address is port 1 on the loopback address, with an id and endpoint the stub never
        // assigned.
        val info = ColabConnectionInformation(URI("http://127.0.0.1:1"), "token", Instant.now(), emptyMap())
        settings.setConfigForFile(file, ColabAssignedServer("gone", "GPU", Variant.GPU, "T4", "m-gone", info, Instant.now()))
        assertTrue(runCatching { ExampleHost.run(file) }.exceptionOrNull() is NotFoundException)
        // The waits between the three attempts add up to 2000 ms of virtual time, which runTest
        // skips instead of waiting.
        assertEquals(2000, currentTime)
        assertEquals("jupyter.colab.features.notebook.session.start {success=false, server_type=GPU}", events.last())
    }

    @Test
    fun `registry flag off hides the group and rejects Colab configs`() = runBlocking {
        val server = signInAndCreateServer()
        System.setProperty("jupyter.colab.enabled", "false")
        // With the flag off, the group's update hides it, so menu returns an empty list.
        assertTrue(ExampleHost.menu(file).isEmpty())
        assertFalse(ExampleHost.providers.single().isSupported(server))
        assertFalse(ExampleHost.sessionFactories.single().checkIsSupported(file, project))
    }

    @Test
    fun `unique names count up from the label`() {
        assertEquals("GPU", generateUniqueName("GPU", setOf("CPU")))
        // GPU and GPU (2) are taken, so counting goes on to 3.
        assertEquals("GPU (3)", generateUniqueName("GPU", setOf("GPU", "GPU (2)")))
    }
}
