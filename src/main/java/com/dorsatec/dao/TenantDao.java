/*
 * Saves tenants, first ensuring a node named by the sanitized tenant ID exists, creating a
 * DIVISION node if none resolves.
 */
package com.dorsatec.dao;

import com.dorsatec.data.node.Node;
import com.dorsatec.data.node.NodeType;
import com.dorsatec.data.party.Tenant;
import com.dorsatec.kernel.db.dao.DaoFor;
import com.dorsatec.kernel.db.dao.DaoImpl;
import com.dorsatec.kernel.db.dao.DaoManager;

@DaoFor(Tenant.class)
public class TenantDao extends DaoImpl<Tenant> {

    public TenantDao(DaoManager dao, Class clazz) {
        super(clazz);
    }

    @Override
    public Tenant create(Tenant entity) {
        // Sanitizing before the lookup keeps the node name and the stored tenant ID identical.
        entity.setTenantId(Node.sanitizeName(entity.getTenantId()));
        if (db.resolve(Node.class, entity.getTenantId()) == null) {
            Node node = new Node();
            node.setName(entity.getTenantId());
            node.setNodeType(new NodeType("DIVISION"));
            db.getDao(Node.class).create(node);
        }
        // The tenant is saved after the node step, whether or not a node was created.
        return super.create(entity);
    }

}
