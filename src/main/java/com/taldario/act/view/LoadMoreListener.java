/*
 * Callback contract with a single no-argument method, loadMore.
 */
package com.taldario.act.view;

public interface LoadMoreListener {
	public void loadMore();
}
