/*
 * Gives each test class its own Python server on a new temp folder for the whole class run, and
 * empties the device folders before every test.
 */
package com.lanmerix.vindicator.ota;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import java.io.File;
import java.nio.file.Files;

/** Tests against the update server stand-in, serving a folder of their own, on emptied device folders. */
abstract class UpdateServerCase {
	/**
	 * Shared by all tests of the class and never emptied, so builds that one test publishes are
	 * still there for the later ones.
	 */
	static File served;

	@BeforeClass
	public static void serve() throws Exception {
		served = Files.createTempDirectory("update-server").toFile();
		Device.startServer(served);
	}

	@AfterClass
	public static void stop() throws Exception {
		Device.stopServer();
	}

	@Before
	public void reset() {
		Device.resetFolders();
	}
}
