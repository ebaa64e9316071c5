// Stand-in for the maker's framework (jtbcore): an object whose table row is held in a BaseStringMap.
package jtbcore.model;

public interface BaseStringMapObject {

	BaseStringMap getBaseStringMap();

	void setBaseStringMap(BaseStringMap bsm);
}
