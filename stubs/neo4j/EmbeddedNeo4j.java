package neo4j;

import java.nio.file.Files;
import java.nio.file.Path;

import org.neo4j.configuration.connectors.BoltConnector;
import org.neo4j.configuration.helpers.SocketAddress;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;

/**
 * Stand-in for a Neo4j server: this launcher starts the real embedded Neo4j 5.26 (org.neo4j:neo4j
 * from Maven Central) with Bolt on localhost, its data in a fresh temporary folder. The tests start
 * it in-process; the README starts it on its own with the port of the system property neo4j.port.
 */
public class EmbeddedNeo4j {

	public static DatabaseManagementService start(int port) throws Exception {
		Path home = Files.createTempDirectory("neo4j");
		DatabaseManagementService dbms = new DatabaseManagementServiceBuilder(home).setConfig(BoltConnector.enabled, true)
				.setConfig(BoltConnector.listen_address, new SocketAddress("localhost", port)).build();
		Runtime.getRuntime().addShutdownHook(new Thread(dbms::shutdown));
		return dbms;
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger("neo4j.port", 7687);
		start(port);
		System.out.println("Embedded Neo4j ready, Bolt on localhost:" + port);
		Thread.currentThread().join();
	}
}
