// The templates that the program renders by name ship one file each in deploy/templates. This packs them as a data
// pack for System/templates in plugins/, which PluginManager imports later in this start and then deletes. The pack is
// a hidden file named for this database: the watchers of other programs in the same folder pass hidden files by.
// Then records version 2.
import com.dorsatec.kernel.Kernel
import com.dorsatec.utils.FileUtils
import com.dorsatec.utils.SQLUtils
import com.dorsatec.utils.Utils

import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.sql.DataSource

DataSource ds = Kernel.get(DataSource)
String db = ds.connection.withCloseable { it.catalog }
File plugins = new File(Utils.workingDir(), "plugins")
plugins.mkdirs()
new File(plugins, "." + db + "-templates.zip").withOutputStream { out ->
	ZipOutputStream zip = new ZipOutputStream(out)
	FileUtils.getFile(Utils.workingDir(), "deploy", "templates").listFiles().sort { it.name }.each { file ->
		zip.putNextEntry(new ZipEntry("System/templates/" + file.name))
		zip << file.bytes
		zip.closeEntry()
	}
	zip.finish()
}
SQLUtils.executeStatement(ds, "INSERT INTO db_version (version) VALUES (?)", 2)
