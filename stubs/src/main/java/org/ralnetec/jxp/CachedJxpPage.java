/*
 * Stand-in for the JXP engine's cached page, which no registry serves: a page's name and the
 * text that CachingPageSource read for it.
 */
package org.ralnetec.jxp;

public class CachedJxpPage {

	private final String name;
	String text;

	CachedJxpPage(String name) {
		this.name=name;
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

}
