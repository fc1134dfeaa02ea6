/*
 * Shared base for the tests. When the class loads, a static block starts one embedded Neo4j on a
 * free port, opens a driver without authentication and builds the service over a core service on
 * that driver. Every subclass uses these static fields. The helpers build request objects:
 * knowledge spaces in collaboration c1, nodes, edges, the three-node sample, and publish and
 * extract requests. They call the service object directly and read results back as sorted id lists
 * or single Cypher counts.
 */
package fr.belmerix.gind.gov.models;

import fr.belmerix.gind.gov.core.service.CoreGovImpl;
import fr.belmerix.gind.gov.models.service.ModelsGovImpl;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractSyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractionQuery;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishMode;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishOptions;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishSyncModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNodeRef;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.net.ServerSocket;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;

import neo4j.EmbeddedNeo4j;

/**
 * One embedded Neo4j for all the tests, and the service joined to it as the start class joins it.
 * Each test works in a knowledge space of its own, in collaboration c1.
 */
abstract class ModelsGovTestSupport {
	static final String NS = "http://example.org/model";
	/**
	 * Assigned in the static block; ModelsGovServerTest also passes it to the started server.
	 */
	static final String BOLT_URI;
	static final Driver DRIVER;
	static final ModelsGovImpl MODELS_GOV;

	static {
		try {
			int port = freePort();
			EmbeddedNeo4j.start(port);
			BOLT_URI = "bolt://localhost:" + port;
			DRIVER = GraphDatabase.driver(BOLT_URI, AuthTokens.none());
			// The service object is called in process here, not over SOAP.
			MODELS_GOV = new ModelsGovImpl(new CoreGovImpl(DRIVER));
		} catch (Exception e) {
			// If the database fails to start, the class fails to load, and every test of every
			// subclass fails with this error.
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Port 0 makes the system choose a free port; the socket is closed on return so the caller can
	 * bind that port.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static GJaxbSelectedKnowledgeSpace space(String knowledge) {
		GJaxbSelectedKnowledgeSpace space = new GJaxbSelectedKnowledgeSpace();
		space.setCollaborationName("c1");
		space.setKnowledgeName(knowledge);
		return space;
	}

	/**
	 * nameValues is read in pairs of name then value, so an odd count throws on the last name.
	 * Every node gets the ACTIVE status.
	 */
	static GJaxbNode node(String id, QName type, String... nameValues) {
		GJaxbNode node = new GJaxbNode();
		node.setId(id);
		node.setType(type);
		node.getStatus().add(GJaxbStatusType.ACTIVE);
		for (int i = 0; i < nameValues.length; i += 2) {
			GJaxbProperty property = new GJaxbProperty();
			property.setName(nameValues[i]);
			property.setValue(nameValues[i + 1]);
			node.getProperty().add(property);
		}
		return node;
	}

	/**
	 * Source and target references carry only the node ids.
	 */
	static GJaxbEdge edge(String id, QName type, String source, String target) {
		GJaxbEdge edge = new GJaxbEdge();
		edge.setId(id);
		edge.setType(type);
		edge.setSource(new GJaxbNodeRef());
		edge.getSource().setId(source);
		edge.setTarget(new GJaxbNodeRef());
		edge.getTarget().setId(target);
		return edge;
	}

	/** Three nodes n1, n2, n3 and two edges e1 (n1 to n2) and e2 (n2 to n3). */
	static GJaxbGenericModel sample() {
		GJaxbGenericModel model = new GJaxbGenericModel();
		for (String id : List.of("n1", "n2", "n3")) {
			model.getNode().add(node(id, new QName(NS, "Task"), "name", id));
		}
		model.getEdge().add(edge("e1", new QName(NS, "Next"), "n1", "n2"));
		model.getEdge().add(edge("e2", new QName(NS, "Next"), "n2", "n3"));
		return model;
	}

	/**
	 * mode may be null. BashOptions is only created for a non-null lot size, so a null lot size
	 * leaves it unset. Labels are added as given.
	 */
	static GJaxbPublishOptions options(GJaxbPublishMode mode, Integer lotSize, String... labels) {
		GJaxbPublishOptions options = new GJaxbPublishOptions();
		options.setPublishMode(mode);
		if (lotSize != null) {
			options.setBashOptions(new GJaxbPublishOptions.BashOptions());
			options.getBashOptions().setLotSize(lotSize);
		}
		options.getLabel().addAll(List.of(labels));
		return options;
	}

	static GJaxbPublishSyncModel publishRequest(String knowledge, GJaxbGenericModel model, GJaxbPublishOptions options) {
		GJaxbPublishSyncModel request = new GJaxbPublishSyncModel();
		request.setSelectedKnowledgeSpace(space(knowledge));
		request.setGenericModel(model);
		request.setPublishOptions(options);
		return request;
	}

	static void publish(String knowledge, GJaxbGenericModel model, String... labels) throws Exception {
		// Publishes with no mode and no lot size, only the given labels, so the service's default
		// mode applies.
		MODELS_GOV.publishSyncModel(publishRequest(knowledge, model, options(null, null, labels)));
	}

	/**
	 * Query, domain and package may each be null; labels such as "Instance" restrict the nodes
	 * extracted.
	 */
	static GJaxbExtractSyncModel extractRequest(String knowledge, String query, String domain, QName _package, String... labels) {
		GJaxbExtractSyncModel request = new GJaxbExtractSyncModel();
		request.setSelectedKnowledgeSpace(space(knowledge));
		request.setExtractionQuery(new GJaxbExtractionQuery());
		request.getExtractionQuery().setQuery(query);
		request.getExtractionQuery().setDomain(domain);
		request.getExtractionQuery().setPackage(_package);
		request.getLabel().addAll(List.of(labels));
		return request;
	}

	static GJaxbGenericModel extract(String knowledge, String query) throws Exception {
		return MODELS_GOV.extractSyncModel(extractRequest(knowledge, query, null, null)).getGenericModel();
	}

	static List<String> ids(GJaxbGenericModel model) {
		// Sorted so assertions do not depend on the order in which the service returns nodes.
		return model.getNode().stream().map(GJaxbNode::getId).sorted().collect(Collectors.toList());
	}

	static List<String> edgeIds(GJaxbGenericModel model) {
		return model.getEdge().stream().map(GJaxbEdge::getId).sorted().collect(Collectors.toList());
	}

	/**
	 * The Cypher must return exactly one row, since single() throws otherwise. Its first column is
	 * read as a long, and the session is closed on return.
	 */
	static long count(String cypher) {
		try (var session = DRIVER.session()) {
			return session.run(cypher).single().get(0).asLong();
		}
	}
}
