/*
 * Maps generic models to and from a Neo4j graph: the update and remove methods write or delete
 * nodes and relationships found by their modelNodeId property, and query turns the records of any
 * Cypher query back into generic models. Model properties are stored as graph properties prefixed
 * with property_, next to id and modelNodeId, and node statuses become labels; toNode, toEdge and
 * modelProperties reverse this mapping. The methods ending in WithSession run on a session the
 * caller opens and closes, so several writes can share it, while query opens and closes its own
 * session from the driver.
 */
package fr.belmerix.gind.gov.core.service;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNode;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNodeRef;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.neo4j.driver.Driver;
import org.neo4j.driver.Record;
import org.neo4j.driver.Session;
import org.neo4j.driver.Value;
import org.neo4j.driver.types.Node;
import org.neo4j.driver.types.Path;
import org.neo4j.driver.types.Relationship;

/**
 * Stores generic models in Neo4j: a model node is a graph node and a model edge a relationship,
 * both found again by their modelNodeId, the model id within its knowledge space.
 */
public class CoreGovImpl implements CoreGov {

	public static final String DEFAULT_INSTANCE_NODE_LABEL = "Instance";
	public static final String DEFAULT_CONCEPT_NODE_LABEL = "Concept";

	/**
	 * Keeps model properties apart from the id, modelNodeId, type, sourceId and targetId graph
	 * properties: a model property named color is stored as property_color.
	 */
	private static final String PROPERTY_PREFIX = "property_";

	private Driver driver = null;

	public CoreGovImpl(Driver driver) {
		this.driver = driver;
	}

	public Driver getDriver() {
		return driver;
	}

	/**
	 * Runs the query as it is: every distinct node and relationship of the rows makes one model,
	 * unless the rows hold paths, which make one model each.
	 */
	@Override
	public GJaxbQueryResponse query(GJaxbQuery parameters) {
		// Keyed by element id, so a node or relationship that appears in several rows or columns
		// is converted once; LinkedHashMap keeps the order of first appearance.
		Map<String, GJaxbNode> nodes = new LinkedHashMap<String, GJaxbNode>();
		Map<String, GJaxbEdge> edges = new LinkedHashMap<String, GJaxbEdge>();
		List<GJaxbGenericModel> paths = new ArrayList<GJaxbGenericModel>();
		try (Session session = driver.session()) {
			// list() reads every record before the session closes at the end of the try block.
			for (Record record : session.run(parameters.getQuery()).list()) {
				for (Value value : record.values()) {
					// Dispatches on the driver's type name; strings, numbers, lists, maps and NULL
					// values fall through to default.
					switch (value.type().name()) {
					case "NODE":
						// computeIfAbsent calls toNode only the first time an element id is seen.
						nodes.computeIfAbsent(value.asNode().elementId(), id -> toNode(value.asNode()));
						break;
					case "RELATIONSHIP":
						edges.computeIfAbsent(value.asRelationship().elementId(), id -> toEdge(value.asRelationship()));
						break;
					case "PATH":
						// Each path becomes a separate model with its nodes and relationships in
						// path order, so a node shared by two paths is converted once for each of
						// them.
						GJaxbGenericModel pathModel = new GJaxbGenericModel();
						Path path = value.asPath();
						path.nodes().forEach(n -> pathModel.getNode().add(toNode(n)));
						path.relationships().forEach(r -> pathModel.getEdge().add(toEdge(r)));
						paths.add(pathModel);
						break;
					default:
						// nulls from optional matches and plain values make no model element
					}
				}
			}
		}
		GJaxbQueryResponse res = new GJaxbQueryResponse();
		// A single path anywhere in the result selects the multiple form, which then holds only
		// the path models; the loose nodes and relationships collected from the same rows are not
		// returned.
		if (paths.isEmpty()) {
			res.setSingle(new GJaxbQueryResponse.Single());
			res.getSingle().setGenericModel(new GJaxbGenericModel());
			res.getSingle().getGenericModel().getNode().addAll(nodes.values());
			res.getSingle().getGenericModel().getEdge().addAll(edges.values());
		} else {
			res.setMultiple(new GJaxbQueryResponse.Multiple());
			res.getMultiple().getGenericModel().addAll(paths);
		}
		return res;
	}

