package com.calverel.android.sermons.nodes;

import java.util.List;

/**
 * The parsed "results" list of one node call of the site.
 */
public class saNode<T> {

	private final List<T> contentList;

	public saNode(List<T> contentList) {
		this.contentList = contentList;
	}

	public List<T> getContentList() {
		return contentList;
	}
}
