package fr.belmerix.gind.gov.core.util.query;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A Cypher query made of match and optional match clauses, each with its where, and a return.
 */
public class QueryStructure {
	private List<MatchWhere> matchWheres = new ArrayList<MatchWhere>();
	private List<OptionalMatchWhere> optionalMatchWheres = new ArrayList<OptionalMatchWhere>();
	private Return _return = new Return();

	public List<MatchWhere> getMatchWheres() {
		return matchWheres;
	}

	public List<OptionalMatchWhere> getOptionalMatchWheres() {
		return optionalMatchWheres;
	}

	public Return get_return() {
		return _return;
	}

	/**
	 * Joins the queries with union: every part returns one column, named item, as Cypher wants.
	 */
	public static String union(List<QueryStructure> queries) {
		return queries.stream().map(q -> q.render("item")).collect(Collectors.joining(" union "));
	}

	@Override
	public String toString() {
		return render(null);
	}

	private String render(String alias) {
		StringBuilder query = new StringBuilder();
		matchWheres.forEach(m -> query.append(m).append(" "));
		optionalMatchWheres.forEach(m -> query.append(m).append(" "));
		String order = _return.getOrder_by();
		boolean ordered = order != null && !order.isBlank();
		if (alias != null && ordered) {
			// with distinct and an alias, order by can no longer see the matched variables
			query.append("with * order by ").append(order).append(" ");
		}
		query.append("return ").append(_return.get_return());
		if (alias != null) {
			query.append(" as ").append(alias);
		} else if (ordered) {
			query.append(" order by ").append(order);
		}
		return query.toString();
	}

	static String where(String where) {
		String condition = where == null ? "" : where.trim().replaceFirst("(?i)^and\\s+", "");
		return condition.isEmpty() ? "" : " where " + condition;
	}
}
