/*
 * Tests extraction driven by a meta-model. The concepts of domain d1 are published with the
 * concept label, and matching instances with the instance label, into the one space "meta".
 * Extractions by domain, by package and by status are then checked through sorted node and edge
 * ids. Another test publishes a small model under "uml" and extracts it by the domain "uml". The
 * last test converts the concept model straight into an effective domain and checks its packages,
 * containment and connection rules, and abstract flags. Every test reads the data published once
 * in BeforeAll.
 */
package fr.belmerix.gind.gov.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.gov.core.service.CoreGovImpl;
import fr.belmerix.gind.gov.models_gov.FaultMessage;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractSyncModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveDomain;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectivePackage;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.utils.M2MMConverter;

import java.util.List;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Domain d1: container A and child B in package p1 (B composes A, R relates B to B), abstract D in
 * p1, and C in package p2.
 */
class MetaModelTest extends ModelsGovTestSupport {

	/**
	 * Qualifies a name in the test namespace NS; it is used for concept types, the relation type R
	 * and package names.
	 */
	static QName type(String name) {
		return new QName(NS, name);
	}

	/**
	 * The strings after each type are name/value property pairs. Every concept gets Domains d1 and
	 * a Packages value, and D also gets abstract true.
	 */
	static GJaxbGenericModel concepts() {
		GJaxbGenericModel model = new GJaxbGenericModel();
		model.getNode().add(node("A", type("A"), "Domains", "d1", "Packages", "p1"));
		model.getNode().add(node("B", type("B"), "Domains", "d1", "Packages", "p1"));
		model.getNode().add(node("D", type("D"), "Domains", "d1", "Packages", "p1", "abstract", "true"));
		model.getNode().add(node("C", type("C"), "Domains", "d1", "Packages", "p2"));
		model.getEdge().add(edge("BA", GenericModelHelper.COMPOSE, "B", "A"));
		model.getEdge().add(edge("BB", type("R"), "B", "B"));
		return model;
	}

	@BeforeAll
	static void publishMetaModelAndInstances() throws Exception {
		// The concept nodes get the default concept label, which sets them apart from the
		// instances published into the same space next.
		publish("meta", concepts(), CoreGovImpl.DEFAULT_CONCEPT_NODE_LABEL);
		GJaxbGenericModel instances = new GJaxbGenericModel();
		for (String id : List.of("a1", "b1", "b2", "c1", "d1")) {
			// Each instance's type is the first letter of its id upper-cased: a1 gives A, b1 gives
			// B, and d1 gives D, the abstract concept.
			instances.getNode().add(node(id, type(id.substring(0, 1).toUpperCase())));
		}
		instances.getEdge().add(edge("b1a1", GenericModelHelper.COMPOSE, "b1", "a1"));
		instances.getEdge().add(edge("b2a1", GenericModelHelper.COMPOSE, "b2", "a1"));
		instances.getEdge().add(edge("b1b2", type("R"), "b1", "b2"));
		publish("meta", instances, CoreGovImpl.DEFAULT_INSTANCE_NODE_LABEL);
	}

	@Test
	void extractsByDomainTheInstancesOfConcreteConceptsAndTheirRelations() throws Exception {
		// By domain d1 with the Instance label, d1 is left out because D is abstract, while c1 of
		// package p2 is kept. The edges are the two compositions and R.
		GJaxbGenericModel model = MODELS_GOV.extractSyncModel(extractRequest("meta", null, "d1", null, "Instance")).getGenericModel();
		assertEquals(List.of("a1", "b1", "b2", "c1"), ids(model));
		assertEquals(List.of("b1a1", "b1b2", "b2a1"), edgeIds(model));
	}

	@Test
	void extractsByPackageOnlyTheInstancesOfItsConcepts() throws Exception {
		// Package p1 holds A, B and D; with D abstract this gives a1, b1 and b2, and c1 of package
		// p2 is left out.
		GJaxbGenericModel model = MODELS_GOV.extractSyncModel(extractRequest("meta", null, null, type("p1"), "Instance")).getGenericModel();
		assertEquals(List.of("a1", "b1", "b2"), ids(model));
		assertEquals(List.of("b1a1", "b1b2", "b2a1"), edgeIds(model));
	}

