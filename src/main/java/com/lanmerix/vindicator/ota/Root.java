/*
 * Keeps one su process and its UTF-8 streams in static fields that every call shares; the
 * synchronized method makes calls take turns so their output cannot mix. Each command is followed
 * by a marker line, and reading stops once that marker arrives. On a read error or the end of the
 * stream, the shell field is cleared so the next call starts a fresh shell.
 */
package com.lanmerix.vindicator.ota;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Runs commands as root in one shell (the device's su) that stays open, so that a cd holds for the
 * commands after it. Each call waits until its command has finished and returns what it printed on
 * standard output; error output is left out.
 */
public final class Root {
	/**
	 * The echo sent before the marker ends any unfinished last line, so the marker always sits on
	 * a line of its own and can be matched together with its surrounding newlines.
	 */
	private static final String END = "\n--root-command-end--\n";
	private static Process shell;
	private static Writer commands;
	private static Reader output;

	private Root() {
	}

	/** Returns the output without line ends, for use as a file name or inside a URL. */
	public static String runCommand(String command) {
		return runCommandUnsafe(command).replace("\r", "").replace("\n", "");
	}

	/** Returns the output as printed, lines and all. */
	public static synchronized String runCommandUnsafe(String command) {
		StringBuilder printed = new StringBuilder();
		try {
			if (shell == null) {
				shell = new ProcessBuilder("su").start();
				commands = new OutputStreamWriter(shell.getOutputStream(), "UTF-8");
				output = new InputStreamReader(shell.getInputStream(), "UTF-8");
				// Sends all later error output of this shell to /dev/null, which is why only
				// standard output comes back.
				commands.write("exec 2>/dev/null\n");
			}
			// Example: printf 'a\nb\n' is read back as "a\nb\n", then the extra echo's "\n", then
			// the marker line; cutting END from the tail leaves "a\nb\n". For printf 'no line end'
			// the echo's newline is part of END, so the text comes back unchanged.
			commands.write(command + "\necho; echo '" + END.trim() + "'\n");
			commands.flush();
			int c;
			while ((c = output.read()) != -1) {
				printed.append((char) c);
				// The tail is compared only at a line end and only once enough characters are in,
				// so substring can never start below zero.
				if (c == '\n' && printed.length() >= END.length()
						&& printed.substring(printed.length() - END.length()).equals(END)) {
					return printed.substring(0, printed.length() - END.length());
				}
			}
		} catch (IOException e) {
			// the shell is gone; the next call opens a new one
		}
		// Reached only on an error or the end of the stream; whatever was read so far is returned,
		// with no marker to strip.
		shell = null;
		return printed.toString();
	}
}
