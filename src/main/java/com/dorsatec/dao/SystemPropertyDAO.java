/*
 * Saves system properties and copies each newly created one into the running JVM's system
 * properties.
 */
package com.dorsatec.dao;

import com.dorsatec.data.SystemProperty;
import com.dorsatec.kernel.db.dao.DaoFor;
import com.dorsatec.kernel.db.dao.DaoImpl;
import com.dorsatec.kernel.db.dao.DaoManager;

@DaoFor(SystemProperty.class)
public class SystemPropertyDAO extends DaoImpl<SystemProperty> {

    public SystemPropertyDAO(DaoManager daos, Class clazz) {
        super(clazz);
    }


    @Override
    public SystemProperty create(SystemProperty entity) {
        SystemProperty prop = super.create(entity);
        // This runs after the row is saved, so if super.create throws, the JVM property stays
        // unchanged.
        System.setProperty(entity.getName(), entity.getValue());
        return prop;
    }
}
