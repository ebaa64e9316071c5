/*
 * Exercises the admin HTTP actions for work orders, work hours, work feedback, simple forms,
 * settings and app sign-in requests against the running TestServer and its database. Each test
 * creates its own users, groups, customers and rows through the helpers below, posts form fields
 * to ".do" paths and reads back the decoded response maps. The suffix S keeps names unique, and
 * list calls usually filter by the test's own customer id, so rows left by other tests or runs do
 * not disturb the assertions. Tests that change shared rows, such as the default timing type or
 * default-selected groups, put them back in finally blocks. The activity codes in base__activity
 * confirm what each action logged and in which order.
 */
package itx.r2b;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;


/** The admin actions over HTTP, with the access, status and validation rules they rest on. */
class AdminActionsTest {

	/**
	 * Base-36 form of System.nanoTime(), taken once when the class loads and appended to names and
	 * descriptions, so that "q" searches and name assertions match only this run's rows.
	 */
	private static final String S = Long.toString(System.nanoTime(), 36);

	// ---- helpers

	private static Integer val(String sql, Object... p) throws Exception {
		// Shared by count queries and by the id lookup in id(); the result is unboxed to int by
		// most callers.
		return TestServer.db().queryValue(sql, Integer.class, p);
	}

	/** Inserts a row and returns its id (column {@code <name after "__">_id}). */
	private static int id(String table, String cols, Object... p) throws Exception {
		// One placeholder per value: three values give "?, ?, ?". At least one value is required,
		// because with none repeat(-1) throws IllegalArgumentException.
		TestServer.db().query("insert into " + table + " (" + cols + ") values (?" + ", ?".repeat(p.length - 1) + ")", p);
		// The id column comes from the table name after "__": "customer__customer" gives
		// customer_id and "rtob__work_hour" gives work_hour_id. It relies on the row just inserted
		// having the largest id in its table.
		return val("select max(" + table.substring(table.indexOf("__") + 2) + "_id) from " + table);
	}

	/** A non-admin user with password "pw" and access methods given as "key=method". */
	private static int user(String name, String... access) throws Exception {
		// Each "key=method" entry, such as "up.rtob_work_orders=full", is split on "=" and
		// flattened into alternating key and method values for TestServer.user.
		List<String> pairs = new ArrayList<>();
		for (String a : access)
			pairs.addAll(List.of(a.split("=")));
		return TestServer.user(name, "pw", "user", pairs.toArray(new String[0]));
	}

	/**
	 * The id column here resolves to user_group_id. Each member id gets its own
	 * base__user_group_member row.
	 */
	private static int group(String name, boolean defaultSelected, int... members) throws Exception {
		int g = id("base__user_group", "group_name, default_selected", name, defaultSelected);
		for (int m : members)
			TestServer.db().query("insert into base__user_group_member (user_id, user_group_id) values (?, ?)", new Object[] { m, g });
		return g;
	}

	private static int customer(String name) throws Exception {
		return id("customer__customer", "customer_name", name);
	}

	/**
	 * Uses the password "pw" that user() sets; the returned token is what later posts send as
	 * jtbauth.
	 */
	private static String login(String name) throws Exception {
		return TestServer.login(name, "pw");
	}

	/**
	 * kv alternates field names and values.
	 */
	private static Map<String, Object> post(String path, String... kv) throws Exception {
		return TestServer.post(path, kv);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object o) {
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Object o) {
		return (List<Map<String, Object>>) o;
	}

	/**
	 * Keeps row order and null values, so assertions check both the sequence and which rows lack a
	 * key, for example Arrays.asList(u, null).
	 */
	private static List<Object> pluck(Object rows, String key) {
		List<Object> l = new ArrayList<>();
		for (Map<String, Object> r : list(rows))
			l.add(r.get(key));
		return l;
	}

	/**
	 * Work order ids in the order the list action returns them.
	 */
	private static List<Object> wos(String... kv) throws Exception {
		return pluck(post("/work/list.do", kv).get("workOrders"), "workOrderId");
	}

