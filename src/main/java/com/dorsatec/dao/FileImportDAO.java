/*
 * Validates FileImport entities in a fixed order: the run interval must pass the injected
 * Scheduler, a missing server is filled in from the Kernel, and then the node, folder and
 * type-specific ids are checked. Any failed rule throws ValidationException, stopping at the first
 * one.
 */
package com.dorsatec.dao;

import com.dorsatec.data.Server;
import com.dorsatec.data.imports.FileImport;
import com.dorsatec.data.imports.FileImportType;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.dao.DaoFor;
import com.dorsatec.kernel.db.dao.DaoImpl;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.schedule.Scheduler;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;

import org.apache.commons.io.FilenameUtils;

@DaoFor(FileImport.class)
public class FileImportDAO extends DaoImpl<FileImport> {
    @In private Scheduler scheduler;

    public FileImportDAO(DaoManager dao, Class clazz) {
        super(clazz);
    }

    @Override public void validateEntity(FileImport entity) {
        String run = entity.getRunInterval();
        // The interval may be a plain interval or a cron expression; the Scheduler decides which
        // are valid.
        if (!scheduler.validateInterval(run)) {
            throw new ValidationException("Invalid interval or cron expression: " + run);
        }

        if (entity.getServer() == null) {
            // This default is written to the entity before the later checks, so it stays even if
            // one of them throws.
            entity.setServer(Kernel.get(Server.class));
        }

        //purposefully not giving a system node is container is set to yes
        if (entity.getNode().getNodeType().isContainerOnly() && Utils.isEmpty(entity.getNode().getAutoFile())) {
            throw new ValidationException("Cannot specify a container only node without an auto file property");
        }

        // A trailing "/" makes the folder itself the path part, e.g. "/data" becomes "/data/" and
        // getPath gives "data/"; a folder with nothing left after its prefix is stripped is
        // rejected.
        if (Utils.isEmpty(FilenameUtils.getPath(entity.getFolderPath() + "/"))) {
            throw new ValidationException("Cannot create a file import on the root directory");
        }

        // STRUCTURED imports need both a datamap and a form, ATTACH_TO_FORM needs only a form, and
        // other types need neither.
        if (entity.getFileImportType() == FileImportType.STRUCTURED) {
            if (entity.getDatamapId() == null) {
                throw new ValidationException("Must specify a datamap");
            }
            if (entity.getFormId() == null) {
                throw new ValidationException("Must specify a form");
            }
        } else if (entity.getFileImportType() == FileImportType.ATTACH_TO_FORM) {
            if (entity.getFormId() == null) {
                throw new ValidationException("Must specify a form");
            }
        }
    }

}
