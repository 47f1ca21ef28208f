/*
 * Declares a single refresh hook that takes an untyped List, in the same shape as the
 * refreshListView methods of the adapters.
 */
package com.elnera.mbm.ui.adapter;

import java.util.List;

public interface RefreshImpl {

	public void refreshListView(List list);
}
