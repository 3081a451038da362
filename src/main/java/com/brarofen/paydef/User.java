/*
 * A plain holder filled through its setters and read by the callbacks, such as the example host's
 * login report. Every field starts null, and uid is a boxed Long, so an unset uid reads as null.
 */
package com.brarofen.paydef;

/**
 * The logged-in account: uid, nick (the account's user name), username (its email) and the pay
 * token.
 */
public class User {
	private Long uid;
	private String nick;
	private String username;
	private String token;

	public Long getUid() {
		return uid;
	}

	public void setUid(Long uid) {
		this.uid = uid;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
