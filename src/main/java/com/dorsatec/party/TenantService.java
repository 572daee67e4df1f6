/*
 * Writes per-tenant usage figures into Tenant records on two schedules, and reports whether the
 * installation is tenanted, either by license or because any tenant is stored. Each report runs in
 * one transaction over all tenants and updates a tenant only when its stored figure differs from
 * the fresh one.
 */
package com.dorsatec.party;

import com.dorsatec.data.node.Node;
import com.dorsatec.data.party.Tenant;
import com.dorsatec.kernel.TxCallback;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.schedule.Schedule;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.license.LicenseService;

import java.util.List;
import java.util.Map;

@Service
@AutoStart(role = "papertrail")
public class TenantService {
    @In
    private LicenseService license;

    @In
    private DbManager db;

    /**
     * The left outer join keeps documents that have no files. SUM skips their null sizes and gives
     * null when no row matches.
     */
    private static final String STORAGE_SQL =
            "SELECT SUM(file_path.size) AS size FROM document d LEFT OUTER JOIN file_path ON file_path.docId=d.docId " +
                    "WHERE d.nodePath LIKE ?";

    public boolean isTenanted() {
        return license.isMultiTenanted() || !db.list(Tenant.class).isEmpty();
    }

    @Schedule("${tenant.users.report?0 2 * * *}")
    public void reportUsersUsage() {
        TxTemplate.execute(new TxCallback() {
            @Override
            public void doInTx(DbManager db) {
                // Users are counted by the tenant's id, and count(*) always yields one row, so
                // count is never null.
                for (Tenant tenant : db.list(Tenant.class)) {
                    Number count = db.firstResult(Number.class,
                            "SELECT count(*) FROM User u WHERE u.tenant = :tenant", "tenant", tenant.getTenantId());
                    if (tenant.getUsers() != count.intValue()) {
                        tenant.setUsers(count.intValue());
                        db.update(tenant);
                    }
                }
            }
        });
    }

    @Schedule("${tenant.storage.report?0 3 * * *}")
    public void reportStorageUsage() {
        TxTemplate.execute(new TxCallback() {
            @Override
            public void doInTx(DbManager db) {
                for (Tenant tenant : db.list(Tenant.class)) {
                    Node node = db.resolve(Node.class, tenant.getTenantId());
                    if (node == null) {
                        continue;
                    }
                    // The pattern is the node id plus ".%", so node 42 matches any path starting
                    // with "42." but not one starting with "420".
                    List<Map> results = db.querySql(STORAGE_SQL, node.getNodeId() + ".%");
                    // No rows and a null SUM both end up as 0.
                    Number size = results.isEmpty() ? 0 : (Number) results.get(0).get("size");
                    size = size == null ? 0 : size;
                    // bytes to megabytes
                    size = size.longValue() / 1024L / 1024L;
                    // The division truncates, so 1,572,864 bytes is stored as 1 MB and anything
                    // under 1 MB as 0.
                    if (tenant.getStorage() != size.intValue()) {
                        tenant.setStorage(size.intValue());
                        db.update(tenant);
                    }
                }
            }
        });
    }
}