	/**
	 * Creates or overwrites the node keyed by its scoped id in the given session; unless
	 * createIfNotExist is true, a lookup runs first and throws when no node has that modelNodeId.
	 * Example: model id A1 in collaboration c and knowledge k gives modelNodeId c##k##A1,
	 * properties id A1 and modelNodeId c##k##A1, and labels made of the node's status names plus c
	 * and k.
	 */
	public void updateNodeWithSession(GJaxbUpdateNode parameters, Session session) throws Exception {
		GJaxbNode node = parameters.getNode();
		String collaborationName = collaboration(parameters.getSelectedKnowledgeSpace());
		String knowledgeName = knowledge(parameters.getSelectedKnowledgeSpace());
		String modelNodeId = Neo4JId.createIdUsingCollaboration(node.getId(), collaborationName, knowledgeName);

		Map<String, Object> props = properties(node.getId(), modelNodeId, node.getProperty());
		if (node.getType() != null) {
			props.put("type", node.getType().toString());
		}
		// Labels combine the node's status names, the collaboration and knowledge names, then the
		// request labels; nulls and empty strings, such as the names of a missing knowledge space,
		// are dropped.
		List<String> labels = node.getStatus().stream().map(GJaxbStatusType::name).collect(Collectors.toList());
		labels.add(collaborationName);
		labels.add(knowledgeName);
		labels.addAll(parameters.getLabel());
		labels.removeIf(label -> label == null || label.isEmpty());

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", modelNodeId);
		params.put("props", props);
		params.put("labels", labels);
		// Every status name is passed so that REMOVE clears the old status labels before SET adds
		// the current ones; labels that are not status names are left as they are.
		params.put("statuses", Arrays.stream(GJaxbStatusType.values()).map(GJaxbStatusType::name).collect(Collectors.toList()));
		// A null createIfNotExist counts as false, so the existence check runs.
		if (!Boolean.TRUE.equals(parameters.isCreateIfNotExist()) && session.run("MATCH (n {modelNodeId: $id}) RETURN n LIMIT 1", params).list().isEmpty()) {
			throw new Exception("Node not found: " + node.getId());
		}
		// SET n = $props replaces all properties, so model properties absent from the request are
		// removed from the node; MERGE creates the node when no match exists.
		session.run("MERGE (n {modelNodeId: $id}) SET n = $props REMOVE n:$($statuses) SET n:$($labels)", params).consume();
	}

	/**
	 * Replaces the relationship keyed by the scoped edge id between the source and target nodes,
	 * whose ids are scoped to the same knowledge space as the edge; missing ends always throw, and
	 * a missing edge throws unless createIfNotExist is true.
	 */
	public void updateEdgeWithSession(GJaxbUpdateEdge parameters, Session session) throws Exception {
		GJaxbEdge edge = parameters.getEdge();
		String collaborationName = collaboration(parameters.getSelectedKnowledgeSpace());
		String knowledgeName = knowledge(parameters.getSelectedKnowledgeSpace());
		String modelNodeId = Neo4JId.createIdUsingCollaboration(edge.getId(), collaborationName, knowledgeName);

		Map<String, Object> props = properties(edge.getId(), modelNodeId, edge.getProperty());
		// The unscoped model ids of the two ends are kept on the relationship so that toEdge can
		// rebuild the source and target references.
		props.put("sourceId", parameters.getSourceNodeId());
		props.put("targetId", parameters.getTargetNodeId());

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", modelNodeId);
		params.put("source", Neo4JId.createIdUsingCollaboration(parameters.getSourceNodeId(), collaborationName, knowledgeName));
		params.put("target", Neo4JId.createIdUsingCollaboration(parameters.getTargetNodeId(), collaborationName, knowledgeName));
		// The QName's string form, for example {namespace}local, becomes the relationship type;
		// toEdge parses it back with QName.valueOf.
		params.put("type", Objects.toString(edge.getType(), null));
		params.put("props", props);

		// The aggregates without grouping always give exactly one row, which single() needs, and
		// count(...) > 0 turns each optional match into a flag.
		Record found = session.run("OPTIONAL MATCH (s {modelNodeId: $source}) OPTIONAL MATCH (t {modelNodeId: $target}) OPTIONAL MATCH ()-[r {modelNodeId: $id}]->() "
				+ "RETURN count(s) > 0 AS source, count(t) > 0 AS target, count(r) > 0 AS edge", params).single();
		if (!found.get("source").asBoolean()) {
			throw new Exception("Source node not found: " + parameters.getSourceNodeId() + " for edge: " + edge.getId());
		}
		if (!found.get("target").asBoolean()) {
			throw new Exception("Target node not found: " + parameters.getTargetNodeId() + " for edge: " + edge.getId());
		}
		if (!found.get("edge").asBoolean() && !Boolean.TRUE.equals(parameters.isCreateIfNotExist())) {
			throw new Exception("Edge not found: " + edge.getId());
		}
		// the type of a relationship cannot change: the edge is replaced
		session.run("OPTIONAL MATCH ()-[old {modelNodeId: $id}]->() DELETE old WITH count(*) AS removed "
				+ "MATCH (s {modelNodeId: $source}), (t {modelNodeId: $target}) CREATE (s)-[r:$($type)]->(t) SET r = $props", params).consume();
	}

	/**
	 * DETACH DELETE also removes the node's relationships; when no node has the id, nothing is
	 * deleted and no error is raised.
	 */
	public void removeNodeWithSession(GJaxbRemoveNode parameters, Session session) throws Exception {
		String id = Neo4JId.createIdUsingCollaboration(parameters.getId(), collaboration(parameters.getSelectedKnowledgeSpace()), knowledge(parameters.getSelectedKnowledgeSpace()));
		session.run("MATCH (n {modelNodeId: $id}) DETACH DELETE n", Map.of("id", id)).consume();
	}

