/*
 * Converts the two keybind channel payloads to bytes and back with DataOutputStream and
 * DataInputStream, so both sides must read the fields in the order they were written. An action
 * packet is one modified-UTF-8 string behind a two-byte length. A sync packet is an eight-byte
 * global cooldown and a four-byte action count, then for each action three such strings and an
 * eight-byte cooldown. Both decoders end with requireEnd, so a payload carrying extra bytes is
 * refused rather than partly read.
 */
package com.valvadex.mod.common.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Packets shared by the plug-in and the client mod. keybind:capture carries one action string
 * ("start" from the server; the key name or "cancel" from the mod). keybind:sync carries the
 * global cooldown and every action the mod should bind.
 */
public final class KeybindPacketCodec {

    /** One action as the mod binds it; the default key is "" when unset. */
    public record SyncAction(String name, String displayName, String defaultKey, long cooldown) {
    }

    /**
     * Decoded actions come back in the order they were encoded. Record equality compares the list
     * element by element, which the round-trip test relies on.
     */
    public record SyncPacket(long globalCooldown, List<SyncAction> actions) {
    }

    private KeybindPacketCodec() {
    }

    /**
     * writeUTF throws IOException when a string's encoded form passes 65535 bytes. For example,
     * "H" becomes the three bytes 0, 1, 'H'.
     */
    public static byte[] encodeAction(String action) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(action);
        return bytes.toByteArray();
    }

    /** Throws for a truncated packet, malformed text, or bytes left over after the action. */
    public static String decodeAction(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // readUTF throws EOFException when the length prefix promises more bytes than remain, and
        // UTFDataFormatException when the bytes are not valid modified UTF-8.
        String action = in.readUTF();
        requireEnd(in);
        return action;
    }

    public static byte[] encodeSync(SyncPacket packet) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(packet.globalCooldown());
        // The count goes first so the decoder knows how many entries follow. Each string must be
        // non-null for writeUTF, which is why an unset default key is "" rather than null.
        out.writeInt(packet.actions().size());
        for (SyncAction action : packet.actions()) {
            out.writeUTF(action.name());
            out.writeUTF(action.displayName());
            out.writeUTF(action.defaultKey());
            out.writeLong(action.cooldown());
        }
        return bytes.toByteArray();
    }

    public static SyncPacket decodeSync(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        long globalCooldown = in.readLong();
        // If the count claims more entries than the data holds, the reads in the loop run out and
        // throw EOFException.
        int count = in.readInt();
        List<SyncAction> actions = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            actions.add(new SyncAction(in.readUTF(), in.readUTF(), in.readUTF(), in.readLong()));
        }
        requireEnd(in);
        return new SyncPacket(globalCooldown, actions);
    }

    private static void requireEnd(DataInputStream in) throws IOException {
        // available() here is the number of bytes the backing byte array still holds, so any value
        // above zero means unread input.
        if (in.available() > 0) {
            throw new IOException("Trailing bytes in keybind packet");
        }
    }
}
