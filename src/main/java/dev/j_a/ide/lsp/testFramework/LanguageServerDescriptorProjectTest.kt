package dev.j_a.ide.lsp.testFramework

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.testFramework.junit5.fixture.TestFixture
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.mockServer.MessageRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.eclipse.lsp4j.services.LanguageServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach

/**
 * Base for tests of one language server: each test gets a new project, a descriptor of
 * descriptorType made through its (Project, LanguageServerSupport) constructor, and a recorder of
 * its messages.
 */
abstract class LanguageServerDescriptorProjectTest<S : LanguageServer, D : LanguageServerDescriptor<S>>(
    private val serverSupport: LanguageServerSupport,
    private val descriptorType: Class<out D>,
) {
    protected lateinit var project: Project
    protected lateinit var languageServerDescriptor: D
    protected lateinit var languageServerDescriptorFixture: TestFixture<D>
    protected lateinit var testScope: CoroutineScope
    protected lateinit var messageRecorder: MessageRecorder

    @BeforeEach
    fun setUpProject() {
        project = Project()
        val constructor = descriptorType.getDeclaredConstructor(Project::class.java, LanguageServerSupport::class.java)
        constructor.isAccessible = true
        languageServerDescriptor = constructor.newInstance(project, serverSupport)
        languageServerDescriptorFixture = object : TestFixture<D> {
            override fun get() = languageServerDescriptor
        }
        testScope = CoroutineScope(SupervisorJob())
        // Made before any server starts, so that every message is recorded.
        messageRecorder = MessageRecorder(project, testScope, languageServerDescriptor)
    }

    @AfterEach
    fun tearDownProject() {
        messageRecorder.close()
        Disposer.dispose(project)
        testScope.cancel()
    }
}
