/*
 * Serves JXP pages from servlet context resources. Page names become resource paths by stripping
 * the context path. Existence checks and loading share that mapping, and cached pages never
 * expire.
 */
package com.draterel.jxp;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;

import org.ralnetec.jxp.CachedJxpPage;
import org.ralnetec.jxp.CachingPageSource;

/**
 * Page source which loads pages as
 * servlet context resources.
 *
 */
public class ServletContextResourceStreamPageSource extends CachingPageSource {
	
	private ServletContext context;
	private String contextPath;

	public ServletContextResourceStreamPageSource(ServletContext context) {
		this.context=context;
		contextPath=context.getContextPath();
	}
	
	protected boolean isExpired(CachedJxpPage page) {
		// A cached page is never treated as stale, so a changed resource is not reloaded.
		return false;
	}

	protected boolean hasStream(String pageName) throws IOException {
		InputStream in=context.getResourceAsStream(normalizePageName(pageName));
		if (in!=null) {
			// The stream is opened only to test that the resource exists, so it is closed at once.
			in.close();
			return true;
		}
		return false;
    }

	/**
	 * Strips the context path from the page name and makes sure the result starts with "/".
	 */
	private String normalizePageName(String pageName) {
		// For example, with context path "/app", "/app/x.jxp" becomes "x.jxp", and the next line
		// makes it "/x.jxp".
		String normalized="/".equals(contextPath) ? pageName: pageName.substring(contextPath.length()+1);
		return normalized.startsWith("/") ? normalized : "/"+normalized; 
	}
	
	protected InputStream loadStream(CachedJxpPage page) throws IOException {
		return context.getResourceAsStream(normalizePageName(page.getName()));		
    }

}
