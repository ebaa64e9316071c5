/*
 * Turns the JSON payload of customer messages into Customer objects and validates, saves or
 * deletes them through CustomerService. buildCustomer reads the "data" object from the request,
 * loads the existing customer when "customerId" is given and otherwise starts a new one, then
 * overwrites its fields and rebuilds its phone, email and address lists. validateCustomerAction
 * and saveAction both build and validate with a fresh CustomerValidator, and only saveAction
 * writes to storage. Each action renders its JSON response directly on the request.
 */
package itx.r2b.controller.app.message;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.WebRequest;
import itx.erp.customer.model.Address;
import itx.erp.customer.model.Customer;
import itx.erp.customer.model.Email;
import itx.erp.customer.model.Phone;
import itx.erp.customer.service.CustomerService;
import itx.erp.customer.validator.CustomerValidator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jtbcore.exception.JTBException;
import jtbcore.model.KeyValueList;
import jtbcore.util.DateUtil;

@SuppressWarnings("unchecked")
public class CustomerMessages
{
	protected CustomerService customerService;

	public CustomerService getCustomerService()
	{
		return customerService;
	}

	public void setCustomerService(CustomerService customerService)
	{
		this.customerService = customerService;
	}

	protected Customer buildCustomer(WebRequest req) throws SQLException, JTBException
	{
		// The payload is the nested "data" object of the request's key/value list, not plain
		// request parameters.
		KeyValueList kvlc = req.getKvl().getObject("data");

		// Find out if we are going to add a new customer or going to edit an existing one.
		Customer c;
		// A present customerId means an edit: the stored customer is loaded and its fields are
		// overwritten below. Without one, a blank customer is created.
		Integer customerId = kvlc.getValueInt("customerId");
		if (customerId != null)
		{
			c = customerService.readCustomer(customerId);
		}
		else
		{
			// Create new customer object.
			c = new Customer();
		}

		// Set all main properties.
		c.setCustomerType(kvlc.getValue("customerType"));
		// Names, numbers and bank details are trimmed; customerType and note are stored exactly as
		// sent.
		c.setCustomerName(kvlc.getValueTrim("customerName"));
		c.setContactPerson(kvlc.getValueTrim("contactPerson"));

		// The birth date arrives as a string and is converted with DateUtil.string2date.
		c.setBirthDate(DateUtil.string2date(kvlc.getValue("birthDate")));

		c.setCocNumber(kvlc.getValueTrim("cocNumber"));
		c.setVatNumber(kvlc.getValueTrim("vatNumber"));
		c.setIban(kvlc.getValueTrim("iban"));
		c.setBic(kvlc.getValueTrim("bic"));
		c.setNote(kvlc.getValue("note"));

		// Phones
		c.setPhones(new ArrayList<>());
		// Each list is replaced, not merged, so on an edit the client must send the full list;
		// entries it leaves out are dropped from the object.
		List<KeyValueList> l = kvlc.getList("phones");
		for (int x = 0; x < l.size(); x++)
		{
			KeyValueList kvlp = l.get(x);
			Phone p = new Phone();
			p.setPhonenr(kvlp.getValueTrim("phonenr"));
			p.setDescription(kvlp.getValueTrim("description"));
			c.getPhones().add(p);
		}

		// Emails
		c.setEmails(new ArrayList<>());
		// Emails are rebuilt the same way as phones, with trimmed address and description.
		l = kvlc.getList("emails");
		for (int x = 0; x < l.size(); x++)
		{
			KeyValueList kvle = l.get(x);
			Email e = new Email();
			e.setEmailAddress(kvle.getValueTrim("emailAddress"));
			e.setDescription(kvle.getValueTrim("description"));
			c.getEmails().add(e);
		}

		// Addresses
		c.setAddresses(new ArrayList<>());
		// Addresses are rebuilt the same way; every field is trimmed except the free-text note.
		l = kvlc.getList("addresses");
		for (int x = 0; x < l.size(); x++)
		{
			KeyValueList kvla = l.get(x);
			Address a = new Address();

			a.setStreet(kvla.getValueTrim("street"));
			a.setStreetNo(kvla.getValueTrim("streetNo"));
			a.setZipcode(kvla.getValueTrim("zipcode"));
			a.setCity(kvla.getValueTrim("city"));
			a.setCountry(kvla.getValueTrim("country"));
			a.setNote(kvla.getValue("note"));

			c.getAddresses().add(a);
		}

		return (c);
	}

	/**
	 * Validation only; nothing is saved. An invalid customer yields success false, error true and
	 * the validator's error list.
	 */
	public void validateCustomerAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException
	{
		Customer c = buildCustomer(req);

		// Validate!
		Map<String, Object> result = new HashMap<>();
		CustomerValidator v = new CustomerValidator();

		if (v.validate(c))
		{
			// Customer is valid.
			result.put("success", true);
		}
		else
		{
			// Both flags are set so the client can check either one.
			result.put("success", false);
			result.put("error", true);
			result.put("errors", v.getErrors());
		}

		req.renderJson(result);
	}

	/**
	 * Saves only when validation passes, then returns the customer object as it is after
	 * saveCustomer.
	 */
	public void saveAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException
	{
		Customer c = buildCustomer(req);

		// Validate!
		Map<String, Object> result = new HashMap<>();
		CustomerValidator v = new CustomerValidator();

		if (v.validate(c))
		{
			// store customer
			customerService.saveCustomer(c, req.getUserId());

			result.put("success", true);
			result.put("customer", c);
		}
		else
		{
			// In this invalid case there is no "success" key, unlike validateCustomerAction, which
			// sends success false.
			result.put("errors", v.getErrors());
			result.put("error", true);
		}

		req.renderJson(result);
	}

	public void deleteAction(WebRequest req) throws SQLException, JTBException, IOException
	{
		// Here "data" is read as a plain integer parameter holding the customer id, not as the
		// nested object used by buildCustomer.
		Integer customerId = req.getParamInt("data");
		customerService.deleteCustomer(customerId, req.getUserId());

		// Success is reported only if deleteCustomer returns; if it throws, the exception goes to
		// the caller.
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);

		req.renderJson(result);
	}
}
