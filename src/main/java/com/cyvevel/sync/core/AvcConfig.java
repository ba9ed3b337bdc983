/*
 * Parses an AVC decoder configuration record into the NAL length size and the SPS and PPS units,
 * each prefixed with a start code. When an SPS is present, it also yields picture size, crop
 * values, pixel aspect ratio and an avc1 codec string. parse reads the buffer in order from its
 * current position and turns index overruns into a malformed-data ParserException.
 */
package com.cyvevel.sync.core;

import java.util.ArrayList;

public final class AvcConfig {
    public final ArrayList nalUnits;
    public final int nalUnitLength, width, height;
    public final int cropLeft, cropRight, cropTop;
    public final float pixelWidthHeightRatio;
    public final String codecs;

    public static AvcConfig parse(ParsableByteArray data) throws ParserException {
        byte[] nalStartCode = ErrorFormatter.NAL_START_CODE;
        try {
            // Skips the first four bytes of the record, which come before the length-size byte.
            data.skipBytes(4);
            // The low two bits hold the length minus one, so 0xFF gives 4. A value of 3 is
            // rejected, leaving 1, 2 or 4, and that IllegalStateException is not converted by the
            // catch below.
            int nalUnitLength = (data.readUnsignedByte() & 0x03) + 1;
            if (nalUnitLength == 3) {
                throw new IllegalStateException();
            }
            ArrayList nalUnits = new ArrayList();
            // The low five bits give the SPS count, so 0xE1 gives 1; the PPS count read later uses
            // the whole byte.
            int spsCount = data.readUnsignedByte() & 0x1f;
            for (int i = 0; i < spsCount; i++) {
                int length = data.readUnsignedShort();
                int offset = data.position;
                data.skipBytes(length);
                byte[] source = data.data;
                // Each unit gets four start-code bytes plus its payload, so a 20-byte SPS becomes
                // 24 bytes; the payload is copied from the backing array at the offset saved
                // before the skip.
                byte[] output = new byte[length + 4];
                System.arraycopy(nalStartCode, 0, output, 0, 4);
                System.arraycopy(source, offset, output, 4, length);
                nalUnits.add(output);
            }
            int ppsCount = data.readUnsignedByte();
            for (int i = 0; i < ppsCount; i++) {
                int length = data.readUnsignedShort();
                int offset = data.position;
                data.skipBytes(length);
                byte[] source = data.data;
                byte[] output = new byte[length + 4];
                System.arraycopy(nalStartCode, 0, output, 0, 4);
                System.arraycopy(source, offset, output, 4, length);
                nalUnits.add(output);
            }
            int width, height, cropLeft, cropRight, cropTop;
            float pixelWidthHeightRatio;
            String codecs;
            if (spsCount > 0) {
                // Only the first SPS is parsed, and it sits at index 0 because all SPS units are
                // added before any PPS.
                byte[] sps = (byte[]) nalUnits.get(0);
                SpsData parsed = Checks.parseSpsNalUnit(sps, nalUnitLength, sps.length);
                width = parsed.width;
                height = parsed.height;
                cropLeft = parsed.cropLeft;
                cropRight = parsed.cropRight;
                cropTop = parsed.cropTop;
                pixelWidthHeightRatio = parsed.pixelWidthHeightRatio;
                // Each field prints as two hex digits, so profile 100, flags 0 and level 40 give
                // avc1.640028.
                codecs = String.format("avc1.%02X%02X%02X", parsed.profileIdc, parsed.constraintsFlagsAndReservedZero2Bits, parsed.levelIdc);
            } else {
                // With no SPS, size and crop fields are -1, the ratio is 1 and codecs is null.
                width = height = -1;
                cropLeft = cropRight = cropTop = -1;
                pixelWidthHeightRatio = 1;
                codecs = null;
            }
            return new AvcConfig(
                    nalUnits, nalUnitLength, width, height, cropLeft, cropRight,
                    cropTop, pixelWidthHeightRatio, codecs);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw ParserException.createMalformed("Error parsing AVC config", e);
        }
    }

    public AvcConfig(
            ArrayList nalUnits, int nalUnitLength,
            int width, int height, int cropLeft, int cropRight, int cropTop,
            float pixelWidthHeightRatio, String codecs) {
        this.nalUnits = nalUnits;
        this.nalUnitLength = nalUnitLength;
        this.width = width;
        this.height = height;
        this.cropLeft = cropLeft;
        this.cropRight = cropRight;
        this.cropTop = cropTop;
        this.pixelWidthHeightRatio = pixelWidthHeightRatio;
        this.codecs = codecs;
    }
}