	@Test
	void extractsByStatusAPackageWithoutContainmentRule() throws Exception {
		// p2's containment list is empty (see the conversion test). Filtering by ACTIVE, which
		// node() puts on every node, still returns c1.
		GJaxbExtractSyncModel request = extractRequest("meta", null, null, type("p2"), "Instance");
		request.getStatus().add(GJaxbStatusType.ACTIVE);
		assertEquals(List.of("c1"), ids(MODELS_GOV.extractSyncModel(request).getGenericModel()));
	}

	@Test
	void aPackageTheDomainLacksIsAFault() {
		// p9 is no package of d1, so extraction throws FaultMessage.
		assertThrows(FaultMessage.class, () -> MODELS_GOV.extractSyncModel(extractRequest("meta", null, null, type("p9"), "Instance")));
	}

	@Test
	void extractsByTheUmlDomainWithoutConceptNodes() throws Exception {
		GJaxbGenericModel model = new GJaxbGenericModel();
		// Both types share the namespace of COMPOSE, with the local names Package and Class;
		// nothing in the "uml" space carries the concept label.
		model.getNode().add(node("pk", new QName(GenericModelHelper.COMPOSE.getNamespaceURI(), "Package")));
		model.getNode().add(node("cl", new QName(GenericModelHelper.COMPOSE.getNamespaceURI(), "Class")));
		model.getEdge().add(edge("clpk", GenericModelHelper.COMPOSE, "cl", "pk"));
		publish("uml", model);
		// Extracts with the domain "uml", no query and no labels.
		model = MODELS_GOV.extractSyncModel(extractRequest("uml", null, "uml", null)).getGenericModel();
		assertEquals(List.of("cl", "pk"), ids(model));
		assertEquals(List.of("clpk"), edgeIds(model));
	}

	@Test
	void conversionTakesContainmentRulesAndAbstractionFromTheConcepts() {
		// Converts the concept model in memory, without going through the database.
		GJaxbEffectiveDomain domain = M2MMConverter.getInstance().convertGenericModelToEffectiveDomain(concepts());
		GJaxbEffectivePackage p1 = domain.getEffectivePackage().get(0);
		GJaxbEffectivePackage p2 = domain.getEffectivePackage().get(1);
		assertEquals(List.of("p1", "p2"), List.of(p1.getName(), p2.getName()));
		// p1's containment rule lists only A, the target of the COMPOSE edge BA; p2, whose concept
		// C has no COMPOSE edge, gets an empty list.
		assertEquals(List.of(type("A")), p1.getRules().getContainmentRule().getContain().stream().map(c -> c.getType()).toList());
		assertTrue(p2.getRules().getContainmentRule().getContain().isEmpty());
		// The imported refs follow the order of the concept nodes: A, B, D.
		assertEquals(List.of(type("A"), type("B"), type("D")), p1.getImportedNode().stream().map(n -> n.getRef()).toList());
		// Two connection rules in p1, matching the two edges BA and BB between p1 concepts; p2 has
		// no edges, so no rules or relations.
		assertEquals(2, p1.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getRules().getConnectionRules().getConnectionRule().size());
		assertTrue(p2.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getRules().getConnectionRules().getConnectionRule().isEmpty());
		assertTrue(p2.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getRelation().isEmpty());
		List<GJaxbEffectiveConceptType> concepts = domain.getGlobalEffectiveMetaModel().getEffectiveMetaModel().getEffectiveConcept();
		// Only D, third in the order A, B, D, C, is abstract. isSetAbstract makes a concept with
		// no flag count as false.
		assertEquals(List.of(false, false, true, false), concepts.stream().map(c -> c.isSetAbstract() && c.isAbstract()).toList());
	}
}
