/*
 * Data access for MetaModelField entities, declaring two operations on a node and an index name
 * alongside the generic DAO.
 */
package com.dorsatec.dao;

import com.dorsatec.data.node.MetaModel;
import com.dorsatec.data.node.MetaModelField;
import com.dorsatec.data.node.Node;
import com.dorsatec.kernel.db.dao.DAO;

public interface FieldDao extends DAO<MetaModelField> {

    void removeIndex(Node node, String index);

    MetaModel clone(Node node, String excludeIndex);
}
