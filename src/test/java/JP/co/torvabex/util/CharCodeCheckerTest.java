/*
 * Runs CharCodeChecker.main with System.out redirected to a UTF-8 buffer and checks both its
 * per-character output and its usage message.
 */
package JP.co.torvabex.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CharCodeCheckerTest {

	private static String run(String[] args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		// The stream is swapped only for the call and restored in finally, so a main that throws
		// does not leave System.out redirected for later tests.
		System.setOut(new PrintStream(buff, true, "UTF-8"));
		try {
			CharCodeChecker.main(args);
		} finally {
			System.setOut(out);
		}
		return buff.toString("UTF-8");
	}

	@Test
	public void printsEachCharacterWithItsBytes() throws Exception {
		String nl = System.lineSeparator();
		assertEquals("あ = \\u3042 0xe3,0x81,0x82," + nl + "A = \\u41 0x41," + nl,
				run(new String[] {"あA", "UTF-8"}));
		// With only the string given, the tab still prints as one byte.
		assertEquals("\t = \\u9 0x09," + nl, run(new String[] {"\t"}));
	}

	@Test
	public void printsUsageWithoutArgument() throws Exception {
		assertTrue(run(new String[0]).contains("usage: CheckCode [string] [enc]"));
	}
}
