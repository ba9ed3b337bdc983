/*
 * Decodes a buffer of bitmap subtitle sections into a list of Cue objects. The input is first
 * inflated when it starts like a zlib stream, then read as sections, each with a one-byte type and
 * a two-byte length. Palette (20), bitmap fragment (21) and display-size-and-offset (22) sections
 * fill the shared BitmapState, and an end section (128) turns the gathered state into at most one
 * bitmap Cue and clears it. BitmapState, both byte buffers and the Inflater are fields reused
 * across calls; the state is cleared at the start of each decode and after each end section. The
 * result is an OutputFrame holding an unmodifiable list of the cues.
 */
package com.cyvevel.sync.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.Inflater;

public final class PgsDecoder extends SimpleDecoder {
    public final ParsableByteArray inflated = new ParsableByteArray();
    public final BitmapState bitmapState = new BitmapState();
    public final ParsableByteArray buffer = new ParsableByteArray();
    /**
     * Created on the first compressed input and kept for later calls.
     */
    public Inflater inflater;

    @Override
    public final Subtitle decode(int length, boolean reset, byte[] data) {
        ParsableByteArray buffer = this.buffer;
        buffer.reset(data, length);
        // 0x78 is the first byte of a zlib stream.
        if (buffer.bytesLeft() > 0 && (buffer.data[buffer.position] & 255) == 120) {
            if (this.inflater == null) {
                this.inflater = new Inflater();
            }
            Inflater inflater = this.inflater;
            ParsableByteArray inflated = this.inflated;
            // When inflate returns false, the original bytes are parsed unchanged.
            if (BuildInfo.inflate(buffer, inflated, inflater)) {
                buffer.reset(inflated.data, inflated.limit);
            }
        }
        BitmapState state = this.bitmapState;
        state.videoWidth = 0;
        int[] palette = state.palette;
        ParsableByteArray bitmapData = state.buffer;
        state.videoHeight = 0;
        state.offsetX = 0;
        state.offsetY = 0;
        state.bitmapWidth = 0;
        state.bitmapHeight = 0;
        bitmapData.setLimit(0);
        state.paletteReady = false;
        ArrayList cues = new ArrayList<>();
        // A section header needs 3 bytes; fewer trailing bytes are ignored.
        while (buffer.bytesLeft() >= 3) {
            int limit = buffer.limit;
            int sectionType = buffer.readUnsignedByte();
            int sectionLength = buffer.readUnsignedShort();
            int sectionEnd = buffer.position + sectionLength;
            Cue cue;
            // A section claiming more bytes than remain ends parsing: position jumps to the limit,
            // so the loop stops, as for a length of 50 with only 20 bytes left.
            if (sectionEnd > limit) {
                buffer.setPosition(limit);
                cue = null;
            } else {
                if (sectionType != 128) {
                    switch (sectionType) {
                        case 20: {
                            // Palette: entries of index, Y, Cr, Cb and alpha.
                            if (sectionLength % 5 != 2) {
                                break;
                            }
                            buffer.skipBytes(2);
                            // Indices not listed in this section stay 0, a fully transparent
                            // black.
                            Arrays.fill(palette, 0);
                            int entryCount = sectionLength / 5;
                            for (int entry = 0; entry < entryCount; entry++) {
                                int index = buffer.readUnsignedByte();
                                int luma = buffer.readUnsignedByte();
                                int chromaRed = buffer.readUnsignedByte();
                                int chromaBlue = buffer.readUnsignedByte();
                                int alpha = buffer.readUnsignedByte();
                                double y = luma;
                                double cr = chromaRed - 128;
                                double cb = chromaBlue - 128;
                                // Converts Y, Cr and Cb to RGB with each channel clamped to 0..255
                                // and packs them as ARGB with alpha on top; Y 128 with Cr and Cb
                                // at 128 gives gray 128, 128, 128.
                                palette[index] = BuildInfo.clamp((int) (1.402 * cr + y), 0, 255) << 16 | alpha << 24
                                        | BuildInfo.clamp((int) (y - 0.34414 * cb - cr * 0.71414), 0, 255) << 8
                                        | BuildInfo.clamp((int) (cb * 1.772 + y), 0, 255);
                            }
                            state.paletteReady = true;
                            break;
                        }
                        case 21: {
                            // Bitmap data, possibly split over several sections.
                            if (sectionLength < 4) {
                                break;
                            }
                            buffer.skipBytes(3);
                            // The top bit of this byte marks the first fragment, and only the
                            // first fragment carries the size and allocates bitmapData.
                            boolean firstFragment = (0x80 & buffer.readUnsignedByte()) != 0;
                            int remaining = sectionLength - 4;
                            if (firstFragment) {
                                if (remaining < 7) {
                                    break;
                                }
                                int totalLength = buffer.readUnsignedInt24();
                                if (totalLength < 4) {
                                    break;
                                }
                                state.bitmapWidth = buffer.readShort();
                                state.bitmapHeight = buffer.readShort();
                                // totalLength counts the 4 width and height bytes already read, so
                                // 1004 leaves a 1000-byte pixel buffer.
                                totalLength -= 4;
                                bitmapData.reset(totalLength);
                                // The first fragment has 7 extra header bytes: 3 bytes of total
                                // length plus 4 bytes of width and height.
                                remaining = sectionLength - 11;
                            }
                            int position = bitmapData.position;
                            int dataLimit = bitmapData.limit;
                            // Later fragments append at bitmapData.position; bytes beyond the
                            // allocated size are dropped, and without a first fragment the limit
                            // is 0, so nothing is copied.
                            if (position < dataLimit && remaining > 0) {
                                int count = Math.min(remaining, dataLimit - position);
                                buffer.readBytes(bitmapData.data, position, count);
                                bitmapData.setPosition(position + count);
                            }
                            break;
                        }
                        case 22:
                            // 19 bytes cover the two 2-byte sizes, the 11 skipped bytes and the
                            // two 2-byte offsets.
                            if (sectionLength < 19) {
                                break;
                            }
                            state.videoWidth = buffer.readShort();
                            state.videoHeight = buffer.readShort();
                            buffer.skipBytes(11);
                            state.offsetX = buffer.readShort();
                            state.offsetY = buffer.readShort();
                            break;
                        default:
                            break;
                    }
                    cue = null;
                } else {
                    int bitmapLimit;
                    // A cue is built only when sizes, palette and bitmap are all present and the
                    // bitmap data is exactly complete, with position equal to limit.
                    if (state.videoWidth != 0 && state.videoHeight != 0 && state.bitmapWidth > 0
                            && state.bitmapHeight > 0 && (bitmapLimit = bitmapData.limit) != 0
                            && bitmapData.position == bitmapLimit && state.paletteReady) {
                        bitmapData.setPosition(0);
                        int pixelCount = state.bitmapWidth * state.bitmapHeight;
                        int[] pixels = new int[pixelCount];
                        int pixel = 0;
                        // Run-length decoding of palette indices.
                        while (pixel < pixelCount && bitmapData.bytesLeft() > 0) {
                            int colorIndex = bitmapData.readUnsignedByte();
                            int next;
                            if (colorIndex != 0) {
                                next = pixel + 1;
                                pixels[pixel] = palette[colorIndex];
                            } else {
                                if (bitmapData.bytesLeft() < 1) {
                                    break;
                                }
                                int switchBits = bitmapData.readUnsignedByte();
                                if (switchBits == 0) {
                                    // A zero flag byte adds no pixels and decoding goes on with
                                    // the next byte.
                                    continue;
                                }
                                int needed = ((switchBits & 0x40) == 0 ? 0 : 1) + ((switchBits & 0x80) == 0 ? 0 : 1);
                                if (bitmapData.bytesLeft() < needed) {
                                    break;
                                }
                                int runLength = (switchBits & 0x40) == 0
                                        ? switchBits & 0x3f
                                        : (switchBits & 0x3f) << 8 | bitmapData.readUnsignedByte();
                                int color = (switchBits & 0x80) == 0 ? 0 : palette[bitmapData.readUnsignedByte()];
                                // Runs are cut at pixelCount, so an overlong run cannot write past
                                // the array.
                                next = Math.min(runLength + pixel, pixelCount);
                                Arrays.fill(pixels, pixel, next, color);
                            }
                            pixel = next;
                        }
                        Bitmap bitmap = Bitmap.createBitmap(pixels, state.bitmapWidth, state.bitmapHeight,
                                Bitmap.Config.ARGB_8888);
                        float offsetX = state.offsetX;
                        float videoWidth = state.videoWidth;
                        float offsetY = state.offsetY;
                        float videoHeight = state.videoHeight;
                        float width = state.bitmapWidth / videoWidth;
                        float height = state.bitmapHeight / videoHeight;
                        // Position and size are fractions of the video size: offsetX 480 in a
                        // 1920-wide video gives 0.25.
                        cue = new Cue(null, null, null, bitmap, offsetY / videoHeight, 0, 0, offsetX / videoWidth, 0,
                                Integer.MIN_VALUE, -Float.MAX_VALUE, width, height, false, Color.BLACK,
                                Integer.MIN_VALUE, 0.0F);
                    } else {
                        cue = null;
                    }
                    // The state is cleared after every end section, whether a cue was built or
                    // not, so the next display set starts empty.
                    state.videoWidth = 0;
                    state.videoHeight = 0;
                    state.offsetX = 0;
                    state.offsetY = 0;
                    state.bitmapWidth = 0;
                    state.bitmapHeight = 0;
                    bitmapData.setLimit(0);
                    state.paletteReady = false;
                }
                // Moving to sectionEnd no matter how much was read skips short, rejected or
                // unknown sections whole.
                buffer.setPosition(sectionEnd);
            }
            if (cue != null) {
                cues.add(cue);
            }
        }
        return new OutputFrame(4, Collections.unmodifiableList(cues));
    }
}
