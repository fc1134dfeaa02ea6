/*
 * Holds the return expression and the optional order by text that QueryStructure renders; a null
 * or blank order_by means no ordering.
 */
package fr.belmerix.gind.gov.core.util.query;

public class Return {
	private String _return = null;
	private String order_by = null;

	public String get_return() {
		return _return;
	}

	public void set_return(String _return) {
		this._return = _return;
	}

	public String getOrder_by() {
		return order_by;
	}

	public void setOrder_by(String order_by) {
		this.order_by = order_by;
	}
}
