/*
 * Holds one file attached to a work order as keyed properties in a map, linking the work order id
 * to a stored-file id with a sort order. The original name and size have getters only. getCreated
 * picks between two possible timestamp keys.
 */
package itx.r2b.model;

import java.util.Date;

import jtbcore.model.BaseStringMap;
import jtbcore.model.BaseStringMapObject;

public class WorkOrderFile implements BaseStringMapObject{

	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getWorkOrderFileId() {
		return bsm.getPropertyInt( "work_order_file_id" );
	}

	public void setWorkOrderFileId(Integer p) {
		bsm.setProperty("work_order_file_id", p);
	}

	public Integer getWorkOrderId() {
		return bsm.getPropertyInt( "work_order_id" );
	}

	public void setWorkOrderId(Integer p) {
		bsm.setProperty("work_order_id", p);
	}

	public Integer getDbFileId() {
		return bsm.getPropertyInt( "db_file_id" );
	}

	public void setDbFileId(Integer p) {
		bsm.setProperty("db_file_id", p);
	}

	public Integer getSort() {
		return bsm.getPropertyInt( "sort" );
	}

	public void setSort(Integer p) {
		bsm.setProperty("sort", p);
	}

	/**
	 * Has no setter, so the name is present only when the map is filled from outside.
	 */
	public String getOriginalFilename() {
		return bsm.getProperty("original_filename");
	}

	public Integer getSize() {
		return bsm.getPropertyInt( "size" );
	}

	/**
	 * Returns "file_created" if that key exists, otherwise "created", otherwise null. The check is
	 * on whether a key is present, so a present key always wins over the other.
	 */
	public Date getCreated() {
		if (bsm.hasProperty("file_created")) {
			return bsm.getPropertyDateTime("file_created");
		} else if (bsm.hasProperty("created")) {
			return bsm.getPropertyDateTime("created");
		} else {
			return null;
		}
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
