package ai.pelromex.android.sdk

/**
 * Callbacks opcionais de estado do SDK.
 *
 * Default no-op → apps que ignoram o callback continuam funcionando
 * sem código extra.
 *
 * **Não é interface funcional**: todos os métodos têm default no-op,
 * então Kotlin/Java podem overridar APENAS o que precisam.
 */
interface PelroMexListener {
    /**
     * Disparado quando o SDK entra em estado degradado.
     *
     * @param reason razão técnica sem PII.
     */
    fun onDegraded(reason: String) { /* no-op default */ }

    /** Disparado quando o SDK se recupera de um estado degradado. */
    fun onRecovered() { /* no-op default */ }

    /**
     * Disparado quando o SDK é desligado.
     *
     * @param reason razão do desligamento.
     */
    fun onShutdown(reason: String) { /* no-op default */ }
}
