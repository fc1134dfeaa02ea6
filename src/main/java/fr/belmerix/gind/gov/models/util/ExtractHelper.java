/*
 * Builds Cypher-style query structures (MATCH or OPTIONAL MATCH patterns, WHERE text and RETURN
 * clauses) that pull model or meta-model elements out of a labelled graph. Each builder first
 * turns the collaboration name, knowledge-space name and extra labels into a chain of labels, and
 * appends that chain to every node pattern it writes. The package builder derives parent types
 * from containment rules and child types from imported nodes, then restricts nodes, relations and
 * Compose chains to those types. The type-based builder filters nodes by concrete concept types
 * and edges by relation types. Two private helpers append status inclusion and exclusion clauses
 * to each WHERE text, and the domain and package overloads only resolve a meta-model and delegate.
 */
package fr.belmerix.gind.gov.models.util;

import fr.belmerix.gind.commons.utils.list.ListUtil;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.gov.core.service.CoreGovImpl;
import fr.belmerix.gind.gov.core.util.CoreGovDriverConnectorUtil;
import fr.belmerix.gind.gov.core.util.query.MatchWhere;
import fr.belmerix.gind.gov.core.util.query.OptionalMatchWhere;
import fr.belmerix.gind.gov.core.util.query.QueryStructure;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbConnectionRule;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveDomain;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectivePackage;
import fr.belmerix.gind.modeler.metamodel.GJaxbImportedNode;
import fr.belmerix.gind.modeler.metamodel.GJaxbRelation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtractHelper extends CoreGovDriverConnectorUtil {
	private static Logger LOG = LoggerFactory.getLogger(ExtractHelper.class.getName());

	// lazily created singleton
	private static ExtractHelper INSTANCE = null;

	/**
	 * Private, so instances come only from getInstance.
	 */
	private ExtractHelper() {
		super();
	}

	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static ExtractHelper getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ExtractHelper();
		}
		return INSTANCE;
	}

	/**
	 * Returns exactly five queries in a fixed order: parent nodes, relations touching parents,
	 * children composed into parents, relations between those children, and direct Compose edges
	 * between children. _package may be null, and then both type lists stay empty. effMetaModel
	 * must not be null, because its rules are read unconditionally.
	 */
	public static List<QueryStructure> createModelExtractionQueryFromPackage(GJaxbEffectivePackage _package, GJaxbEffectiveMetaModel effMetaModel, String collaborationName, String knowledgeSpaceName, List<GJaxbStatusType> status, List<GJaxbStatusType> exclusionStatus, List<String> labels) {
		List<QueryStructure> queries = new ArrayList<QueryStructure>();

		// Built once and reused in every node pattern of the five queries. With collaboration c,
		// knowledge space k and labels [L], it becomes :`c'`:`k'`:`L`, where c' and k' are the
		// names after RegExpHelper.toRegexFriendlyName. Extra labels go in unconverted, and blank
		// names add nothing.
		String labelTags = "";
		// initialize label structure
		if (collaborationName != null && collaborationName.trim().length() > 0) {
			labelTags += ":`" + RegExpHelper.toRegexFriendlyName(collaborationName) + "`";
		}
		if (knowledgeSpaceName != null && knowledgeSpaceName.trim().length() > 0) {
			labelTags += ":`" + RegExpHelper.toRegexFriendlyName(knowledgeSpaceName) + "`";
		}
		if (labels != null && !labels.isEmpty()) {
			for (String label : labels) {
				labelTags += ":`" + label + "`";
			}
		}

		// initialize parent
		List<QName> parentTypes = new ArrayList<QName>();
		// Parent types are the types that the package's containment rule lists as contained;
		// entries with a null type are skipped.
		if (_package != null && _package.getRules() != null && _package.getRules().getContainmentRule() != null) {
			// listing containment rules from the _package
			_package.getRules().getContainmentRule().getContain().forEach(c -> {
				if (c.getType() != null) {
					parentTypes.add(c.getType());
				}
			});
		}

		// initialize children
		List<QName> childTypes = new ArrayList<QName>();
		if (_package != null) {
			// listing imported nodes of the _package
			for (GJaxbImportedNode in : _package.getImportedNode()) {
				// Child types are the refs of the package's imported nodes.
				childTypes.add(in.getRef());
			}
		}
		// Duplicates are removed so each type appears once in the generated OR lists.
		ListUtil.deleteDuplicate(parentTypes);
		ListUtil.deleteDuplicate(childTypes);

		// initialize edges
		List<QName> validParentEdgesTypes = new ArrayList<QName>();
		List<QName> validChildEdgeTypes = new ArrayList<QName>();
		if (effMetaModel.getRules() != null && effMetaModel.getRules().getConnectionRules() != null && effMetaModel.getRules().getConnectionRules().getConnectionRule() != null && effMetaModel.getRules().getConnectionRules().getConnectionRule().size() > 0) {
			for (GJaxbConnectionRule connectRule : effMetaModel.getRules().getConnectionRules().getConnectionRule()) {
				// A relation type is kept for parents only when both ends of the rule are parent
				// types, and for children only when both ends are child types. One rule can feed
				// both lists.
				if (parentTypes.contains(connectRule.getFrom()) && parentTypes.contains(connectRule.getTo())) {
					validParentEdgesTypes.add(connectRule.getRelationType());
				}
				if (childTypes.contains(connectRule.getFrom()) && childTypes.contains(connectRule.getTo())) {
					validChildEdgeTypes.add(connectRule.getRelationType());
				}
			}
		} else {
			LOG.debug("none connexion rules");
		}

		ListUtil.deleteDuplicate(validChildEdgeTypes);
		ListUtil.deleteDuplicate(validParentEdgesTypes);

		// remove uml-model relations
		validChildEdgeTypes.removeIf(type -> type.getNamespaceURI().equals("http://fr.belmerix.gind/uml-model"));
		// Relation types in the uml-model namespace are dropped from both lists; queries 3 to 5
		// reach Compose edges of that namespace through their own explicit patterns.
		validParentEdgesTypes.removeIf(type -> type.getNamespaceURI().equals("http://fr.belmerix.gind/uml-model"));

		// query 1: match parent nodes
		QueryStructure queryMatch1 = new QueryStructure();
		OptionalMatchWhere match1 = new OptionalMatchWhere();
		queryMatch1.getOptionalMatchWheres().add(match1);
		// Query 1 returns distinct nodes carrying every label that are of a parent type and pass
		// the status filters; it uses OPTIONAL MATCH rather than MATCH.
		match1.setOptionalMatch("(parent" + labelTags + ")");
		StringBuffer whereMatch1 = new StringBuffer();
		if (parentTypes != null && !parentTypes.isEmpty()) {
			whereMatch1.append("(");
			for (QName pType : parentTypes) {
				whereMatch1.append("parent.type = '" + pType.toString().trim() + "' OR ");
			}
			// Trims the trailing " OR " left by the loop. Types T1 and T2 give (parent.type = 'T1'
			// OR parent.type = 'T2'), where each type is printed in the QName's {namespace}local
			// form.
			whereMatch1.delete(whereMatch1.length() - " OR ".length(), whereMatch1.length());
			whereMatch1.append(")");
		}
		// The status and exclusion clauses each begin with " and (", so they are chained after the
		// type test.
		whereMatch1.append(addSelectedStatus(status, Arrays.asList("parent")));
		whereMatch1.append(addExclusionsStatus(exclusionStatus, Arrays.asList("parent")));

		match1.setWhere(whereMatch1.toString());
		queryMatch1.get_return().set_return("distinct parent");
		queries.add(queryMatch1);

		// query 2: match relations (src and target can be potential parent)
		QueryStructure queryMatch2 = new QueryStructure();
		OptionalMatchWhere match2 = new OptionalMatchWhere();
		queryMatch2.getOptionalMatchWheres().add(match2);
		// Query 2 keeps a directed relation rp when either of its ends is of a parent type. Both
		// ends must carry all labels and pass the status filters.
		match2.setOptionalMatch("(parent" + labelTags + ")-[rp]->(parent1" + labelTags + ")");
		StringBuffer whereMatch2 = new StringBuffer();
		whereMatch2.append(parentTypes.isEmpty() ? "" : "(");
		if (parentTypes != null && !parentTypes.isEmpty()) {
			whereMatch2.append("(");
			for (QName pType : parentTypes) {
				whereMatch2.append("parent.type = '" + pType.toString().trim() + "' OR ");
			}
			whereMatch2.delete(whereMatch2.length() - " OR ".length(), whereMatch2.length());
			whereMatch2.append(")");
		}
		if (parentTypes != null && !parentTypes.isEmpty()) {
			whereMatch2.append(" OR ");
			whereMatch2.append("(");
			for (QName pType : parentTypes) {
				whereMatch2.append("parent1.type = '" + pType.toString().trim() + "' OR ");
			}
			whereMatch2.delete(whereMatch2.length() - " OR ".length(), whereMatch2.length());
			whereMatch2.append(")");
		}
		whereMatch2.append(parentTypes.isEmpty() ? "" : ")");
		whereMatch2.append(addSelectedStatus(status, Arrays.asList("parent", "parent1")));
		whereMatch2.append(addExclusionsStatus(exclusionStatus, Arrays.asList("parent", "parent1")));

		match2.setWhere(whereMatch2.toString());
		queryMatch2.get_return().set_return("distinct rp");
		queries.add(queryMatch2);

		// query 3: match composition of a parent relation (src is a potential
		// parent and the target can be a potential child, including inheritance
		// for composed node)
		QueryStructure queryMatch3 = new QueryStructure();
		OptionalMatchWhere match3 = new OptionalMatchWhere();
		queryMatch3.getOptionalMatchWheres().add(match3);
		// Query 3 follows one or more Compose edges from a child up to a parent, so children
		// nested at any depth are returned. The parent-type and child-type groups are joined with
		// AND, and the AND is omitted when there are no parent types.
		match3.setOptionalMatch("(parent" + labelTags + ")<-[ec:`{http://fr.belmerix.gind/uml-model}Compose`*]-(child" + labelTags + ")");
		StringBuffer whereMatch3 = new StringBuffer();
		whereMatch3.append("(");
		if (parentTypes != null && !parentTypes.isEmpty()) {
			whereMatch3.append("(");
			for (QName pType : parentTypes) {
				whereMatch3.append("parent.type = '" + pType.toString().trim() + "' OR ");
			}
			whereMatch3.delete(whereMatch3.length() - " OR ".length(), whereMatch3.length());
			whereMatch3.append(")");
		}
		if (childTypes != null && !childTypes.isEmpty()) {
			whereMatch3.append(parentTypes.isEmpty() ? "" : " AND ");
			whereMatch3.append("(");
			for (QName cType : childTypes) {
				whereMatch3.append("child.type = '" + cType.toString().trim() + "' OR ");
			}
			whereMatch3.delete(whereMatch3.length() - " OR ".length(), whereMatch3.length());
			whereMatch3.append(")");
		}
		whereMatch3.append(")");
		whereMatch3.append(addSelectedStatus(status, Arrays.asList("parent", "child")));
		whereMatch3.append(addExclusionsStatus(exclusionStatus, Arrays.asList("parent", "child")));

		match3.setWhere(whereMatch3.toString());
		queryMatch3.get_return().set_return("distinct child");
		queries.add(queryMatch3);

		// query 4: match relations between children composing a potential
		// parent
		QueryStructure queryMatch4 = new QueryStructure();
		OptionalMatchWhere match4 = new OptionalMatchWhere();
		queryMatch4.getOptionalMatchWheres().add(match4);
		// Query 4 extends query 3 with an outgoing relation rc from a composed child to child1. rc
		// is limited to the child edge types computed above, and child1 must also be of a child
		// type.
		match4.setOptionalMatch("(parent" + labelTags + ")<-[ec:`{http://fr.belmerix.gind/uml-model}Compose`*]-(child" + labelTags + ")-[rc]->(child1" + labelTags + ")");
		StringBuffer whereMatch4 = new StringBuffer();
		whereMatch4.append("(");
		if (parentTypes != null && !parentTypes.isEmpty()) {
			whereMatch4.append("(");
			for (QName pType : parentTypes) {
				whereMatch4.append("parent.type = '" + pType.toString().trim() + "' OR ");
			}
			whereMatch4.delete(whereMatch4.length() - " OR ".length(), whereMatch4.length());
			whereMatch4.append(")");
		}
		if (childTypes != null && !childTypes.isEmpty()) {
			whereMatch4.append(parentTypes.isEmpty() ? "" : " AND ");
			whereMatch4.append("(");
			for (QName cType : childTypes) {
				whereMatch4.append("child.type = '" + cType.toString().trim() + "' OR ");
			}
			whereMatch4.delete(whereMatch4.length() - " OR ".length(), whereMatch4.length());
			whereMatch4.append(")");
		}
		// When no connection rule links two child types, no edge-type test is added, so any
		// relation between composed children qualifies.
		if (validChildEdgeTypes != null && !validChildEdgeTypes.isEmpty()) {
			whereMatch4.append(" AND ");
			whereMatch4.append("(");
			for (QName eType : validChildEdgeTypes) {
				whereMatch4.append("type(rc)='" + eType.toString().trim() + "' OR ");
			}
			whereMatch4.delete(whereMatch4.length() - " OR ".length(), whereMatch4.length());
			whereMatch4.append(")");
		}
		if (childTypes != null && !childTypes.isEmpty()) {
			whereMatch4.append(" AND ");
			whereMatch4.append("(");
			for (QName cType : childTypes) {
				whereMatch4.append("child1.type = '" + cType.toString().trim() + "' OR ");
			}
			whereMatch4.delete(whereMatch4.length() - " OR ".length(), whereMatch4.length());
			whereMatch4.append(")");
		}
		whereMatch4.append(")");
		whereMatch4.append(addSelectedStatus(status, Arrays.asList("parent", "child", "child1")));
		whereMatch4.append(addExclusionsStatus(exclusionStatus, Arrays.asList("parent", "child", "child1")));

		match4.setWhere(whereMatch4.toString());
		queryMatch4.get_return().set_return("distinct rc");
		queries.add(queryMatch4);

		// query 5: match potential children composition
		QueryStructure queryMatch5 = new QueryStructure();
		OptionalMatchWhere match5 = new OptionalMatchWhere();
		queryMatch5.getOptionalMatchWheres().add(match5);
		// Unlike queries 3 and 4, this pattern has no *, so it takes exactly one Compose hop and
		// returns direct composition edges between two child-typed nodes.
		match5.setOptionalMatch("(child" + labelTags + ")<-[ec:`{http://fr.belmerix.gind/uml-model}Compose`]-(child1" + labelTags + ")");
		StringBuffer whereMatch5 = new StringBuffer();
		whereMatch5.append("(");
		if (childTypes != null && !childTypes.isEmpty()) {
			whereMatch5.append("(");
			for (QName cType : childTypes) {
				whereMatch5.append("child.type = '" + cType.toString().trim() + "' OR ");
			}
			whereMatch5.delete(whereMatch5.length() - " OR ".length(), whereMatch5.length());
			whereMatch5.append(")");
		}
		if (childTypes != null && !childTypes.isEmpty()) {
			whereMatch5.append(" AND ");
			whereMatch5.append("(");
			for (QName cType : childTypes) {
				whereMatch5.append("child1.type = '" + cType.toString().trim() + "' OR ");
			}
			whereMatch5.delete(whereMatch5.length() - " OR ".length(), whereMatch5.length());
			whereMatch5.append(")");
		}
		whereMatch5.append(")");
		whereMatch5.append(addSelectedStatus(status, Arrays.asList("child", "child1")));
		whereMatch5.append(addExclusionsStatus(exclusionStatus, Arrays.asList("child", "child1")));
		if (!whereMatch5.toString().isBlank()) {
			match5.setWhere(whereMatch5.toString());
		}
		queryMatch5.get_return().set_return("distinct ec");
		queries.add(queryMatch5);
		return queries;
	}

	/**
	 * Builds one " and (...)" group per instance, OR-ing a label test for every status, where the
	 * status's string form is used as the label. Statuses S1 and S2 on instances parent and child
	 * yield " and (parent:S1 or parent:S2)  and (child:S1 or child:S2) ". A null or empty status
	 * list yields an empty string.
	 */
	private static String addSelectedStatus(List<GJaxbStatusType> selectedStatus, List<String> instances) {
		String res = "";
		if (selectedStatus != null && !selectedStatus.isEmpty()) {
			for (String instance : instances) {
				res += " and (";
				for (GJaxbStatusType status : selectedStatus) {
					res += instance + ":" + status + " or ";
				}
				res = res.substring(0, res.length() - " or ".length());
				res += ") ";
			}
		}
		return res;
	}

	/**
	 * Same shape as addSelectedStatus, but each group AND-s negated label tests. Exclusions S1 and
	 * S2 on parent give " and ( not parent:S1 and  not parent:S2) ", and a null or empty list
	 * gives an empty string.
	 */
	private static String addExclusionsStatus(List<GJaxbStatusType> exclusionStatus, List<String> instances) {
		String res = "";
		if (exclusionStatus != null && !exclusionStatus.isEmpty()) {
			for (String instance : instances) {
				res += " and (";
				for (GJaxbStatusType status : exclusionStatus) {
					res += " not " + instance + ":" + status + " and ";
				}
				res = res.substring(0, res.length() - " and ".length());
				res += ") ";
			}
		}
		return res;
	}

	/**
	 * Returns a node query, plus an edge query only when the meta-model declares at least one
	 * relation. Both use plain MATCH and order their results by the element's internal id.
	 */
	public List<QueryStructure> createModelExtractionQueryFromMetaModelByType(GJaxbEffectiveMetaModel effMetaModel, String collaborationName, String knowledgeSpaceName, List<GJaxbStatusType> status, List<GJaxbStatusType> exclusionStatus, List<String> labels) {
		List<QueryStructure> queries = new ArrayList<QueryStructure>();
		String labelTags = "";

		// initialize label structure
		if (collaborationName != null && collaborationName.trim().length() > 0) {
			labelTags += ":`" + RegExpHelper.toRegexFriendlyName(collaborationName) + "`";
		}
		if (knowledgeSpaceName != null && knowledgeSpaceName.trim().length() > 0) {
			labelTags += ":`" + RegExpHelper.toRegexFriendlyName(knowledgeSpaceName) + "`";
		}
		if (labels != null && !labels.isEmpty()) {
			for (String label : labels) {
				labelTags += ":`" + label + "`";
			}
		}

		// query 1: match nodes
		QueryStructure queryNodes = new QueryStructure();
		MatchWhere matchNode = new MatchWhere();
		queryNodes.getMatchWheres().add(matchNode);
		matchNode.setMatch("(node1" + labelTags + ")");
		matchNode.setWhere("");

		// only non-abstract concepts are matched: with none, no node is
		for (GJaxbEffectiveConceptType node : effMetaModel.getEffectiveConcept()) {
			// A concept counts as concrete when its abstract flag is unset or is set to false.
			if (!node.isSetAbstract() || (node.isSetAbstract() && !node.isAbstract())) {
				matchNode.setWhere(matchNode.getWhere() + "node1.type = '" + node.getType().toString().trim() + "' OR ");
			}
		}
		// Cuts the trailing " OR " from the accumulated type tests before wrapping them in
		// parentheses and appending the node1 status filters. An empty accumulation becomes the
		// literal false.
		matchNode.setWhere("(" + (matchNode.getWhere().isEmpty() ? "false" : matchNode.getWhere().substring(0, matchNode.getWhere().length() - " OR ".length())) + ")" + addSelectedStatus(status, Arrays.asList("node1")) + addExclusionsStatus(exclusionStatus, Arrays.asList("node1")));

		queryNodes.get_return().set_return("distinct node1");
		queryNodes.get_return().setOrder_by("id(node1)");
		queries.add(queryNodes);

		// query 2: match edges
		QueryStructure queryEdges = new QueryStructure();
		MatchWhere matchEdge = new MatchWhere();
		queryEdges.getMatchWheres().add(matchEdge);

		// With no relations, the returned list holds only the node query. The edge pattern is
		// undirected, so a relation is reached from both of its ends, and distinct keeps it once.
		if (effMetaModel.getRelation().size() > 0) {
			matchEdge.setMatch("(node1" + labelTags + ")-[relation1]-(node2" + labelTags + ")");
			matchEdge.setWhere("");

			for (GJaxbRelation edge : effMetaModel.getRelation()) {
				matchEdge.setWhere(matchEdge.getWhere() + "type(relation1)='" + edge.getType().toString().trim() + "' OR ");
			}

			// The status filters are built separately for node1 and node2, so both endpoints must
			// pass them.
			matchEdge.setWhere("(" + matchEdge.getWhere().substring(0, matchEdge.getWhere().length() - " OR ".length()) + ")" + addSelectedStatus(status, Arrays.asList("node1")) + addExclusionsStatus(exclusionStatus, Arrays.asList("node1")) + addSelectedStatus(status, Arrays.asList("node2")) + addExclusionsStatus(exclusionStatus, Arrays.asList("node2")));

			queryEdges.get_return().set_return("distinct relation1");
			queryEdges.get_return().setOrder_by("id(relation1)");
			queries.add(queryEdges);
		}
		LOG.debug("extract nodes: \n" + queryNodes);
		// queryEdges is logged even when it was not added to the returned list.
		LOG.debug("extract edges: \n" + queryEdges);
		return queries;
	}

	/**
	 * Picks the first effective package whose name equals the local part of packageQName, ignoring
	 * the namespace. Optional.get throws NoSuchElementException when no package matches. The
	 * package's own effective meta-model then supplies the connection rules used by the static
	 * builder.
	 */
	public List<QueryStructure> createModelExtractionQueryFromPackage(GJaxbEffectiveDomain effDomain, QName packageQName, String collaborationName, String knowledgeName, List<GJaxbStatusType> status, List<GJaxbStatusType> exclusionStatus, List<String> labels) throws Exception {
		GJaxbEffectivePackage _package = effDomain.getEffectivePackage().stream().filter(effPack -> effPack.getName().equals(packageQName.getLocalPart())).findFirst().get();
		GJaxbEffectiveMetaModel effModel = _package.getEffectiveMetaModelOfPackage().getEffectiveMetaModel();

		return createModelExtractionQueryFromPackage(_package, effModel, collaborationName, knowledgeName, status, exclusionStatus, labels);
	}

	/**
	 * Uses the domain's global effective meta-model with the type-based builder, so every concrete
	 * concept and relation of the domain is covered.
	 */
	public List<QueryStructure> createModelExtractionQueryFromDomain(GJaxbEffectiveDomain effDomain, String domain, String collaborationName, String knowledgeName, List<GJaxbStatusType> status, List<GJaxbStatusType> exclusionStatus, List<String> labels) throws Exception {
		GJaxbEffectiveMetaModel effModel = effDomain.getGlobalEffectiveMetaModel().getEffectiveMetaModel();
		return createModelExtractionQueryFromMetaModelByType(effModel, collaborationName, knowledgeName, status, exclusionStatus, labels);
	}

	/**
	 * Returns a single query over concept nodes. The default concept node label always heads the
	 * label chain, and each n1 is optionally joined to neighbours n2 through a relation r in
	 * either direction.
	 */
	public List<QueryStructure> createMetaModelExtractionQueryFromDomainAndOrPackage(String domain, String _package, String collaborationName, String knowledgeSpaceName, List<String> labels) throws Exception {
		List<QueryStructure> queries = new ArrayList<QueryStructure>();
		String labelTags = ":" + CoreGovImpl.DEFAULT_CONCEPT_NODE_LABEL;

		// initialize label structure
		if (collaborationName != null && collaborationName.trim().length() > 0) {
			labelTags += ":`" + RegExpHelper.toRegexFriendlyName(collaborationName) + "`";
		}
		if (knowledgeSpaceName != null && knowledgeSpaceName.trim().length() > 0) {
			labelTags += ":`" + RegExpHelper.toRegexFriendlyName(knowledgeSpaceName) + "`";
		}
		if (labels != null && !labels.isEmpty()) {
			for (String label : labels) {
				labelTags += ":`" + label + "`";
			}
		}

		// query 1: match nodes and their relations
		QueryStructure queryNodes = new QueryStructure();
		MatchWhere matchNode = new MatchWhere();
		queryNodes.getMatchWheres().add(matchNode);
		matchNode.setMatch("(n1" + labelTags + ") optional match (n1" + labelTags + ")-[r]-(n2" + labelTags + ")");
		if (domain != null) {
			// Tests that the converted domain or package name occurs as a substring of the
			// property_Domains or property_Packages value, on both n1 and n2.
			matchNode.setWhere(matchNode.getWhere() + " AND n1.property_Domains CONTAINS \"" + RegExpHelper.toRegexFriendlyName(domain) + "\"");
			matchNode.setWhere(matchNode.getWhere() + " AND n2.property_Domains CONTAINS \"" + RegExpHelper.toRegexFriendlyName(domain) + "\"");
		}
		if (_package != null) {
			matchNode.setWhere(matchNode.getWhere() + " AND n1.property_Packages CONTAINS \"" + RegExpHelper.toRegexFriendlyName(_package) + "\"");
			matchNode.setWhere(matchNode.getWhere() + " AND n2.property_Packages CONTAINS \"" + RegExpHelper.toRegexFriendlyName(_package) + "\"");

		}
		queryNodes.get_return().set_return("distinct n1, n2, r");

		queries.add(queryNodes);

		LOG.debug("extract nodes: \n" + queryNodes);

		return queries;
	}

}
