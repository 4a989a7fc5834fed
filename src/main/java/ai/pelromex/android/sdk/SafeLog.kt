package ai.pelromex.android.sdk

/**
 * Vocabulário estruturado de log estático do SDK.
 *
 * `SafeLog` traduz valores que poderiam vazar dados sensíveis em
 * placeholders safe:
 *
 *  - Tokens / UUIDs / API keys → [SafeLog.id].
 *  - Counts / sizes / latencies / flags → mantidos legíveis em
 *    [SafeLog.count] / [SafeLog.bytes] / [SafeLog.millis] /
 *    [SafeLog.flag].
 *  - Exceções / mensagens → passam por [Redact] em
 *    [SafeLog.err] / [SafeLog.diag].
 *
 * Escreve TODAS as entradas via [ZgLog]. Cada método checa
 * [ZgLog.enabled] antes de construir a string — early-exit barato
 * quando logging está desabilitado.
 *
 * **Formato**: `<event> <field1> <field2> ...`, cada field como `name=value`.
 */
internal object SafeLog {

  // ── Métodos primários ────────────────────────────────────────────────

  fun d(tag: String, event: String, vararg fields: Field) {
    // The enabled check comes before render, so field strings are never joined when logging is
    // off.
    if (!ZgLog.enabled) return
    ZgLog.d(tag, render(event, fields))
  }

  /**
   * Same gate as d: render runs only when ZgLog.enabled is true.
   */
  fun i(tag: String, event: String, vararg fields: Field) {
    if (!ZgLog.enabled) return
    ZgLog.i(tag, render(event, fields))
  }

  fun w(tag: String, event: String, vararg fields: Field) {
    if (!ZgLog.enabled) return
    ZgLog.w(tag, render(event, fields))
  }

  /**
   * This overload takes no Throwable; use the one below so stack traces go through Redact.
   */
  fun e(tag: String, event: String, vararg fields: Field) {
    if (!ZgLog.enabled) return
    ZgLog.e(tag, render(event, fields))
  }

  /**
   * Variante de `e` que aceita um `Throwable`. O stack trace passa pelo
   * [Redact.stackTrace] antes de ser logado. NUNCA chame [ZgLog] com a
   * exceção bruta; sempre roteie pelo SafeLog.
   */
  fun e(tag: String, event: String, tr: Throwable, vararg fields: Field) {
    if (!ZgLog.enabled) return
    // The raw Throwable never reaches ZgLog; only the redacted stack trace is appended, after a
    // newline so the event line stays first.
    val msg = render(event, fields) + "\n" + Redact.stackTrace(tr)
    ZgLog.e(tag, msg)
  }

  /**
   * With no fields the event is returned alone; otherwise each field is preceded by one space,
   * e.g. "sync count=3 ok=true".
   */
  internal fun render(event: String, fields: Array<out Field>): String =
      if (fields.isEmpty()) event
      else event + fields.joinToString(separator = " ", prefix = " ") { it.rendered }

  /**
   * Constrói um field marcado como sensível: token, UUID, JWT, API key,
   * qualquer string que NUNCA deva aparecer em claro. Usa
   * [Redact.token] para a redação.
   */
  fun id(name: String, value: String?): Field = Field("$name=${Redact.token(value)}")

  /**
   * Constrói um field de "código": status HTTP, code enum, size
   * categorial. Enums aparecem pelo nome; demais valores passam por
   * [Redact.token].
   */
  fun code(name: String, value: Any?): Field =
      Field("$name=" + when (value) {
        // A null code renders as "-", matching the placeholder used by the numeric and flag
        // helpers.
        null -> "-"
        is Enum<*> -> value.name
        // Mensagens + tokens passam por Redact defensivamente.
        else -> Redact.token(value.toString())
      })

  // ── Helpers tipados ──────────────────────────────────────────────────

  /**
   * Conta de itens (`name=12`). Para counts NÃO-numéricos use
   * [code] que aplica Redact defensivamente.
   */
  fun count(name: String, value: Number?): Field = Field("$name=${value ?: "-"}")

  /**
   * Tamanho em bytes (`name=4096B`). Use [count] se a unidade for
   * itens / requests.
   */
  fun bytes(name: String, value: Number?): Field = Field("$name=${value ?: "-"}B")

  /**
   * Latência em ms (`name=42ms`).
   */
  fun millis(name: String, value: Number?): Field = Field("$name=${value ?: "-"}ms")

  /**
   * Boolean / flag (`name=true`).
   */
  fun flag(name: String, value: Boolean?): Field = Field("$name=${value ?: "-"}")

  /**
   * URL HTTP — passa por [Redact.url].
   */
  fun url(name: String, value: String?): Field = Field("$name=${Redact.url(value)}")

  // ── Helpers de exceção / mensagem ────────────────────────────────────

  /**
   * Exceção Java/Kotlin — renderizada via [Redact.throwable]
   * (`error=...`).
   */
  fun err(t: Throwable?): Field = Field("error=" + Redact.throwable(t))

  /**
   * Mensagem auxiliar (uso raro). Sempre passa por [Redact.message].
   */
  fun diag(name: String, value: String?): Field = Field("$name=${Redact.message(value)}")

  /**
   * Tipo opaco usado pelas variantes helper. Prefira os factories de
   * [SafeLog] para construir, garantindo que toda conversão para
   * [String] passe por Redact.
   */
  internal class Field(internal val rendered: String)
}
