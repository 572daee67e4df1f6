/*
 * Declares the license queries: checks for adding and updating users, edition and tenancy flags,
 * feature lookups, session lock and licensee.
 */
package com.dorsatec.license;

import com.dorsatec.data.party.User;

public interface LicenseService {

	void licenseCheck();

	boolean canAdd(User user);

	boolean canUpdate(User user);

	boolean isStandard();

	boolean isTrial();

	boolean isMultiTenanted();

	String getFeature(String feature);

	boolean hasFeature(String feature);

	String getLicenses();

	int getUserSessionLock();

	String getCompany();

	boolean isValid();
}
