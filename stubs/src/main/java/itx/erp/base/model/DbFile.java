// Stand-in for the maker's framework (itx.erp): a stored file (row of base__db_file); its path is relative to the files directory.
package itx.erp.base.model;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;

import com.fasterxml.jackson.annotation.JsonIgnore;

import itx.erp.ErpObjectContainer;
import jtbcore.exception.JTBException;
import jtbcore.model.BaseStringMap;
import jtbcore.model.BaseStringMapObject;

public class DbFile implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getDbFileId() {
		return bsm.getPropertyInt("db_file_id");
	}

	public String getPath() {
		return bsm.getProperty("path");
	}

	public void setPath(String p) {
		bsm.setProperty("path", p);
	}

	public void setSize(Integer p) {
		bsm.setProperty("size", p);
	}

	public String getOriginalFilename() {
		return bsm.getProperty("original_filename");
	}

	public void setOriginalFilename(String p) {
		bsm.setProperty("original_filename", p);
	}

	public String getRefDescription() {
		return bsm.getProperty("ref_description");
	}

	public void setRefDescription(String p) {
		bsm.setProperty("ref_description", p);
	}

	public void setNote(String p) {
		bsm.setProperty("note", p);
	}

	public Date getEdited() {
		return bsm.getPropertyDateTime("edited");
	}

	/** Absolute path of the stored file (kept out of JSON). */
	@JsonIgnore
	public String getSystemPath() throws SQLException, JTBException, IOException {
		return ErpObjectContainer.getInstance().getFilesDir() + "/" + getPath();
	}

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}
}
