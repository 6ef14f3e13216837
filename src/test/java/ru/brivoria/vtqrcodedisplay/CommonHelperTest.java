/*
 * Tests CommonHelper's length-prefixed framing: input too short for its length or body must give
 * null, and a length byte above 127 must round-trip.
 */
package ru.brivoria.vtqrcodedisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CommonHelperTest {

    @Test
    public void shortLengthOrBodyGivesNull() {
        assertNull(CommonHelper.readRequest(new ByteArrayInputStream(new byte[] {0, 0})));
        // The length says 10 but only 2 body bytes follow.
        assertNull(CommonHelper.readRequest(new ByteArrayInputStream(new byte[] {0, 0, 0, 10, '{', '}'})));
    }

    @Test
    public void lengthWithHighBitSurvivesFraming() throws Exception {
        // 189 x's plus the 11 characters around them make 200 bytes, 0xC8, whose top bit is set.
        String json = "{\"text\":\"" + "x".repeat(189) + "\"}";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CommonHelper.writeBytes(out, json.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, CommonHelper.byteArrayToInt(out.toByteArray()));
        assertEquals(json, CommonHelper.readRequest(new ByteArrayInputStream(out.toByteArray())).toString());
    }
}
