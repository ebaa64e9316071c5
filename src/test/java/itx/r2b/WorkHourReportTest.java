/*
 * Tests the work-hour report over HTTP against the shared TestServer, signed in once as admin.
 * Rows are written directly through SqlConnection.save, and report statuses are inserted into
 * rtob__report_record_status. Each test makes a new customer, so a report queried by customer only
 * sees that test's rows even though the database is shared. index posts to workhour.do, update to
 * workhour/update.do, and export downloads the workbook bytes. lines, descriptions and
 * byDescription unpack the JSON list of lines.
 */
package itx.r2b;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jtbcore.model.BaseStringMap;
import jtbcore.model.BaseStringMapObject;

/** The work-hour report (reporting/workhour): index, update and export, and the rules they rest on. */
class WorkHourReportTest {

	static String auth;

	@BeforeAll
	static void signIn() throws Exception {
		auth = TestServer.adminLogin();
	}

	// ---- helpers: rows made with SqlConnection.save, report calls over HTTP

	static int row(String table, String idColumn, Object... kv) throws Exception {
		// kv alternates column name and value, so an odd count would fail on kv[i + 1].
		BaseStringMap m = new BaseStringMap();
		for (int i = 0; i < kv.length; i += 2)
			m.setProperty((String) kv[i], kv[i + 1]);
		// The returned value is used as the new row's id. The anonymous wrapper only exposes the
		// map, and its setter discards anything save hands back.
		return TestServer.db().save(table, idColumn, new BaseStringMapObject() {
			public BaseStringMap getBaseStringMap() { return m; }
			public void setBaseStringMap(BaseStringMap b) { }
		});
	}

	static int customer() throws Exception {
		// The nanoTime suffix keeps customer names distinct; the tests check only the "Report
		// customer" prefix.
		return row("customer__customer", "customer_id", "customer_name", "Report customer " + System.nanoTime());
	}

	static int order(int cid, String date) throws Exception {
		return row("rtob__work_order", "work_order_id", "customer_id", cid, "order_date", date, "description", "report test");
	}

	static int widget(int wo, String type, String label, String value) throws Exception {
		// The value is stored as text exactly as given, for example "5,00" with a decimal comma,
		// so the report's own parsing is what gets tested.
		return row("rtob__work_widget", "work_widget_id", "work_order_id", wo, "widget_type", type, "widget_label", label, "widget_value1", value);
	}

	static int hour(int cid, String label, String timing, String start, String end, Double duration) throws Exception {
		// timing "from_to" uses start and end, "duration" uses the stored duration; null values
		// are saved as given.
		return row("rtob__work_hour", "work_hour_id", "customer_id", cid, "short_description", label, "timing_type", timing, "start_time", start,
				"end_time", end, "duration", duration);
	}

	static void status(String table, int refId, String status) throws Exception {
		// ref_table is 'work_widget' or 'work_hour'; a line without a row here reports as open in
		// the filter tests.
		TestServer.db().query("insert into rtob__report_record_status (ref_id, ref_table, status) values (?, ?, ?)", new Object[] { refId, table, status });
	}

	static Map<String, Object> index(int cid, String... kv) throws Exception {
		// customerId is always sent; extra pairs follow, for example index(cid, "rsOpen", "1").
		List<String> a = new ArrayList<>(List.of("jtbauth", auth, "customerId", String.valueOf(cid)));
		a.addAll(List.of(kv));
		return TestServer.post("/reporting/workhour.do", a.toArray(new String[0]));
	}

