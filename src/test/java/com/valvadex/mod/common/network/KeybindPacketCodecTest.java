/*
 * Checks that both packet kinds come back unchanged after encoding and decoding, and that cut,
 * padded or malformed payloads fail with IOException.
 */
package com.valvadex.mod.common.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class KeybindPacketCodecTest {

    @Test
    void packetsRoundTrip() throws IOException {
        assertEquals("LEFT_BRACKET", KeybindPacketCodec.decodeAction(KeybindPacketCodec.encodeAction("LEFT_BRACKET")));
        KeybindPacketCodec.SyncPacket packet = new KeybindPacketCodec.SyncPacket(250, List.of(
                new KeybindPacketCodec.SyncAction("home", "Go Home — now", "", 500)));
        assertEquals(packet, KeybindPacketCodec.decodeSync(KeybindPacketCodec.encodeSync(packet)));
    }

    @Test
    void malformedOrTruncatedPacketsThrow() throws IOException {
        byte[] action = KeybindPacketCodec.encodeAction("H");
        byte[] sync = KeybindPacketCodec.encodeSync(new KeybindPacketCodec.SyncPacket(0, List.of(
                new KeybindPacketCodec.SyncAction("home", "Home", "H", 0))));
        assertThrows(IOException.class, () -> KeybindPacketCodec.decodeAction(new byte[0]));
        // One extra zero byte after a valid action is caught by requireEnd.
        assertThrows(IOException.class, () -> KeybindPacketCodec.decodeAction(Arrays.copyOf(action, action.length + 1)));
        // A length prefix of 1 followed by 0xC0, the lead byte of a two-byte sequence with no
        // second byte, makes readUTF fail.
        assertThrows(IOException.class, () -> KeybindPacketCodec.decodeAction(new byte[] {0, 1, (byte) 0xC0}));
        // Dropping the last byte leaves the final cooldown short, so readLong runs out.
        assertThrows(IOException.class, () -> KeybindPacketCodec.decodeSync(Arrays.copyOf(sync, sync.length - 1)));
    }
}
