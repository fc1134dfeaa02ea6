/*
 * Starts the service through ModelsGovServer.start, with the database URI and service address
 * passed as system properties, and calls it over SOAP through an Apache CXF client proxy. It
 * checks that a plain publication returns the sample's node ids. It then checks that a
 * BASH_TRANSACTION publication with empty lot options comes back as a fault whose cause carries
 * the service's message. The endpoint is stopped in finally, so it is released even when an
 * assertion fails.
 */
package fr.belmerix.gind.gov.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.belmerix.gind.gov.models_gov.GJaxbPublishMode;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishOptions;
import fr.belmerix.gind.gov.models_gov.ModelsGov;

import jakarta.xml.ws.Endpoint;

import java.util.List;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.junit.jupiter.api.Test;

class ModelsGovServerTest extends ModelsGovTestSupport {

	@Test
	void theStartedServiceAnswersOverSoap() throws Exception {
		String address = "http://localhost:" + freePort() + "/models_gov";
		// start takes no arguments, so the shared embedded database's URI and the service address
		// go through these properties.
		System.setProperty("neo4j.uri", BOLT_URI);
		System.setProperty("models.address", address);
		Endpoint endpoint = ModelsGovServer.start();
		try {
			JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
			factory.setServiceClass(ModelsGov.class);
			factory.setAddress(address);
			ModelsGov client = (ModelsGov) factory.create();

			assertEquals(List.of("n1", "n2", "n3"), client.publishSyncModel(publishRequest("soap", sample(), null)).getNodesId().getId());
			// options() leaves BashOptions unset for a null lot size, so an empty one is set here
			// to reach the missing-lot-size check.
			GJaxbPublishOptions noLotSize = options(GJaxbPublishMode.BASH_TRANSACTION, null);
			noLotSize.setBashOptions(new GJaxbPublishOptions.BashOptions());
			Exception fault = assertThrows(Exception.class, () -> client.publishSyncModel(publishRequest("soap", sample(), noLotSize)));
			// On the client side the service's message is carried by the cause of the thrown
			// exception, not by the exception itself.
			assertEquals("lot size cannot be null!!", fault.getCause().getMessage());
		} finally {
			endpoint.stop();
		}
	}
}
