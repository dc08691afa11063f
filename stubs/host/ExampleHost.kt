// Example host: does the IDE's part for this plug-in and no more. It loads plugin.xml, shows a notebook's Colab menu,
// performs its actions and starts notebook sessions through the registered providers and session factories.
package stub.host

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.provider.JupyterConnectionProvider
import com.intellij.jupyter.py.connections.managed.JupyterlabNotebookSessionFactory
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.w3c.dom.Element
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.system.exitProcess

object ExampleHost {
  val project = Project("example")
  val providers = mutableListOf<JupyterConnectionProvider>()
  val sessionFactories = mutableListOf<JupyterlabNotebookSessionFactory>()

  /** Registers what plugin.xml declares; a second call does nothing. */
  @Synchronized
  fun load() {
    if (providers.isNotEmpty()) return
    val plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(javaClass.getResourceAsStream("/META-INF/plugin.xml"))
    fun each(tag: String, register: (Element) -> Unit) = plugin.getElementsByTagName(tag).let { nodes ->
      repeat(nodes.length) { register(nodes.item(it) as Element) }
    }
    each("registryKey") { Registry.register(it.getAttribute("key"), it.getAttribute("defaultValue").toBoolean()) }
    // Only these plugin.xml tags are read; the IDE also acts on others, such as add-to-group and
    // keyboard-shortcut, which are skipped here.
    for (tag in listOf("action", "group")) each(tag) {
      val action = instantiate(it.getAttribute("class")) as AnAction
      action.templateText = it.getAttribute("text").ifEmpty { null }
      ActionManager.getInstance().registerAction(it.getAttribute("id"), action)
    }
    each("connectionProvider") { providers += instantiate(it.getAttribute("implementation")) as JupyterConnectionProvider }
    each("notebookSessionFactory") { sessionFactories += instantiate(it.getAttribute("implementation")) as JupyterlabNotebookSessionFactory }
    each("statistics.counterUsagesCollector") { instantiate(it.getAttribute("implementationClass")) }
  }

  /** A Kotlin object's instance, or a new instance of the class. */
  private fun instantiate(className: String): Any = Class.forName(className).let { type ->
    type.fields.find { it.name == "INSTANCE" }?.get(null) ?: type.getDeclaredConstructor().newInstance()
  }

  fun open(path: String) = BackedNotebookVirtualFile(VirtualFile(File(path).absolutePath))

  private fun update(action: AnAction, file: VirtualFile) = AnActionEvent(project, Presentation(action.templateText, action.icon), file).also(action::update)

  /** The Colab group's children with their updated presentations; nothing while the group is hidden. */
  fun menu(file: VirtualFile): List<Pair<AnAction, Presentation>> {
    val group = ActionManager.getInstance().getAction("ColabNotebookActionGroup") as DefaultActionGroup
    val event = update(group, file)
    return if (event.presentation.isVisible) group.getChildren(event).map { it to update(it, file).presentation } else emptyList()
  }

  /** Performs [action] if it is enabled and waits for the background work it starts. */
  fun perform(action: AnAction, file: VirtualFile) {
    // Unlike the IDE, which goes on as soon as actionPerformed returns, this waits for every child
    // job of the application scope, including ones started while waiting, so callers see the
    // action's results.
    update(action, file).let { if (it.presentation.isEnabled) action.actionPerformed(it) }
    waitForBackgroundWork()
  }

  fun waitForBackgroundWork() {
    val work = ApplicationManager.getApplication().coroutineScope.coroutineContext.job
    runBlocking { while (work.children.any()) work.children.toList().joinAll() }
  }

  /** Starts a session for the notebook on its server. */
  suspend fun run(file: BackedNotebookVirtualFile): JupyterNotebookSession {
    val config = JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFileOrDefault(file, project)
    println("servers offered: " + providers.flatMap { it.getConfigs() }.joinToString { it.name })
    check(providers.any { it.isSupported(config) }) { "no provider supports ${config.name}" }
    val factory = sessionFactories.first { it.checkIsSupported(file, project) }
    return factory.buildSession(project, file).also { JupyterExecutionManager.getInstance(project, file).session = it }
  }
}

/** Commands on standard input: menu, click N, run, quit. */
fun main(args: Array<String>) {
  ExampleHost.load()
  val file = ExampleHost.open(args.single())
  println("notebook ${file.path}; commands: menu, click N, run, quit")
  while (true) {
    val command = readlnOrNull()?.trim()?.split(' ') ?: break
    try {
      when (command[0]) {
        "menu" -> ExampleHost.menu(file).forEachIndexed { index, (action, p) ->
          val state = if (!p.isVisible) "hidden" else if (p.isEnabled) "enabled" else "disabled"
          val mark = if (p.icon === AllIcons.Actions.Checked) "[x]" else "[ ]"
          println(if (action is Separator) "$index --- ${p.text.orEmpty()} ---" else "$index $mark ${p.text} ($state)")
        }
        "click" -> ExampleHost.perform(ExampleHost.menu(file)[command[1].toInt()].first, file)
        "run" -> println("session started: " + runBlocking { ExampleHost.run(file) })
        "quit" -> break
        else -> println("unknown command")
      }
    }
    catch (e: Exception) {
      println("failed: $e")
    }
  }
  exitProcess(0)
}