	public void removeEdgeWithSession(GJaxbRemoveEdge parameters, Session session) throws Exception {
		String id = Neo4JId.createIdUsingCollaboration(parameters.getId(), collaboration(parameters.getSelectedKnowledgeSpace()), knowledge(parameters.getSelectedKnowledgeSpace()));
		// When no relationship has the id, nothing is deleted and no error is raised.
		session.run("MATCH ()-[r {modelNodeId: $id}]->() DELETE r", Map.of("id", id)).consume();
	}

	/**
	 * Records the edge among the broken edges of the node, replacing the entry of the same edge id.
	 */
	public static void addOrUpdateBrokenEdgesFromEdge(GJaxbEdge edge, GJaxbNode node) {
		if (!node.isSetBrokenEdges()) {
			node.setBrokenEdges(new GJaxbNode.BrokenEdges());
		}
		// Entries without an edge are skipped, and the match is on edge id, so calling again with
		// the same edge id updates the first matching entry instead of adding a second one.
		GJaxbNode.BrokenEdges.BrokenEdge brokenEdge = node.getBrokenEdges().getBrokenEdge().stream().filter(be -> be.isSetEdge() && be.getEdge().getId().equals(edge.getId())).findFirst()
				.orElse(null);
		if (brokenEdge == null) {
			brokenEdge = new GJaxbNode.BrokenEdges.BrokenEdge();
			node.getBrokenEdges().getBrokenEdge().add(brokenEdge);
		}
		brokenEdge.setEdge(edge);
		// An end that is not set is recorded as a null id.
		brokenEdge.setSourceId(edge.isSetSource() ? edge.getSource().getId() : null);
		brokenEdge.setTargetId(edge.isSetTarget() ? edge.getTarget().getId() : null);
	}

	/**
	 * Rebuilds a model node from the graph: the id comes from the id property, the type comes from
	 * the string written by updateNodeWithSession, statuses come from labels equal to a status
	 * name, and properties come from the property_ keys.
	 */
	private static GJaxbNode toNode(Node graphNode) {
		Map<String, Object> props = graphNode.asMap();
		GJaxbNode node = new GJaxbNode();
		node.setId((String) props.get("id"));
		if (props.get("type") != null) {
			node.setType(QName.valueOf((String) props.get("type")));
		}
		// Only labels that match a status name come back; collaboration, knowledge and request
		// labels are not carried into the model node.
		for (GJaxbStatusType status : GJaxbStatusType.values()) {
			if (graphNode.hasLabel(status.name())) {
				node.getStatus().add(status);
			}
		}
		node.getProperty().addAll(modelProperties(props));
		return node;
	}

	private static GJaxbEdge toEdge(Relationship relationship) {
		Map<String, Object> props = relationship.asMap();
		GJaxbEdge edge = new GJaxbEdge();
		edge.setId((String) props.get("id"));
		// The type was written from QName.toString, so valueOf turns {namespace}local back into
		// the same QName.
		edge.setType(QName.valueOf(relationship.type()));
		edge.setSource(new GJaxbNodeRef());
		edge.getSource().setId((String) props.get("sourceId"));
		edge.setTarget(new GJaxbNodeRef());
		edge.getTarget().setId((String) props.get("targetId"));
		edge.getProperty().addAll(modelProperties(props));
		return edge;
	}

	/**
	 * Builds the property map written with SET = $props. Example: property color=red on model id
	 * A1 in c/k gives {id: A1, modelNodeId: c##k##A1, property_color: red}; a later property with
	 * the same name overwrites an earlier one.
	 */
	private static Map<String, Object> properties(String id, String modelNodeId, List<GJaxbProperty> modelProperties) {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("id", id);
		props.put("modelNodeId", modelNodeId);
		modelProperties.forEach(p -> props.put(PROPERTY_PREFIX + p.getName(), p.getValue()));
		return props;
	}

	/**
	 * Reverses the prefixing done by properties; String.valueOf turns a null value into the text
	 * null and any other value into its string form.
	 */
	private static List<GJaxbProperty> modelProperties(Map<String, Object> props) {
		List<GJaxbProperty> properties = new ArrayList<GJaxbProperty>();
		props.forEach((key, value) -> {
			if (key.startsWith(PROPERTY_PREFIX)) {
				GJaxbProperty property = new GJaxbProperty();
				property.setName(key.substring(PROPERTY_PREFIX.length()));
				property.setValue(String.valueOf(value));
				properties.add(property);
			}
		});
		return properties;
	}

	/**
	 * A missing knowledge space gives null names, so Neo4JId returns the bare model id.
	 */
	private static String collaboration(GJaxbSelectedKnowledgeSpace space) {
		return space != null ? space.getCollaborationName() : null;
	}

	private static String knowledge(GJaxbSelectedKnowledgeSpace space) {
		return space != null ? space.getKnowledgeName() : null;
	}
}
