/*
 * Runs Root through whichever su the test environment provides, checking that shell state carries
 * across calls and how line ends and error output are treated.
 */
package com.lanmerix.vindicator.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RootTest {

	@Test
	public void oneShellStaysOpenSoThatCdHolds() {
		Root.runCommand("cd /tmp");
		assertEquals("/tmp", Root.runCommand("pwd"));
		// command -v prints the path the shell would run, so the reboot found first must be the
		// one in a stubs folder.
		assertTrue(Root.runCommand("command -v reboot").endsWith("/stubs/reboot"));
	}

	@Test
	public void runCommandDropsLineEndsWhileUnsafeKeepsTheLines() {
		// runCommand joins the lines: "a\nb\n" becomes "ab".
		assertEquals("ab", Root.runCommand("printf 'a\\nb\\n'"));
		assertEquals("a\nb\n", Root.runCommandUnsafe("printf 'a\\nb\\n'"));
		assertEquals("no line end", Root.runCommandUnsafe("printf 'no line end'"));
	}

	@Test
	public void errorOutputIsLeftOut() {
		// cat's error goes to /dev/null, which leaves the output empty.
		assertEquals("", Root.runCommand("cat /no/such/latest.txt"));
		assertEquals("kept", Root.runCommand("ls /no/such/folder; echo kept"));
	}
}
