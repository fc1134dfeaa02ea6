package fr.belmerix.gind.gov.core.util.query;

/**
 * An optional match clause with its where: a match that yields nulls where nothing is found.
 */
public class OptionalMatchWhere extends MatchWhere {

	public String getOptionalMatch() {
		return getMatch();
	}

	public void setOptionalMatch(String optionalMatch) {
		setMatch(optionalMatch);
	}

	@Override
	public String toString() {
		return "optional " + super.toString();
	}
}
