package n2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * Provides the services that the app's parts share.
 */
class ServiceLocator {

    /**
     * MainScope runs on a SupervisorJob, so one failed upload does not cancel the others.
     */
    private val coroutineScope = MainScope()
    private val uploader = Uploader()

    /**
     * The scope that the uploads run in, on the main thread.
     */
    fun coroutineScope(): CoroutineScope = coroutineScope

    fun uploader(): Uploader = uploader
}
