/*
 * Validates EmailImport entities before they are saved: it fills in a missing server and rejects a
 * container-only node with no auto-file value.
 */
package com.dorsatec.dao;

import com.dorsatec.data.Server;
import com.dorsatec.data.imports.EmailImport;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.dao.DaoFor;
import com.dorsatec.kernel.db.dao.DaoImpl;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;

@DaoFor(EmailImport.class)
public class EmailImportDao extends DaoImpl<EmailImport> {
    public EmailImportDao(DaoManager daos, Class clazz) {
        super(clazz);
    }

    @Override public void validateEntity(EmailImport entity) {
        if (entity.getServer() == null) {
            // A missing server defaults to the Server instance held by the Kernel; this happens
            // before the node check, so it is set even when validation then fails.
            entity.setServer(Kernel.get(Server.class));
        }

        //purposefully not giving a system node is container is set to yes
        if (entity.getNode().getNodeType().isContainerOnly() && Utils.isEmpty(entity.getNode().getAutoFile())) {
            throw new ValidationException("Cannot specify a container only node without an auto file property");
        }
    }

}
