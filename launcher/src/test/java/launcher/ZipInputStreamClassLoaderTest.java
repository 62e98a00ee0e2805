/*
 * Tests ZipInputStreamClassLoader, which is built from one or more ZipInputStreams. The tests
 * expect it to define classes from an embedded jar itself and to return a resource from each
 * stream in argument order. For an unknown name, they expect ClassNotFoundException for a class,
 * and null or an empty enumeration for a resource.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ZipInputStreamClassLoaderTest
{
	/**
	 * Builds a one-entry zip in memory and reopens it for reading.
	 */
	private static ZipInputStream zip(String name, String text) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		out.putNextEntry(new ZipEntry(name));
		out.write(text.getBytes("UTF-8"));
		// Closing finishes the entry and writes the zip's directory; bytes taken before this would
		// be incomplete.
		out.close();
		return new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	private static String read(URL url) throws IOException
	{
		Scanner scanner = new Scanner(url.openStream(), "UTF-8");
		try
		{
			// The \A delimiter makes the whole stream one token.
			return scanner.useDelimiter("\\A").next();
		}
		finally
		{
			scanner.close();
		}
	}

	@Test
	public void definesWinstoneFromEmbeddedJar() throws Exception
	{
		// winstone.jar is read as a resource next to WinstoneLauncher in the launcher package.
		ZipInputStreamClassLoader loader = new ZipInputStreamClassLoader(new ZipInputStream(WinstoneLauncher.class.getResourceAsStream("winstone.jar")));
		// assertSame shows this loader defined the class rather than a parent loader.
		assertSame(loader, loader.loadClass("winstone.Launcher").getClassLoader());
	}

	@Test
	public void givesOneUrlPerEntryOfSameNameFirstOneFirst() throws Exception
	{
		// Two streams each hold an entry with the same name but different text.
		ZipInputStreamClassLoader loader = new ZipInputStreamClassLoader(zip("dup/entry.txt", "one"), zip("dup/entry.txt", "two"));
		List<URL> urls = Collections.list(loader.getResources("dup/entry.txt"));
		// Both entries are kept, in constructor argument order, and getResource answers the first
		// one.
		assertEquals(2, urls.size());
		assertEquals("one", read(urls.get(0)));
		assertEquals("two", read(urls.get(1)));
		assertEquals("one", read(loader.getResource("dup/entry.txt")));
	}

	@Test
	public void answersUnknownName() throws Exception
	{
		ZipInputStreamClassLoader loader = new ZipInputStreamClassLoader(zip("a.txt", "a"));
		try
		{
			loader.loadClass("no.such.Type");
			fail("an unknown class was loaded");
		}
		catch (ClassNotFoundException expected)
		{
		}
		// An unknown resource gives null and an empty enumeration rather than an exception.
		assertNull(loader.getResource("no/such.txt"));
		assertFalse(loader.getResources("no/such.txt").hasMoreElements());
	}
}
