/*
 * Checks, under Robolectric, the text jobs that LogBoxHost's constructor overloads set up: a
 * name-and-values toString, a key iterator filtered by a predicate, a MatchResult wrapped around a
 * java.util.regex.Matcher, and a line reader that serves queued strings before lines read from a
 * BufferedReader. Each test builds its own host, so no state carries between tests.
 */
package unnamed

import com.facebook.react.bridge.ReadableMapKeySetIterator
import java.io.BufferedReader
import java.io.EOFException
import java.io.StringReader
import java.util.ArrayDeque
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextJobsTest {
    @Test
    fun nameValueText() {
        val host = LogBoxHost("Point", 24)
        host.addEntry(3, "x")
        host.addBooleanEntry("ok", true)
        // The int array prints by content, [1, 2], not by identity.
        host.appendEntry(intArrayOf(1, 2), "arr")
        // A null value prints the bare name, "v", with no "=null".
        host.appendEntry("v", null)
        assertEquals("Point{x=3, ok=true, arr=[1, 2], v}", host.toString())
    }

    @Test
    fun valuesText() {
        val host = LogBoxHost("T", 22)
        assertEquals("T{}", host.toString())
        // Nested arrays print by content, so arrayOf(intArrayOf(1), "s") becomes [[1], s].
        val a = LinkedCallback(1, false).apply { value = arrayOf(intArrayOf(1), "s") }
        val b = LinkedCallback(1, false).apply { value = 7 }
        (host.second as LinkedCallback).next = a
        // The nodes chained from host.second print their values in link order.
        a.next = b
        assertEquals("T{[[1], s], 7}", host.toString())
    }

    @Test
    fun filteredKeys() {
        val keys = listOf("a", "b", "c").iterator()
        val source = object : ReadableMapKeySetIterator {
            override fun hasNextKey() = keys.hasNext()
            override fun nextKey() = keys.next()
        }
        // The predicate drops "b", so only accepted keys come out, in source order.
        val host = LogBoxHost(source) { it != "b" }
        assertEquals(listOf("a", "c"), generateSequence { if (host.hasNextKey()) host.nextKey() else null }.toList())
        assertFalse(host.hasNextKey())
        // Past the end, nextKey throws NullPointerException, not NoSuchElementException.
        assertThrows(NullPointerException::class.java) { host.nextKey() }
    }

    @Test
    fun regexMatch() {
        val matcher = Regex("""(\d+)-(\d+)(x)?""").toPattern().matcher("tel 12-34, 5-6")
        // find must run before wrapping, so the host starts at the first match, 12-34.
        matcher.find()
        val match: MatchResult = LogBoxHost(matcher, "tel 12-34, 5-6")
        assertEquals("12-34", match.value)
        // "tel " is 4 characters, so the range is 4..8, with the end inclusive.
        assertEquals(4..8, match.range)
        // The optional group 3 never matches, so it shows as "" in groupValues but as null in
        // groups.
        assertEquals(listOf("12-34", "12", "34", ""), match.groupValues)
        assertEquals("34", match.groups[2]?.value)
        assertNull(match.groups[3])
        // next() gives a new result for 5-6 and leaves the first result's value unchanged.
        val next = match.next()!!
        assertEquals(listOf("5-6", "5", "6", ""), next.groupValues)
        assertEquals("12-34", match.value)
        assertNull(next.next())
    }

    @Test
    fun lineReader() {
        // The queued string comes first and untrimmed; reader lines are trimmed and blank ones are
        // skipped, so "  one " becomes "one" and both blank lines vanish.
        val host = LogBoxHost(ArrayDeque(listOf(" queued ")), BufferedReader(StringReader("  one \n\n   \n two")))
        assertEquals(listOf(" queued ", "one", "two"), generateSequence { if (host.hasNextLine()) host.nextLine() else null }.toList())
        // Reading past the end throws EOFException instead of returning null.
        assertThrows(EOFException::class.java) { host.nextLine() }
    }
}
