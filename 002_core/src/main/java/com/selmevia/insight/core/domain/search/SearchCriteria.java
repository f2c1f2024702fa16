package com.selmevia.insight.core.domain.search;

import com.selmevia.insight.core.domain.User;

import java.util.ArrayList;

/**
 * What a group, presentation or annotation search looks for: a text to match, the owner given as
 * "user name", "last name" or "first last", whether locked (password protected) items are included,
 * and the users the owner text resolved to.
 */
public class SearchCriteria {

	private String searchText = "";
	private String userSearchText = "";
	private boolean includeLocked;
	/**
	 * Null until setUsers is called; nothing here resolves the owner text.
	 */
	private ArrayList<User> users;

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText == null ? "" : searchText;
	}

	public String getUserSearchText() {
		return userSearchText;
	}

	public void setUserSearchText(String userSearchText) {
		this.userSearchText = userSearchText == null ? "" : userSearchText;
	}

	/**
	 * The first word of the owner text when it has more than one word, otherwise "".
	 */
	public String getFirstName() {
		String[] names = splitUserSearchText();
		return names.length > 1 ? names[0] : "";
	}

	/**
	 * The words after the first of the owner text when it has more than one word, otherwise ""
	 * (a single word is a user name or a last name).
	 */
	public String getLastName() {
		String[] names = splitUserSearchText();
		// Cut from the trimmed text after the first word, so inner spacing is kept: "a b  c" gives
		// first "a" and last "b  c".
		return names.length > 1 ? userSearchText.trim().substring(names[0].length()).trim() : "";
	}

	public boolean isIncludeLocked() {
		return includeLocked;
	}

	public void setIncludeLocked(boolean includeLocked) {
		this.includeLocked = includeLocked;
	}

	public ArrayList<User> getUsers() {
		return users;
	}

	public void setUsers(ArrayList<User> users) {
		this.users = users;
	}

	private String[] splitUserSearchText() {
		String text = userSearchText.trim();
		// Blank owner text gives no words, so both names are "".
		return text.isEmpty() ? new String[0] : text.split("\\s+");
	}
}