	/**
	 * Appends b after a, so a six-entry base plus four fields gives ten. Shared base arrays are
	 * extended with extra fields or filters this way.
	 */
	private static String[] cat(String[] a, String... b) {
		String[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * Ordering by activity_id returns the codes in insertion order, so assertions also check the
	 * sequence of created, updated and deleted.
	 */
	private static List<String> codes(String refObject, int refId) throws Exception {
		List<String> l = new ArrayList<>();
		TestServer.db().queryBsmList("select code from base__activity where ref_object = ? and ref_id = ? order by activity_id", new Object[] { refObject, refId })
				.forEach(b -> l.add(b.getProperty("code")));
		return l;
	}

	// ---- work orders

	@Test
	void workOrdersAreSavedViewedListedAndDeleted() throws Exception {
		String a = TestServer.adminLogin();
		int c = customer("WO customer " + S), u = user("wo-" + S), g = group("wo-crew-" + S, false);
		int f1 = id("base__db_file", "path, size, original_filename", "x/a", 1, "a-" + S);
		int f2 = id("base__db_file", "path, size, original_filename", "x/b", 2, "b-" + S);
		// User and group references carry a "user-" or "group-" prefix, which tells a user id from
		// a group id in the same field.
		String[] base = { "jtbauth", a, "customerId", "" + c, "userId", "user-" + u };
		Map<String, Object> r = post("/work/edit/save.do", cat(base, "description", "Roof " + S, "status", "open", "orderDate", "2031-02-03 10:00:00",
				"widgets[0][type]", "SFHourWidget", "widgets[0][label]", "Hours", "widgets[0][value1]", "2", "widgets[0][reportStatus]", "processed",
				"widgets[0][unit]", "h", "widgets[1][type]", "SFNoteWidget", "widgets[1][label]", "Note", "files[0][dbFileId]", "" + f1,
				"files[1][dbFileId]", "" + f2, "permissions[0][refUserGroupId]", "user-" + u, "permissions[0][accessMethod]", "write",
				"permissions[1][refUserGroupId]", "group-" + g, "permissions[1][accessMethod]", "read"));
		int wo = (Integer) r.get("workOrderId");
		Map<String, Object> w = map(post("/work/edit/view.do", "jtbauth", a, "workOrderId", "" + wo).get("work"));
		assertEquals(List.of("SFHourWidget", "SFNoteWidget"), pluck(w.get("widgets"), "widgetType"));
		// The second widget was saved without a reportStatus and comes back as "open".
		assertEquals(List.of("processed", "open"), pluck(w.get("widgets"), "reportStatus"));
		// Extra widget fields, such as unit, are stored inside the widget's JSON properties
		// string.
		assertTrue(((String) list(w.get("widgets")).get(0).get("properties")).contains("\"unit\":\"h\""));
		assertEquals(List.of("a-" + S, "b-" + S), pluck(w.get("files"), "originalFilename"));
		// Each permission row fills either userId or groupId, with the other null, in the order
		// posted.
		assertEquals(Arrays.asList(u, null), pluck(w.get("permissions"), "userId"));
		assertEquals(Arrays.asList(null, g), pluck(w.get("permissions"), "groupId"));
		assertEquals("WO customer " + S, w.get("customerName"));
		assertEquals("wo-" + S, w.get("username"));

		// a second save replaces widgets, files and permissions
		post("/work/edit/save.do", cat(base, "workOrderId", "" + wo, "description", "Roof 2 " + S, "status", "open", "orderDate", "2031-02-03",
				"widgets[0][type]", "SFMoneyWidget", "widgets[0][reportStatus]", "cancelled", "files[0][dbFileId]", "" + f2,
				"permissions[0][refUserGroupId]", "group-" + g));
		w = map(post("/work/edit/view.do", "jtbauth", a, "workOrderId", "" + wo).get("work"));
		assertEquals(List.of("SFMoneyWidget"), pluck(w.get("widgets"), "widgetType"));
		assertEquals(List.of("cancelled"), pluck(w.get("widgets"), "reportStatus"));
		assertEquals(List.of(f2), pluck(w.get("files"), "dbFileId"));
		assertEquals(List.of(g), pluck(w.get("permissions"), "groupId"));
		// A date-only orderDate is read back with a midnight time.
		assertEquals("2031-02-03 00:00:00", w.get("orderDate"));

		int wo2 = (Integer) post("/work/edit/save.do", "jtbauth", a, "customerId", "" + c, "description", "Zed " + S, "status", "inprogress",
				"orderDate", "2031-03-01 08:00:00").get("workOrderId");
		// This moves wo's edit time far into the past, so the lastEdited filter below leaves it
		// out while wo2 keeps its recent edit time.
		TestServer.db().query("update rtob__work_order set edited = '2000-01-01 00:00:00' where work_order_id = ?", new Object[] { wo });
		String[] l = { "jtbauth", a, "cid", "" + c };
		// With only the customer filter, both orders come back, wo2 first.
		assertEquals(List.of(wo2, wo), wos(l));
		assertEquals(List.of(wo2), wos(cat(l, "status", "inprogress")));
		// The start date 2031-02-04 drops wo (2031-02-03) and keeps wo2 (2031-03-01). The end date
		// 2031-02-03 keeps only wo, whose order date is now 2031-02-03 00:00:00.
		assertEquals(List.of(wo2), wos(cat(l, "sd", "2031-02-04")));
		assertEquals(List.of(wo), wos(cat(l, "ed", "2031-02-03")));
		assertEquals(List.of(wo), wos(cat(l, "uid", "user-" + u)));
		// No cid is sent here; the S-suffixed description alone picks wo2.
		assertEquals(List.of(wo2), wos("jtbauth", a, "q", "Zed " + S));
		assertEquals(List.of(wo2), wos(cat(l, "lastEdited", "1")));
		// start=1 skips the first row, leaving wo, while rowCount still counts both rows.
		Map<String, Object> page = post("/work/list.do", cat(l, "start", "1"));
		assertEquals(List.of(wo), pluck(page.get("workOrders"), "workOrderId"));
		assertEquals(2, page.get("rowCount"));
		// pageNo=1 gives start equal to one page size, and that page is empty because both rows
		// fit on the first page.
		page = post("/work/list.do", cat(l, "pageNo", "1"));
		assertEquals(page.get("pageSize"), page.get("start"));
		assertEquals(List.of(), page.get("workOrders"));

		// only an open work order can be deleted
		assertEquals("Unable to delete WorkOrder, status not set to 'open'", post("/work/edit/delete.do", "jtbauth", a, "workOrderId", "" + wo2).get("message"));
		assertEquals(true, post("/work/edit/delete.do", "jtbauth", a, "workOrderId", "" + wo).get("success"));
		// Viewing a deleted order returns an error flag.
		assertEquals(true, post("/work/edit/view.do", "jtbauth", a, "workOrderId", "" + wo).get("error"));
		// The codes come from the first save, the second save and the delete, in that order.
		assertEquals(List.of("work-order-created", "work-order-updated", "work-order-deleted"), codes("itx.r2b.model.WorkOrder", wo));
	}

	@Test
	void defaultWorkOrderHasTheUsersGroupsAndTheDefaultSelectedGroupsOnce() throws Exception {
		// own is default-selected and has u as its member; dflt is default-selected with no
		// members; other is neither.
		int u = user("def-" + S), c = customer("Default customer " + S);
		int own = group("def-own-" + S, true, u), other = group("def-other-" + S, false), dflt = group("def-all-" + S, true);
		try {
			Map<String, Object> w = map(post("/work/edit/defaultWorkOrder.do", "jtbauth", login("def-" + S), "selected_cid", "" + c).get("work"));
			List<Object> groups = pluck(w.get("permissions"), "groupId");
			// The first permission is always the signed-in user.
			assertEquals(u, list(w.get("permissions")).get(0).get("userId"));
			// own qualifies both as u's group and as a default-selected group, but it must appear
			// exactly once.
			assertEquals(1, groups.stream().filter(x -> x != null && x.equals(own)).count());
			assertTrue(groups.contains(dflt));
			assertFalse(groups.contains(other));
		} finally {
			// Clears default_selected again, so default work orders built in other tests do not
			// pick up these groups.
			TestServer.db().query("update base__user_group set default_selected = false where user_group_id in (?, ?)", new Object[] { own, dflt });
		}
	}

	@Test
	void nonAdminsReachOnlyTheWorkOrdersTheirAccessMethodAllows() throws Exception {
		String a = TestServer.adminLogin();
		int c = customer("Access customer " + S);
		user("none-" + S);
		// The user "none" has no access method, full has "full" and rec has "record".
		int full = user("full-" + S, "up.rtob_work_orders=full"), rec = user("rec-" + S, "up.rtob_work_orders=record");
		int g = group("rec-group-" + S, false, rec);
		int[] wo = new int[3];
		// wo[0] names rec directly, wo[1] names rec's group and wo[2] names only full.
		String[] perm = { "user-" + rec, "group-" + g, "user-" + full };
		for (int x = 0; x < 3; x++)
			wo[x] = (Integer) post("/work/edit/save.do", "jtbauth", a, "customerId", "" + c, "status", "open", "description", "acc" + x,
					"permissions[0][refUserGroupId]", perm[x]).get("workOrderId");
		String tn = login("none-" + S), tf = login("full-" + S), tr = login("rec-" + S);
		// With no access method, even the list is refused.
		assertEquals("No access to work orders", post("/work/list.do", "jtbauth", tn, "cid", "" + c).get("message"));
		assertEquals(true, post("/work/edit/view.do", "jtbauth", tn, "workOrderId", "" + wo[0]).get("error"));
		// Full access sees all three orders, whatever their permissions say.
		assertEquals(3, post("/work/list.do", "jtbauth", tf, "cid", "" + c).get("rowCount"));
		assertEquals(true, post("/work/edit/view.do", "jtbauth", tf, "workOrderId", "" + wo[0]).get("success"));
		// Record access sees only orders whose permission names the user or one of the user's
		// groups. "q" narrows the list to these orders, and sorting removes any dependence on list
		// order.
		assertEquals(List.of(wo[0], wo[1]), wos("jtbauth", tr, "cid", "" + c, "q", "acc").stream().sorted().toList());
		assertEquals(true, post("/work/edit/view.do", "jtbauth", tr, "workOrderId", "" + wo[1]).get("success"));
		assertEquals(true, post("/work/edit/view.do", "jtbauth", tr, "workOrderId", "" + wo[2]).get("error"));
		// wo[2] grants only full, so rec's delete is refused with a message naming the id.
		assertEquals("No access to work_order " + wo[2], post("/work/edit/delete.do", "jtbauth", tr, "workOrderId", "" + wo[2]).get("message"));
	}

	// ---- hours and feedback

	@Test
	void workHoursAreSavedListedByReportStatusViewedAndDeleted() throws Exception {
		String a = TestServer.adminLogin();
		int c = customer("Hour customer " + S);
		// The default hour takes its timingType from the settings and its customerName from
		// selected_cid.
		Map<String, Object> d = map(post("/workhour/edit/defaultHour.do", "jtbauth", a, "selected_cid", "" + c).get("hour"));
		assertEquals(post("/rtob/settings.do", "jtbauth", a).get("hoursDefaultTimingType"), d.get("timingType"));
		assertEquals("Hour customer " + S, d.get("customerName"));
		String[] base = { "jtbauth", a, "customerId", "" + c, "timingType", "from_to" };
		// With from_to, an end at 10:00 before a start at 12:00 is reported as a field error under
		// startTime.
		Map<String, Object> bad = post("/workhour/edit/save.do", cat(base, "startTime", "2031-05-01 12:00", "endTime", "2031-05-01 10:00"));
		assertEquals(Map.of("startTime", "End time before start time"), bad.get("errors"));
		int h1 = (Integer) post("/workhour/edit/save.do", cat(base, "shortDescription", "Morning", "startTime", "2031-05-01 08:00", "endTime",
				"2031-05-01 10:00", "reportStatus", "processed")).get("workHourId");
		// With the duration type, only a start date and a duration in hours (here 1.5) are sent.
		int h2 = (Integer) post("/workhour/edit/save.do", "jtbauth", a, "customerId", "" + c, "timingType", "duration", "startTime", "2031-05-02",
				"duration", "1.5").get("workHourId");
		// an hour without a report status row counts as open
		int h3 = id("rtob__work_hour", "customer_id, short_description, timing_type", c, "Legacy " + S, "duration");
		String[] l = { "jtbauth", a, "cid", "" + c };
		// Both h2 and the directly inserted h3 are listed under "open"; sorting removes any
		// dependence on list order.
		assertEquals(List.of(h2, h3), pluck(post("/workhour/list.do", cat(l, "rs", "open")).get("workhours"), "workHourId").stream().sorted().toList());
		assertEquals(List.of(h1), pluck(post("/workhour/list.do", cat(l, "rs", "processed")).get("workhours"), "workHourId"));
		// Without the rs filter, all three hours are counted.
		assertEquals(3, post("/workhour/list.do", l).get("rowCount"));
		assertEquals("processed", map(post("/workhour/edit/view.do", "jtbauth", a, "workHourId", "" + h1).get("hour")).get("reportStatus"));
		post("/workhour/edit/delete.do", "jtbauth", a, "workHourId", "" + h2);
		assertEquals(true, post("/workhour/edit/view.do", "jtbauth", a, "workHourId", "" + h2).get("error"));
		// Only two codes appear because h2 was never saved a second time.
		assertEquals(List.of("work-hour-created", "work-hour-deleted"), codes("itx.r2b.model.WorkHour", h2));
		// a new hour goes to the user selected for it, and to the signed-in user when none is
		int u = user("hour-" + S);
		int h4 = (Integer) post("/workhour/edit/save.do", cat(base, "userId", "user-" + u, "startTime", "2031-05-03 08:00", "endTime", "2031-05-03 09:00"))
				.get("workHourId");
		assertEquals(u, map(post("/workhour/edit/view.do", "jtbauth", a, "workHourId", "" + h4).get("hour")).get("userId"));
		assertEquals(val("select user_id from base__user where username = 'admin'"), map(post("/workhour/edit/view.do", "jtbauth", a, "workHourId", "" + h1).get("hour")).get("userId"));
	}

	@Test
	void workHourSaveRefusesAnEndWithoutStartABadTimingTypeAndABadReportStatus() throws Exception {
		String a = TestServer.adminLogin();
		// An endTime without a startTime gives a field error. A timing type other than from_to or
		// duration, or an unknown reportStatus, is refused with a message instead.
		assertEquals(Map.of("startTime", "No start time"),
				post("/workhour/edit/save.do", "jtbauth", a, "timingType", "from_to", "endTime", "2031-05-01 10:00").get("errors"));
		assertEquals("Invalid timing_type: weekly", post("/workhour/edit/save.do", "jtbauth", a, "timingType", "weekly").get("message"));
		assertEquals("Invalid report status", post("/workhour/edit/save.do", "jtbauth", a, "timingType", "duration", "reportStatus", "bogus").get("message"));
	}

	@Test
	void workFeedbackIsSavedListedByStatusFlagsViewedAndDeleted() throws Exception {
		String a = TestServer.adminLogin();
		// fb has "record" access, so it later sees only the feedback whose permission names it.
		int c = customer("Feedback customer " + S), u = user("fb-" + S, "up.rtob_work_feedback=record");
		Map<String, Object> d = map(post("/workfeedback/edit/defaultFeedback.do", "jtbauth", a, "selected_cid", "" + c).get("feedback"));
		assertEquals("Feedback customer " + S, d.get("customerName"));
		List<Integer> ids = new ArrayList<>();
		// Four feedbacks are created, one per status and all assigned to u. Only the open one gets
		// a permission naming u.
		for (String s : new String[] { "open", "inprogress", "cancelled", "done" })
			ids.add((Integer) post("/workfeedback/edit/save.do", "jtbauth", a, "customerId", "" + c, "userId", "user-" + u, "status", s, "shortDescription",
					"FB " + s, "deadline", "2031-07-01 12:00:00", "permissions[0][refUserGroupId]", s.equals("open") ? "user-" + u : null).get("workFeedbackId"));
		String[] l = { "jtbauth", a, "cid", "" + c };
		assertEquals(4, post("/workfeedback/list.do", l).get("rowCount"));
		// With only fsOpen set, just the open feedback comes back.
		assertEquals(List.of(ids.get(0)), pluck(post("/workfeedback/list.do", cat(l, "fsOpen", "1")).get("feedbacks"), "workFeedbackId"));
		// Flags combine: inprogress and done are on, cancelled is explicitly off, and open, which
		// is not sent, is left out as well.
		assertEquals(List.of("done", "inprogress"),
				pluck(post("/workfeedback/list.do", cat(l, "fsInprogress", "1", "fsDone", "1", "fsCancelled", "0")).get("feedbacks"), "status").stream().sorted().toList());
		// a per-record user sees only the feedback a permission names
		assertEquals(List.of(ids.get(0)), pluck(post("/workfeedback/list.do", "jtbauth", login("fb-" + S), "cid", "" + c).get("feedbacks"), "workFeedbackId"));
		Map<String, Object> f = map(post("/workfeedback/edit/view.do", "jtbauth", a, "workFeedbackId", "" + ids.get(1)).get("feedback"));
		assertEquals("inprogress", f.get("status"));
		// The view resolves the assigned user's id to a username.
		assertEquals("fb-" + S, f.get("username"));
		// Saving again with the existing id changes the status, which is logged as
		// work-feedback-updated.
		post("/workfeedback/edit/save.do", "jtbauth", a, "workFeedbackId", "" + ids.get(1), "customerId", "" + c, "status", "done", "shortDescription", "FB 2");
		assertEquals("done", map(post("/workfeedback/edit/view.do", "jtbauth", a, "workFeedbackId", "" + ids.get(1)).get("feedback")).get("status"));
		post("/workfeedback/edit/delete.do", "jtbauth", a, "workFeedbackId", "" + ids.get(1));
		assertEquals(true, post("/workfeedback/edit/view.do", "jtbauth", a, "workFeedbackId", "" + ids.get(1)).get("error"));
		assertEquals(List.of("work-feedback-created", "work-feedback-updated", "work-feedback-deleted"), codes("itx.r2b.model.WorkFeedback", ids.get(1)));
	}

	// ---- forms, settings, sign-in requests

	@Test
	void simpleFormsAreSavedSortedListedAndOnlyOneStaysDefault() throws Exception {
		String a = TestServer.adminLogin();
		// Widget fields shared by forms A to C; the order of fields in the post does not matter.
		String[] w = { "widgets[0][type]", "SFNoteWidget", "widgets[0][label]", "Note", "widgets[0][rows]", "3" };
		int fa = (Integer) post("/simpleform/edit/save.do", cat(w, "jtbauth", a, "name", "A " + S, "active", "1", "defaultSelected", "1",
				"widgets[1][type]", "SFHourWidget")).get("simpleFormId");
		// Saving fb as default takes the default flag from fa, as the next assertion shows.
		int fb = (Integer) post("/simpleform/edit/save.do", cat(w, "jtbauth", a, "name", "B " + S, "active", "1", "defaultSelected", "1")).get("simpleFormId");
		int fc = (Integer) post("/simpleform/edit/save.do", cat(w, "jtbauth", a, "name", "C " + S, "active", "0")).get("simpleFormId");
		int fd = (Integer) post("/simpleform/edit/save.do", "jtbauth", a, "name", "D " + S, "active", "1").get("simpleFormId");
		assertEquals(false, map(post("/simpleform/edit/view.do", "jtbauth", a, "id", "" + fa).get("form")).get("defaultSelected"));
		// A new work order is offered the current default form.
		assertEquals(fb, map(post("/work/edit/defaultWorkOrder.do", "jtbauth", a).get("defaultForm")).get("simpleFormId"));
		List<Object> active = pluck(post("/simpleform/list/listActive.do", "jtbauth", a).get("forms"), "simpleFormId");
		// fc is inactive and is left out. fd is active but was saved without widgets, and it is
		// also left out.
		assertTrue(active.containsAll(List.of(fa, fb)) && !active.contains(fc) && !active.contains(fd));
		// The comma-separated id list sets the order fb, fd, fa.
		post("/simpleform/list/updateSort.do", "jtbauth", a, "ids", fb + "," + fd + "," + fa);
		List<Object> all = pluck(post("/simpleform/list.do", "jtbauth", a, "q", S).get("forms"), "simpleFormId");
		// retainAll drops other rows that match S, such as fc, and keeps the list order for the
		// comparison.
		all.retainAll(List.of(fa, fb, fd));
		assertEquals(List.of(fb, fd, fa), all);
		// Saving fa as default again takes the flag back from fb and replaces fa's widgets with
		// the single one posted.
		post("/simpleform/edit/save.do", "jtbauth", a, "simpleFormId", "" + fa, "name", "A2 " + S, "active", "1", "defaultSelected", "1",
				"widgets[0][type]", "SFCheckboxWidget");
		Map<String, Object> f = map(post("/simpleform/edit/view.do", "jtbauth", a, "id", "" + fa).get("form"));
		assertEquals(List.of("SFCheckboxWidget"), pluck(f.get("widgets"), "widgetType"));
		assertEquals(true, f.get("defaultSelected"));
		assertEquals(false, map(post("/simpleform/edit/view.do", "jtbauth", a, "id", "" + fb).get("form")).get("defaultSelected"));
		assertEquals(true, post("/simpleform/edit/delete.do", "jtbauth", a, "simpleFormId", "" + fc).get("success"));
		// A deleted form can no longer be viewed.
		assertEquals("Form not found", post("/simpleform/edit/view.do", "jtbauth", a, "id", "" + fc).get("message"));
	}

	@Test
	void hoursDefaultTimingTypeIsSavedByAnAdminOnlyAndLogged() throws Exception {
		String a = TestServer.adminLogin();
		String before = (String) post("/rtob/settings.do", "jtbauth", a).get("hoursDefaultTimingType");
		// The value other than the current one is chosen, so the first save is a real change.
		String other = "from_to".equals(before) ? "duration" : "from_to";
		String logged = "select count(*) from base__activity where code = 'hours-default-timing'";
		int n = val(logged);
		try {
			assertEquals(true, post("/rtob/settings/save.do", "jtbauth", a, "hoursDefaultTimingType", other).get("success"));
			assertEquals(other, post("/rtob/settings.do", "jtbauth", a).get("hoursDefaultTimingType"));
			assertEquals(other, map(post("/workhour/edit/defaultHour.do", "jtbauth", a).get("hour")).get("timingType"));
			// Saving the same value again adds no activity, so the count rises by one only.
			post("/rtob/settings/save.do", "jtbauth", a, "hoursDefaultTimingType", other);
			assertEquals(n + 1, val(logged));
			assertEquals("Invalid timing type", post("/rtob/settings/save.do", "jtbauth", a, "hoursDefaultTimingType", "weekly").get("message"));
			user("set-" + S);
			assertEquals("Admin rights required", post("/rtob/settings/save.do", "jtbauth", login("set-" + S), "hoursDefaultTimingType", before).get("message"));
		} finally {
			// Restores the original setting whether or not the assertions passed.
			post("/rtob/settings/save.do", "jtbauth", a, "hoursDefaultTimingType", before);
		}
	}

	@Test
	void appSignInRequestsAreListedAcceptedRejectedAndTruncated() throws Exception {
		String a = TestServer.adminLogin();
		int u = user("app-" + S);
		// Two open requests are inserted straight into the table, without going through the app.
		int r1 = id("rtob__app_auth_request", "input_name, uuid, status", "p1", "u1", "open");
		int r2 = id("rtob__app_auth_request", "input_name, uuid, status", "p2", "u2", "open");
		// Newest first. Only the first two entries are compared, since older rows may follow.
		assertEquals(List.of(r2, r1), pluck(post("/app/authrequest/listAuths.do", "jtbauth", a).get("requests"), "appAuthRequestId").subList(0, 2));
		// Only requests with an id above lastAppAuthRequestId are returned: r1 leaves only r2.
		assertEquals(List.of(r2), pluck(post("/app/authrequest/listAuths.do", "jtbauth", a, "lastAppAuthRequestId", "" + r1).get("requests"), "appAuthRequestId"));
		assertEquals(true, post("/app/authrequest/acceptRequest.do", "jtbauth", a, "id", "" + r1, "selectedUserId", "" + u).get("success"));
		assertEquals(true, post("/app/authrequest/rejectRequest.do", "jtbauth", a, "id", "" + r2).get("success"));
		// Passing r1 - 1 returns both requests again, r2 then r1, now rejected and accepted.
		List<Map<String, Object>> rs = list(post("/app/authrequest/listAuths.do", "jtbauth", a, "lastAppAuthRequestId", "" + (r1 - 1)).get("requests"));
		assertEquals(List.of("rejected", "accepted"), pluck(rs, "status"));
		assertEquals(List.of("rejected by admin", "accepted by admin"), pluck(rs, "logInfo"));
		assertEquals("app-" + S, rs.get(1).get("username"));
		// Accepting created a web session for the selected user; its cookie value works as jtbauth
		// and signs in as that user.
		String cookie = TestServer.db().queryValue("select cookie_value from base__web_session where web_session_id = ?", String.class,
				new Object[] { rs.get(1).get("webSessionId") });
		assertEquals(u, map(post("/app/info.do", "jtbauth", cookie).get("user")).get("userId"));
		assertEquals(true, post("/app/authrequest/truncateRequests.do", "jtbauth", a).get("success"));
		// After truncating, the list is empty.
		assertEquals(List.of(), post("/app/authrequest/listAuths.do", "jtbauth", a).get("requests"));
	}
}
