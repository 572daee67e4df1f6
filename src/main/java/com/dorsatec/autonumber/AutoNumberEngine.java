package com.dorsatec.autonumber;

import com.dorsatec.data.AutoNumber;
import com.dorsatec.kernel.TxCallbackReturn;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationUtils;

import org.hibernate.LockMode;

/**
* Low level service to get generate autoNumbers. This should not normally be used directly.
* Use {@link AutoNumberGenerator} instead.
* @see AutoNumberGenerator
*/
@Service
public class AutoNumberEngine {

	@Property("autonumber.increment")
	private int increment = 1;
	@Property("autonumber.offset")
	private int offset = 0;
	
	@In
	private DbManager db;
	
	public String getNextAutoNumber(String prefix){
		AutoNumber num = db.firstResult(AutoNumber.class, "FROM AutoNumber a WHERE a.prefix = :prefix", "prefix", prefix);
		ValidationUtils.notNull(num, "Invalid prefix: " + prefix);
		return getNextAutoNumber(num.getAutoNumberId());
	}
	
	public String getNextAutoNumber(final int autoNumberId) {
		return TxTemplate.executeInNestedTx(new TxCallbackReturn<String>() {
			public String doInTx(DbManager db) {
				AutoNumber autoNumber = db.load(AutoNumber.class, autoNumberId);
				if(autoNumber == null) {
					throw new IllegalArgumentException("AutoNumber not found: " + autoNumberId);
				}
				// Make sure that only this tx is updating the auto number to prevent race conditions
				db.lock(autoNumber, LockMode.UPGRADE);
				long num = autoNumber.getNextSeqNum();
				if(num == 0 && offset > 0) {
					num = offset;
				} else {
					num += increment;
				}
				autoNumber.setNextSeqNum(num);
				return autoNumber.getPrefix() + Utils.padNumber(num, autoNumber.getPadding());
			}
		});
		
	}
}
