package com.dorsatec.data;

import com.dorsatec.utils.Identifiable;

/**
 * An object permissions are granted on. The type is the kind stored in PermissionMapping.objectName.
 */
public interface Securable extends Identifiable {

    String getName();

    String getType();
}
