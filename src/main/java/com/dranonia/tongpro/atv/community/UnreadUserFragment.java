package com.dranonia.tongpro.atv.community;

import org.json.JSONArray;

/**
 * Tab showing users who have not read a notice (list type 2). The host activity must be an
 * AtvReadUserController, which does the loading and calls addUserList. Same layout and paging as
 * ReadUserFragment.
 */
public class UnreadUserFragment extends ReadUserFragment {

	@Override
	int tabType() {
		return 2;
	}

	public void addUserList(final JSONArray result) {
		showReadUsers(result);
	}
}
