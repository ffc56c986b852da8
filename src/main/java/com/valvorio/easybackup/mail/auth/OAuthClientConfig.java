/*
 * Holds one OAuth client id, fixed at construction.
 */
package com.valvorio.easybackup.mail.auth;

/**
 * The OAuth client the app is registered as.
 */
public class OAuthClientConfig {
	private final String clientId;

	public OAuthClientConfig(String clientId) {
		this.clientId = clientId;
	}
}
