/*
 * Exercises the lenient JSON helpers. Malformed or wrongly shaped input gives null rather than an
 * exception. Typed getters coerce between numbers, text and booleans, and return null when a value
 * does not fit. Dates are read from numbers or text through FlexibleDate, and mapLossy drops array
 * items that fail.
 */
package cn.welrolio.lingsi.core.json

import cn.welrolio.lingsi.core.model.isoTimestamp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class JsonExtTest {

    /**
     * parseObject returns null on bad input; the !! turns a broken fixture into an immediate test
     * failure.
     */
    private fun o(text: String): JsonObject = parseObject(text)!!

    /** 2024-01-02 10:00 in Asia/Shanghai (UTC+8) = 02:00Z. */
    private val shanghai10 = 1704160800000L

    @Test
    fun parsingFailsSoftly() {
        // Malformed text gives null from parseJson, and a valid array gives null from parseObject.
        assertNull(parseJson("{oops"))
        assertNull(parseObject("[1,2]"))
        // Lenient: unquoted keys and values are accepted.
        assertEquals("v", parseObject("{k: v}")!!.str("k"))
    }

    @Test
    fun numbersAreReadFromNumbersAndTextAndIllTypedValuesGiveNull() {
        // One field of each JSON kind, so every getter is tried against every kind.
        val j = o("""{"a":" 42 ","b":"3.9","c":1e10,"d":true,"e":null,"f":"x","g":{"n":1},"h":"2.5"}""")
        // Text is trimmed before parsing ("42"). "3.9" truncates to 3. 1e10 clamps to
        // Int.MAX_VALUE instead of overflowing.
        assertEquals(42, j.int("a"))
        assertEquals(3, j.int("b"))
        assertEquals(Int.MAX_VALUE, j.int("c"))
        // Booleans, JSON null, non-numeric text, objects and missing keys all give null.
        assertNull(j.int("d"))
        assertNull(j.int("e"))
        assertNull(j.int("f"))
        assertNull(j.int("g"))
        assertNull(j.int("missing"))
        assertEquals(2L, j.long("h"))
        assertEquals(3.9, j.double("b")!!, 0.0)
        assertNull(j.double("d"))
    }

    @Test
    fun stringsBoolsAndContainersTolerateWrongTypes() {
        val j = o("""{"n":12,"z":null,"t":"TRUE","one":1,"zero":"0","y":"yes","obj":{"k":1},"list":["a",2,null,{"x":1}]}""")
        // A number is rendered as text, but JSON null and objects give null.
        assertEquals("12", j.str("n"))
        assertNull(j.str("z"))
        assertNull(j.str("obj"))
        // "TRUE" matches in any case, and 1 and "0" map to true and false. Other text such as
        // "yes" gives null.
        assertEquals(true, j.bool("t"))
        assertEquals(true, j.bool("one"))
        assertEquals(false, j.bool("zero"))
        assertNull(j.bool("y"))
        assertNull(j.obj("list"))
        assertNull(j.arr("obj"))
        // Strings and numbers are kept as text; null and objects are dropped. A non-array value
        // gives an empty list, not null.
        assertEquals(listOf("a", "2"), j.strings("list"))
        assertEquals(emptyList<String>(), j.strings("obj"))
    }

    @Test
    fun dateReadsNumbersAsMillisAndTextThroughFlexibleDate() {
        val j = o(
            """{"frac":1700000000123.9,"q13":"1700000000123","q10":"1700000000",
               "iso":"2024-01-02T02:00:00Z","local":"2024-01-02 10:00","flag":true}"""
        )
        // A fractional number is truncated to whole millis, and 13-digit text is read as millis.
        // 10-digit text (seconds) is rejected.
        assertEquals(1700000000123L, j.date("frac"))
        assertEquals(1700000000123L, j.date("q13"))
        assertNull(j.date("q10"))
        assertEquals(shanghai10, j.date("iso"))
        // A time with no zone is read as Shanghai local time, matching the "Z" instant.
        assertEquals(shanghai10, j.date("local"))
        assertNull(j.date("flag"))
        assertNull(j.date("missing"))
    }

    @Test
    fun flexibleDateKeepsTimeIsStrictAndRoundTripsIsoTimestamp() {
        assertEquals(shanghai10 + 30_000, FlexibleDate.parse("2024-01-02 10:00:30"))
        assertEquals(shanghai10, FlexibleDate.parse("2024-01-02T10:00:00"))
        // A bare date, trimmed, means local midnight: 10:00 minus 10 hours.
        assertEquals(shanghai10 - 10 * 3_600_000, FlexibleDate.parse(" 2024-01-02 "))
        // Month 13 is rejected rather than rolled over into the next year.
        assertNull(FlexibleDate.parse("2024-13-01"))
        assertNull(FlexibleDate.parse("  "))
        // Round trips include an instant one day before the epoch.
        for (ms in listOf(1704160800123L, -86_400_000L)) {
            assertEquals(ms, FlexibleDate.parse(isoTimestamp(ms)))
        }
    }

    @Test
    fun mapLossySkipsNonObjectsNullsAndThrowingItems() {
        val arr = parseJson("""[{"id":1},"x",{"id":"bad"},{"id":3},{}]""") as JsonArray
        // "x" is not an object, "bad" gives a null int, and {} has no id, so the last two make the
        // lambda throw. All three are skipped, leaving 1 and 3.
        val ids = arr.mapLossy { it.int("id") ?: error("no id") }
        assertEquals(listOf(1, 3), ids)
        assertEquals(emptyList<Int>(), (null as JsonArray?).mapLossy { 1 })
    }
}
