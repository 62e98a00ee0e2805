/*
 * Answers each GET by passing the request URI to a page source built over the servlet context,
 * then writing that page's text back as UTF-8 HTML. When the source throws an IOException, it
 * sends 404 instead.
 */
package com.draterel.jxp.example;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ralnetec.jxp.CachedJxpPage;

import com.draterel.jxp.ServletContextResourceStreamPageSource;

/**
 * Host for the page source: answers a request for a .jxp page with that page's text.
 */
public class JxpPageServlet extends HttpServlet {

	/**
	 * Built once in init and shared by every request this servlet handles.
	 */
	private ServletContextResourceStreamPageSource pageSource;

	public void init() {
		// The container calls init before any doGet, so doGet can rely on this being set.
		pageSource=new ServletContextResourceStreamPageSource(getServletContext());
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		CachedJxpPage page;
		try {
			// The full request URI still carries the context path, which the page source is given
			// as it is.
			page=pageSource.getPage(request.getRequestURI());
		} catch (IOException e) {
			// Every IOException from the source becomes 404, whatever its cause.
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// Set before getWriter is called, so that the writer encodes in UTF-8.
		response.setContentType("text/html; charset=UTF-8");
		response.getWriter().write(page.getText());
	}

}
