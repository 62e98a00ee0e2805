/*
 * Tests the page source against a servlet context made as a dynamic proxy and backed by the
 * resources map. Each test fills the map, builds a source over a given context path, and checks
 * what getPage gives for found, missing and changed pages.
 */
package com.draterel.jxp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.junit.Test;

public class ServletContextResourceStreamPageSourceTest {

	/**
	 * Maps resource paths to their text; proxies read it live, so later puts are seen by contexts
	 * already built.
	 */
	private final Map<String, String> resources=new HashMap<String, String>();

	/** A servlet context that answers only what the page source asks: its path and resources. */
	private ServletContext context(final String contextPath) {
		return (ServletContext)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ServletContext.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				// Every other call is answered as a resource lookup keyed by its first argument.
				if (method.getName().equals("getContextPath")) {
					return contextPath;
				}
				String text=resources.get(args[0]);
				// An absent resource gives null; text is encoded with the platform default
				// charset.
				return text==null ? null : new ByteArrayInputStream(text.getBytes());
			}
		});
	}

	@Test
	public void readsPageUnderEachContextPath() throws IOException {
		resources.put("/pages/a.jxp", "page a");
		// Each pair is a context path and a request URI. With "" and "/", /pages/a.jxp stays as it
		// is; with "/app", the prefix is removed from /app/pages/a.jxp to reach /pages/a.jxp.
		String[][] cases={{"", "/pages/a.jxp"}, {"/", "/pages/a.jxp"}, {"/app", "/app/pages/a.jxp"}};
		for (String[] c : cases) {
			ServletContextResourceStreamPageSource source=new ServletContextResourceStreamPageSource(context(c[0]));
			assertEquals("context path '"+c[0]+"'", "page a", source.getPage(c[1]).getText());
		}
	}

	@Test
	public void refusesMissingPage() {
		try {
			// No resource is registered for /missing.jxp, so getPage must throw IOException.
			new ServletContextResourceStreamPageSource(context("/app")).getPage("/app/missing.jxp");
			fail("a missing page was served");
		} catch (IOException expected) {
		}
	}

	@Test
	public void keepsPageOnceRead() throws IOException {
		resources.put("/a.jxp", "first");
		ServletContextResourceStreamPageSource source=new ServletContextResourceStreamPageSource(context(""));
		assertEquals("first", source.getPage("/a.jxp").getText());
		// The resource changes after the first read, yet the second read must still return
		// "first", which shows the page is kept.
		resources.put("/a.jxp", "second");
		assertEquals("first", source.getPage("/a.jxp").getText());
	}

}
