/*
 * Checks that DateParser.parse reads RSS-style and ISO 8601 dates, with numeric offsets, GMT or Z,
 * into one millisecond instant, and yields null for text it cannot read and for null.
 */
package com.SoldeDex.andapps18;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DateParserTest {

    @Test
    public void rssPubDateParses() {
        assertEquals(1585200176000L, DateParser.parse("Thu, 26 Mar 2020 05:22:56 +0000").getTime());
        assertEquals(1585200176000L, DateParser.parse("Thu, 26 Mar 2020 05:22:56 GMT").getTime());
    }

    @Test
    public void isoDateParses() {
        // The +01:00 offset moves 06:22:56 back to 05:22:56 UTC, so this case must give the same
        // milliseconds as the RSS cases above.
        assertEquals(1585200176000L, DateParser.parse("2020-03-26T06:22:56+01:00").getTime());
        assertEquals(1585200176000L, DateParser.parse("2020-03-26T05:22:56.000Z").getTime());
    }

    @Test
    public void unreadableDateGivesNull() {
        assertNull(DateParser.parse("next Tuesday"));
        assertNull(DateParser.parse(null));
    }
}
