package com.dorsatec.security;

import com.dorsatec.data.party.User;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.security.AuthenticationResult.Method;
import com.dorsatec.utils.Utils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

/**
 * Checks a login (login name or user name) and password: directory accounts against LDAP, the
 * others against their stored password. A user with the property otp.secret also has to give the
 * current time based one time PIN (RFC 6238, 30 s steps, 6 digits) from that base32 secret.
 */
@Service
public class AuthenticationServiceImpl implements AuthenticationService {

	@In
	private DbManager db;

	@In
	private SecurityService security;

	@Override
	public boolean authenticate(String login, String password) {
		return checkCredentials(login, password).result;
	}

	@Override
	public AuthenticationResult checkCredentials(String login, String password) {
		User user = find(login);
		if (user == null)
			return new AuthenticationResult(false, null, Method.INVALID);
		if (!user.isActive())
			return new AuthenticationResult(false, user, Method.INACTIVE);
		if (!security.checkCredentials(user, password).result)
			return new AuthenticationResult(false, user, Method.INVALID);
		if (Boolean.TRUE.equals(user.isPasswordExpired()) && !user.isActiveDirectory())
			return new AuthenticationResult(true, user, Method.REQUIRE_PWD_CHANGE);
		if (!Utils.isEmpty(user.getProperties().get("otp.secret")))
			return new AuthenticationResult(true, user, Method.REQUIRE_OTP);
		return new AuthenticationResult(true, user, user.isActiveDirectory() ? Method.LDAP : Method.PASSWORD);
	}

	@Override
	public boolean checkOtp(String login, String otp) {
		User user = find(login);
		String secret = user == null ? null : user.getProperties().get("otp.secret");
		if (Utils.isEmpty(secret) || Utils.isEmpty(otp))
			return false;
		byte[] key = new Base32().decode(secret.trim().toUpperCase());
		long step = System.currentTimeMillis() / 30000;
		for (long s = step - 1; s <= step + 1; s++) {
			if (MessageDigest.isEqual(totp(key, s).getBytes(), otp.trim().getBytes()))
				return true;
		}
		return false;
	}

	private static String totp(byte[] key, long step) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
			int o = h[h.length - 1] & 0xf;
			int code = ((h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | h[o + 3] & 0xff) % 1000000;
			return String.format("%06d", code);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private User find(String login) {
		if (Utils.isEmpty(login))
			return null;
		String key = login.trim().toLowerCase();
		// a login before a name: a renamed user keeps the login while the old account keeps the name
		User user = db.firstResult(User.class, "FROM User u WHERE lower(u.login) = :login", "login", key);
		return user != null ? user : db.firstResult(User.class, "FROM User u WHERE lower(u.name) = :login ORDER BY u.userId", "login", key);
	}
}
