/*
 * Keeps one report status per (ref_table, ref_id) in rtob__report_record_status. setRefStatus
 * checks the value and then updates an existing row or inserts a new one, while getRefStatus reads
 * it back, treating a missing or empty status as "open".
 */
package itx.r2b.service;

import java.sql.SQLException;

import jtbcore.exception.InvalidArgument;
import jtbcore.service.ServiceBase;

public class ReportStatusService extends ServiceBase{

	//status :
	// open
	// inprogress
	// cancelled
	// processed

	public void setRefStatus(String refTable, Integer refId, String status) throws SQLException, InvalidArgument {
		Integer i = connection.queryValue("select count(*) from rtob__report_record_status where ref_id = ? and ref_table = ?", Integer.class, new Object[] {refId,refTable});
		// A null or empty status passes this check and is stored as is, and getRefStatus then
		// reports it as "open".
		if(status != null && status.length() != 0 
				&& !"open".equals(status) 
				&& !"inprogress".equals(status)  
				&& !"cancelled".equals(status)  
				&& !"processed".equals(status)){
			throw new InvalidArgument("Invalid report status");
		}

		// A count above zero updates every matching row; zero inserts the first one.
		if(i>0){
			connection.query("update rtob__report_record_status set status = ? where ref_id = ? and ref_table = ?", 
					new Object[] {status,refId,refTable});
		}else{
			connection.query("insert into rtob__report_record_status (ref_id, ref_table, status) values (?, ?, ?)", 
					new Object[] {refId,refTable,status});
		}
	}

	public String getRefStatus(String refTable, Integer refId) throws SQLException{
		String s = connection.queryValue("select status from rtob__report_record_status where ref_id = ? and ref_table = ?", 
				String.class, new Object[] {refId,refTable});
		if(s == null || s.length() == 0)
			s="open";
		return s;
	}
}
