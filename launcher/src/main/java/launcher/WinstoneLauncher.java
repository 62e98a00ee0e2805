/*
 * Runs a web application packaged as a WAR that also contains this launcher, in one of two modes
 * chosen by the first argument. Both modes take the WAR file from the jar: URL of this class's own
 * .class resource. With --install-service it copies a bundled service executable next to the WAR,
 * choosing the 32- or 64-bit one by inspecting java.exe, then builds an install command line, runs
 * it and relays its output. Otherwise it loads the bundled winstone.jar through
 * ZipInputStreamClassLoader and starts winstone.Launcher reflectively, with properties that name
 * the WAR.
 */
package launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipInputStream;

public class WinstoneLauncher
{
    /**
     * Arguments with this prefix are appended, without the prefix, to the install command; for
     * example jvm_option:-Xmx512m adds -Xmx512m.
     */
    private static final String JVM_OPTION_PREFIX = "jvm_option:";

    public static void main(String[] args) throws Exception
    {
        if (args.length >= 1 && "--install-service".equals(args[0]))
        {
			Class launcherClass = WinstoneLauncher.class;
			// Inside a jar this yields for example
			// jar:file:/srv/app.war!/launcher/WinstoneLauncher.class, and the text before the ! is
			// the WAR URL.
			URL url = launcherClass.getClassLoader().getResource(launcherClass.getName().replace('.', '/') + ".class");
			String urlString = url.toExternalForm();
			if (urlString.startsWith("jar:"))
			{
				int idx = urlString.indexOf("!");
				if (idx == -1)
				{
					System.err.println("Cannot install service - invalid WAR URL: " + urlString);
					System.exit(1);
				}
				
				// For the example above this gives file:/srv/app.war, which File(URI) accepts
				// because it is an absolute file URI.
				String warUrl = urlString.substring("jar:".length(), idx);
				
				File file = new File(new URI(warUrl));
				if (file.isFile())
				{
					// Finds the runtime's bin folder from where Object.class is loaded: dropping
					// the leading jar: gives the archive, such as .../jre/lib/rt.jar, and two
					// parents up plus bin gives .../jre/bin.
					String objectUrl = Object.class.getResource("Object.class").toExternalForm();
					int endIndex = objectUrl.indexOf("!");
					URI rtUri = new URI(objectUrl.substring(4, endIndex));
					File rtFile = new File(rtUri);
					File bin = new File(rtFile.getParentFile().getParentFile(), "bin");
					
					String warName = file.getName();
					// Strips a .war suffix case-insensitively, so app.WAR becomes app while
					// app.zip stays app.zip; the name is used for the executable, the service and
					// the log files.
					String serviceName = warName.toLowerCase().endsWith(".war") ? warName.substring(0, warName.length() - 4) : warName;
					
					File serviceFile = new File(file.getParentFile(), serviceName + ".exe");
					// The copy below closes this stream once the executable is written.
					FileOutputStream sos = new FileOutputStream(serviceFile);
					
					boolean is64Bit = is64Bit(new File(bin, "java.exe"));
					System.out.println("Architecture: " + (is64Bit ? "64" : "32") + " bit");
					pump(launcherClass.getResourceAsStream(is64Bit ? "JavaService64.exe" : "JavaService.exe"), sos, true);
					
					StringBuilder command = new StringBuilder(serviceName);
					command.append(" -install");
					command.append(" " + quotate(serviceName));
					
					// bin is searched recursively for jvm.dll; if none is found the install stops
					// with exit code 1.
					File jvmDll = findJvmDll(bin);
					if (jvmDll == null)
					{
						System.err.println("Cannot install service - jvm.dll is not found in " + bin.getAbsolutePath());
						System.exit(1);
					}

					command.append(" " + quotate(jvmDll.getAbsolutePath()));
					
					command.append(" -Djava.class.path=" + quotate(file.getAbsolutePath()));

					// Only arguments carrying the prefix reach the command; all others, including
					// --install-service itself, are ignored here.
					for (int i = 0; i < args.length; i ++) 
					{
						if (args[i].startsWith(JVM_OPTION_PREFIX))
						{
							command.append(" " + args[i].substring(JVM_OPTION_PREFIX.length()));
						}
					}
					
					// Names this class as the service's start class; output and error logs are
					// placed beside the WAR, for example app_out.log and app_err.log.
					command.append(" -start " + launcherClass.getName());
					command.append(" -out " + quotate(new File(file.getParent(), serviceName + "_out.log").getAbsolutePath()));
					command.append(" -err " + quotate(new File(file.getParent(), serviceName + "_err.log").getAbsolutePath()));
					command.append(" -current " + quotate(file.getParentFile().getAbsolutePath()));
					command.append(" -description \"Servlet container running " + file.getAbsolutePath() + " web application\"");
					
					// The working directory is the WAR's folder, where the executable whose base
					// name starts the command was just written.
					final Process serviceInstallProcess = Runtime.getRuntime().exec(command.toString(), null, serviceFile.getParentFile());
					// Both child streams are drained on their own threads, so the child does not
					// stall on a full pipe while the main thread waits.
					new Thread("out pumper")
					{
						public void run()
						{
							try
							{
								pump(serviceInstallProcess.getInputStream(), System.out, true);
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}
					}.start();
					new Thread("err pumper")
					{
						public void run()
						{
							try
							{
								pump(serviceInstallProcess.getErrorStream(), System.err, true);
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}
					}.start();
					
					serviceInstallProcess.waitFor();
				}
				else
				{
					System.err.println("Cannot install service - invalid WAR file: " + file.getAbsolutePath());
					System.exit(1);
				}
			}
			else
			{
				System.err.println("Cannot install service - WAR is not a file: " + urlString);
				System.exit(1);
			}
		}
        else
		{
			Class launcherClass = WinstoneLauncher.class;
			URL url = launcherClass.getClassLoader().getResource(launcherClass.getName().replace('.', '/') + ".class");
			String urlString = url.toExternalForm();
			if (urlString.startsWith("jar:"))
			{
				int idx = urlString.indexOf("!");
				if (idx == -1)
				{
					System.err.println("Cannot start web app - invalid WAR URL: " + urlString);
					System.exit(1);
				}
				
				String warUrl = urlString.substring("jar:".length(), idx);
				
				File file = new File(new URI(warUrl));
				if (file.isFile())
				{
					Properties props = new Properties();
					// Optional bundled defaults; if this resource is absent, warfile is the only
					// property.
					InputStream wProps = launcherClass.getResourceAsStream("winstone.properties");
					if (wProps != null)
					{
						props.load(wProps);
						wProps.close();
					}
					
					// Set after loading, so the detected WAR overrides any warfile in the bundled
					// properties.
					props.setProperty("warfile", file.getAbsolutePath());
					ClassLoader cl = new ZipInputStreamClassLoader(new ZipInputStream(launcherClass.getResourceAsStream("winstone.jar")));
					Class clazz = cl.loadClass("winstone.Launcher");
					// The static initLogger(Map) runs before the Map constructor, and both get the
					// same properties; the constructed instance is not kept.
					clazz.getMethod("initLogger", new Class[]{Map.class}).invoke(null, new Object[]{props});
					clazz.getConstructor(new Class[]{Map.class}).newInstance(new Object[]{props});
				}
				else
				{
					System.err.println("Cannot start web app - invalid WAR file: " + file.getAbsolutePath());
					System.exit(1);
				}
			}
			else
			{
				System.err.println("Cannot start web app - WAR is not a file: " + urlString);
				System.exit(1);
			}
		}
    }
    
	/**
	 * Depth-first search in listFiles order that returns the first file named exactly jvm.dll, or
	 * null when none is found.
	 */
	private static File findJvmDll(File file)
	{
		for (File child : file.listFiles())
		{
			if (child.isFile())
			{
				if ("jvm.dll".equals(child.getName()))
				{
					return child;
				}
			}
			else if (child.isDirectory())
			{
				File ret = findJvmDll(child);
				if (ret != null) return ret;
			}                
		}                
		return null;
	}
	
	/**
	 * Copies in to out in 4096-byte chunks until end of stream; when closeStreams is true both
	 * streams are closed in the finally, even after a failed read or write.
	 */
	static void pump(InputStream in, OutputStream out, boolean closeStreams) throws IOException
	{
		byte[] buf = new byte[4096];
		int count;
		try 
		{
			while ((count = in.read(buf)) != -1)
			{
				out.write(buf, 0, count);
			}
		}
		finally 
		{
			if (closeStreams)
			{
				in.close();
				out.close();
			}
		}
	}
	
	/**
	 * Wraps text in double quotes only when it contains a space: C:\Program Files\app.war becomes
	 * "C:\Program Files\app.war", while C:\apps\app.war is unchanged; null gives null.
	 */
	private static String quotate(String text)
	{
		if (text == null) return null;
		
		return text.indexOf(' ') == -1 ? text : "\"" + text + "\"";
	}
	
	/**
	 * The first two bytes, read little-endian, must equal 0x5A4D or IOException is thrown; bytes
	 * 60 to 63 hold a little-endian offset, and the two bytes at that offset plus 4 are compared
	 * with 0x8664.
	 */
	private static boolean is64Bit(File exe) throws IOException
	{
		InputStream is = new FileInputStream(exe);
		try
		{
			int magic = is.read() | is.read() << 8;
			if (magic != 0x5A4D)
			{
				throw new IOException("Invalid Exe");
			}
			for (int i = 0; i < 58; i++) 
			{
				is.read();
			}
			int address = is.read() | is.read() << 8 | is.read() << 16 | is.read() << 24;
			// After 64 bytes have been read, skipping address-60 more leaves the stream at
			// address+4; for example, address 128 skips 68 bytes and then reads bytes 132 and 133.
			for (int i = 0; i < address - 60; i++) 
			{
				is.read();
			}
			int machineType = is.read() | is.read() << 8;
			return machineType == 0x8664;
		}
		finally
		{
			is.close();
		}
	}

}
