/*
 * Checks under Robolectric that the token AesUtils reports after encryptPacket follows from the
 * seed set just before it, and that the Base64 helpers return null for a too-short or null key.
 */
package cn.jiguang.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesUtilsTest {

    @Test
    public void encryptPacketKeysTokenFromSeed() {
        // 12 ends in 2: 12 * 23 + 12 % 15 = 288
        AesUtils.setSeed(12);
        // The packet is 32 zero bytes; only the token read afterward is asserted, not the bytes
        // encryptPacket returns.
        AesUtils.encryptPacket(new byte[32], 0);
        assertEquals("48aedb8880cab8c45637abc7493ecddd", AesUtils.getToken());

        // one digit, 7: 7 * 31 + 7 % 39 = 224
        AesUtils.setSeed(7);
        AesUtils.encryptPacket(new byte[32], 0);
        assertEquals("13fe9d84310e77f13a6d184dbf1232f3", AesUtils.getToken());
    }

    @Test
    public void base64CallsReturnNullForBadKeys() throws Exception {
        assertNull(AesUtils.encryptBase64("content", "short"));
        assertNull(AesUtils.decryptBase64("content", null));
    }
}
