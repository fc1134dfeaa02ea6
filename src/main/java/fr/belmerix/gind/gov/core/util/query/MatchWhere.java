/*
 * Holds one match pattern and its condition and renders them as a Cypher match clause;
 * QueryStructure.where drops a leading and and leaves out a blank condition.
 */
package fr.belmerix.gind.gov.core.util.query;

public class MatchWhere {
	private String match = null;
	private String where = "";

	public String getMatch() {
		return match;
	}

	public void setMatch(String match) {
		this.match = match;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	@Override
	public String toString() {
		return "match " + match + QueryStructure.where(where);
	}
}
