/*
 * Data access for Node entities: besides the generic DAO, it declares operations on a node's index
 * fields, by MetaModelField or by name, on its NodeLinks, and on the node itself, such as
 * mirroring, moving under a new parent and evicting.
 */
package com.dorsatec.dao;

import com.dorsatec.data.node.MetaModelField;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.node.NodeLink;
import com.dorsatec.kernel.db.dao.DAO;
import com.dorsatec.kernel.db.dao.ValidationError;

import java.util.List;

public interface NodeDao extends DAO<Node> {

	void addIndex(Node node, MetaModelField index);

	void addIndex(Node node, String name);

	void updateIndex(Node node, MetaModelField index);

	void removeIndex(Node node, MetaModelField index);

	void removeIndex(Node node, String index);

	MetaModelField getIndex(Node node, String name);

	Node mirrorNode(Node source, Node to);

	Node move(Node node, Node newParent);

	void evict(Node node);

	void addLink(Node node, NodeLink link);

	void updateLink(Node node, NodeLink link);

	void removeLink(Node node, NodeLink link);

	/**
	 * Problems are returned as a list of ValidationError rather than thrown.
	 */
	List<ValidationError> validateLink(NodeLink link);
}
