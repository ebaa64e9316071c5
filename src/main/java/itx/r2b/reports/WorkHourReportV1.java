/*
 * Builds a flat list of report lines from work order widgets of the hour, money and number kinds
 * and from work hour entries, filtered by customer, date range, report status and widget family.
 * Callers set the connection and filters, then call buildReport, which runs the union query in
 * getRecords and looks up each row's widget or work hour and customer to fill one map per line.
 * buildReport keeps the lines in rlines, and the getTotal methods sum the price, duration or
 * number keys over them, so they need buildReport to have run first. Customer lookups are cached
 * for the life of the object.
 */
package itx.r2b.reports;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jtbcore.db.common.SqlConnection;
import jtbcore.exception.InvalidArgument;
import jtbcore.model.BaseStringMap;
import jtbcore.util.DateUtil;
import jtbcore.util.NumberUtil;
import jtbcore.util.StringUtil;

/**
 * Report showing all recorded hours/units/amounts at one place, to avoid
 * having to use multiple pages to get the same information.
 */
public class WorkHourReportV1 {

    protected SqlConnection connection;
    
    /**
     * Passed to queryBsmListLimit, capping how many union rows a report reads.
     */
    protected Integer recordLimit = 100000;
    
    protected Integer customerId;

    protected Date startDate;

    protected Date endDate;
    
    /**
     * "hour", "number" and "amount" each add a widget type filter; any other value adds none.
     */
    protected String widgetType;
    
    /**
     * Stores whatever a lookup returned, null included, so each customer id is queried at most
     * once per instance.
     */
    protected Map<Integer, BaseStringMap> cacheCustomer = new HashMap<>();
    
    /**
     * Holds at most one entry, because getWorkOrder clears it on every miss.
     */
    protected Map<Integer, BaseStringMap> cacheWorkOrder = new HashMap<>();

    protected List<Map<String, Object>> rlines;
    
    /**
     * Values are written straight into the SQL text by getRecords instead of being bound, which is
     * why addReportStatus accepts only fixed words.
     */
    protected List<String> reportStatus = new ArrayList<>();
    

    public SqlConnection getConnection() {
        return connection;
    }

    public void setConnection(SqlConnection connection) {
        this.connection = connection;
    }
    

    public Integer getCustomerId() {
        return customerId;
    }
    
    public void setCustomerId(Integer customerId) {
        this.customerId = customerId;
    }
    

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Only these four statuses are accepted; a duplicate is simply repeated in the IN list.
     */
    public void addReportStatus(String s) throws InvalidArgument {
        if (!"open".equals(s) && !"inprogress".equals(s) && !"cancelled".equals(s) && !"processed".equals(s)) {
            throw new InvalidArgument("Invalid report status: " + s);
        }
        this.reportStatus.add(s);
    }
    
    
    public String getWidgetType() {
        return widgetType;
    }

