/*
 * Wraps a UUID and shows it as 16 bytes, as 36 characters with dashes, or as 32 characters without
 * dashes.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataGuid;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * A GUID.
 */
public class ODataGuidDefaultImpl implements ODataGuid {

    private static final long serialVersionUID = 1L;

    private final UUID uuid;

    private ODataGuidDefaultImpl(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * The GUID of the 36-character form (8-4-4-4-12 hex digits), or null if the text is not one.
     */
    public static ODataGuid initWithString36(String guid) {
        // Malformed text returns null rather than throwing, and the pattern lets only hex digits
        // of either case reach fromString.
        if (guid == null || !guid.matches("\\p{XDigit}{8}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{12}")) {
            return null;
        }
        return new ODataGuidDefaultImpl(UUID.fromString(guid));
    }

    @Override
    public byte[] guidAsBinary() {
        // Big-endian: the high 64 bits fill bytes 0 to 7, the low 64 bits fill bytes 8 to 15.
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }

    @Override
    public String guidAsString36() {
        // UUID.toString gives lowercase, so uppercase input comes back in lowercase.
        return uuid.toString();
    }

    @Override
    public String guidAsString32() {
        // For example, "0000000a-0000-0000-0000-000000000001" becomes
        // "0000000a000000000000000000000001".
        return guidAsString36().replace("-", "");
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ODataGuidDefaultImpl && uuid.equals(((ODataGuidDefaultImpl) obj).uuid);
    }
}
