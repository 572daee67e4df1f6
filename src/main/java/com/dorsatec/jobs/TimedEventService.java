/*
 * Stores timed events that name a handler class and carry serialized data, and fires each one once
 * its date has passed. addEvent writes the event. The periodic run, on the cluster master only,
 * loads every due event, builds and injects its handler, and passes it the data plus the event
 * itself. It then deletes the event in the same nested transaction.
 */
package com.dorsatec.jobs;

import com.dorsatec.TimedEventHandler;
import com.dorsatec.data.TimedEvent;
import com.dorsatec.kernel.Cluster;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TxCallbackReturn;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.schedule.Schedule;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.idl.Data;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoStart(role = "notification-job")
public class TimedEventService {

    private final static Logger log = LoggerFactory.getLogger( TimedEventService.class );

    @In
    private DbManager db;

    @In
    private Cluster cluster;

    /**
     * Runs on the configured interval, or 600 when the property is unset, and is synchronized so
     * runs in this instance don't overlap.
     */
    @Schedule(value = "${timed.event.service.run.interval?600}")
    public synchronized void run() {
        if ( !cluster.isMaster() ) return;

        List<TimedEvent> list = db.query( TimedEvent.class, "FROM TimedEvent where date < current_timestamp()");

        for (TimedEvent e : list) {

            // Each event gets its own nested transaction, so a failing handler is logged and
            // skipped while the rest still run. Its delete is not reached, so the event stays due
            // and is tried again on the next run.
            try {
                TxTemplate.executeInNestedTx( new TxCallbackReturn<Object>() {
                    @Override
                    public Object doInTx(DbManager db) {

                        TimedEventHandler handler = Reflection.create(TimedEventHandler.class, e.getHandlerClass() );

                        Kernel.extend( handler );

                        Data data = Data.load( e.getData().getBytes());
                        data.set( "timedEvent", e );
                        handler.handle(data);

                        db.delete( e);
                        return null;
                    }
                });
            } catch ( Exception ex )
            {
                log.error( "Error while executing event: " + e, ex);
            }
        }
    }

    public void addEvent( Date date, Class<? extends TimedEventHandler> handler, Data data )
    {
        TimedEvent e = new TimedEvent();
        e.setData( data.getString() );
        e.setDate( date );
        e.setHandlerClass( handler.getName());
        db.insert( e );
    }
}
