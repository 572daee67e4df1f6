/*
 * Validates monitor notifications before the inherited checks run. It requires at least one
 * threshold, a lower threshold not above the upper one, and a period that TimePeriod accepts.
 */
package com.dorsatec.dao;

import com.dorsatec.data.MonitorNotification;
import com.dorsatec.kernel.db.dao.DaoFor;
import com.dorsatec.kernel.db.dao.DaoImpl;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.utils.TimePeriod;
import com.dorsatec.utils.ValidationException;

@DaoFor(MonitorNotification.class)
public class MonitoringNotificationDao extends DaoImpl<MonitorNotification> {

	public MonitoringNotificationDao(DaoManager daos, Class clazz) {
		super(clazz);
	}

	@Override
	public void validateEntity(MonitorNotification entity) {
		// Either threshold may be given alone; the notification is rejected only when both are
		// missing.
		if (entity.getLowerThreshold() == null && entity.getUpperThreshold() == null) {
			throw new ValidationException("Must specify a threshold");
		}
		if (entity.getLowerThreshold() != null && entity.getUpperThreshold() != null) {
			// Equal thresholds pass, so lower 5 with upper 5 is accepted, while lower 6 with upper
			// 5 is rejected.
			if (entity.getLowerThreshold() > entity.getUpperThreshold())
				throw new ValidationException("Must specify an upper threshold larger than the lower threshold");
		}
		if (!TimePeriod.isValid(entity.getPeriod())) {
			throw new ValidationException("Invalid period: " + entity.getPeriod());
		}
		// Inherited validation runs only after every check above has passed, because each failure
		// throws first.
		super.validateEntity(entity);
	}
}
