/*
 * Bean-utils converter that ignores the requested type and resolves the value to a User through
 * the Kernel's DbManager.
 */
package com.dorsatec.party;

import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;

import org.apache.commons.beanutils.converters.AbstractConverter;

public class UserConverter extends AbstractConverter {

    protected Object convertToType(Class type, Object value) throws Throwable {
        return Kernel.<DbManager>get(DbManager.class).resolve(User.class, value);
    }

    protected Class getDefaultType() {
        return User.class;
    }
}
