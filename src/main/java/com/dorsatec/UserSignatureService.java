package com.dorsatec;

import com.dorsatec.data.party.User;

/**
 * Renders a user's HTML e-mail signature from a template.
 */
public interface UserSignatureService {

	String getSignature(User user);

	String getSignature(User user, String templateName);
}
