package com.dorsatec.datasource;

import com.dorsatec.data.DataSourceType;
import com.dorsatec.data.security.SecurityLevel;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.serialize.SerializeUtils;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.CompositeListValueResolver;
import com.dorsatec.utils.Errors;
import com.dorsatec.utils.ExecutorUtils;
import com.dorsatec.utils.MapValueResolver;
import com.dorsatec.utils.ResponseHandler;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.ValueResolver;
import com.dorsatec.utils.http.HttpRequest;
import com.dorsatec.utils.http.HttpResponse;
import com.dorsatec.utils.http.HttpUtils;
import com.dorsatec.utils.io.IO;
import com.dorsatec.web.Authenticate;
import com.dorsatec.web.TrustService;

import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("data")
@Authenticate
@Service
@AutoStart(role = "papertrail")
public class DataSourceResource implements DataSourceManager, ResponseHandler<HttpResponse, HttpRequest> {

    private static final Logger log = LoggerFactory.getLogger(DataSourceResource.class);

    @In
    private DbManager db;
    @In
    private TrustService trust;

    /**
     * Keyed by definition name; it holds only instances that passed insert, so filtered scripted
     * sources are absent.
     */
    private Map<String, DataSource> cache = new ConcurrentHashMap<>();

    // synchronous check that the data source can be constructed before it is saved
    @Observer(value = {"DataSource.update", "DataSource.create"}, async = false)
    public void validate(com.dorsatec.data.DataSource ds) {
        // The instance is built only to prove the definition is accepted and is handed to
        // Kernel.destroy straight away; an exception from createDataSource or a constructor
        // escapes this observer.
        Kernel.destroy(createDataSource(ds));
    }

    @Override
    public DataSource get(String ds) {
        DataSource source = cache.get(ds);
        if (source == null) {
            // The message lists the names currently loaded, so a caller asking for "salse" sees
            // the valid keys such as [sales, stock].
            throw new ValidationException("Invalid data source: " + ds + " Valid options are: " + cache.keySet());
        }
        return source;
    }

    @Start
    public void start() {
        // Startup goes through insert too, so the security-level filter applies here as well as on
        // update events.
        db.list(com.dorsatec.data.DataSource.class).forEach(this::insert);
        HttpUtils.registerProtocol("ds", this);
    }

    @POST
    @Path("restart")
    public void restart() {
        // The map is emptied so definitions deleted from storage do not survive the reload.
        cache.clear();
        start();
    }

    private void insert(com.dorsatec.data.DataSource ds) {
        // Scripted sources are skipped at VERY_HIGH security level or above; they never enter the
        // map, so get reports them as invalid.
        if (ds.getType() == DataSourceType.SCRIPTED && trust.getSecurityLevel() >= SecurityLevel.VERY_HIGH) {
            log.info("Not loading custom scripts in high security mode: {}", ds);
            return;
        }
        DataSource instance = createDataSource(ds);
        // Kernel.extend runs before the put, so a lookup never sees an instance that has not been
        // through it.
        Kernel.extend(instance);
        cache.put(ds.getName(), instance);
    }

    @Observer({"DataSource.update", "DataSource.create"})
    public void update(com.dorsatec.data.DataSource ds) {
        // The old instance is read first because insert overwrites the same key.
        DataSource old = cache.get(ds.getName());
        if (old != null) {
            // delay destruction so queries still running on the old instance can finish
            ExecutorUtils.executeDelayed(() -> Kernel.destroy(old), 5000);
        }
        insert(ds);
    }

    @Observer("DataSource.remove")
    public void remove(com.dorsatec.data.DataSource ds) {
        // remove returns null for an unknown name, which makes removing an unloaded source a
        // no-op.
        DataSource old = cache.remove(ds.getName());
        if (old != null) {
            // Uses the same 5000 ms grace period as update before destroying the instance.
            ExecutorUtils.executeDelayed(() -> Kernel.destroy(old), 5000);
        }
    }

    @Path("{name}")
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    public Object query(@PathParam("name") String name) {
        Map params = HttpUtils.getParamMap(Kernel.safeGet(HttpServletRequest.class));
        DataSource source = get(name);
        // The resolver draws on both the request parameters and the JVM system properties.
        return source.query(new CompositeListValueResolver(new MapValueResolver(params), new MapValueResolver(System.getProperties())));
    }

    @Path("{name}")
    @Produces(MediaType.APPLICATION_JSON)
    @POST
    public Object post(@PathParam("name") String name, InputStream in) {
        Map params = HttpUtils.getParamMap(Kernel.safeGet(HttpServletRequest.class));
        // The body stream is stored under the key "body" and replaces any request parameter with
        // that name.
        params.put("body", in);
        DataSource source = get(name);
        return source.query(new CompositeListValueResolver(new MapValueResolver(params), new MapValueResolver(System.getProperties())));
    }

    @Override
    public boolean isValid(String ds) {
        return cache.containsKey(ds);
    }

    @Override
    public List query(String ds, ValueResolver resolver) {
        DataSource source = get(ds);
        return source.query(resolver);
    }

    @Override
    public List query(String ds, Map params) {
        // The map is wrapped so it goes through the same get lookup and ValidationException as the
        // resolver overload.
        return query(ds, new MapValueResolver(params));
    }

    public DataSource createDataSource(com.dorsatec.data.DataSource source) {
        // There are exactly four known types; any other value, including a null type, fails every
        // comparison and reaches the IllegalStateException.
        if (source.getType() == DataSourceType.LOCAL_DB) {
            return new LocalDbDataSource(source);
        } else if (source.getType() == DataSourceType.JDBC) {
            return new JdbcDataSource(source);
        } else if (source.getType() == DataSourceType.NODE) {
            return new NodeDataSource(source);
        } else if (source.getType() == DataSourceType.SCRIPTED) {
            return new ScriptedDataSource(source);
        }
        throw new IllegalStateException("Unknown data source type: " + source);
    }

    // handles ds://<name>?params URLs
    @Override
    public HttpResponse handle(HttpRequest request) {
        try {
            String ds = new URI(request.getUrl()).getHost();
            Map params = HttpUtils.decode(request.getUrl());
            List list = query(ds, params);
            // The list is serialized and returned with status 200.
            return new HttpResponse(request, HttpServletResponse.SC_OK, IO.toStream(SerializeUtils.serialize(list)));
        } catch (Exception e) {
            log.debug("Error processing: " + request.getUrl(), e);
            // Any failure, including an unknown name, becomes a 500 whose body is the sanitized
            // error; the stack trace is logged only at debug.
            return new HttpResponse(request, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, IO.toStream(Errors.sanitize(e)));
        }
    }
}
