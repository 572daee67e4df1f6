/*
 * Saves permission mappings. Before create or update, a mapping on a "node" has its object id
 * checked against an existing node, and the node is set as its securable. Validation requires
 * exactly one of user or group and exactly one of role or permission, and refuses an IMPORTANT
 * mapping at the global level.
 */
package com.dorsatec.dao;

import com.dorsatec.data.node.Node;
import com.dorsatec.data.security.Global;
import com.dorsatec.data.security.PermissionMapping;
import com.dorsatec.data.security.PermissionType;
import com.dorsatec.kernel.db.dao.DaoFor;
import com.dorsatec.kernel.db.dao.DaoImpl;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.resolvers.PartyResolver;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;

@DaoFor(PermissionMapping.class)
public class PermissionDAO extends DaoImpl<PermissionMapping> {

	@In
	private PartyResolver partyResolver;

	public PermissionDAO(DaoManager dao, Class clazz) {
		super(clazz);
	}

			@Override
			public PermissionMapping create(PermissionMapping entity) {
				// Resolving runs before the insert, so a bad node reference fails before anything
				// is written.
				return super.create(resolveNode(entity));
			}

			@Override
			public PermissionMapping update(PermissionMapping entity) {
				return super.update(resolveNode(entity));
			}

			private PermissionMapping resolveNode(PermissionMapping entity) {
				if ("node".equals(entity.getObjectName())) {
					String id = entity.getObjectId();
					Node node;
					// An integer id is looked up directly; any other value is resolved as a node
					// path. Example: "42" finds node 42, while "/Root/Docs" is resolved.
					if (Utils.isInteger(id)) {
						node = db.find(Node.class, Integer.valueOf(id));
					}
					else {
						node = db.resolve(Node.class,id);
					}
					if (node == null) {
						throw new ValidationException("Invalid node id: " + id);
					}
					// The id, not a path given for it, is what the readers of objectId expect.
					entity.setSecurable(node);
				}
				return entity;
			}

			@Override
	public void validateEntity(PermissionMapping entity) {
		// A mapping counts as global when its securable equals Global.INSTANCE or its object name
		// is "global".
		if (entity.getType() == PermissionType.IMPORTANT && (Global.INSTANCE.equals(entity.getSecurable())||"global".equals(entity.getObjectName()))) {
			throw new ValidationException("Cannot create important permission on a global level");
		}
		if (entity.getUser() != null && entity.getGroup() != null) {
			throw new ValidationException("Must specify either a user or group not both");
		}
		if (entity.getUser() == null && entity.getGroup() == null) {
			throw new ValidationException("Must specify a user or group");
		}
		if (entity.getRole() == null && entity.getPermission() == null) {
			throw new ValidationException("Must specify a role or permission");
		}
		if (entity.getRole() != null && entity.getPermission() != null) {
			throw new ValidationException("Must specify either a role or permission not both");
		}
	}
}
