/*
 * A kind string a factory advertises, matched ignoring case.
 */
package ai.pelromex.android.sdk.adapter

data class Capability(val kind: String)
