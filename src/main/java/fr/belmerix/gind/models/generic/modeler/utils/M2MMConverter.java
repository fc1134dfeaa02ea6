/*
 * Builds an effective domain from a meta-model held as a generic model. It creates one global
 * meta-model over all concept nodes and one effective package for each name listed in a concept's
 * Packages property. createMetaModel does the shared work: it turns a list of concepts into
 * concept types and, for each edge whose ends are both in that list, into a connection rule, with
 * one relation per distinct edge type. Each package also imports its concepts by type and gets one
 * containment entry for each container type found through Compose edges inside it. The converter
 * keeps no state, so the singleton can be shared.
 */
package fr.belmerix.gind.models.generic.modeler.utils;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.metamodel.GJaxbConnectionRule;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveDomain;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectivePackage;
import fr.belmerix.gind.modeler.metamodel.GJaxbImportedNode;
import fr.belmerix.gind.modeler.metamodel.GJaxbRelation;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts a meta-model stored as a generic model (concept nodes, with their Packages and abstract
 * properties, and the edges between them) into an effective domain.
 */
public class M2MMConverter {

	private static M2MMConverter INSTANCE = null;

	private M2MMConverter() {
	}

	public static synchronized M2MMConverter getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new M2MMConverter();
		}
		return INSTANCE;
	}

	/**
	 * Example: concept A with Packages "p1, p2" and concept B with "p2" give package p1 holding
	 * [A] and package p2 holding [A, B], in order of first mention.
	 */
	public GJaxbEffectiveDomain convertGenericModelToEffectiveDomain(GJaxbGenericModel model) {
		GJaxbEffectiveDomain domain = new GJaxbEffectiveDomain();
		domain.setGlobalEffectiveMetaModel(new GJaxbEffectiveDomain.GlobalEffectiveMetaModel());
		domain.getGlobalEffectiveMetaModel().setEffectiveMetaModel(createMetaModel(model.getNode(), model));

		Map<String, List<GJaxbNode>> conceptsByPackage = new LinkedHashMap<String, List<GJaxbNode>>();
		for (GJaxbNode concept : model.getNode()) {
			GJaxbProperty packages = GenericModelHelper.findProperty("Packages", concept.getProperty());
			if (packages != null && packages.getValue() != null) {
				// Names are split on commas and trimmed, and blank parts such as the one after a
				// trailing comma are skipped.
				for (String packageName : packages.getValue().split(",")) {
					if (!packageName.isBlank()) {
						conceptsByPackage.computeIfAbsent(packageName.trim(), name -> new ArrayList<GJaxbNode>()).add(concept);
					}
				}
			}
		}

		conceptsByPackage.forEach((packageName, concepts) -> {
			GJaxbEffectivePackage _package = new GJaxbEffectivePackage();
			_package.setName(packageName);
			_package.setRules(new GJaxbEffectivePackage.Rules());
			_package.getRules().setContainmentRule(new GJaxbEffectivePackage.Rules.ContainmentRule());
			_package.setEffectiveMetaModelOfPackage(new GJaxbEffectivePackage.EffectiveMetaModelOfPackage());
			// Every edge of the whole model is examined, but only edges whose two ends belong to
			// this package go into its meta-model.
			_package.getEffectiveMetaModelOfPackage().setEffectiveMetaModel(createMetaModel(concepts, model));
			for (GJaxbNode concept : concepts) {
				GJaxbImportedNode importedNode = new GJaxbImportedNode();
				// Concepts are imported by their type QName, not by their id.
				importedNode.setRef(concept.getType());
				_package.getImportedNode().add(importedNode);
			}
			// a concept that is the target of a Compose edge inside the package contains the source
			for (GJaxbEdge edge : model.getEdge()) {
				// The Compose target is looked up only among this package's concepts, so a
				// container outside the package gives null and is skipped.
				GJaxbNode container = edge.isSetTarget() ? GenericModelHelper.findNodeById(edge.getTarget().getId(), concepts) : null;
				// The noneMatch keeps one entry per container type. Example: edges B-Compose->A
				// and C-Compose->A in a package holding A, B and C give a single entry for A's
				// type.
				if (GenericModelHelper.COMPOSE.equals(edge.getType()) && container != null && edge.isSetSource() && GenericModelHelper.findNodeById(edge.getSource().getId(), concepts) != null
						&& _package.getRules().getContainmentRule().getContain().stream().noneMatch(c -> c.getType().equals(container.getType()))) {
					GJaxbEffectivePackage.Rules.ContainmentRule.Contain contain = new GJaxbEffectivePackage.Rules.ContainmentRule.Contain();
					contain.setType(container.getType());
					_package.getRules().getContainmentRule().getContain().add(contain);
				}
			}
			domain.getEffectivePackage().add(_package);
		});
		return domain;
	}

	/**
	 * The meta-model of the concepts: each of them, and a connection rule and a relation for each
	 * edge whose two ends are among them.
	 */
	private static GJaxbEffectiveMetaModel createMetaModel(List<GJaxbNode> concepts, GJaxbGenericModel model) {
		GJaxbEffectiveMetaModel metaModel = new GJaxbEffectiveMetaModel();
		for (GJaxbNode concept : concepts) {
			GJaxbEffectiveConceptType conceptType = new GJaxbEffectiveConceptType();
			conceptType.setType(concept.getType());
			GJaxbProperty _abstract = GenericModelHelper.findProperty("abstract", concept.getProperty());
			if (_abstract != null) {
				// Boolean.parseBoolean gives true only for true in any letter case, and false for
				// any other value, including null; when the property is absent, abstract stays
				// unset.
				conceptType.setAbstract(Boolean.parseBoolean(_abstract.getValue()));
			}
			metaModel.getEffectiveConcept().add(conceptType);
		}
		metaModel.setRules(new GJaxbEffectiveMetaModel.Rules());
		metaModel.getRules().setConnectionRules(new GJaxbEffectiveMetaModel.Rules.ConnectionRules());
		// Each edge with both ends among the concepts adds its own connection rule, so two such
		// edges of the same type between the same concepts give two rules.
		for (GJaxbEdge edge : model.getEdge()) {
			GJaxbNode from = edge.isSetSource() ? GenericModelHelper.findNodeById(edge.getSource().getId(), concepts) : null;
			GJaxbNode to = edge.isSetTarget() ? GenericModelHelper.findNodeById(edge.getTarget().getId(), concepts) : null;
			if (from != null && to != null) {
				GJaxbConnectionRule rule = new GJaxbConnectionRule();
				rule.setFrom(from.getType());
				rule.setTo(to.getType());
				rule.setRelationType(edge.getType());
				metaModel.getRules().getConnectionRules().getConnectionRule().add(rule);
				// Relations are kept distinct by type: three edges of type Compose yield one
				// Compose relation.
				if (metaModel.getRelation().stream().noneMatch(r -> r.getType().equals(edge.getType()))) {
					GJaxbRelation relation = new GJaxbRelation();
					relation.setType(edge.getType());
					metaModel.getRelation().add(relation);
				}
			}
		}
		return metaModel;
	}
}
