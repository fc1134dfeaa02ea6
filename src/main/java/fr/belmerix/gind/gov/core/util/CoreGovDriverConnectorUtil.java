package fr.belmerix.gind.gov.core.util;

/**
 * Base class of the classes that reach the graph through the Neo4j driver.
 */
public class CoreGovDriverConnectorUtil {
}