    public void setWidgetType(String widgetType) {
        this.widgetType = widgetType;
    }
    
    
    /**
     * Unions widget rows, dated by the work order's order date or creation time, with work hour
     * rows, dated by start time or creation time, each joined to its status by ref_table; every
     * set filter is ANDed on the outer result.
     */
    public List<BaseStringMap> getRecords() throws SQLException {
        
        List<String> where = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        
        String sql = "select * from ( "
                + "\t\tselect ww.widget_type, wo.customer_id, wo.work_order_id, ww.work_widget_id ref_id, ifnull(wo.order_date, wo.created) entry_date, rs1.status "
                + "\t\tfrom rtob__work_order wo "
                + "\t\tjoin rtob__work_widget ww on (wo.work_order_id = ww.work_order_id) "
                + "\t\tleft join rtob__report_record_status rs1 on (rs1.ref_id = ww.work_widget_id and rs1.ref_table='work_widget') "
                + "\t\twhere ww.widget_type IN ('SFHourWidget', 'SFHourLabelWidget', 'SFMoneyWidget', 'SFMoneyLabelWidget', 'SFNumberWidget', 'SFNumberLabelWidget') "
                + "\t\tunion "
                + "\t\tselect 'WorkHour', wh.customer_id, null, wh.work_hour_id ref_id, ifnull(start_time, created) entry_date, rs2.status "
                + "\t\tfrom rtob__work_hour wh "
                + "\t\tleft join rtob__report_record_status rs2 on (rs2.ref_id = wh.work_hour_id and rs2.ref_table='work_hour') "
                + ") x ";
        
        if (this.customerId != null) {
            where.add("x.customer_id = ?");
            params.add(this.customerId);
        }        
        
        if (this.startDate != null) {
            where.add("x.entry_date >= ?");
            // Filters cover whole days: with the same start and end date, rows from 00:00:00 to
            // 23:59:59 of that day match.
            params.add(DateUtil.date2string(this.startDate) + " 00:00:00");
        }

        if (this.endDate != null) {
            where.add("x.entry_date <= ?");
            params.add(DateUtil.date2string(this.endDate) + " 23:59:59");
        }
        
        if (this.reportStatus.size() > 0) {
            String strIn = "('" + StringUtil.join("', '", this.reportStatus) + "')";
            where.add("ifnull(x.status, 'open') IN " + strIn);
        }
        
        if (this.widgetType != null) {
            if ("hour".equals(widgetType)) {
                where.add("x.widget_type IN ('SFHourWidget', 'SFHourLabelWidget', 'WorkHour')");
            }
            else if ("number".equals(widgetType)) {
                where.add("x.widget_type IN ('SFNumberWidget', 'SFNumberLabelWidget')");
            }
            else if ("amount".equals(widgetType)) {
                where.add("x.widget_type IN ('SFMoneyWidget', 'SFMoneyLabelWidget')");
            }
        }
        
        if (where.size() > 0) {
            // For example a customer plus "hour" gives " where (x.customer_id = ?) AND
            // (x.widget_type IN (...)) ".
            sql += " where (" + StringUtil.join(") AND (", where) + ") ";
        }
        sql += " order by x.entry_date asc";

        return this.connection.queryBsmListLimit(this.recordLimit, sql, params.toArray());
    }
    
    /**
     * Keys differ by kind: hour widgets set duration, money widgets price, number widgets number,
     * and work hours duration plus start and end times for "from_to"; every line has type,
     * customer, ref id, entry date and status.
     */
    public List<Map<String, Object>> buildReport() throws SQLException {
        
        List<Map<String, Object>> rlines = new ArrayList<>();
        
        List<BaseStringMap> recs = this.getRecords();
        
        for (BaseStringMap rec : recs) {
            
            BaseStringMap refRecord;
            
            Map<String, Object> rline = new HashMap<>();
            
            String widgetType = rec.getProperty("widget_type");
            rline.put("widget_type", widgetType);
            
            Integer customerId = rec.getPropertyInt("customer_id");
            rline.put("customer_id", customerId);
            rline.put("customer_name", null);
            if (customerId != null) {
                BaseStringMap bsmCustomer = this.getCustomer(customerId);
                if (bsmCustomer != null) {
                    rline.put("customer_name", bsmCustomer.getProperty("customer_name"));
                }
            }
            
            Integer refId = rec.getPropertyInt("ref_id");
            rline.put("ref_id", refId);

            rline.put("entry_date", rec.getPropertyDateTime("entry_date"));
            
            String status = rec.getProperty("status");
            if (status == null) {
                // Same default as the SQL status filter, so shown and filtered statuses agree.
                status = "open";
            }
            rline.put("status", status);
            
            if ("SFHourWidget".equals(widgetType) || "SFHourLabelWidget".equals(widgetType)) {
                // Widget and work hour lookups are not cached, so each row costs one more query.
                refRecord = this.getWorkWidget(refId);
                String lbl = refRecord.getProperty("widget_label");
                // Hour widget values are read as doubles directly, while money and number values
                // are parsed with tryCurrencyToDouble.
                Double value1 = refRecord.getPropertyDouble("widget_value1");
                rline.put("work_order_id", rec.getPropertyInt("work_order_id"));
                rline.put("description", lbl);
                rline.put("duration", value1);
            }
            else if ("SFMoneyWidget".equals(widgetType) || "SFMoneyLabelWidget".equals(widgetType)) {
                refRecord = this.getWorkWidget(refId);
                String lbl = refRecord.getProperty("widget_label");
                Double value1 = NumberUtil.tryCurrencyToDouble(refRecord.getProperty("widget_value1"));
                rline.put("work_order_id", rec.getPropertyInt("work_order_id"));
                rline.put("description", lbl);
                rline.put("price", value1);
            }
            else if ("SFNumberWidget".equals(widgetType) || "SFNumberLabelWidget".equals(widgetType)) {
                refRecord = this.getWorkWidget(refId);
                String lbl = refRecord.getProperty("widget_label");
                Double value1 = NumberUtil.tryCurrencyToDouble(refRecord.getProperty("widget_value1"));
                rline.put("work_order_id", rec.getPropertyInt("work_order_id"));
                rline.put("description", lbl);
                rline.put("number", value1);                
            }
            else if ("WorkHour".equals(widgetType)) {
                refRecord = this.getWorkHour(refId);
                String lbl = refRecord.getProperty("short_description");
                String timingType = refRecord.getProperty("timing_type");
                if ("from_to".equals(timingType)) {
                    Date start = refRecord.getPropertyDateTime("start_time");
                    Date end = refRecord.getPropertyDateTime("end_time");
                    rline.put("start_time", start);
                    rline.put("end_time", end);
                    // If either time is missing the duration key is left out, and the totals skip
                    // the line.
                    if (start != null && end != null) {
                        // For 08:00 to 09:45 this is 105 minutes, 105 / 60 = 1.75 hours, then
                        // rounded by roundPrice.
                        Integer minsBetween = DateUtil.minsBetween(start, end);
                        Double dur = NumberUtil.roundPrice(((double) minsBetween) / 60);
                        rline.put("duration", dur);
                    }
                }
                else if ("duration".equals(timingType)) {
                    Double dur = refRecord.getPropertyDouble("duration");
                    rline.put("duration", dur);
                }
                else {
                    rline.put("duration", null);
                }
                // Work hour lines get no work_order_id key, since the union gives them none.
                rline.put("description", lbl);
            }

            rlines.add(rline);
        }
        
        // Kept for the getTotal methods, which read only the latest build.
        this.rlines = rlines;
        
        return rlines;
    }    
    
