/*
 * Stand-in for the JXP engine's page-source base, which no registry serves. Written from its
 * caller, ServletContextResourceStreamPageSource; a host fetches pages through getPage.
 */
package org.ralnetec.jxp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Page source that reads each page once and keeps it until isExpired says it is stale.
 */
public abstract class CachingPageSource {

	private final Map<String, CachedJxpPage> pages=new HashMap<String, CachedJxpPage>();

	/**
	 * Answers the cached page, or reads it through loadStream when it is not cached or has
	 * expired. A name whose hasStream is false is refused with an IOException.
	 */
	public synchronized CachedJxpPage getPage(String pageName) throws IOException {
		CachedJxpPage page=pages.get(pageName);
		if (page!=null && !isExpired(page)) {
			return page;
		}
		if (!hasStream(pageName)) {
			throw new IOException("Page not found: "+pageName);
		}
		page=new CachedJxpPage(pageName);
		InputStream in=loadStream(page);
		try {
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			byte[] buf=new byte[4096];
			for (int count; (count=in.read(buf))!=-1;) {
				out.write(buf, 0, count);
			}
			page.text=out.toString("UTF-8");
		} finally {
			in.close();
		}
		pages.put(pageName, page);
		return page;
	}

	protected abstract boolean hasStream(String pageName) throws IOException;

	protected abstract InputStream loadStream(CachedJxpPage page) throws IOException;

	protected abstract boolean isExpired(CachedJxpPage page);

}
