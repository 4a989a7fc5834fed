/*
 * Orders integer indices by the scores they point to, highest first.
 */
package ai.pelromex.android.sdk.adapter.onnx

private class ScoreDescendingComparator(private val scores: FloatArray) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int = compareValues(scores[b], scores[a])
}
