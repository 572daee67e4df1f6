/*
 * Rejects changes to a rule application that would move it to another node or switch its rule
 * type, by comparing each stored old value with the current one during validation.
 */
package com.dorsatec.dao;

import com.dorsatec.data.RuleApplication;
import com.dorsatec.kernel.db.dao.DaoFor;
import com.dorsatec.kernel.db.dao.DaoImpl;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;

@DaoFor(RuleApplication.class)
public class RuleApplicationDao extends DaoImpl<RuleApplication> {

    public RuleApplicationDao(DaoManager daos, Class clazz) {
        super(clazz);
    }

    @Override
    public void validateEntity(RuleApplication entity) {
        // An empty old value means nothing was stored before, so the check is skipped; for
        // example, old node "a/b" with node "a/c" throws, while an empty old node passes.
        if (!Utils.isEmpty(entity.getOldNode()) && !Utils.equals(entity.getOldNode(), entity.getNode()))
            throw new ValidationException("Cannot change rule node path, delete and then re-add");
        if (!Utils.isEmpty(entity.getOldRule()) && !Utils.equals(entity.getOldRule(), entity.getRule()))
            throw new ValidationException("Cannot change rule type, delete and then re-add");
    }
}
