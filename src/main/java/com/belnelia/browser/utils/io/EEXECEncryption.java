/*
 * Encrypts bytes with a running 16-bit key. Each output byte is the input byte XORed with the
 * key's high byte, and the key then advances from that output byte. The stream and encryptString
 * apply the same step, and EEXECDecryption reuses C1 and C2 to undo it.
 */
package com.belnelia.browser.utils.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Type 1 font eexec encryption: an OutputStream that writes n leading zero bytes, then the data,
 * all encrypted with the initial key r.
 */
public class EEXECEncryption extends OutputStream {

	static final int C1 = 52845;
	static final int C2 = 22719;

	private OutputStream out;
	private int r;

	public EEXECEncryption(OutputStream out, int r, int n) throws IOException {
		this.out = out;
		this.r = r & 0xffff;
		for (int i = 0; i < n; i++) {
			write(0);
		}
	}

	@Override
	public void write(int b) throws IOException {
		// Only the low 8 bits of b are used. The cipher byte c is both the byte written and the
		// input to the next key.
		int c = ((b & 0xff) ^ (r >> 8)) & 0xff;
		// The mask keeps the key within 16 bits, so the multiplication never carries into later
		// steps.
		r = ((c + r) * C1 + C2) & 0xffff;
		out.write(c);
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		out.close();
	}

	/** Encrypts n leading zero bytes then the given bytes; the result holds both. */
	public static int[] encryptString(int[] plain, int r, int n) {
		int[] result = new int[n + plain.length];
		r = r & 0xffff;
		for (int i = 0; i < result.length; i++) {
			// The first n positions encrypt zero and later positions take plain[i - n]. With n = 4
			// and two plain values, six ints come back.
			int p = i < n ? 0 : plain[i - n] & 0xff;
			int c = (p ^ (r >> 8)) & 0xff;
			r = ((c + r) * C1 + C2) & 0xffff;
			result[i] = c;
		}
		return result;
	}
}
