package com.dorsatec.data;

import com.dorsatec.utils.Identifiable;
import org.apache.commons.lang.WordUtils;
import org.hibernate.Hibernate;

import java.util.Objects;

public class EntityUtils {

    /**
     * "CHECKED_IN" becomes "Checked In".
     */
    public static String toReadableString(String name) {
        if (name == null) {
            return null;
        }
        return WordUtils.capitalizeFully(name.replace('_', ' '));
    }

    /**
     * "Checked In" (or "CHECKED_IN") becomes "CHECKED_IN".
     */
    public static String fromReadableString(String readable) {
        if (readable == null) {
            return null;
        }
        return readable.trim().replace(' ', '_').toUpperCase();
    }

    /**
     * Entity equality by class and id, safe across sessions and Hibernate proxies. Unsaved entities
     * (no id or id 0) are only equal to themselves.
     */
    public static boolean sameEntity(Identifiable entity, Object other) {
        if (entity == other) {
            return true;
        }
        if (!(other instanceof Identifiable) || Hibernate.getClass(entity) != Hibernate.getClass(other)) {
            return false;
        }
        Object id = entity.getId();
        if (id == null || (id instanceof Number && ((Number) id).longValue() == 0)) {
            return false;
        }
        return id.equals(((Identifiable) other).getId());
    }

    public static int hash(Identifiable entity) {
        return Objects.hashCode(entity.getId());
    }
}
