package fr.belmerix.gind.gov.core.client.util;

public class Neo4JId {

	/**
	 * The key of a model node or edge in the graph: one per model id and knowledge space; without
	 * collaboration and knowledge it is the model id itself.
	 */
	public static String createIdUsingCollaboration(String id, String collaborationName, String knowledgeName) {
		if (collaborationName == null && knowledgeName == null) {
			return id;
		}
		return collaborationName + "##" + knowledgeName + "##" + id;
	}
}
