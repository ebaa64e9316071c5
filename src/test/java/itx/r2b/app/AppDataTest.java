/*
 * End-to-end tests of the app's data actions against the test server: work orders, their files and
 * thumbnails, customers, hours and feedback. Each test signs in its own admin-type user and puts a
 * random token into names and descriptions, so searches can be narrowed to its own rows. Some
 * steps write the database or config directly, for example setting a status to 'processed', to
 * reach cases the API cannot create. Finally blocks restore any shared rows or settings they
 * changed. The helpers work, view and search wrap the saveWork message and the work view and
 * search calls.
 */
package itx.r2b.app;

import static itx.r2b.app.AppApi.call;
import static itx.r2b.app.AppApi.ids;
import static itx.r2b.app.AppApi.list;
import static itx.r2b.app.AppApi.map;
import static itx.r2b.app.AppApi.msg;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import itx.erp.helper.ErpConfig;
import itx.r2b.RtobObjectContainer;
import itx.r2b.TestServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class AppDataTest {

	private static Integer work(String jt, String json) throws Exception {
		// Returns the id of the order that saveWork created or updated, read from the "work"
		// object of the answer.
		return (Integer) map(msg(jt, "saveWork", json).get("work")).get("workOrderId");
	}

	private static Map<String, Object> view(String jt, Integer wo) throws Exception {
		return map(call(jt, "work/view", "workOrderId", "" + wo).get("work"));
	}

	private static List<Integer> search(String jt, String... kv) throws Exception {
		// The ids come back sorted, so expected lists are written in ascending id order.
		return ids(call(jt, "work/search", kv), "workOrders", "workOrderId");
	}

	@Test
	void workSearchFiltersViewAndDefaultForm() throws Exception {
		Object[] me = AppApi.ownAdmin();
		// work/search takes the user filter as "user-" plus the id, while hour/search and
		// feedback/search below take the bare id.
		String jt = (String) me[0], tok = AppApi.token(), u = "user-" + me[1];
		Integer cid = (Integer) map(msg(jt, "saveCustomer", Map.of("customerName", "C " + tok)).get("customer")).get("customerId");
		Integer a = work(jt, "{\"customerId\":" + cid + ",\"description\":\"A " + tok + "\",\"orderDate\":\"2026-01-15\",\"orderTime\":\"10:30\"}");
		Integer b = work(jt, "{\"description\":\"B " + tok + "\",\"orderDate\":\"2026-01-20\"}");
		// Sets the status straight in the table, so b becomes the only processed order for the
		// status filter below.
		TestServer.db().query("update rtob__work_order set status = 'processed' where work_order_id = ?", new Object[] { b });
		// Both descriptions contain the token, so both orders match the text query.
		assertEquals(List.of(a, b), search(jt, "q", tok));
		// Only a is linked to the customer, so the cid filter leaves it alone.
		assertEquals(List.of(a), search(jt, "q", tok, "cid", "" + cid));
		assertEquals(List.of(a, b), search(jt, "uid", u));
		// The sd/ed window takes in a's order date but not b's later one.
		assertEquals(List.of(a), search(jt, "uid", u, "sd", "2026-01-14", "ed", "2026-01-15"));
		assertEquals(List.of(b), search(jt, "uid", u, "status", "processed"));
		Map<String, Object> page = call(jt, "work/search", "uid", u, "start", "1");
		// With start 1 the first row is skipped, so the page holds one entry, while rowCount still
		// counts both matches.
		assertEquals(List.of(1, 1, 2), List.of(page.get("start"), AppApi.list(page.get("workOrders")).size(), page.get("rowCount")));
		Map<String, Object> w = view(jt, a);
		// orderDate and orderTime come back joined into one timestamp with seconds.
		assertEquals(List.of("C " + tok, "2026-01-15 10:30:00"), List.of(w.get("customerName"), w.get("orderDate")));

		// Clears the flag on every form first, so the inserted form is the only default and must
		// be the one returned.
		TestServer.db().query("update form__simple_form set default_selected = false", null);
		TestServer.db().query("insert into form__simple_form (name, active, default_selected) values (?, true, true)", new Object[] { tok });
		// The unique token name finds the generated id of the new row.
		Integer fid = TestServer.db().queryValue("select simple_form_id from form__simple_form where name = ?", Integer.class, new Object[] { tok });
		try {
			assertEquals(fid, map(call(jt, "work/defaultWorkOrder").get("defaultForm")).get("simpleFormId"));
		} finally {
			// Runs even when the assertion fails, so later tests do not see this form as the
			// default.
			TestServer.db().query("update form__simple_form set default_selected = false where simple_form_id = ?", new Object[] { fid });
		}
	}

	@Test
	void thumbnailsAndDownloads() throws Exception {
		String jt = (String) AppApi.ownAdmin()[0];
		Integer wo = work(jt, "{\"description\":\"files\"}");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 300x200 image, wider than tall, so the thumbnail check below shows the output
		// size does not follow the source shape.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
		String data = "{\"workOrderId\":" + wo + "}";
		AppApi.upload(jt, data, "Photo.PNG", png.toByteArray());
		AppApi.upload(jt, data, "notes.txt", "some notes".getBytes());
		// After sorting, get(0) is taken as the PNG and get(1) as the text file, matching the
		// upload order.
		List<Integer> files = ids(view(jt, wo), "files", "dbFileId");

		HttpResponse<byte[]> t = AppApi.get("/app/work/thumb.do?jtbauth=" + jt + "&fid=" + files.get(0));
		BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(t.body()));
		// The 300x200 source yields a 100x100 thumbnail.
		assertEquals(List.of(100, 100), List.of(thumb.getWidth(), thumb.getHeight()));
		// A thumbnail of the text file still comes back as a PNG image 100 wide, not as an error.
		t = AppApi.get("/app/work/thumb.do?jtbauth=" + jt + "&fid=" + files.get(1));
		assertEquals("image/png", t.headers().firstValue("Content-Type").get());
		assertEquals(100, ImageIO.read(new ByteArrayInputStream(t.body())).getWidth());
		// call is used here because an unknown file id gets a JSON error rather than image bytes.
		assertEquals("File not found", call(jt, "work/thumb", "fid", "999999").get("message"));

		String dl = "/app/file/downloadFile.do?jtbauth=" + jt + "&dbFileId=" + files.get(1);
		// With inline=1 the header says inline, and without it attachment. Either way the body is
		// the uploaded bytes.
		HttpResponse<byte[]> d = AppApi.get(dl + "&inline=1");
		assertArrayEquals("some notes".getBytes(), d.body());
		assertEquals("inline; filename=\"notes.txt\"", d.headers().firstValue("Content-Disposition").get());
		assertEquals("attachment; filename=\"notes.txt\"", AppApi.get(dl).headers().firstValue("Content-Disposition").get());
	}

	@Test
	void customersAreValidatedSavedWithTheirListsCountedAndDeleted() throws Exception {
		Object[] me = AppApi.ownAdmin();
		String jt = (String) me[0], tok = AppApi.token();
		// A blank name fails validation, with an errors map keyed by the field name.
		Map<String, Object> v = msg(jt, "validateCustomer", Map.of("customerName", " "));
		assertTrue(v.get("error").equals(true) && map(v.get("errors")).containsKey("customerName"));
		assertEquals(true, msg(jt, "validateCustomer", Map.of("customerName", "Ok")).get("success"));
		// The name is posted with spaces around it, and the view below expects it trimmed. Phones,
		// emails and addresses are saved as nested lists together with the customer.
		Integer cid = (Integer) map(msg(jt, "saveCustomer", Map.of("customerName", " C" + tok + " ", "phones", List.of(Map.of("phonenr", "0612")),
				"emails", List.of(Map.of("emailAddress", "a@b.nl")), "addresses", List.of(Map.of("street", "Main", "city", "Town")))).get("customer")).get("customerId");
		// One order, one feedback and one hour are linked to the customer, which gives each count
		// of 1 checked below.
		work(jt, "{\"customerId\":" + cid + "}");
		msg(jt, "saveFeedback", Map.of("customerId", cid));
		msg(jt, "saveHour", Map.of("customerId", cid, "timingType", "from_to"));
		assertEquals(List.of(cid), ids(call(jt, "customers/search", "q", tok), "customers", "customerId"));
		Map<String, Object> r = call(jt, "customers/view", "customerId", "" + cid), c = map(r.get("customer"));
		assertEquals(List.of("C" + tok, "0612", "a@b.nl", "Town"), List.of(c.get("customerName"), list(c.get("phones")).get(0).get("phonenr"),
				list(c.get("emails")).get(0).get("emailAddress"), list(c.get("addresses")).get(0).get("city")));
		assertEquals(List.of(1, 1, 1), List.of(r.get("workOrderCount"), r.get("workHourCount"), r.get("workFeedbackCount")));
		// The data for deleteCustomer is the bare id string.
		assertEquals(true, msg(jt, "deleteCustomer", "" + cid).get("success"));
		assertEquals("Customer not found", call(jt, "customers/view", "customerId", "" + cid).get("message"));
		// An unknown message name is echoed back in the error text.
		assertEquals("Unknown message received: bogus", msg(jt, "bogus", "{}").get("message"));
		assertEquals(List.of(me[1]), ids(call(jt, "user/search", "q", (String) me[2]), "users", "userId"));
	}

	@Test
	void saveWorkKeepsOrReplacesWidgetsStoresUploadsAndRefusesClosedOrders() throws Exception {
		String jt = (String) AppApi.ownAdmin()[0];
		// Four widgets are posted, the last without a widgetType. Only three are stored, as the
		// size check shows.
		Integer wo = (Integer) map(msg(jt, "saveWork", "{\"widgets\":[{\"widgetType\":\"T\",\"label\":\"L1\",\"value\":\"v1\"},"
				+ "{\"widgetType\":\"T\",\"label\":\"L2\",\"value\":\"v2\"},{\"widgetType\":\"T\",\"label\":\"L3\",\"value\":\"v3\"},{\"label\":\"no type\"}]}").get("work"))
				.get("workOrderId");
		List<Integer> wid = ids(view(jt, wo), "widgets", "workWidgetId");
		assertEquals(3, wid.size());
		// Marks widgets 2 and 3 as processed through status rows with ref_table 'work_widget'.
		TestServer.db().query("insert into rtob__report_record_status (ref_id, ref_table, status) values (?, 'work_widget', 'processed'), (?, 'work_widget', 'processed')",
				new Object[] { wid.get(1), wid.get(2) });
		// open 1: value changed, label kept; processed 2: posted change ignored; processed 3 left out: kept; a new one added
		String data = "{\"workOrderId\":" + wo + ",\"description\":\"roof\",\"widgets\":[{\"workWidgetId\":" + wid.get(0) + ",\"widgetType\":\"T\",\"value\":\"v1b\"},"
				+ "{\"workWidgetId\":" + wid.get(1) + ",\"widgetType\":\"T\",\"label\":\"X\",\"value\":\"X\"},{\"widgetType\":\"N\",\"label\":\"L4\",\"value\":\"v4\"}]}";
		// upload posts saveWork, so this one request both saves the changed data and stores the
		// file. Its name carries a directory part.
		AppApi.upload(jt, data, "dir\\report.txt", "report".getBytes());
		Map<String, Object> v = view(jt, wo);
		assertEquals("roof", v.get("description"));
		// L1 keeps its label with the new value, L2 ignores the posted X, L3 stays although it was
		// left out, and L4 is new.
		assertEquals(List.of("L1=v1b", "L2=v2", "L3=v3", "L4=v4"),
				list(v.get("widgets")).stream().map(m -> m.get("widgetLabel") + "=" + m.get("widgetValue1")).sorted().collect(Collectors.toList()));
		// The stored path is the file id, a dash, and the name without its directory part. For id
		// 57 that is "57-report.txt", read from files/ under the data dir.
		String path = list(v.get("files")).get(0).get("dbFileId") + "-report.txt";
		assertEquals(path, map(list(v.get("files")).get(0).get("baseStringMap")).get("path"));
		assertArrayEquals("report".getBytes(), Files.readAllBytes(new File(TestServer.dataDir(), "files/" + path).toPath()));
		msg(jt, "saveWork", "{\"workOrderId\":" + wo + ",\"widgets\":[]}"); // open widgets left out are dropped
		// Only the two processed widgets, L2 and L3, remain. The open ones, L1 and L4, were
		// dropped.
		assertEquals(2, list(view(jt, wo).get("widgets")).size());

		TestServer.db().query("update rtob__work_order set status = 'processed' where work_order_id = ?", new Object[] { wo });
		// Once the order is processed, saveWork is refused with its status in the message, and
		// deleteWork also fails.
		assertEquals("Error: WorkOrder not writable, status: processed", msg(jt, "saveWork", "{\"workOrderId\":" + wo + "}").get("message"));
		assertEquals(true, msg(jt, "deleteWork", "" + wo).get("error"));
		// A fresh, empty open order shows that delete succeeds while the order is not processed.
		Integer other = (Integer) map(msg(jt, "saveWork", "{}").get("work")).get("workOrderId");
		assertEquals(true, msg(jt, "deleteWork", "" + other).get("success"));
		assertEquals("WorkOrder not found (" + other + ")", call(jt, "work/view", "workOrderId", "" + other).get("message"));
	}

	@Test
	void hoursChangeOnlyWhileOpenWithDefaultTimingAndFeedbackTakesDeadlineDateAndTime() throws Exception {
		Object[] me = AppApi.ownAdmin();
		String jt = (String) me[0];
		// from_to takes separate start and end dates and times. The short description is sent with
		// spaces around it.
		Map<String, Object> h = map(msg(jt, "saveHour", Map.of("timingType", "from_to", "shortDescription", " paint ", "startDate", "2026-02-10", "startTime", "08:15",
				"endDate", "2026-02-10", "endTime", "12:45")).get("hour"));
		// The description comes back trimmed, and each date and time is joined into a timestamp
		// with seconds.
		assertEquals(List.of("paint", "2026-02-10 08:15:00", "2026-02-10 12:45:00"), List.of(h.get("shortDescription"), h.get("startTime"), h.get("endTime")));
		Integer id = (Integer) h.get("workHourId");
		// A window on the hour's day finds it. Starting the window a day later drops it.
		assertEquals(List.of(id), ids(call(jt, "hour/search", "uid", "" + me[1], "sd", "2026-02-10", "ed", "2026-02-10"), "hours", "workHourId"));
		assertEquals(List.of(), ids(call(jt, "hour/search", "uid", "" + me[1], "sd", "2026-02-11"), "hours", "workHourId"));
		// While still open, the hour can switch to duration timing with a decimal duration.
		assertEquals(true, msg(jt, "saveHour", Map.of("workHourId", id, "timingType", "duration", "duration", "2.5")).get("success"));
		// Marks the hour's status row as processed in the database, after which saves are refused.
		TestServer.db().query("update rtob__report_record_status set status = 'processed' where ref_table = 'work_hour' and ref_id = ?", new Object[] { id });
		assertEquals("Error: WorkHour already processed. Unable to update..", msg(jt, "saveHour", Map.of("workHourId", id, "timingType", "duration")).get("message"));
		assertEquals(List.of(id), ids(call(jt, "hour/search", "uid", "" + me[1], "reportStatus", "processed"), "hours", "workHourId"));
		assertEquals(List.of(), ids(call(jt, "hour/search", "uid", "" + me[1], "reportStatus", "open"), "hours", "workHourId"));
		assertEquals("processed", map(call(jt, "hour/view", "hourId", "" + id).get("hour")).get("reportStatus"));
		ErpConfig cfg = RtobObjectContainer.getInstance().getAppConfig();
		String oldType = cfg.getSetting("hoursDefaultTimingType");
		try {
			// Each setting value in turn must show up as the timing type of the defaults, so the
			// answer follows the setting rather than a fixed value.
			for (String type : new String[] { "duration", "from_to" }) {
				cfg.setSetting("hoursDefaultTimingType", type);
				assertEquals(type, map(call(jt, "hour/defaults").get("hour")).get("timingType"));
			}
		} finally {
			// Puts back the value read before, even after a failed assertion.
			cfg.setSetting("hoursDefaultTimingType", oldType);
		}
		assertEquals(true, msg(jt, "deleteHour", "" + id).get("success"));
		// A deleted hour can no longer be viewed.
		assertEquals(true, call(jt, "hour/view", "hourId", "" + id).get("error"));

		// The deadline date and time are joined the same way as the hour times.
		Map<String, Object> f = map(msg(jt, "saveFeedback", Map.of("status", "open", "deadline", "2026-05-06", "deadlineTime", "14:30")).get("feedback"));
		assertEquals("2026-05-06 14:30:00", f.get("deadline"));
		Integer fid = (Integer) f.get("workFeedbackId");
		assertEquals(List.of(fid), ids(call(jt, "feedback/search", "uid", "" + me[1], "sd", "2026-05-06", "ed", "2026-05-06"), "feedbackList", "workFeedbackId"));
		// An end date before the deadline's day excludes it.
		assertEquals(List.of(), ids(call(jt, "feedback/search", "uid", "" + me[1], "ed", "2026-05-05"), "feedbackList", "workFeedbackId"));
		// The deadline is posted without deadlineTime, so it is stored at midnight, as the check
		// below shows.
		msg(jt, "saveFeedback", Map.of("workFeedbackId", fid, "status", "done", "deadline", "2026-05-07"));
		f = map(call(jt, "feedback/view", "feedbackId", "" + fid).get("feedback"));
		assertEquals(List.of("done", "2026-05-07 00:00:00"), List.of(f.get("status"), f.get("deadline")));
		assertEquals(true, msg(jt, "deleteFeedback", "" + fid).get("success"));
		assertEquals(true, call(jt, "feedback/view", "feedbackId", "" + fid).get("error"));
	}
}
