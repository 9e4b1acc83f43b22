/*
 * Runs the check program's main with System.out redirected into a buffer, and restores the real
 * stream in finally. It then compares the first two printed lines of hex values and the fourth
 * line, a text printed with spaces between its characters. The third line is not checked.
 */
package com.belnelia.browser;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The eexec streams, through the first commit's own check program. */
public class EncryptionTest {

	@Test
	public void checkProgramPrintsTheKnownValuesAndTheRoundTrip() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			com.belnelia.browser.utils.io.test.EncryptionTest.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// trim on each line also removes any carriage return left by splitting on line feed alone.
		String[] lines = printed.toString("UTF-8").split("\n");
		assertEquals("bd f9 b4 d", lines[0].trim());
		assertEquals("10 bf 31 70 4f ab 5b 1f", lines[1].trim());
		assertEquals("H e l l o   W o r l d !   -   a d v a n c e d   v e r s i o n   ( b y   A d o b e )", lines[3].trim());
	}
}
