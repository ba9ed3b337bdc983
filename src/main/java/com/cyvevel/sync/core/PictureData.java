/*
 * Holds one embedded picture and its attributes, built either from a binary block through read or
 * from a Parcel. writeToParcel and the Parcel constructor must keep the same field order. writeTo
 * passes only the image bytes and the picture type to a MetadataBuilder.
 */
package com.cyvevel.sync.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class PictureData implements Parcelable2 {
  public final int type;
  public final String mimeType;
  public final String description;
  public final int width;
  public final int height;
  public final int depth;
  public final int colorCount;
  public final byte[] data;

  public PictureData(
          int type,
          String mimeType,
          String description,
          int width,
          int height,
          int depth,
          int colorCount,
          byte[] data) {
    this.type = type;
    this.mimeType = mimeType;
    this.description = description;
    this.width = width;
    this.height = height;
    this.depth = depth;
    this.colorCount = colorCount;
    this.data = data;
  }

  /**
   * Fields are read in exactly the order writeToParcel writes them; changing one side without the
   * other misaligns every later field.
   */
  public PictureData(Parcel in) {
    this.type = in.readInt();
    this.mimeType = in.readString();
    this.description = in.readString();
    this.width = in.readInt();
    this.height = in.readInt();
    this.depth = in.readInt();
    this.colorCount = in.readInt();

    this.data = in.createByteArray();
  }

  /**
   * The block holds the type, a length-prefixed MIME string, a length-prefixed description, width,
   * height, depth and color count, then a length-prefixed byte array; each length is an int read
   * just before its content.
   */
  public static PictureData read(ParsableByteArray data) {
    int type = data.readInt();
    String mimeType = data.readString(data.readInt(), TextEncodings.MIME_TYPE_CHARSET);
    String description = data.readString(data.readInt(), TextEncodings.DESCRIPTION_CHARSET);
    int width = data.readInt();
    int height = data.readInt();
    int depth = data.readInt();
    int colorCount = data.readInt();
    int pictureDataSize = data.readInt();
    // A negative length makes this allocation throw NegativeArraySizeException.
    byte[] pictureData = new byte[pictureDataSize];
    data.readBytes(pictureData, 0, pictureDataSize);
    return new PictureData(type, mimeType, description, width, height, depth, colorCount, pictureData);
  }

  @Override
  public void writeTo(MetadataBuilder builder) {
    builder.setArtwork(data, type);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || obj.getClass() != PictureData.class) {
      return false;
    }
    PictureData other = (PictureData) obj;
    // Image bytes are compared by content, so two instances with equal fields and separate but
    // identical arrays are equal.
    return type == other.type
        && mimeType.equals(other.mimeType)
        && description.equals(other.description)
        && width == other.width
        && height == other.height
        && depth == other.depth
        && colorCount == other.colorCount
        && Arrays.equals(data, other.data);
  }

  @Override
  public int hashCode() {
    // Folds in the same fields that equals compares, using multiplier 31 from seed 527, then adds
    // the content hash of the image bytes.
    int hash = ((((HashCodes.combine(HashCodes.combine((527 + type) * 31, 31, mimeType), 31, description)
        + width) * 31 + height) * 31 + depth) * 31 + colorCount) * 31;
    return Arrays.hashCode(data) + hash;
  }

  @Override
  public String toString() {
    // The dimensions and the image bytes are left out.
    return "Picture: mimeType=" + mimeType + ", description=" + description;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(type);
    dest.writeString(mimeType);
    dest.writeString(description);
    dest.writeInt(width);
    dest.writeInt(height);
    dest.writeInt(depth);
    dest.writeInt(colorCount);

    dest.writeByteArray(data);
  }

  public static final Parcelable.Creator<PictureData> CREATOR =
      new ParcelCreator(26);
}
