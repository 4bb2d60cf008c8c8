/*
 * Checks that Conversions.asn1BerTlvDecoder returns the value of a requested tag from a buffer
 * holding several TLV objects, including objects placed after long-form lengths.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF;

import static org.junit.Assert.assertArrayEquals;
import static tr.gov.norverix.bilgem.uekae.akis.akisCIF.StandInReader.hex;
import static tr.gov.norverix.bilgem.uekae.akis.akisCIF.StandInReader.seq;

import org.junit.Test;

import standin.StandInCard;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Conversions;

public class ConversionsTest {

    @Test
    public void asn1BerTlvDecoderReadsLongFormLengthsAfterEarlierObjects() {
        // Three objects: 5A with 3 bytes, 53 with length 81C8 (200) and 54 with length 82012C
        // (300).
        byte[] tlv = StandInCard.hex("5A03820107" + "5381C8" + hex(seq(0x10, 200)) + "5482012C" + hex(seq(0, 300)));
        assertArrayEquals(StandInCard.hex("820107"), Conversions.asn1BerTlvDecoder(tlv, (byte) 0x5A));
        assertArrayEquals(seq(0x10, 200), Conversions.asn1BerTlvDecoder(tlv, (byte) 0x53));
        // Reaching 54 requires skipping both the one-byte and two-byte long-form lengths before
        // it.
        assertArrayEquals(seq(0, 300), Conversions.asn1BerTlvDecoder(tlv, (byte) 0x54));
    }
}
