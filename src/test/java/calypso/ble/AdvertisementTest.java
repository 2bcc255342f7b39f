/*
 * Checks parseAdvertisement, which splits scan-record bytes into a map of entries, and
 * uuidFromAdvertisement, which picks a service UUID from that map: a 128-bit list wins over a
 * 16-bit one, an entry whose length overruns the record ends parsing, and a record with no service
 * list gives an empty string.
 */
package calypso.ble;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class AdvertisementTest {

    @Test
    public void serviceUuidPrefers128BitListAndStopsAtBadLength() {
        byte[] both = { 3, 3, 0x0d, 0x18, 17, 7, (byte) 0xfb, 0x34, (byte) 0x9b, 0x5f, (byte) 0x80, 0, 0, (byte) 0x80, 0, 0x10, 0, 0, 0x0f, 0x18, 0, 0 };
        assertEquals("0000180F-0000-1000-8000-00805F9B34FB", CalypsoBleManager.uuidFromAdvertisement(CalypsoBleManager.parseAdvertisement(both)));

        byte[] overlong = { 3, 3, 0x0d, 0x18, 9, 9, 'U' };
        Map parsed = CalypsoBleManager.parseAdvertisement(overlong);
        assertEquals(1, parsed.size());
        assertEquals("0000180D-0000-1000-8000-00805f9b34fb", CalypsoBleManager.uuidFromAdvertisement(parsed));
        assertEquals("", CalypsoBleManager.uuidFromAdvertisement(CalypsoBleManager.parseAdvertisement(new byte[] { 2, 1, 6 })));
    }
}
