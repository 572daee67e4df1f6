/*
 * Enforces per-server rules on file store records before they are saved or deleted, reading
 * current rows through the injected DbManager and signalling every rejection with
 * ValidationException. Removal of a synchronous store is refused while other stores share its
 * server. Validation checks for a unique name, a distinct location per type, a distinct store
 * order, and the sync/async roles: a store alone on its server must be synchronous, a synchronous
 * one is rejected if a peer is already synchronous, and an asynchronous one needs a synchronous
 * peer.
 */
package com.dorsatec.dao;

import com.dorsatec.data.fs.FileStore;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.dao.DaoFor;
import com.dorsatec.kernel.db.dao.DaoImpl;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.utils.ValidationException;

import java.util.List;

@DaoFor(FileStore.class)
public class FileStoreDao extends DaoImpl<FileStore> {

    /**
     * Injected by the container; every rule below queries through it.
     */
    @In  private DbManager db;

    /**
     * The DaoManager argument is accepted but not kept; only the entity class reaches the base.
     */
    public FileStoreDao(DaoManager daos, Class clazz) {
        super(clazz);
    }

    @Override
    public FileStore remove(FileStore entity) {
        // The count includes this store itself, so two or more means at least one other store
        // still shares the server; a sync store alone on its server (count 1) is deleted normally.
        if (entity.isSync() &&
            db.query(FileStore.class, "FROM FileStore WHERE server = :server", "server", entity.getServer()).size() >= 2) {
            throw new ValidationException("Cannot delete the primary file store, while their are still secondary stores");
        }
        return super.remove(entity);
    }

    @Override
    public void validateEntity(FileStore entity) {

        // Names are unique across all servers; a match equal to the entity is the same record
        // being saved again and is allowed.
        FileStore other = db.firstResult(FileStore.class, "FROM FileStore WHERE name = :name", "name", entity.getName());
        if (other != null && ! other.equals(entity)) {
            throw new ValidationException("Duplicate name");
        }

        List<FileStore> others = db.query(FileStore.class, "FROM FileStore WHERE server = :server", "server", entity.getServer());
        // Leaves only the other stores on this server, so an update is not compared with its own
        // stored row.
        others.remove(entity);

        for (FileStore store : others) {

            if (store.equals(entity)) {
                continue;
            }

            // Location clashes are only checked between stores of the same type, compared
            // case-insensitively: "file" by dir, "http" by url, "s3" by bucket.
            if (store.getType().equalsIgnoreCase("file") &&
                entity.getType().equalsIgnoreCase("file") &&
                store.getProperties().get("dir").equals(entity.getProperties().get("dir"))) {
                throw new ValidationException("Cannot create multiple file stores with the same directory");
            }

            if (store.getType().equalsIgnoreCase("http") &&
                entity.getType().equalsIgnoreCase("http") &&
                store.getProperties().get("url").equals(entity.getProperties().get("url"))) {
                throw new ValidationException("Cannot create multiple HTTP stores with the same URL");
            }

            if (store.getType().equalsIgnoreCase("s3") &&
                entity.getType().equalsIgnoreCase("s3") &&
                store.getProperties().get("bucket").equals(entity.getProperties().get("bucket"))) {
                throw new ValidationException("Cannot create multiple S3 stores with the same bucket");
            }

            // Order must differ from every other store on the server whatever its type; e.g.
            // orders 1 and 1 fail, 1 and 2 pass.
            if (entity.getStoreOrder() == store.getStoreOrder()) {
                throw new ValidationException("Must specify a different order");
            }

        }

        // With no peers on the server this store is the primary, so it must be synchronous.
        if (others.isEmpty() || others.size() == 1 && others.contains(entity)) {
            if (! entity.isSync()) {
                throw new ValidationException("Primary stores cannot be asynchronous");
            }
        }

        else if (entity.isSync()) {
            for (FileStore store : others) {
                if (store.isSync()) {
                    throw new ValidationException("Secondary stores need to be asynchronous");
                }
            }
        }

        else if (! entity.isSync()) {

            // Set once any peer is synchronous; e.g. three asynchronous peers leave it false and
            // the save fails.
            boolean okay = false;
            for (FileStore store : others) {
                if (store.isSync()) {
                    okay = true;
                    break;
                }
            }

            if (! okay) {
                throw new ValidationException("Primary stores cannot be asynchronous");
            }

        }


    }

}
