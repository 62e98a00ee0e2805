/*
 * A class loader that reads every entry of the given zip streams into memory up front, keyed by
 * entry name, and defines classes and serves resources from those bytes. Resources are exposed as
 * URLs of a protocol generated per loader, whose path is the entry name plus '/' and the copy's
 * index. A per-loader URLStreamHandler maps such URLs back into the map. Repeated entry names keep
 * every copy in order: findClass and findResource use the first copy, and findResources lists them
 * all.
 */
package launcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipInputStreamClassLoader extends ClassLoader
{
  /**
   * All resource URLs use this generated protocol so that
   * a dedicated URL handler can serve them.
   */
  private String protocol;
  /**
   * Shared by every URL this loader creates; any URL of another protocol gets an IOException.
   */
  private URLStreamHandler handler;

  /**
   * Maps the path to the resource and index. In the most situations
   * the list will contain 1 entry.
   */
  private Map<String, List<byte[]>> resources;

  /**
   * Separates resource name and index in URL.
   */
  private static final char INDEX_SEPARATOR = '/';

  /**
   * Consumes and closes each stream in argument order; nothing is read lazily, so all entry bytes
   * stay in memory for the loader's lifetime.
   */
  public ZipInputStreamClassLoader(ZipInputStream... zipStreams) throws IOException
  {
    resources = new HashMap<String, List<byte[]>>();
    // The protocol name is mem followed by the current time in milliseconds written in base 36.
    protocol = "mem"+Long.toString(System.currentTimeMillis(),36);
    handler = new URLStreamHandler()
    {
      @Override
      protected URLConnection openConnection(URL u) throws IOException
      {
        if (u.getProtocol().equals(protocol))
        {
          return new URLConnection(u)
          {
            @Override
            public void connect() throws IOException { }
            @Override
            public InputStream getInputStream() throws IOException
            {
              String path = getURL().getPath();
              // lastIndexOf splits off only the index, even when the entry name contains '/':
              // a/b.txt/1 gives key a/b.txt and copy 1.
              int idx = path.lastIndexOf(INDEX_SEPARATOR);
              List<byte[]> list = resources.get(path.substring(0, idx));
              return new ByteArrayInputStream(list.get(Integer.parseInt(path.substring(idx+1))));
            }
          };
        }
        else
        {
          throw new IOException("Unsupported URL: " + u);
        }
      }
    };
    for (ZipInputStream zis : zipStreams) 
    {
      ZipEntry ze;
      while ((ze = zis.getNextEntry()) != null)
      {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        
        // read returns -1 at the end of the current entry, not at the end of the whole stream.
        for (int count; (count = zis.read(buf)) != -1;)
          baos.write(buf, 0, count);
        baos.close();
        byte[] data = baos.toByteArray();
        
        /*
         * Zip file can have many entries with same name.
         */
        List<byte[]> list = resources.get(ze.getName());
        if (list == null)
          resources.put(ze.getName(), list = new LinkedList<byte[]>());
        // Copies with the same name are appended in stream order, so index 0 is always the
        // earliest one.
        list.add(data);
      }
      zis.close();
    }
  }

  @Override
  protected Class<?> findClass(String name) throws ClassNotFoundException
  {
    // Class a.b.C maps to entry a/b/C.class; later copies of that entry are never defined.
    List<byte[]> entries = resources.get(name.replace('.', '/')+".class");
    if (entries == null) throw new ClassNotFoundException(name);
    byte[] data = entries.get(0);
    return defineClass(name, data, 0, data.length);
  }

  @Override
  protected URL findResource(String name)
  {
    List<byte[]> list = resources.get(name);
    // An unknown name gives null, and a known name always yields the URL of copy 0.
    byte[] first = list == null ? null : list.get(0);
    if (first == null) return null;

    try
    {
      return new URL(null, protocol+":"+name+INDEX_SEPARATOR+"0", handler);
    }
    catch (MalformedURLException e)
    {
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  protected Enumeration<URL> findResources(String name) throws IOException
  {
    List<byte[]> list = resources.get(name);
    // An unknown name gives an empty enumeration rather than null.
    if (list == null) return Collections.enumeration(Collections.<URL>emptySet());

    LinkedList<URL> urls = new LinkedList<URL>();
    for (int i = 0, iSize = list.size(); i<iSize; i++)
    {
      try
      {
        // One URL per stored copy, indexed from 0 to size-1 in insertion order.
        urls.add(new URL(null, protocol+":"+name+INDEX_SEPARATOR+i, handler));
      }
      catch (MalformedURLException e)
      {
        throw new IllegalArgumentException(e);
      }
    }
    return Collections.enumeration(urls);
  }
}
