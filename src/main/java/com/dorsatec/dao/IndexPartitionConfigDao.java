/*
 * Validates index partition configs by asking the injected Scheduler whether the refresh and
 * commit intervals are acceptable interval or cron expressions, throwing ValidationException on
 * the first that is not.
 */
package com.dorsatec.dao;

import com.dorsatec.data.IndexPartitionConfig;
import com.dorsatec.kernel.db.dao.DaoFor;
import com.dorsatec.kernel.db.dao.DaoImpl;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.schedule.Scheduler;
import com.dorsatec.utils.ValidationException;

@DaoFor(IndexPartitionConfig.class)
public class IndexPartitionConfigDao extends DaoImpl<IndexPartitionConfig> {
    @In  private Scheduler scheduler;

    public IndexPartitionConfigDao(DaoManager dao, Class clazz) {
        super(clazz);
    }

    @Override
    public void validateEntity(IndexPartitionConfig entity) {
        // Refresh is checked before commit, so if both are invalid only the refresh value appears
        // in the message.
        if (! scheduler.validateInterval(entity.getRefreshInterval())) {
            throw new ValidationException("Invalid interval or cron expression: " + entity.getRefreshInterval());
        }

        if (! scheduler.validateInterval(entity.getCommitInterval())) {
            throw new ValidationException("Invalid interval or cron expression: " + entity.getCommitInterval());
        }
    }
}
