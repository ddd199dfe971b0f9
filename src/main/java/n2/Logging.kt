package n2

/**
 * Log tags.
 */
object Logging {
    /**
     * @return The log tag for the given object: its class name
     */
    fun tag(any: Any): String = any.javaClass.simpleName
}
