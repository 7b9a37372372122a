/*
 * Provides result holders and regex views built on a LogBoxHost. LinkedCallback keeps the last
 * body or failure it was handed in value. GroupsCollection and GroupValuesList read the
 * java.util.regex.Matcher in host.first on every call, so they reflect whatever match that matcher
 * holds at that moment.
 */
package unnamed

import java.io.InputStream
import java.util.regex.Matcher

/**
 * Kind 1 is a node of the kind-22 value list (next, value). The other kinds are the callback of an
 * image fetch: it keeps in value what it was handed, the body's bytes or the failure.
 */
class LinkedCallback(val kind: Int, val flag: Boolean) {
    var next: Any? = null
    var value: Any? = null

    fun deliverResponse(stream: InputStream, length: Int) {
        // Reads the stream to its end into memory; value then holds a ByteArray and replaces any
        // earlier result.
        value = stream.readBytes()
    }

    fun onFailure(error: Throwable) {
        value = error
    }
}

/** Decides which keys a kind-5 LogBoxHost passes on. */
fun interface KeyFilter {
    fun accepts(key: String): Boolean
}

private fun matcherOf(host: LogBoxHost) = host.first as Matcher

/** The groups of a kind-17 match; a group that took no part in it is null. */
class GroupsCollection(private val host: LogBoxHost) : AbstractCollection<MatchGroup?>(), MatchGroupCollection {
    /**
     * Group 0 is the whole match, so a pattern with two groups gives size 3.
     */
    override val size get() = matcherOf(host).groupCount() + 1

    override fun iterator() = (0 until size).map { get(it) }.iterator()

    override fun get(index: Int): MatchGroup? {
        val matcher = matcherOf(host)
        val start = matcher.start(index)
        // Matcher reports start -1 for a group that did not take part, which becomes null here.
        return if (start < 0) null else MatchGroup(matcher.group(index), start until matcher.end(index))
    }
}

/** The group values of a kind-17 match; a group that took no part in it is "". */
class GroupValuesList(private val host: LogBoxHost) : AbstractList<String>() {
    override val size get() = matcherOf(host).groupCount() + 1

    override fun get(index: Int): String = matcherOf(host).group(index) ?: ""
}
