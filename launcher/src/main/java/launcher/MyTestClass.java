/*
 * Loads winstone.jar, found in the launcher package, into an in-memory class loader, prints the
 * loaded winstone.Launcher's loader and that loader, then runs its main.
 */
package launcher;

import java.lang.reflect.Method;
import java.util.zip.ZipInputStream;

public class MyTestClass
{
	public static void main(String[] args) throws Exception
	{
		ZipInputStreamClassLoader classLoader = new ZipInputStreamClassLoader(new ZipInputStream(WinstoneLauncher.class.getResourceAsStream("winstone.jar")));
		Class launcherClass = classLoader.loadClass("winstone.Launcher");
		System.out.println(launcherClass.getClassLoader());

		Method method = launcherClass.getMethod("main", new Class[]{String[].class});
		System.out.println(classLoader);
		
		// The receiver is null because main is static.
		method.invoke(null, new Object[]{new String[]{}});
	}
}
