/*
 * Reads the Neo4j connection settings and the publish address from system properties, using local
 * defaults when they are absent. It wraps a driver in a CoreGovImpl and publishes a ModelsGovImpl
 * built on it as a JAX-WS endpoint. main starts the service and then keeps the process alive.
 */
package fr.belmerix.gind.gov.models;

import fr.belmerix.gind.gov.core.service.CoreGovImpl;
import fr.belmerix.gind.gov.models.service.ModelsGovImpl;

import jakarta.xml.ws.Endpoint;

import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.GraphDatabase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the models-gov SOAP service on the Neo4j database named by the system properties
 * neo4j.uri, neo4j.user, neo4j.password, and publishes it at models.address.
 */
public class ModelsGovServer {
	private static final Logger LOG = LoggerFactory.getLogger(ModelsGovServer.class.getName());

	public static Endpoint start() {
		String uri = System.getProperty("neo4j.uri", "bolt://localhost:7687");
		String user = System.getProperty("neo4j.user", "neo4j");
		String password = System.getProperty("neo4j.password", "password");
		String address = System.getProperty("models.address", "http://localhost:8080/models_gov");

		CoreGovImpl coreGov = new CoreGovImpl(GraphDatabase.driver(uri, AuthTokens.basic(user, password)));
		Endpoint endpoint = Endpoint.publish(address, new ModelsGovImpl(coreGov));
		LOG.info("models-gov published at " + address + " on " + uri);
		return endpoint;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		// Joining the current thread never returns, so the JVM stays up while the endpoint serves
		// requests on its own threads.
		Thread.currentThread().join();
	}
}
