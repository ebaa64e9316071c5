// Stand-in for the maker's framework (itx.erp): stored files (base__db_file rows plus the files under the files directory).
package itx.erp.base.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;

import itx.erp.base.model.DbFile;
import itx.erp.base.model.User;
import jtbcore.db.common.SqlConnection;
import jtbcore.event.EventMessage;
import jtbcore.event.MessageBus;
import jtbcore.exception.InvalidArgument;
import jtbcore.exception.JTBException;
import jtbcore.model.BaseStringMap;
import jtbcore.service.ServiceBase;

public class FileService extends ServiceBase {

	/** The file's row, or null when there is none. */
	public DbFile readFile(Integer id) throws SQLException {
		if (id == null)
			return null;
		BaseStringMap bsm = connection.queryBsm("select * from base__db_file where db_file_id = ?", new Object[] { id });
		return bsm == null ? null : SqlConnection.toObject(DbFile.class, bsm);
	}

	/** Inserts a new row (setting dbFileId, owned by the user) or updates the existing one. */
	public void saveFile(User user, DbFile f, boolean isNew) throws SQLException, JTBException {
		BaseStringMap bsm = f.getBaseStringMap();
		if (isNew) {
			bsm.setProperty("db_file_id", null);
			if (user != null)
				bsm.setProperty("user_id", user.getUserId());
		} else if (f.getDbFileId() == null) {
			throw new InvalidArgument("The file has not been stored yet");
		}
		connection.save("base__db_file", "db_file_id", f);
	}

	/** Deletes the row and the stored file, then publishes "FileService.deleteFile". */
	public void deleteFile(DbFile f, Integer userId) throws SQLException, JTBException, IOException {
		if (f == null || f.getDbFileId() == null)
			throw new InvalidArgument("No stored file to delete");
		connection.query("delete from base__db_file where db_file_id = ?", new Object[] { f.getDbFileId() });
		if (f.getPath() != null && !f.getPath().isBlank())
			Files.deleteIfExists(Path.of(f.getSystemPath()));
		MessageBus.getInstance().publish(new EventMessage("FileService.deleteFile").setProp("value", f).setProp("userId", userId));
	}
}
