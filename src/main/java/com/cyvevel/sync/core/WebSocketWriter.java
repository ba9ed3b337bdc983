/*
 * Writes small masked frames into the buffer of a BufferedSink. Each frame is a header byte with
 * the top bit set, a length byte with the mask bit set, a fresh 4-byte random mask key, and then
 * the payload, XORed in place with that key inside the buffer. Payloads over 125 bytes are
 * rejected, so the length always fits in one byte. Writing after closed is set fails, and the sink
 * is flushed after each frame.
 */
package com.cyvevel.sync.core;

import java.io.Closeable;
import java.util.Random;

public final class WebSocketWriter implements Closeable {
	public final Random random;
	public final BufferedSink sink;
	public boolean closed;
	public final SinkBuffer sinkBuffer;

	public final BufferCursor payloadBuffer;

	public final byte[] maskKey;

	@Override
	public void close() {
	}

	public void writeFrame(int opcode, Defaults payload) {
		int length;
		int headerByte;
		if (!this.closed) {
			length = payload.size();
			if ((long)length <= 125L) {
				SinkBuffer buffer = this.sinkBuffer;
				// 0x80 sets the final-fragment bit on the opcode; opcode 9, for example, becomes
				// 0x89.
				headerByte = opcode | 0x80;
				buffer.writeByte(headerByte);
				// The top bit marks the payload as masked. The 125 limit checked above keeps the
				// length in the low seven bits.
				headerByte = length | 0x80;
				buffer.writeByte(headerByte);
				byte[] maskKey = this.maskKey;
				// The key is refilled for every frame, and the same bytes are written to the
				// header and used for masking.
				this.random.nextBytes(maskKey);
				buffer.writeBytes(maskKey, maskKey.length);
				if (length > 0) {
					// The buffer size before the payload is appended marks where masking must
					// start, so the header and the key stay unmasked.
					long payloadStart = buffer.size;
					buffer.writeByteString(payload);
					BufferCursor cursor = this.payloadBuffer;
					BufferCursor target = cursor;
					if (target == StorageUtils.DEFAULT_CURSOR) {
						target = new BufferCursor();
					}
					if (target.buffer != null) {
						Assertions.fail("already attached to a buffer");
						return;
					}
					// Attaching in read-write mode lets the loop change segment bytes in place.
					target.buffer = buffer;
					target.readWrite = true;
					cursor.seek(payloadStart);
					int keyLength = maskKey.length;
					// The mask position continues across segments of the payload.
					int maskIndex = 0;
					long offset;
					do {
						byte[] data = cursor.data;
						int i = cursor.start;
						int end = cursor.end;
						if (data != null) {
							// Payload byte j is XORed with key[j % 4]; the fifth byte, for
							// example, uses key[0] again.
							while (i < end) {
								int keyIndex = maskIndex % keyLength;
								data[i] = (byte)(data[i] ^ maskKey[keyIndex]);
								i++;
								maskIndex = keyIndex + 1;
							}
						}
						if (cursor.offset == cursor.buffer.size) {
							Assertions.fail("no more bytes");
							return;
						}
						offset = cursor.offset;
					} while (cursor.seek(offset == -1L ? 0L : offset + (cursor.end - cursor.start)) != -1);
					cursor.close();
				}
				this.sink.flush();
			} else {
				Assertions.failArgument("Payload size must be less than or equal to 125");
			}
		} else {
			StateChecks.checkFailed("closed");
		}
	}

	public WebSocketWriter(BufferedSink sink, Random random, boolean isClient, boolean contextTakeover, long maxFrameBodySize) {
		this.sink = sink;
		this.random = random;
		this.sinkBuffer = this.sink.buffer();
		this.maskKey = new byte[4];
		this.payloadBuffer = new BufferCursor();
	}
}
