/*
 * Console check for the EEXEC stream classes: it decrypts a fixed eight-byte buffer and prints it
 * in hex, encrypts four fixed values with encryptString, then writes a text through an encrypting
 * stream into a pipe and reads it back through a decrypting one.
 */
package com.belnelia.browser.utils.io.test;

import com.belnelia.browser.utils.io.EEXECDecryption;
import com.belnelia.browser.utils.io.EEXECEncryption;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class EncryptionTest {

	public static void main(String[] argv) {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			// These are held as ints because Java bytes are signed, and write(int) keeps only the
			// low eight bits, so 0xbf goes out as a single byte.
			int[] ba = new int[] { 0x10, 0xbf, 0x31, 0x70, 0x4f, 0xab, 0x5b, 0x1f };	
			for(int i = 0; i < ba.length; i++) {
				bo.write(ba[i]);
			}
			EEXECDecryption in = new EEXECDecryption(new ByteArrayInputStream(bo.toByteArray()), 4330, 4);
			while (true) {
				int r = in.read();
				if (r == -1)
					break;
				System.out.print(Integer.toHexString(r) + " ");
			}
			System.out.println();
			int[] result = EEXECEncryption.encryptString(new int[] { 0xbd, 0xf9, 0xb4, 0x0d }, 4330, 4); 
			for(int i = 0; i < result.length; i++) {
				System.out.print(Integer.toHexString(result[i]) + " ");
			}
			System.out.println("\n");
			PipedOutputStream pipeOut = new PipedOutputStream();
			PipedInputStream pipeIn = new PipedInputStream();
			// Both pipe ends run in this one thread, so all encrypted output must fit the pipe
			// buffer (1024 bytes by default) before reading starts.
			pipeOut.connect(pipeIn);

			EEXECEncryption eout = new EEXECEncryption(pipeOut, 55665, 4);
			EEXECDecryption ein = new EEXECDecryption(pipeIn, 55665, 4);

			byte[] bytes = "Hello World! - advanced version (by Adobe)".getBytes();

			// Encrypted writing:
			for (int i = 0; i < bytes.length; i++)
				eout.write(bytes[i]);
			// The read loop below stops only on -1, which the pipe returns once its writing end is
			// closed.
			eout.close();

			// Now decrypted again for reading:
			while (true) {
				int b = ein.read();
				if (b == -1)
					break;
				System.out.print((char) b + " ");
			}
			ein.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
