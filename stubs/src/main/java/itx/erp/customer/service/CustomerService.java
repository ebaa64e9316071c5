// Stand-in for the maker's framework (itx.erp): reads, saves, deletes and searches customers (customer__customer with its phone, e-mail and address rows).
package itx.erp.customer.service;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import itx.erp.customer.model.Address;
import itx.erp.customer.model.Customer;
import itx.erp.customer.model.Email;
import itx.erp.customer.model.Phone;
import jtbcore.db.common.QueryBuilder;
import jtbcore.db.common.QueryResult;
import jtbcore.exception.InvalidArgument;
import jtbcore.exception.JTBException;
import jtbcore.exception.ObjectNotFoundException;
import jtbcore.service.ServiceBase;

public class CustomerService extends ServiceBase {

	protected static final String[] LIST_FIELDS = { "customer_id", "customer_type", "customer_name", "contact_person",
			"coc_number", "vat_number", "iban", "bic", "note", "birth_date", "user_id", "edited", "created" };

	/**
	 * The customer's name, or null for a null id or an unknown customer.
	 */
	public String getCustomerName(Integer id) throws SQLException, JTBException {
		if (id == null)
			return null;
		return connection.queryValue("select customer_name from customer__customer where customer_id = ?",
				String.class, new Object[] { id });
	}

	/**
	 * The customer with its phones, e-mail addresses and postal addresses, or null if there is none with this id.
	 */
	public Customer readCustomer(Integer id) throws SQLException, JTBException {
		if (id == null)
			return null;
		Customer c = queryToObject(Customer.class, "select * from customer__customer where customer_id = ?",
				new Object[] { id });
		if (c == null)
			return null;
		Object[] params = new Object[] { id };
		c.setPhones(queryToList(Phone.class,
				"select * from customer__phone where customer_id = ? order by sort, phone_id", params));
		c.setEmails(queryToList(Email.class,
				"select * from customer__email where customer_id = ? order by sort, email_id", params));
		c.setAddresses(queryToList(Address.class,
				"select * from customer__address where customer_id = ? order by sort, address_id", params));
		return c;
	}

	/**
	 * Inserts or updates the customer row, then replaces its phone, e-mail and address rows by the ones in the lists
	 * (in list order). A new customer gets userId as its owner.
	 */
	public void saveCustomer(Customer c, Integer userId) throws SQLException, JTBException, IOException {
		if (c == null)
			throw new InvalidArgument("No customer to save");
		if (c.getCustomerId() == null && c.getUserId() == null)
			c.setUserId(userId);
		Integer customerId = connection.save("customer__customer", "customer_id", c);

		deleteChildRows(customerId);
		int sort = 0;
		for (Phone p : c.getPhones()) {
			p.setPhoneId(null);
			p.setCustomerId(customerId);
			p.setSort(sort++);
			connection.save("customer__phone", "phone_id", p);
		}
		sort = 0;
		for (Email e : c.getEmails()) {
			e.setEmailId(null);
			e.setCustomerId(customerId);
			e.setSort(sort++);
			connection.save("customer__email", "email_id", e);
		}
		sort = 0;
		for (Address a : c.getAddresses()) {
			a.setAddressId(null);
			a.setCustomerId(customerId);
			a.setSort(sort++);
			connection.save("customer__address", "address_id", a);
		}
	}

	/**
	 * Deletes the customer and its phone, e-mail and address rows. userId is the user asking (not recorded here).
	 */
	public void deleteCustomer(Integer id, Integer userId) throws SQLException, JTBException, IOException {
		if (id == null)
			throw new InvalidArgument("No customer id");
		Integer count = connection.queryValue("select count(*) from customer__customer where customer_id = ?",
				Integer.class, new Object[] { id });
		if (count == null || count == 0)
			throw new ObjectNotFoundException("Customer not found: " + id);
		deleteChildRows(id);
		connection.query("delete from customer__customer where customer_id = ?", new Object[] { id });
	}

	protected void deleteChildRows(Integer customerId) throws SQLException {
		Object[] params = new Object[] { customerId };
		connection.query("delete from customer__phone where customer_id = ?", params);
		connection.query("delete from customer__email where customer_id = ?", params);
		connection.query("delete from customer__address where customer_id = ?", params);
	}

	/**
	 * A page of customers ordered by name. opts: start, pageSize, q (part of the name, case-insensitive).
	 */
	public QueryResult<Customer> searchCustomers(Map<String, Object> opts) throws SQLException, JTBException, IOException {
		QueryBuilder qb = new QueryBuilder(connection);
		qb.setTable("customer__customer");
		for (String f : LIST_FIELDS)
			qb.addSelectField("customer__customer", f);

		Object q = opts.get("q");
		if (q != null && q.toString().trim().length() > 0) {
			qb.addWhere("lower(customer__customer.customer_name) like ?",
					new Object[] { "%" + q.toString().trim().toLowerCase() + "%" });
		}
		qb.setRawOrderBy("customer__customer.customer_name, customer__customer.customer_id");

		ResultSet rs = qb.queryResultSet();
		try {
			QueryResult<Customer> qr = new QueryResult<Customer>();
			qr.fill(opts, Customer.class, rs);
			return qr;
		} finally {
			rs.close();
		}
	}
}
