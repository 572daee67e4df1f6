/*
 * For each thread, keeps the sessions created since the transaction began and, once registered as
 * a DbManager interceptor at start, saves every model they marked dirty when the transaction
 * commits. All of this is off when the "session.manager" property is false.
 */
package com.dorsatec;

import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.TransactionInterceptor;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.Utils;

import java.util.ArrayList;
import java.util.List;

@Service
@AutoStart(role = "papertrail")
public class SessionManager implements TransactionInterceptor {

	public static boolean enabled =  Utils.prop(true, "session.manager");

	/**
	 * add creates this thread's list on first use, and beginTx resets it to null.
	 */
	ThreadLocal<List<Session>> sessions = new ThreadLocal<>();

	@In
	private DbManager db;

	public SessionManager() {
	}

	public void add(SessionImpl session) {
		if(!enabled){
			return;
		}
		if(sessions.get() == null){
			sessions.set(new ArrayList<>(1));
		}
		sessions.get().add(session);
	}

	@Start
	public void start(){
		if(!enabled){
			return;
		}
		db.addInterceptor(this);
	}

	@Override
	public void beginTx() {
		sessions.set(null);
	}

	@Override
	public void commitTx() {
		List<Session> list = sessions.get();

		if(list != null){
			for(Session session : list){
				// One at a time off the list: a synchronous rule on Document.update can mark documents dirty, or save them, while they are saved
				while(!session.getUpdated().isEmpty()){
					session.getUpdated().remove(0).save(false);
				}
				session.getUpdated().clear();
			}
		}
	}
}
