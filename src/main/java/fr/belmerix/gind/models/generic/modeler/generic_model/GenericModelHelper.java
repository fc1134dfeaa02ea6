/*
 * Provides lookups over the lists of a generic model: each one matches by id or name with equals
 * and returns the first hit or null. The Compose edge type links a node to the node that contains
 * it, and findFirstParent follows that link.
 */
package fr.belmerix.gind.models.generic.modeler.generic_model;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

import java.util.List;

import javax.xml.namespace.QName;

public class GenericModelHelper {

	public static final QName COMPOSE = new QName("http://fr.belmerix.gind/uml-model", "Compose");

	/**
	 * Nodes count as the same when their ids are equal, even if their contents differ.
	 */
	public static boolean contains(GJaxbNode node, List<GJaxbNode> nodes) {
		return findNodeById(node.getId(), nodes) != null;
	}

	public static boolean contains(GJaxbEdge edge, List<GJaxbEdge> edges) {
		return edges.stream().anyMatch(e -> e.getId().equals(edge.getId()));
	}

	public static GJaxbNode findNodeById(String id, List<GJaxbNode> nodes) {
		// Scans the list in order; every node in it needs a non-null id, because equals is called
		// on that id.
		return nodes.stream().filter(n -> n.getId().equals(id)).findFirst().orElse(null);
	}

	public static GJaxbProperty findProperty(String name, List<GJaxbProperty> properties) {
		return properties.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
	}

	/**
	 * The parent of a node is the target of the first Compose edge whose source is the node.
	 */
	public static GJaxbNode findFirstParent(GJaxbNode node, GJaxbGenericModel model) {
		for (GJaxbEdge edge : model.getEdge()) {
			// Edges with an unset end are skipped; the target id may match no node in the model,
			// and then the result is null.
			if (COMPOSE.equals(edge.getType()) && edge.isSetSource() && edge.isSetTarget() && node.getId().equals(edge.getSource().getId())) {
				return findNodeById(edge.getTarget().getId(), model.getNode());
			}
		}
		return null;
	}
}
