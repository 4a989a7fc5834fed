package ai.pelromex.android.sdk

/** The custom params as the wire carries them: the keys register sends, and no others. */
internal object CustomParams {
    private val KEYS = setOf("cust_param1", "cust_param2", "cust_param3")

    /**
     * Any key outside the three is dropped; an empty map gives an empty map.
     */
    fun wire(params: Map<String, String>): Map<String, String> = params.filterKeys { it in KEYS }
}
