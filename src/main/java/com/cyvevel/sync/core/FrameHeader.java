/*
 * Parses one 32-bit MPEG audio frame header into the public fields, which callers read after
 * parseHeader returns true. Every reject check runs before any field is written, so a false result
 * leaves earlier values in place. The version and layer codes pick StorageUtils tables for
 * bitrate, sample rate and media type, and the frame length is derived from those values.
 */
package com.cyvevel.sync.core;

import java.io.Serializable;

public final class FrameHeader {
  public int version;
  public Serializable mimeType;
  public int frameLength;
  public int bitrate;
  public int sampleRate;
  public int channels;
  public int samplesPerFrame;

  public boolean parseHeader(int input) {
    // The top 11 bits must all be set, which is the frame sync; the mask 0xFFE00000 appears here
    // as a negative int.
    if ((input & -2097152) != -2097152) {
      return false;
    }

    int version = (input >>> 19) & 3;
    // Code 1 is reserved, 3 is MPEG 1, 2 is MPEG 2 and 0 is MPEG 2.5; the last two halve and
    // quarter the table sample rate below.
    if (version == 1) {
      return false;
    }
    int layer = (input >>> 17) & 3;
    if (layer == 0) {
      return false;
    }
    int bitrate = (input >>> 12) & 15;
    if (bitrate == 0 || bitrate == 0xF) {
      // Disallow "free" bitrate.
      return false;
    }
    int sampleRate = (input >>> 10) & 3;
    if (sampleRate == 3) {
      return false;
    }

    this.version = version;
    this.mimeType = StorageUtils.MIME_TYPE_BY_LAYER[3 - layer];
    this.sampleRate = StorageUtils.SAMPLE_RATES[sampleRate];
    if (version == 2) {
      this.sampleRate /= 2;
    } else if (version == 0) {
      this.sampleRate /= 4;
    }
    int padding = (input >>> 9) & 1;
    int samplesPerFrame;
    switch (layer) {
      case 3: // Layer I (layer == 3)
        samplesPerFrame = 384;
        break;
      case 2: // Layer II (layer == 2)
        samplesPerFrame = 1152;
        break;
      case 1: // Layer III (layer == 1)
        samplesPerFrame = version == 3 ? 1152 : 576;
        break;
      default:
        Unsupported.throwIllegalArgument();
        return false;
    }
    this.samplesPerFrame = samplesPerFrame;
    if (layer == 3) {
      // Layer I
      this.bitrate =
          (version == 3 ? StorageUtils.BITRATES_V1_LAYER1 : StorageUtils.BITRATES_V2_LAYER1)[bitrate
              - 1];
      frameLength = (12 * this.bitrate / this.sampleRate + padding) * 4;
    } else {
      // Layer II / III
      if (version == 3) {
        this.bitrate =
            (layer == 2 ? StorageUtils.BITRATES_V1_LAYER2 : StorageUtils.BITRATES_V1_LAYER3)[bitrate
                - 1];
        // Worked example: if the table gives 128000 and the sample rate is 44100, then 144 *
        // 128000 / 44100 truncates to 417, plus one byte when padding is set.
        frameLength = 144 * this.bitrate / this.sampleRate + padding;
      } else {
        // MPEG 2 / 2.5
        this.bitrate =
            StorageUtils.BITRATES_V2[bitrate - 1];
        frameLength = (layer == 1 ? 72 : 144) * this.bitrate / this.sampleRate + padding;
      }
    }
    // Channel mode 3 means a single channel; each other mode counts as two.
    this.channels = ((input >> 6) & 3) == 3 ? 1 : 2;
    return true;
  }
}
