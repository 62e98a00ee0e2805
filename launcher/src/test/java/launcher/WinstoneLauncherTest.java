/*
 * Tests launcher.WinstoneLauncher in two ways. runJava, which MyTestClassTest also uses, runs it
 * in a child JVM end to end; reflection calls its private static helpers directly. The helper
 * tests cover reading a PE header's machine type, finding jvm.dll below a folder, and quoting
 * paths that contain spaces.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WinstoneLauncherTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Runs java in the given folder with the launcher classes folder as class path and answers
	 * its standard output, its error output and its exit code.
	 */
	static String[] runJava(File dir, String... args) throws Exception
	{
		// In tests this location is the compiled classes folder, so the child JVM runs the
		// launcher from a folder rather than a jar.
		String classes = new File(WinstoneLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classes));
		command.addAll(Arrays.asList(args));
		File out = new File(dir, "stdout.txt");
		File err = new File(dir, "stderr.txt");
		// Sending output to files keeps a full pipe buffer from blocking the child process.
		Process process = new ProcessBuilder(command).directory(dir).redirectOutput(out).redirectError(err).start();
		// The timed waitFor returns false if the process is still running after 60 seconds.
		assertTrue("java did not end", process.waitFor(60, TimeUnit.SECONDS));
		// Both outputs are decoded with the platform default charset; the exit code is turned into
		// a string so all three fit in one array.
		return new String[]{new String(Files.readAllBytes(out.toPath())), new String(Files.readAllBytes(err.toPath())), String.valueOf(process.exitValue())};
	}

	@Test
	public void refusesToRunFromAFolderOfClasses() throws Exception
	{
		String[] result = runJava(temp.getRoot(), "launcher.WinstoneLauncher");
		// Run from a folder, the launcher's own location is no WAR file; a normal start and
		// --install-service must each fail with exit code 1.
		assertTrue(result[1], result[1].startsWith("Cannot start web app - WAR is not a file: file:"));
		assertEquals("1", result[2]);

		result = runJava(temp.getRoot(), "launcher.WinstoneLauncher", "--install-service");
		assertTrue(result[1], result[1].startsWith("Cannot install service - WAR is not a file: file:"));
		assertEquals("1", result[2]);
	}

	/**
	 * Finds a static method by its name and exact single parameter type.
	 */
	private static Object call(String name, Class<?> type, Object arg) throws Exception
	{
		Method method = WinstoneLauncher.class.getDeclaredMethod(name, type);
		method.setAccessible(true);
		try
		{
			return method.invoke(null, arg);
		}
		catch (InvocationTargetException e)
		{
			// Unwraps the reflection wrapper so tests can catch the helper's own exception, such
			// as the IOException checked below.
			throw (Exception) e.getCause();
		}
	}

	/** An executable whose PE header, at offset 64, names the given machine type. */
	private File exe(int machineType) throws IOException
	{
		// 72 bytes hold the PE signature at 64 to 67 and the machine type at 68 and 69.
		byte[] data = new byte[72];
		data[0] = 'M';
		data[1] = 'Z';
		// Offset 60 holds the PE header offset; only its low byte is set, giving 64.
		data[60] = 64;
		data[64] = 'P';
		data[65] = 'E';
		// Written little-endian, low byte first: 0x8664 is stored as 0x64 then 0x86.
		data[68] = (byte) machineType;
		data[69] = (byte) (machineType >> 8);
		File file = temp.newFile();
		Files.write(file.toPath(), data);
		return file;
	}

	@Test
	public void readsBitnessFromPeHeader() throws Exception
	{
		// The test expects 0x8664 to read as 64-bit and 0x014c not to.
		assertEquals(true, call("is64Bit", File.class, exe(0x8664)));
		assertEquals(false, call("is64Bit", File.class, exe(0x014c)));
		File text = temp.newFile();
		// Without the MZ signature, is64Bit must fail with the message "Invalid Exe".
		Files.write(text.toPath(), "not an executable".getBytes());
		try
		{
			call("is64Bit", File.class, text);
			fail("a text file was read as an executable");
		}
		catch (IOException e)
		{
			assertEquals("Invalid Exe", e.getMessage());
		}
	}

	@Test
	public void findsJvmDllBelowFolder() throws Exception
	{
		File bin = temp.newFolder("bin");
		new File(bin, "java.exe").createNewFile();
		// A folder holding only java.exe gives null; once bin/server/jvm.dll exists, the same call
		// finds it, so the search goes into subfolders.
		assertNull(call("findJvmDll", File.class, bin));
		File dll = new File(temp.newFolder("bin", "server"), "jvm.dll");
		dll.createNewFile();
		assertEquals(dll, call("findJvmDll", File.class, bin));
	}

	@Test
	public void quotesOnlyTextWithSpace() throws Exception
	{
		// A path with a space is wrapped in double quotes; one without a space comes back
		// unchanged.
		assertEquals("\"C:\\Program Files\\app.war\"", call("quotate", String.class, "C:\\Program Files\\app.war"));
		assertEquals("C:\\apps\\app.war", call("quotate", String.class, "C:\\apps\\app.war"));
	}
}
