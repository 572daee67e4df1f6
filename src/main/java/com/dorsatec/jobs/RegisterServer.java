/*
 * Records this host as a Server row at startup and binds that row as the Server singleton.
 * ScheduledTaskService compares against that singleton to pick the tasks that run on this host.
 */
package com.dorsatec.jobs;

import com.dorsatec.data.Server;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TxCallback;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.Utils;

import java.util.List;

@Service
public class RegisterServer implements Runnable {

    @Start
    public void run() {

        DbManager db = Kernel.safeGet(DbManager.class);
        // Without a database manager no Server is bound.
        if ( db == null ) return;

        TxTemplate.execute( new TxCallback() {
            @Override
            public void doInTx(DbManager db) {
                String hostname = Utils.hostname();

                List<Server> servers = db.query( Server.class, "SELECT s FROM Server s where s.hostname  = :host", "host", hostname );

                Server server;
                // The first start on a host inserts its row and later starts reuse it. If several
                // rows share the hostname, the first one returned is used.
                if ( servers.isEmpty() )
                {
                    server = new Server();
                    server.setHostname( hostname );
                    db.insert( server);
                } else {
                    server = servers.get( 0);
                }

                Kernel.bind( Server.class).toSingleton( server);
            }
        });
    }
}
