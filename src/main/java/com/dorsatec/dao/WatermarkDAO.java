/*
 * Generic DAO for watermark settings, whose validation also checks that a configured image path
 * names an existing document.
 */
package com.dorsatec.dao;

import com.dorsatec.data.WatermarkConfig;
import com.dorsatec.data.document.Document;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.dao.DaoFor;
import com.dorsatec.kernel.db.dao.DaoImpl;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;

@DaoFor(WatermarkConfig.class)
public class WatermarkDAO extends DaoImpl<WatermarkConfig> {

    @In
    private DbManager db;


    public WatermarkDAO(DaoManager daos, Class clazz) {
        super(clazz);
    }

    @Override
    public void validateEntity(WatermarkConfig entity) {
        if (!Utils.isEmpty(entity.getImagePath()) && db.resolve(Document.class, entity.getImagePath()) == null) {
            throw new ValidationException(entity.getImagePath() + " does not exist");
        }
        super.validateEntity(entity);
    }
}
