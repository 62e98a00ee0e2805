/*
 * Runs launcher.MyTestClass in a fresh JVM whose working folder holds no properties file. It
 * checks that standard output starts with the loader, includes winstone usage text, and that the
 * exit code is 0.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MyTestClassTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void printsLoaderAndWinstoneUsageWithoutProperties() throws Exception
	{
		String[] result = WinstoneLauncherTest.runJava(temp.getRoot(), "launcher.MyTestClass");
		// Output must begin with the loader's class name followed by @.
		assertTrue(result[0], result[0].startsWith("launcher.ZipInputStreamClassLoader@"));
		assertTrue(result[0], result[0].contains("Usage: java winstone.Launcher"));
		assertEquals("0", result[2]);
	}
}
