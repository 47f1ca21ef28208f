/*
 * Hosts a TicketFragment: onCreate runs the base setup, then initUi creates the fragment and
 * attaches it through addFragment.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.TicketFragment;

public class TicketUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
	}

	private void initUi() {
		TicketFragment ticketFragment = new TicketFragment();
		addFragment(ticketFragment);
	}

}
