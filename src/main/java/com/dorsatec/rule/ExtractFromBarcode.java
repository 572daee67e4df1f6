/*
 * Reads barcodes from a document and stores the first acceptable value in a metadata index,
 * optionally flagging success or failure in other indexes. At construction the rule properties are
 * reduced to a map of barcode engine settings. The scanning itself is done by executors borrowed
 * from a pool shared by every instance of this rule. Each execution borrows one executor, hands it
 * the settings, and returns it in a finally block.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentModel;
import com.dorsatec.utils.CollectionUtils;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.Utils;
import com.haiwanwan.common.objectpool.ObjectFactory;
import com.haiwanwan.common.objectpool.ObjectPool;
import com.haiwanwan.common.objectpool.PoolConfig;
import com.haiwanwan.common.objectpool.Poolable;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RuleDefinition(name = "extractFromBarcode", events = "Document.create", multi = false)
public class ExtractFromBarcode implements Rule {

    private static final Logger log = LoggerFactory.getLogger(ExtractFromBarcode.class);

    /**
     * Static, and created by the first constructor call that finds it null. Later instances reuse
     * it, so pool sizes are read only at that point.
     */
    private static ObjectPool<ExtractFromBarcodeExecutor> poolExecutors;

    private Pattern pattern;

    private String index;
    private String passed;
    private String failed;
    private String xml;
    private Map<String, String> properties;

    /**
     * Working on a copy lets the keys below be removed without touching the caller's map.
     */
    public ExtractFromBarcode(Map<String, String> properties) {
        // keep a copy of the properties
        properties = new HashMap<>(properties);

        this.index = properties.get("index");
        this.passed = properties.get("passedIndex");
        this.failed = properties.get("failedIndex");

        String regex = properties.get("regex");

        // A regex without "(" is wrapped in one group, so "\d{6}" becomes "(\d{6})". The executor
        // always reads group 1 of the match.
        if (!Is.empty(regex)) {
            if (regex.contains("("))
                this.pattern = Pattern.compile(regex);
            else
                this.pattern = Pattern.compile("(" + regex + ")");
        }

        // removed the configuration for this rule
        properties.remove("index");
        properties.remove("passedIndex");
        properties.remove("failedIndex");
        properties.remove("sync");
        properties.remove("filter");

        // pull out the properties into a proper map
        String props = properties.get("properties");
        // The multi-line "properties" value is removed and replaced by the entries parsed from it,
        // split on newlines, so they sit beside the remaining plain properties.
        properties.remove("properties");
        properties.putAll(CollectionUtils.parseMap(props, "\n"));

        log.debug(props);

        this.properties = properties;

        // The XML settings path is kept apart and removed from the map, so it is not among the
        // entries later applied to the barcode object by reflection.
        if (properties.containsKey("xml")) {
            this.xml = properties.get("xml");
            properties.remove("xml");
        }

        // initialization
        if (poolExecutors == null) {
            initializePool();
        }
    }

    @Override
    public void execute(String event, DocumentModel doc, Map props) {
        Poolable<ExtractFromBarcodeExecutor> executorPoolable = null;
        try {
            // Any exception from borrowing or scanning is rethrown through Utils.wrapIfNecessary.
            // The finally block returns the executor only if one was actually borrowed.
            executorPoolable = poolExecutors.borrowObject();
            executorPoolable.getObject().execute(doc, xml, properties, pattern, index, passed, failed);
        } catch (Exception e) {
            throw Utils.wrapIfNecessary(e);
        } finally {
            if (executorPoolable != null) {
                executorPoolable.returnObject();
            }
        }
    }

    @Override
    public String toString() {
        return "ExtractFromBarcode[" + index + "]";
    }

    /**
     * Executors need no cleanup or checking, so destroy does nothing and validate accepts every
     * object.
     */
    private static void initializePool() {
        ObjectFactory<ExtractFromBarcodeExecutor> factory = new ObjectFactory<ExtractFromBarcodeExecutor>() {
            @Override public ExtractFromBarcodeExecutor create() { return new ExtractFromBarcodeExecutor(); }
            @Override public void destroy(ExtractFromBarcodeExecutor o) { }
            @Override public boolean validate(ExtractFromBarcodeExecutor o) { return true; }
        };

        PoolConfig config = new PoolConfig();
        // Defaults are a partition size of 5, a maximum of 10, a minimum of 5 and an idle time of
        // 300000 ms (five minutes). Each can be overridden through the named property via
        // Utils.prop.
        config.setPartitionSize(Utils.prop(5, "barcode.extraction.pool.partition"));
        config.setMaxSize(Utils.prop(10, "barcode.extraction.pool.max"));
        config.setMinSize(Utils.prop(5, "barcode.extraction.pool.min"));
        config.setMaxIdleMilliseconds(Utils.prop(300000, "barcode.extraction.pool.idle"));

        poolExecutors = new ObjectPool<>(config, factory);
    }
}
