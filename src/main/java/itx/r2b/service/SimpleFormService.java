/*
 * Stores simple forms in form__simple_form and their ordered widgets in form__simple_form_widget.
 * readForm loads a form with its widgets sorted, and save, readActive and readDefaultSelected all
 * go through it. save upserts the form, reuses old widget ids by position and deletes widgets left
 * over. searchForms and updateSortForms work on form rows only, limited to forms of type 'master'
 * when searching.
 */
package itx.r2b.service;

import itx.r2b.model.SimpleForm;
import itx.r2b.model.SimpleFormWidget;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jtbcore.db.common.QueryBuilder;
import jtbcore.db.common.QueryResult;
import jtbcore.exception.JTBException;
import jtbcore.exception.ObjectNotFoundException;
import jtbcore.model.BaseStringMap;
import jtbcore.service.ServiceBase;
import jtbcore.util.MapUtil;

public class SimpleFormService extends ServiceBase{

	/**
	 * Never returns null: a missing form raises ObjectNotFoundException, and its widgets come back
	 * ordered by sort.
	 */
	public SimpleForm readForm(Integer formId) throws SQLException, JTBException{
		SimpleForm f = queryToObject(SimpleForm.class, "select * from form__simple_form where simple_form_id = ?",new Object[] { formId });
		if(f==null)
			throw new ObjectNotFoundException("Form not found");
		List<SimpleFormWidget> l = queryToList(SimpleFormWidget.class, "select * from form__simple_form_widget where simple_form_id = ? order by sort", new Object[] { f.getSimpleFormId() });
		f.setWidgets(l);
		return f;
	}

	/**
	 * Widgets are deleted before their form so that no widget row is left pointing at a removed
	 * form.
	 */
	public void deleteForm(Integer formId, Integer userId) throws SQLException{
		connection.query("delete from form__simple_form_widget where simple_form_id = ?", new Object[] { formId });
		connection.query("delete from form__simple_form where simple_form_id = ?", new Object[] { formId });
	}

	public void save(SimpleForm f) throws SQLException, JTBException, IOException{
		SimpleForm old = null;
		if(f.getSimpleFormId()!=null){
			// The old widget list is needed below to reuse ids and delete surplus rows; an id with
			// no row makes readForm throw.
			old = readForm(f.getSimpleFormId());
		}

		if(f.getSort() == null) {
			// The sort value follows the current maximum sort, or is 1 when no form has a sort
			// yet.
			Integer newSort = queryValue(Integer.class, "select max(sort) from form__simple_form where sort is not null", new Object[] {});
			// For example, a current maximum of 7 gives the new form sort 8.
			if(newSort == null)
				newSort = 1;
			else
				newSort++;
			f.setSort(newSort);
		}
		connection.save("form__simple_form", "simple_form_id", f);

		// Keeps at most one default form: saving a default clears the flag on every other form.
		if(f.isDefaultSelected() != null && f.isDefaultSelected()) {
			connection.query("update form__simple_form set default_selected = false where simple_form_id <> ?", new Object[] { f.getSimpleFormId() });
		}

		int x;
		// Widgets are matched by position: with 3 old and 2 new widgets, new widgets 0 and 1
		// overwrite old rows 0 and 1, and each widget's sort becomes its index from 0.
		for(x=0; x<f.getWidgets().size(); x++){
			SimpleFormWidget w = f.getWidgets().get(x);
			if(old!=null && x<old.getWidgets().size()){
				Integer wid = old.getWidgets().get(x).getSimpleFormWidgetId();
				w.setSimpleFormWidgetId(wid);
			}
			w.setSimpleFormId(f.getSimpleFormId());
			w.setSort(x);
			connection.save("form__simple_form_widget","simple_form_widget_id",w);
		}

		if(old!=null){
			// x starts at the new widget count, so only old widgets beyond it are deleted, e.g.
			// the third one in a 3-to-2 change.
			for( ; x<old.getWidgets().size(); x++){
				Integer wid = old.getWidgets().get(x).getSimpleFormWidgetId();
				connection.query("delete from form__simple_form_widget where simple_form_widget_id = ?", new Object[] { wid });
			}
		}
	}

	/**
	 * A null opts acts as an empty map; "active" filters only when present, and "name" and "q"
	 * each add a like filter, so both must match when both are given.
	 */
	public QueryResult<SimpleForm> searchForms(Map<String,Object> opts) throws SQLException{
		if(opts == null)
			opts = new HashMap<String,Object>();
		QueryBuilder qb = new QueryBuilder(connection);
		qb.setTable("form__simple_form");
		qb.addSelectField("simple_form_id");
		qb.addSelectField("name");
		qb.addSelectField("default_selected");
		qb.addSelectField("active");
		qb.addSelectField("edited");
		qb.addSelectField("created");

		if(MapUtil.hasProperty(opts, "active") && MapUtil.boolValue(opts, "active")){
			qb.addWhere("form__simple_form.active = true",new Object[]{});
		}else if(MapUtil.hasProperty(opts, "active") && !MapUtil.boolValue(opts, "active")){
			qb.addWhere("form__simple_form.active = false",new Object[]{});
		}

		if(MapUtil.hasProperty(opts, "name")){
			qb.addWhere("form__simple_form.name like ?",new Object[]{ "%"+opts.get("name")+"%"});
		}
		if(MapUtil.hasProperty(opts, "q")){
			qb.addWhere("form__simple_form.name like ?",new Object[]{ "%"+opts.get("q")+"%"});
		}

		qb.addWhere("form__simple_form.type = 'master'",new Object[]{});

		qb.setRawOrderBy("form__simple_form.sort, form__simple_form.simple_form_id");

		ResultSet rs = qb.queryResultSet();
		QueryResult<SimpleForm> qr = new QueryResult<SimpleForm>();
		// opts goes to fill together with the result set, which is closed once the rows are
		// copied.
		qr.fill(opts, SimpleForm.class, rs);
		rs.close();
		return qr;
	}

	/**
	 * Each form's sort becomes its list position plus one; null entries are skipped but keep their
	 * slot, so [5, null, 9] gives form 5 sort 1 and form 9 sort 3.
	 */
	public void updateSortForms(List<Integer> simpleFormIds) throws SQLException{
		for(int x=0; x<simpleFormIds.size(); x++){
			Integer i = simpleFormIds.get(x);
			if(i != null)
				connection.query("update form__simple_form set sort = ? where simple_form_id = ?",new Object[]{x+1,i});
		}
	}

	/**
	 * Each active master form is loaded through readForm in sort order, and forms without widgets
	 * are left out.
	 */
	public List<SimpleForm> readActive() throws SQLException, JTBException{
		List<BaseStringMap> recs = connection.queryBsmList("select simple_form_id from form__simple_form where active = true and type='master' order by sort", new Object[]{});
		List<SimpleForm> forms = new ArrayList<SimpleForm>();
		for(BaseStringMap rec : recs){
			Integer id = rec.getPropertyInt("simple_form_id");
			SimpleForm f = readForm(id);
			if(f.getWidgets().size() == 0)
				continue;

			forms.add(f);
		}
		return forms;
	}

	public SimpleForm readDefaultSelected() throws SQLException, JTBException{
		Integer sfid = connection.queryValue("select simple_form_id from form__simple_form where active = true and default_selected = true", Integer.class, new Object[]{});

		// Null when no active form is marked default.
		if(sfid==null)
			return null;

		return readForm(sfid);
	}
}
