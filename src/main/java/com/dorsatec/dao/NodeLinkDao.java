/*
 * Manages node links. Each link's query expression is checked before the inherited validation, and
 * the owning node is evicted from the session before a link is deleted.
 */
package com.dorsatec.dao;

import com.dorsatec.data.node.NodeLink;
import com.dorsatec.kernel.db.dao.DaoFor;
import com.dorsatec.kernel.db.dao.DaoImpl;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.ValidationException;

@DaoFor(NodeLink.class)
public class NodeLinkDao extends DaoImpl<NodeLink>{

    public NodeLinkDao(DaoManager daos, Class clazz) {
        super(NodeLink.class);
    }

    @Override
    public NodeLink remove(NodeLink entity) {
        db.evict(entity.getNode());
        return super.remove(entity);
    }

    @Override
    public void validateEntity(NodeLink entity) {
        // ExpressionUtils decides whether the query text is a valid expression, and a failure
        // reports the raw query.
        if (!ExpressionUtils.validate(entity.getQuery())) {
            throw new ValidationException("Invalid Expression: "+entity.getQuery());
        }
        super.validateEntity(entity);
    }
}
