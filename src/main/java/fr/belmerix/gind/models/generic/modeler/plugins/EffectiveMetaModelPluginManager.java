/*
 * Acts as a process-wide singleton. It loads the UML effective domain once from a classpath
 * resource and keeps other effective domains in a concurrent map, keyed by collaboration and
 * knowledge names joined with ##.
 */
package fr.belmerix.gind.models.generic.modeler.plugins;

import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveDomain;

import jakarta.xml.bind.JAXB;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the UML effective domain and the effective domains already read, by knowledge space.
 */
public class EffectiveMetaModelPluginManager {

	private static EffectiveMetaModelPluginManager INSTANCE = null;

	private GJaxbEffectiveDomain umlEffectiveDomain = null;

	private Map<String, GJaxbEffectiveDomain> cache = new ConcurrentHashMap<String, GJaxbEffectiveDomain>();

	private EffectiveMetaModelPluginManager() {
	}

	public static synchronized EffectiveMetaModelPluginManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new EffectiveMetaModelPluginManager();
		}
		return INSTANCE;
	}

	/**
	 * Synchronized so that the resource is unmarshalled only once, even when the first calls
	 * arrive together.
	 */
	public synchronized GJaxbEffectiveDomain getUmlEffectiveDomain() throws Exception {
		if (umlEffectiveDomain == null) {
			try (InputStream in = getClass().getResourceAsStream("/metamodel/uml-domain.xml")) {
				umlEffectiveDomain = JAXB.unmarshal(in, GJaxbEffectiveDomain.class);
			}
		}
		return umlEffectiveDomain;
	}

	public GJaxbEffectiveDomain getCacheEffectiveDomainByCollaborationAndKnowledge(String collaborationName, String knowledgeName) {
		// Null names become the text null in the key, so collaboration c with no knowledge name is
		// stored under c##null.
		return cache.get(collaborationName + "##" + knowledgeName);
	}

	public void setCacheEffectiveDomainByCollaborationAndKnowledge(String collaborationName, String knowledgeName, GJaxbEffectiveDomain effDomain) {
		// ConcurrentHashMap rejects a null effDomain with a NullPointerException.
		cache.put(collaborationName + "##" + knowledgeName, effDomain);
	}
}
