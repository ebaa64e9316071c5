// Stand-in for the maker's framework (itx.erp): checks a customer before it is saved (a name is required, e-mail addresses must look like addresses).
package itx.erp.customer.validator;

import java.util.regex.Pattern;

import itx.erp.customer.model.Customer;
import itx.erp.customer.model.Email;
import jtbcore.model.validator.BaseValidator;
import jtbcore.model.validator.ValidatorFunction;
import jtbcore.model.validator.ValidatorResult;

public class CustomerValidator extends BaseValidator<Customer> {

	protected static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s.]+$");

	public CustomerValidator() {
		addValidator("customerName", new ValidatorFunction<Customer>() {
			@Override
			public ValidatorResult validate(Customer c) {
				String n = c.getCustomerName();
				if (n == null || n.trim().isEmpty())
					return new ValidatorResult(false, "Customer name is required");
				return null;
			}
		});

		addValidator("emails", new ValidatorFunction<Customer>() {
			@Override
			public ValidatorResult validate(Customer c) {
				if (c.getEmails() == null)
					return null;
				for (Email e : c.getEmails()) {
					String a = e.getEmailAddress();
					if (a == null || !EMAIL.matcher(a.trim()).matches())
						return new ValidatorResult(false, "Invalid e-mail address: " + (a == null ? "" : a));
				}
				return null;
			}
		});
	}
}
