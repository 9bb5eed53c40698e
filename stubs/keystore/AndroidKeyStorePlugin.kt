// Installs the AndroidKeyStore stand-in (AndroidKeyStoreProvider) for the Robolectric runs only.
// Robolectric calls onSetupApplicationState before it creates the Application of each test; it
// finds this plugin through java.util.ServiceLoader
// (stubs/resources/META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin)
// with the sandbox's class loader. java.security.Security is one list for the whole JVM while
// every sandbox loads its own android.* classes, so the provider left by another sandbox (or
// test) is removed and this sandbox's own one put first.
package keystore

import java.security.Security
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class AndroidKeyStorePlugin : TestEnvironmentLifecyclePlugin {

    override fun onSetupApplicationState() {
        Security.removeProvider(AndroidKeyStoreProvider.NAME)
        Security.insertProviderAt(AndroidKeyStoreProvider(), 1)
    }
}
