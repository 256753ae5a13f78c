/*
 * Drives SupportMessage.applying with streamed support events, each parsed from JSON, and checks
 * how they fold into the reply. Every call returns a message, sometimes the very same instance, so
 * the test threads the result through a var. The events covered are text, metadata, cards and
 * suggested actions, and each kind merges into the reply in its own way.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.parseObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

/** How streamed support events fold into the reply. */
class SupportMessageTest {
    /**
     * Local helper that parses the text and asserts a non-null object before applying it, so
     * malformed JSON fails here and never reaches applying.
     */
    private fun SupportMessage.apply(json: String) = applying(parseObject(json)!!)

    @Test
    fun streamedEventsReplaceTextAndSuggestionsAndAccumulateCards() {
        var m = SupportMessage(question = "q")
        // Two ai_response events in a row: the second content replaces the first rather than being
        // appended, so only the full sentence remains.
        m = m.apply("""{"type":"ai_response","content":"上传"}""").apply("""{"type":"ai_response","content":"上传失败请重试"}""")
        assertEquals("上传失败请重试", m.content)
        // The second message_meta has no messageId and leaves the earlier m1 in place.
        m = m.apply("""{"type":"message_meta","messageId":"m1"}""").apply("""{"type":"message_meta"}""")
        assertEquals("m1", m.messageId)
        m = m.apply("""{"type":"card","cardType":"guide","data":{"items":["a"]}}""")
        m = m.apply("""{"type":"card","cardType":"support_ticket","data":{"summary":"s"}}""")
        assertEquals(listOf("guide", "support_ticket"), m.cards.map { it.type })
        // A card without data, an unknown type and a missing type change nothing.
        assertSame(m, m.apply("""{"type":"card","cardType":"guide"}"""))
        assertSame(m, m.apply("""{"type":"other","content":"x"}"""))
        m = m.apply("""{"type":"suggest_actions","actions":[{"title":"甲"},{"title":"  "},3]}""")
        // This list replaces the previous one whole. Blank titles and non-object entries are
        // dropped and the kept title is trimmed, so only the VIP action, with its action text and
        // emoji, survives.
        m = m.apply("""{"type":"suggest_actions","actions":[{"title":" VIP ","action":"问 VIP","emoji":"⭐"},{"title":""}]}""")
        assertEquals(listOf(SupportAction("VIP", "问 VIP", "⭐")), m.suggestions)
    }
}
