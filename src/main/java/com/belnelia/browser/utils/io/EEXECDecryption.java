/*
 * Decrypts a stream one byte at a time. Each plain byte is the cipher byte XORed with the high
 * byte of a 16-bit key, and the key then advances from the cipher byte. Reads must therefore start
 * at the stream's first encrypted byte. The first call to read also drops the leading skip bytes.
 */
package com.belnelia.browser.utils.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Type 1 font eexec decryption: an InputStream that decrypts with the initial key r and drops the
 * first n decrypted bytes.
 */
public class EEXECDecryption extends InputStream {

	private InputStream in;
	private int r;
	private int skip;

	public EEXECDecryption(InputStream in, int r, int n) {
		this.in = in;
		this.r = r & 0xffff;
		this.skip = n;
	}

	@Override
	public int read() throws IOException {
		while (skip > 0) {
			skip--;
			if (decrypt() == -1) {
				skip = 0;
				return -1;
			}
		}
		return decrypt();
	}

	private int decrypt() throws IOException {
		int c = in.read();
		if (c == -1)
			return -1;
		int p = (c ^ (r >> 8)) & 0xff;
		// The key advances from the cipher byte c, not from p, just as write does in the
		// encryption class. This lets both sides keep the same key sequence.
		r = ((c + r) * EEXECEncryption.C1 + EEXECEncryption.C2) & 0xffff;
		return p;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