    /**
     * Sums price over lines that have a non-null price; with none it returns 0.
     */
    public Double getTotalPrice() {
        Double total = 0D;
        Double value;
        for (Map<String, Object> r : this.rlines) {
            if (!r.containsKey("price")) continue;
            value = (Double) r.get("price");
            if (value != null) {
                total += value;
            }
        }
        return total;
    }
    
    /**
     * Adds hour widget values and work hour durations alike; null or missing durations are
     * skipped.
     */
    public Double getTotalDuration() {
        Double total = 0D;
        Double value;
        for (Map<String, Object> r : this.rlines) {
            if (!r.containsKey("duration")) continue;
            value = (Double) r.get("duration");
            if (value != null) {
                total += value;
            }
        }
        return total;        
    }

    /**
     * Sums the number key set by number widgets only; returns 0 when there are none.
     */
    public Double getTotalNumbers() {
        Double total = 0D;
        Double value;
        for (Map<String, Object> r : this.rlines) {
            if (!r.containsKey("number")) continue;
            value = (Double) r.get("number");
            if (value != null) {
                total += value;
            }
        }
        return total;
    }
    
    /**
     * Only the last id is cached: asking for the same id again reuses it, while a new id clears
     * the cache and queries.
     */
    public BaseStringMap getWorkOrder(Integer workOrderId) throws SQLException {
        if (!this.cacheWorkOrder.containsKey(workOrderId)) {
            this.cacheWorkOrder.clear();
            String sql = "select * from rtob__work_order where work_order_id = ? ";
            BaseStringMap workOrder = this.connection.queryBsm(sql, new Object[]{workOrderId});
            this.cacheWorkOrder.put(workOrderId, workOrder);
        }
        return this.cacheWorkOrder.get(workOrderId);
    }
    
    /**
     * Reads only the columns buildReport uses from a widget.
     */
    public BaseStringMap getWorkWidget(Integer workWidgetId) throws SQLException {
        
        String sql = "select work_widget_id, work_order_id, widget_label, widget_value1 from rtob__work_widget where work_widget_id = ? ";
        return this.connection.queryBsm(sql, new Object[]{workWidgetId});
    }
    
    public BaseStringMap getWorkHour(Integer workHourId) throws SQLException {
        String sql = "SELECT *  FROM rtob__work_hour where work_hour_id = ?";
        return this.connection.queryBsm(sql, new Object[]{workHourId});
    }
    
    /**
     * Shares the cache with buildReport, so repeated customers across rows and across builds cost
     * one query.
     */
    public BaseStringMap getCustomer(Integer customerId) throws SQLException {

        if (!this.cacheCustomer.containsKey(customerId)) {
            BaseStringMap customer = this.connection.queryBsm(
                "select customer_name from customer__customer where customer_id = ?", 
                    new Object[]{customerId});
            this.cacheCustomer.put(customerId, customer);
        }
        
        return this.cacheCustomer.get(customerId);
    }    
}
