// Stand-in for the maker's framework (jtbcore): one validation check on an object; null or a valid result means OK.
package jtbcore.model.validator;

public interface ValidatorFunction<T> {

	ValidatorResult validate(T obj);
}
