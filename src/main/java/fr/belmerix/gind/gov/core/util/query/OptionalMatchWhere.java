package fr.belmerix.gind.gov.core.util.query;

public class OptionalMatchWhere {
	private String optionalMatch = null;
	private String where = "";

	public String getOptionalMatch() {
		return optionalMatch;
	}

	public void setOptionalMatch(String optionalMatch) {
		this.optionalMatch = optionalMatch;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	@Override
	public String toString() {
		return "optional match " + optionalMatch + QueryStructure.where(where);
	}
}