	static HttpResponse<byte[]> export(int cid, String query) throws Exception {
		// query is appended unchanged, so it must be empty or start with "&".
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestServer.start() + "/reporting/workhour/export.do?jtbauth=" + auth + "&cid=" + cid
				+ query)).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> lines(Map<String, Object> r) {
		return (List<Map<String, Object>>) r.get("lines");
	}

	static Set<String> descriptions(Map<String, Object> r) {
		Set<String> s = new HashSet<>();
		for (Map<String, Object> line : lines(r))
			s.add((String) line.get("description"));
		return s;
	}

	static Map<String, Map<String, Object>> byDescription(Map<String, Object> r) {
		Map<String, Map<String, Object>> m = new HashMap<>();
		for (Map<String, Object> line : lines(r))
			m.put((String) line.get("description"), line);
		return m;
	}

	static Map<String, Object> update(String newStatus, String linesJson) throws Exception {
		// linesJson is an array of {widget_type, ref_id} objects naming the lines to set to
		// newStatus.
		return TestServer.post("/reporting/workhour/update.do", "jtbauth", auth, "newStatus", newStatus, "lines", linesJson);
	}

	static String orderStatus(int wo) throws Exception {
		return TestServer.db().queryValue("select status from rtob__work_order where work_order_id = ?", String.class, new Object[] { wo });
	}

	// ---- the three jobs

	@Test
	void indexListsHourMoneyAndNumberLinesWithTotalsAndCustomerName() throws Exception {
		int cid = customer();
		// Saves the order through the app's own save action, with widgets indexed as
		// widgets[n][...]; the note widget is saved but not listed.
		Map<String, Object> saved = TestServer.post("/work/edit/save.do", "jtbauth", auth, "customerId", "" + cid, "description", "Oven repair",
				"orderDate", "2030-03-05 10:00", "status", "open", "userId", "1",
				"widgets[0][type]", "SFHourWidget", "widgets[0][label]", "Labour", "widgets[0][value1]", "2.5",
				"widgets[1][type]", "SFMoneyWidget", "widgets[1][label]", "Parts", "widgets[1][value1]", "12,50",
				"widgets[2][type]", "SFNumberWidget", "widgets[2][label]", "Bolts", "widgets[2][value1]", "4",
				"widgets[3][type]", "SFNoteWidget", "widgets[3][label]", "Note", "widgets[3][value1]", "done");
		assertEquals(true, saved.get("success"));
		// A from_to hour from 08:00 to 09:30, which the report turns into a duration of 1.5.
		assertEquals(true, TestServer.post("/workhour/edit/save.do", "jtbauth", auth, "customerId", "" + cid, "shortDescription", "Travel",
				"timingType", "from_to", "startTime", "2030-03-06 08:00", "endTime", "2030-03-06 09:30", "userId", "1").get("success"));

		Map<String, Object> r = index(cid);
		assertEquals(Set.of("Labour", "Parts", "Bolts", "Travel"), descriptions(r));
		Map<String, Map<String, Object>> l = byDescription(r);
		assertEquals(2.5, l.get("Labour").get("duration"));
		assertEquals(12.5, l.get("Parts").get("price"));
		assertEquals(4.0, l.get("Bolts").get("number"));
		assertEquals(1.5, l.get("Travel").get("duration"));
		assertEquals("WorkHour", l.get("Travel").get("widget_type"));
		assertEquals("open", l.get("Travel").get("status"));
		// Total duration 2.5 + 1.5 = 4.0; the price and number totals each have a single line.
		assertEquals(4.0, r.get("totalDuration"));
		assertEquals(12.5, r.get("totalPrice"));
		assertEquals(4.0, r.get("totalNumbers"));
		assertEquals(l.get("Labour").get("customer_name"), r.get("customerName"));
		assertTrue(((String) r.get("customerName")).startsWith("Report customer"));
		// Without jtbauth the report answers with error true.
		assertEquals(true, TestServer.post("/reporting/workhour.do").get("error"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void updateSetsLineStatusesAndRecomputesTheWorkOrder() throws Exception {
		int cid = customer();
		int wo = order(cid, "2030-04-01 09:00:00");
		int w1 = widget(wo, "SFHourWidget", "Labour", "1");
		int w2 = widget(wo, "SFMoneyLabelWidget", "Parts", "5,00");
		int h = hour(cid, "Travel", "duration", "2030-04-01 08:00:00", null, 1.0);
		// The note line points at w1 but is ignored: updatedStatus below has only three keys, each
		// of the form type-refId.
		String lines = "[{\"widget_type\":\"SFHourWidget\",\"ref_id\":" + w1 + "},{\"widget_type\":\"SFMoneyLabelWidget\",\"ref_id\":" + w2
				+ "},{\"widget_type\":\"WorkHour\",\"ref_id\":" + h + "},{\"widget_type\":\"SFNoteWidget\",\"ref_id\":" + w1 + "}]";

		Map<String, Object> r = update("processed", lines);
		assertEquals(Map.of("SFHourWidget-" + w1, "processed", "SFMoneyLabelWidget-" + w2, "processed", "WorkHour-" + h, "processed"),
				(Map<String, Object>) r.get("updatedStatus"));
		assertEquals("processed", orderStatus(wo));
		assertEquals("processed", TestServer.db().queryValue("select status from rtob__report_record_status where ref_table = 'work_hour' and ref_id = ?",
				String.class, new Object[] { h }));
		// Moving the order from open to processed logs an activity with code status-update.
		assertEquals("Auto status update: open => processed", TestServer.db().queryValue(
				"select short_description from base__activity where code = 'status-update' and ref_id = ?", String.class, new Object[] { wo }));

		// existing rows are updated in place, one row per line
		update("inprogress", lines);
		assertEquals("inprogress", orderStatus(wo));
		// After the second update there is still one status row per widget, so existing rows are
		// updated in place.
		assertEquals(2, TestServer.db().queryValue("select count(*) from rtob__report_record_status where ref_table = 'work_widget' and ref_id in (?, ?)",
				Integer.class, new Object[] { w1, w2 }));
		assertEquals(List.of("inprogress", "inprogress", "inprogress"), List.of(lines(index(cid)).stream().map(l -> l.get("status")).toArray()));
	}

	@Test
	void exportStreamsATranslatedWorkbookAndRemovesTheFile() throws Exception {
		// The Later hour falls on 2030-05-04, after e=2030-05-03, so only three data rows remain
		// below the header row.
		int cid = customer();
		int wo = order(cid, "2030-05-02 10:00:00");
		widget(wo, "SFMoneyWidget", "Parts", "€ 1.234,50");
		int w = widget(order(cid, "2030-05-02 11:00:00"), "SFNumberLabelWidget", "Litres", "3,5");
		status("work_widget", w, "cancelled");
		int h = hour(cid, "Travel", "from_to", "2030-05-03 08:00:00", "2030-05-03 08:45:00", null);
		status("work_hour", h, "inprogress");
		hour(cid, "Later", "duration", "2030-05-04 08:00:00", null, 2.0);

		HttpResponse<byte[]> res = export(cid, "&s=2030-05-02&e=2030-05-03&rsOpen=1&rsCancelled=1&rsInprogress=1");
		assertEquals(200, res.statusCode());
		assertTrue(res.headers().firstValue("Content-Disposition").orElse("").contains("attachment; filename=\"wh-export.xlsx\""));
		File temp = new File(RtobObjectContainer.getInstance().getTempDir());
		// the server removes the file right after closing the stream, so allow it a moment
		for (int i = 0; i < 50 && temp.list((d, n) -> n.startsWith("wh-export")).length > 0; i++)
			Thread.sleep(20);
		assertEquals(List.of(), List.of(temp.list((d, n) -> n.startsWith("wh-export"))));
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(res.body()))) {
			Sheet s = wb.getSheetAt(0);
			// getLastRowNum is zero-based: a header row plus three data rows gives 3.
			assertEquals(3, s.getLastRowNum());
			assertEquals("Rapport status", s.getRow(0).getCell(8).getStringCellValue());
			Row money = s.getRow(1), number = s.getRow(2), travel = s.getRow(3);
			assertEquals("Bedrag", money.getCell(0).getStringCellValue());
			assertTrue(money.getCell(1).getStringCellValue().startsWith("Report customer"));
			// "€ 1.234,50" is read with a dot as thousands separator and a comma as decimal mark:
			// 1234.5. Column 7 holds the price, 6 the number, 5 the duration and 8 the status.
			assertEquals(1234.5, money.getCell(7).getNumericCellValue());
			assertEquals("Open", money.getCell(8).getStringCellValue());
			assertEquals("Aantal (label)", number.getCell(0).getStringCellValue());
			assertEquals(3.5, number.getCell(6).getNumericCellValue());
			assertEquals("Geannuleerd", number.getCell(8).getStringCellValue());
			assertEquals("Urenregistratie", travel.getCell(0).getStringCellValue());
			// 08:00 to 08:45 gives 45 / 60 = 0.75.
			assertEquals(0.75, travel.getCell(5).getNumericCellValue());
			assertEquals("In behandeling", travel.getCell(8).getStringCellValue());
			assertTrue(travel.getCell(4).getDateCellValue() != null);
		}
	}

	@Test
	void exportsAtTheSameTimeEachGetTheirOwnWorkbook() throws Exception {
		int[] cids = { customer(), customer() };
		for (int cid : cids)
			hour(cid, "Concurrent " + cid, "duration", "2030-09-01 08:00:00", null, 1.0);
		ExecutorService pool = Executors.newFixedThreadPool(6);
		List<Future<HttpResponse<byte[]>>> res = new ArrayList<>();
		for (int i = 0; i < 6; i++) {
			// Six parallel exports alternate between the two customers. i % 2 picks the same
			// customer when the results are read, so each workbook must hold its own customer's
			// line.
			int cid = cids[i % 2];
			res.add(pool.submit(() -> export(cid, "")));
		}
		pool.shutdown();
		for (int i = 0; i < 6; i++)
			try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(res.get(i).get().body()))) {
				assertEquals("Concurrent " + cids[i % 2], wb.getSheetAt(0).getRow(1).getCell(2).getStringCellValue());
			}
	}

	// ---- rules

	@Test
	void linesParseValuesAndTotalsSkipMissingOnes() throws Exception {
		int cid = customer();
		int wo = order(cid, "2030-06-01 10:00:00");
		widget(wo, "SFMoneyLabelWidget", "Big", "€ 1.234,50");
		widget(wo, "SFMoneyWidget", "Unreadable", "n/a");
		widget(wo, "SFNumberWidget", "Comma", "3,5");
		widget(wo, "SFHourLabelWidget", "Hours", "0.5");
		widget(wo, "SFCheckboxWidget", "Not listed", "1");
		// 20 minutes gives 20 / 60 = 0.333..., which the report rounds to 0.33.
		hour(cid, "Twenty minutes", "from_to", "2030-06-02 08:00:00", "2030-06-02 08:20:00", null);
		// A from_to hour without an end gets no duration key at all.
		hour(cid, "No end", "from_to", "2030-06-03 08:00:00", null, null);
		hour(cid, "Stored", "duration", "2030-06-04 08:00:00", null, 0.75);
		// A null timing type gives a null duration even though 9.0 is stored.
		hour(cid, "Untimed", null, "2030-06-05 08:00:00", null, 9.0);

		Map<String, Object> r = index(cid);
		Map<String, Map<String, Object>> l = byDescription(r);
		assertEquals(Set.of("Big", "Unreadable", "Comma", "Hours", "Twenty minutes", "No end", "Stored", "Untimed"), l.keySet());
		assertEquals(1234.5, l.get("Big").get("price"));
		// An unreadable money value keeps its price key, with null as the value.
		assertTrue(l.get("Unreadable").containsKey("price"));
		assertNull(l.get("Unreadable").get("price"));
		assertEquals(3.5, l.get("Comma").get("number"));
		assertEquals(0.5, l.get("Hours").get("duration"));
		assertEquals(0.33, l.get("Twenty minutes").get("duration"));
		assertFalse(l.get("No end").containsKey("duration"));
		assertEquals(0.75, l.get("Stored").get("duration"));
		assertNull(l.get("Untimed").get("duration"));
		assertEquals(1234.5, r.get("totalPrice"));
		assertEquals(3.5, r.get("totalNumbers"));
		// Totals skip missing values: 0.5 + 0.33 + 0.75 = 1.58 for duration, and only 1234.5 for
		// price.
		assertEquals(1.58, (Double) r.get("totalDuration"), 1e-9);
	}

	@Test
	void filtersByDaysStatusAndWidgetType() throws Exception {
		int cid = customer();
		int wo1 = order(cid, "2030-07-05 00:00:00");
		widget(wo1, "SFHourWidget", "First day", "1");
		int num = widget(order(cid, "2030-07-07 23:59:00"), "SFNumberWidget", "Last day", "2");
		status("work_widget", num, "processed");
		widget(order(cid, "2030-07-07 12:00:00"), "SFMoneyWidget", "Money", "3");
		int h = hour(cid, "Hour", "duration", "2030-07-06 12:00:00", null, 1.0);
		status("work_hour", h, "cancelled");
		widget(order(cid, "2030-07-08 00:00:00"), "SFHourWidget", "After", "1");
		hour(cid, "Before", "duration", "2030-07-04 23:59:00", null, 1.0);

		// Both days are inclusive: 07-07 23:59 is in, while 07-08 00:00 and 07-04 23:59 are out.
		// Widgets are dated by their order, hours by their start time.
		assertEquals(Set.of("First day", "Hour", "Last day", "Money"), descriptions(index(cid, "startDate", "2030-07-05", "endDate", "2030-07-07")));
		assertEquals(Set.of("Before", "First day", "Hour", "Last day", "Money", "After"), descriptions(index(cid)));
		assertEquals(Set.of("Last day"), descriptions(index(cid, "rsProcessed", "1")));
		// Lines without a status row count as open, so rsOpen together with rsCancelled lists
		// everything except the processed line.
		assertEquals(Set.of("Before", "First day", "Hour", "Money", "After"), descriptions(index(cid, "rsOpen", "1", "rsCancelled", "1")));
		assertEquals(Set.of(), descriptions(index(cid, "rsInprogress", "1")));
		// The hour type covers both hour widgets and work-hour rows.
		assertEquals(Set.of("Before", "First day", "Hour", "After"), descriptions(index(cid, "widgetType", "hour")));
		assertEquals(Set.of("Last day"), descriptions(index(cid, "widgetType", "number")));
		assertEquals(Set.of("Money"), descriptions(index(cid, "widgetType", "amount", "rsOpen", "1", "endDate", "2030-07-07")));
		// "other" narrows nothing: all six lines come back.
		assertEquals(6, lines(index(cid, "widgetType", "other")).size());
	}

	@Test
	void workOrderStatusFollowsItsCountedWidgets() throws Exception {
		int wo = order(customer(), "2030-08-01 10:00:00");
		int a = widget(wo, "SFHourWidget", "A", "1");
		int b = widget(wo, "SFMoneyWidget", "B", "1");
		int note = widget(wo, "SFNoteWidget", "Note", "x");
		// The note widget gets a status row too; the steps below show it is not counted.
		status("work_widget", b, "open");
		status("work_widget", note, "open");
		String la = "[{\"widget_type\":\"SFHourWidget\",\"ref_id\":" + a + "}]";
		String lb = "[{\"widget_type\":\"SFMoneyWidget\",\"ref_id\":" + b + "}]";

		// Steps: a inprogress gives open (b is still open); b cancelled gives inprogress; a
		// cancelled gives cancelled; b processed gives processed; b reopened leaves processed.
		update("inprogress", la);
		assertEquals("open", orderStatus(wo)); // b is still open
		update("cancelled", lb);
		assertEquals("inprogress", orderStatus(wo)); // note widget not counted
		update("cancelled", la);
		assertEquals("cancelled", orderStatus(wo));
		update("processed", lb);
		assertEquals("processed", orderStatus(wo));
		update("open", lb);
		assertEquals("processed", orderStatus(wo)); // an open line leaves the order as it is
		// Three activities, one for each change: to inprogress, to cancelled and to processed.
		assertEquals(3, TestServer.db().queryValue("select count(*) from base__activity where code = 'status-update' and ref_id = ?", Integer.class,
				new Object[] { wo }));
	}
}
