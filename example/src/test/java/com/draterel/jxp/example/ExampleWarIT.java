/*
 * Takes the packaged example WAR, rewrites the port setting in its launcher/winstone.properties
 * entry, and starts it with java -jar in a child process. It then checks that /hello.jxp returns
 * 200 with the expected text and /missing.jxp returns 404. The finally block stops the server even
 * when an assertion fails.
 */
package com.draterel.jxp.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the built WAR as a user does, java -jar, on a free port named in launcher/winstone.properties.
 */
public class ExampleWarIT {

	@Rule
	public TemporaryFolder temp=new TemporaryFolder();

	@Test
	public void servesJxpPageFromWar() throws Exception {
		File war=new File(temp.getRoot(), "app.war");
		// The relative path is resolved from the working folder, so the WAR must already be
		// packaged under target there.
		Files.copy(new File("target/example.war").toPath(), war.toPath());
		// Port 0 lets the system pick a free port, which is read and released so the server can
		// bind it.
		ServerSocket socket=new ServerSocket(0);
		int port=socket.getLocalPort();
		socket.close();
		// A zip file system over the copied WAR lets one entry be replaced in place.
		FileSystem zip=FileSystems.newFileSystem(war.toPath(), (ClassLoader)null);
		Files.write(zip.getPath("launcher/winstone.properties"), ("httpPort="+port+"\najp13Port=-1\n").getBytes("ISO-8859-1"));
		// Closing writes the changed entry back into the WAR file, which must happen before the
		// server starts and reads it.
		zip.close();

		// Uses the same Java installation that runs the test, and merges all server output into
		// server.log.
		Process server=new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar", war.getPath())
				.redirectErrorStream(true).redirectOutput(new File(temp.getRoot(), "server.log")).start();
		try {
			// get retries until the server accepts connections, so no separate start-up wait is
			// needed.
			HttpURLConnection page=get("http://localhost:"+port+"/hello.jxp");
			assertEquals(200, page.getResponseCode());
			Scanner body=new Scanner(page.getInputStream(), "UTF-8");
			// The \A delimiter makes the whole body one token.
			assertTrue(body.useDelimiter("\\A").next().contains("Hello from a JXP page"));
			body.close();
			assertEquals(404, get("http://localhost:"+port+"/missing.jxp").getResponseCode());
		} finally {
			server.destroy();
			// Waits for the process to end before the temporary folder is removed.
			server.waitFor();
		}
	}

	/** Connects once the server listens, waiting at most a minute for it. */
	private static HttpURLConnection get(String url) throws IOException, InterruptedException {
		// Sleeps 100 ms after each refused connection; rethrows the refusal once i reaches 600,
		// about a minute.
		for (int i=0;; i++) {
			HttpURLConnection connection=(HttpURLConnection)new URL(url).openConnection();
			try {
				// Only ConnectException is retried; any other IOException propagates at once.
				connection.connect();
				return connection;
			} catch (ConnectException e) {
				if (i==600) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

}
