/*
 * Feeds frames byte by byte to one DmccParser and checks the message it builds and the state it
 * ends in. The tests cover header forms, payload escapes, binary data after the footer and
 * malformed headers, all of which must leave the parser in ERROR.
 */
package com.solvilio.dataman.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solvilio.dataman.sdk.DmccParser.DmccParserState;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class DmccParserTest {
    private final DmccParser parser = new DmccParser(null);

    /** Feeds a frame and, after its CR LF, declares the binary data size, as DataManSystem does. */
    private DmccMessage parse(String frame, int binarySize) {
        for (byte b : frame.getBytes(StandardCharsets.US_ASCII)) {
            if (parser.parseByte(b) == DmccParserState.FOOTER_LF) {
                parser.setExpectedBinaryDataSize(binarySize);
            }
        }
        return parser.getLastDmccMessage();
    }

    private DmccParserState stateAfter(String bytes) {
        parse(bytes, 0);
        return parser.getState();
    }

    @Test
    public void headerFormsGiveTypeIdsFlagAndStatus() {
        DmccMessage m = parse("||>TRIGGER ON\r\n", 0);
        assertEquals(DmccMessageType.Command, m.getType());
        assertEquals("TRIGGER ON", m.getPayLoad());

        // In ||0:5;1> the number after the colon is the command id; ;1 gives Send and ;0 below
        // gives DoNotSend.
        m = parse("||0:5;1>GET SYMBOL.C128\r\n", 0);
        assertEquals(DmccMessageType.Command, m.getType());
        assertEquals(5, m.getCommandId());
        assertEquals(DmccMessageStatusCodeRequestType.Send, m.getStatusCodeRequestType());

        m = parse("||:6;0>BEEP\r\n", 0);
        assertEquals(DmccMessageStatusCodeRequestType.DoNotSend, m.getStatusCodeRequestType());

        // A [status] in place of > makes a response; ||:3[102] has command id 3, status 102 and an
        // empty payload.
        m = parse("||:3[102]\r\n", 0);
        assertEquals(DmccMessageType.Response, m.getType());
        assertEquals(3, m.getCommandId());
        assertEquals(102, m.getResponseStatusCode());
        assertEquals("", m.getPayLoad());

        // With ::9 there is no command id, so it reads as -1 and 9 is the response id; :5:9 sets
        // both.
        m = parse("||::9[0]READ_STRING abc\r\n", 0);
        assertEquals(-1, m.getCommandId());
        assertEquals(9, m.getResponseId());
        assertEquals("READ_STRING abc", m.getPayLoad());
        assertEquals(DmccParserState.AT_MESSAGE_END, parser.getState());

        m = parse("||:5:9[0]READ_STRING abc\r\n", 0);
        assertEquals(5, m.getCommandId());
        assertEquals(9, m.getResponseId());
        assertEquals(DmccMessageType.Response, m.getType());

        // With a digit before the first colon, the character just before CR LF is left out of the
        // payload, so abcX gives abc.
        m = parse("||1:4[0]abcX\r\n", 0);
        assertEquals("abc", m.getPayLoad());
    }

    @Test
    public void payloadEscapesAndBinaryData() {
        // A backslash before |, r, another backslash, a quote, t or n is undone, and an unknown \x
        // stays as written; a bare LF or a trailing backslash is kept.
        assertEquals("a|b\r\\c\"\t\n\\x", parse("||:1[0]a\\|b\\r\\\\c\\\"\\t\\n\\x\r\n", 0).getPayLoad());
        assertEquals("a\nb\\", parse("||:1[0]a\nb\\\r\n", 0).getPayLoad());

        // With size 3 declared at the footer, the parser waits in BINARY_DATA until 3 bytes are
        // stored; storing 3 bytes when 2 were declared ends in ERROR.
        DmccMessage m = parse("||::7[0]IMAGE 3\r\n", 3);
        assertEquals(DmccParserState.BINARY_DATA, parser.getState());
        parser.storeBinaryDataBytes(new byte[] {1, 2, 3}, 0, 3);
        assertEquals(DmccParserState.AT_MESSAGE_END, parser.getState());
        assertArrayEquals(new byte[] {1, 2, 3}, m.getBinaryData().toByteArray());

        parse("||::8[0]IMAGE 2\r\n", 2);
        parser.storeBinaryDataBytes(new byte[] {1, 2, 3}, 0, 3);
        assertEquals(DmccParserState.ERROR, parser.getState());
    }

    @Test
    public void malformedHeadersEndInError() {
        // 2147483648 is one above the largest int, so that id overflows; the last case has a
        // leading digit but no payload character.
        for (String bad : new String[] {"x", "|x", "||x", "||2:", "||01:", "||:1[]", "||:1[0x",
                "||:2147483648>", "||:1;2", "||:1;1x", "||1:1[0]\r\n"}) {
            assertEquals(bad, DmccParserState.ERROR, stateAfter(bad));
        }
    }
}
