/*
 * Builds a RankingUserListFragment on every onCreate and attaches it through the base activity's
 * addFragment helper.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.RankingUserListFragment;

public class RankingUserListUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		RankingUserListFragment rankingUserListFragment = new RankingUserListFragment();
		addFragment(rankingUserListFragment);
	}
}
