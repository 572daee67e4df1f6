package com.dorsatec.security;

/**
 * Login by login name and password (local or LDAP), and one time PINs.
 */
public interface AuthenticationService {

	boolean authenticate(String login, String password);

	AuthenticationResult checkCredentials(String login, String password);

	boolean checkOtp(String login, String otp);
}
