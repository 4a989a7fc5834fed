/*
 * Keeps a process-wide factory list; every access is synchronized on the registry object.
 */
package ai.pelromex.android.sdk.adapter

object AdapterRegistry {
    private val factories = mutableListOf<AdapterFactory>()

    // At most one factory per implementation class is kept.
    @Synchronized
    fun register(factory: AdapterFactory) {
        if (factories.none { it.javaClass == factory.javaClass }) factories.add(factory)
    }

    @Synchronized fun all(): List<Capability> = factories.flatMap { it.capabilities }

    @Synchronized
    fun find(kind: String?): AdapterFactory? {
        // Null or blank kinds never match any factory.
        if (kind.isNullOrBlank()) return null
        // First registered match wins when kinds overlap; comparison ignores case.
        return factories.firstOrNull { it.capabilities.any { cap -> cap.kind.equals(kind, ignoreCase = true) } }
    }

    @Synchronized fun clear() { factories.clear() }
}
