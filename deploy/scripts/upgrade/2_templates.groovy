// Puts the templates that the program renders by name, shipped one file each in deploy/templates, into
// System/templates; one already there is left as it is. Then records version 2.
import com.dorsatec.Repository
import com.dorsatec.kernel.Kernel
import com.dorsatec.utils.FileUtils
import com.dorsatec.utils.SQLUtils
import com.dorsatec.utils.Utils

import java.util.function.Function
import javax.sql.DataSource

File dir = FileUtils.getFile(Utils.workingDir(), "deploy", "templates")
Kernel.get(Repository).callAsSystem({ session ->
	dir.listFiles().sort { it.name }.each { file ->
		if (session.getDocument("System/templates/" + file.name) == null)
			file.withInputStream { session.createDocument("System/templates", file.name, it) }
	}
} as Function)
SQLUtils.executeStatement(Kernel.get(DataSource), "INSERT INTO db_version (version) VALUES (?)", 2)
