/*
 * Supplies values for fields annotated with Param from the current request's ParamMap. Each
 * injection point gets its own ParamProvider, which records the field type, name and annotation.
 * Each get() reads the ParamMap fresh and converts the value by field type. FileObject fields are
 * built from several suffixed keys in a fixed order, a prefix on the annotation gathers matching
 * keys into a map, and other values are converted by BeanUtils, resolved as database entities, or
 * returned as they are.
 */
package com.dorsatec.web;

import com.dorsatec.action.Param;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.Provides;
import com.dorsatec.kernel.di.ValueProvider;
import com.dorsatec.net.TempFileServer;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.Provider;
import com.dorsatec.utils.Utils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

@Provides(Param.class)
public class ParamInjectionProvider implements ValueProvider {
    public Provider getProvider(Class clazz, Class fieldType, String fieldName, Object annotation) {
        return new ParamProvider(fieldType, fieldName, annotation);
    }

    private static class ParamProvider implements Provider {
        private Class clazz;
        private String fieldName;
        private Object annotation;
        private DbManager db;

        private ParamProvider(Class clazz, String fieldName, Object annotation) {
            this.clazz = clazz;
            this.fieldName = fieldName;
            this.annotation = annotation;
            // Looked up once; when no DbManager is available, entity resolution is skipped and the
            // raw value is returned.
            db = Kernel.safeGet(DbManager.class);
        }

        @Override
        public Object get() {
            Param param = (Param) annotation;

            // Read on every get(), so the value reflects whichever request is current at injection
            // time.
            Map<String, Object> map = Kernel.get(ParamMap.class);
            if (FileObject.class.isAssignableFrom(clazz)) {
                // A ready-made value under the plain field name wins; otherwise a filename is
                // required, and .content, .checksum (with an optional .size) and then .url are
                // tried in that order.
                if (map.get(fieldName)!=null) {
                    return map.get(fieldName);
                }

                String filename = (String) map.get(fieldName + ".filename");
                if (Is.empty(filename)) {
                    return null;
                }

                // Strips any directory part, for either separator; for example "dir/sub/a.txt"
                // becomes "a.txt".
                filename = FilenameUtils.getName(filename);
                String plainTextContent = (String) map.get(fieldName + ".content");
                if (!Is.empty(plainTextContent)) {
                    return FileObject.fromInputStream(IOUtils.toInputStream(plainTextContent), filename);
                }

                String checksum = (String) map.get(fieldName + ".checksum");
                if (!Is.empty(checksum)) {
                    FileObject fileObject = FileObject.stub(checksum, filename);
                    String size = (String) map.get(fieldName + ".size");
                    if (!Is.empty(size)) {
                        // A non-numeric size throws NumberFormatException from parseLong.
                        fileObject.setSize(Long.parseLong(size, 10));
                    }
                    return fileObject;
                }

                String url = (String) map.get(fieldName + ".url");
                if (Is.empty(url)) {
                    return null;
                }

                // A purely numeric url is treated as a TempFileServer id rather than a location.
                if (Is.number(url)) {
                    // this is a temp file
                    InputStream is = Kernel.<TempFileServer>get(TempFileServer.class).get(Long.valueOf(url));
                    return FileObject.fromInputStream(is, filename);
                }

                return FileObject.fromUrl(Utils.toURL(url)).filename(filename);
            }

            if (!Is.empty(param.prefix())) {
                // For example, with prefix "meta." the key "meta.title" is stored as "title"; each
                // value is cast to String, and the map is returned even when no key matches.
                Map<String, String> value = new HashMap<>();
                for (String key : map.keySet()) {
                    if (key.startsWith(param.prefix())) {
                        String str = (String) map.get(key);
                        value.put(key.substring(param.prefix().length(), key.length()), str);
                    }
                }
                return value;
            }

            // A missing or empty value injects null for every non-file, non-prefix field.
            if (Is.empty(map.get(fieldName))) {
                return null;
            }
            if (ConvertUtils.lookup(clazz)!=null) {
                // Used when BeanUtils has a converter for the type; for example, "42" becomes 42
                // for an Integer field.
                return ConvertUtils.convert(map.get(fieldName).toString(), clazz);
            }
            if (db !=null && db.canResolve(clazz)) {
                // Otherwise, an entity type that DbManager can resolve is looked up from the raw
                // value.
                return db.resolve(clazz, map.get(fieldName));
            }

            return map.get(fieldName);
        }
    }
}
