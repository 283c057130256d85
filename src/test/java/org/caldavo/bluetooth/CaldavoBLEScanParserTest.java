/*
 * Checks the scan parser against hand-built inputs, all through the one instance from GetInstance.
 * A raw advertising record is split into length-prefixed elements, and a name and TX power are
 * picked from them. MAC strings and advertised names become six-digit ids, and the characters
 * after '>' in a name give an interface id, logging state and sub-type.
 */
package org.caldavo.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

/** The scan parser's rules that BLE discovery rests on. */
public class CaldavoBLEScanParserTest {
    private final CaldavoBLEScanParser parser = CaldavoBLEScanParser.GetInstance();

    @Test
    public void recordsSplitIntoElementsPreferringCompleteName() {
        // Each element is a length byte counting its type byte plus data: 0x01 flags, 0x08
        // shortened name "Ab", 0x09 complete name "Abc", 0x0a TX power. The zero length byte ends
        // parsing, so four elements result, and the byte 0xC5 reads as the signed value -59.
        byte[] record = {2, 0x01, 0x06, 3, 0x08, 'A', 'b', 4, 0x09, 'A', 'b', 'c', 2, 0x0a, (byte) 0xC5, 0, 0};
        ArrayList<CaldavoBLEScanParser.SRElement> elements = parser.ParseScanRecords(record);
        assertEquals(4, elements.size());
        assertEquals("Abc", parser.ParseListForName(elements));
        assertEquals(-59, parser.ParseListForTxPower(elements));

        elements = parser.ParseScanRecords(new byte[] {3, 0x08, 'A', 'b', 0, 0});
        assertEquals("Ab", parser.ParseListForName(elements));
        // With no 0x0a element the TX power falls back to -1.
        assertEquals(-1, parser.ParseListForTxPower(elements));
    }

    @Test
    public void uniqueIdsFromMacAndName() {
        // The last three octets give the id: 01:E2:40 = 0x01E240 = 123456. Hex case does not
        // matter, and larger values wrap below one million, so FF:FF:FF gives 16777215 % 1000000 =
        // 777215.
        assertEquals(123456, parser.ExtractUniqueIDFromMacAddr("00:11:22:01:E2:40"));
        assertEquals(123456, parser.ExtractUniqueIDFromMacAddr("00:11:22:01:e2:40"));
        assertEquals(0xFFFFFF % 1000000, parser.ExtractUniqueIDFromMacAddr("00:11:22:FF:FF:FF"));
        // Only the digits around the dash count; a non-digit among them, or no such pattern at
        // all, gives -1.
        assertEquals(123456, parser.ExtractUniqueIDFromDevName("Temp 123-456>5A"));
        assertEquals(-1, parser.ExtractUniqueIDFromDevName("Temp 12x-456>5A"));
        assertEquals(-1, parser.ExtractUniqueIDFromDevName("OHBT_Scale"));
        assertFalse(parser.IsCaldavoName("Temp 123-456"));
        assertEquals("Temp 123-456", parser.GetCaldavoName("Temp 123-456>5A"));
    }

    @Test
    public void interfaceFlagsAndSmartCartColour() {
        // The two characters after '>' change the interface id, while names of other devices map
        // to fixed ids.
        assertEquals(1029, parser.GetCaldavoIfaceID("Cart 123-456>5A"));
        assertEquals(1060, parser.GetCaldavoIfaceID("Cart 123-456>a1"));
        assertEquals(18, parser.GetCaldavoIfaceID("OHBT_Scale"));
        assertEquals(24, parser.GetCaldavoIfaceID("Polar H10"));

        assertTrue(parser.GetHasLoggedData("Temp 123-456>5J"));
        assertFalse(parser.GetHasLoggedData("Temp 123-456>5B"));
        assertFalse(parser.GetHasLoggedData("Temp 123-456>5"));
        assertTrue(parser.GetIsLogging("Temp 123-456>5B"));
        assertFalse(parser.GetIsLogging("Temp 123-456>5C"));

        assertEquals(1, parser.GetIfaceSubType("Cart 123-456>5A"));
        assertEquals(2, parser.GetIfaceSubType("Cart 123-456>5E"));
        assertEquals(0, parser.GetIfaceSubType("Temp 123-456>6A"));
    }
}
