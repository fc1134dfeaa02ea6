/*
 * Tests the asynchronous jobs of the models service by publishing a SOAP callback endpoint inside
 * the test process. Each request carries that endpoint's address and a topic id, and the test then
 * waits for the callback the service sends back. The recorder puts every callback it receives into
 * one static queue. Each test empties the queue first, then takes callbacks out in arrival order
 * through next, which checks their type. The BeforeAll step publishes the endpoint and the
 * "async_extract" sample once, so all extraction tests read the same three nodes and two edges.
 * Database effects are checked afterwards with Cypher counts.
 */
package fr.belmerix.gind.gov.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.gov.models_gov.GJaxbCloneASyncModelFromStatus;
import fr.belmerix.gind.gov.models_gov.GJaxbCloneASyncModelFromStatusCallBack;
import fr.belmerix.gind.gov.models_gov.GJaxbCloneSyncModelFromStatus;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractASyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractASyncModelCallBack;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractionASyncMode;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractionASyncOptions;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractionASyncStatus;
import fr.belmerix.gind.gov.models_gov.GJaxbFreezeASyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbFreezeASyncModelCallBack;
import fr.belmerix.gind.gov.models_gov.GJaxbFreezeSyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishASyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishASyncModelCallBack;
import fr.belmerix.gind.gov.models_gov.GJaxbSendCallbackError;
import fr.belmerix.gind.gov.models_gov.GJaxbUnpublishASyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbUnpublishSyncModel;
import fr.belmerix.gind.gov.models_gov.ModelsGovCallback;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;

import jakarta.jws.WebService;
import jakarta.xml.ws.Endpoint;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AsyncJobsTest extends ModelsGovTestSupport {
	/**
	 * Shared between the recorder, which runs on the endpoint's threads, and the test thread. A
	 * blocking queue lets the test wait for a callback instead of looping. It is static because
	 * the recorder is a static nested class.
	 */
	static final BlockingQueue<Object> RECEIVED = new LinkedBlockingQueue<Object>();
	/**
	 * Null until BeforeAll sets it; every request built here passes it so the service calls back
	 * into this process.
	 */
	static String callbackAddress = null;

	/** The caller's callback endpoint: it keeps what it receives. */
	@WebService(endpointInterface = "fr.belmerix.gind.gov.models_gov.ModelsGovCallback")
	public static class CallbackRecorder implements ModelsGovCallback {
		/**
		 * Each callback method only queues its parameters unchanged; all type and content checks
		 * happen on the test side through next.
		 */
		public void publishASyncModelCallBack(GJaxbPublishASyncModelCallBack parameters) {
			RECEIVED.add(parameters);
		}

		public void extractASyncModelCallBack(GJaxbExtractASyncModelCallBack parameters) {
			RECEIVED.add(parameters);
		}

		public void freezeASyncModelCallBack(GJaxbFreezeASyncModelCallBack parameters) {
			RECEIVED.add(parameters);
		}

		public void cloneASyncModelFromStatusCallBack(GJaxbCloneASyncModelFromStatusCallBack parameters) {
			RECEIVED.add(parameters);
		}

		/**
		 * Errors arrive on the same queue as normal callbacks, so a test reads them with
		 * next(GJaxbSendCallbackError.class) just like a result.
		 */
		public void sendCallbackError(GJaxbSendCallbackError parameters) {
			RECEIVED.add(parameters);
		}
	}

	@BeforeAll
	static void publishCallbackEndpointAndModel() throws Exception {
		// freePort asks the system for a free port and closes it again, so the endpoint binds an
		// address that is not fixed in the test.
		callbackAddress = "http://localhost:" + freePort() + "/callback";
		Endpoint.publish(callbackAddress, new CallbackRecorder());
		// This model of 3 nodes and 2 edges is what every extraction test reads, giving totals of
		// 3 and 2 and 5 items in all.
		publish("async_extract", sample());
	}

	@BeforeEach
	void forgetEarlierCallbacks() {
		// Without this, a callback left over from an earlier test, such as an extra lot, could be
		// taken by next in the following test.
		RECEIVED.clear();
	}

	static <T> T next(Class<T> type) throws InterruptedException {
		// poll returns null if nothing arrives within 30 seconds. assertInstanceOf then fails on
		// that null as well as on a callback of another type, and otherwise returns the value cast
		// to T.
		return assertInstanceOf(type, RECEIVED.poll(30, TimeUnit.SECONDS));
	}

	@Test
	void publishCallsBackWithThePublishedIds() throws Exception {
		GJaxbPublishASyncModel request = new GJaxbPublishASyncModel();
		request.setCallbackAddress(callbackAddress);
		request.setRequestTopicId("topic-publish");
		request.setPublishSyncModel(publishRequest("async_publish", sample(), null));
		// The call only answers an acknowledgement; the published ids come later through the
		// callback.
		assertNotNull(MODELS_GOV.publishASyncModel(request));
		GJaxbPublishASyncModelCallBack callback = next(GJaxbPublishASyncModelCallBack.class);
		assertEquals("topic-publish", callback.getRequestTopicId());
		// The ids are compared in sample order, not sorted.
		assertEquals(List.of("n1", "n2", "n3"), callback.getPublishSyncModelResponse().getNodesId().getId());
		assertEquals(3, count("match (n:async_publish) return count(n)"));
	}

	@Test
	void unpublishCallsBackWithTheRemovedIds() throws Exception {
		publish("async_unpublish", sample());
		GJaxbUnpublishASyncModel request = new GJaxbUnpublishASyncModel();
		request.setCallbackAddress(callbackAddress);
		request.setRequestTopicId("topic-unpublish");
		request.setUnpublishSyncModel(new GJaxbUnpublishSyncModel());
		request.getUnpublishSyncModel().setSelectedKnowledgeSpace(space("async_unpublish"));
		request.getUnpublishSyncModel().setGenericModel(sample());
		MODELS_GOV.unpublishASyncModel(request);
		// Unpublish answers through the publish callback type, so next asks for
		// GJaxbPublishASyncModelCallBack; its edge list holds the sample's e1 and e2.
		GJaxbPublishASyncModelCallBack callback = next(GJaxbPublishASyncModelCallBack.class);
		assertEquals("topic-unpublish", callback.getRequestTopicId());
		assertEquals(List.of("e1", "e2"), callback.getPublishSyncModelResponse().getEdgesId().getId());
		assertEquals(0, count("match (n:async_unpublish) return count(n)"));
	}

	/**
	 * Builds an extraction of the "async_extract" space with the given mode and lot size.
	 * BashOptions is always set, even for modes without lots, and a null lot size is passed on as
	 * is, which failuresAreSentAsCallbackErrors relies on.
	 */
	static GJaxbExtractASyncModel extractRequest(GJaxbExtractionASyncMode mode, Integer lotSize, String query) {
		GJaxbExtractASyncModel request = new GJaxbExtractASyncModel();
		request.setCallbackAddress(callbackAddress);
		request.setRequestTopicId("topic-extract");
		// Resolves to the support overload taking knowledge, query, domain and package, with
		// domain and package null and no labels.
		request.setExtractSyncModel(extractRequest("async_extract", query, null, null));
		request.setExtractionASyncOptions(new GJaxbExtractionASyncOptions());
		request.getExtractionASyncOptions().setExtractionASyncMode(mode);
		request.getExtractionASyncOptions().setBashOptions(new GJaxbExtractionASyncOptions.BashOptions());
		request.getExtractionASyncOptions().getBashOptions().setLotSize(lotSize);
		return request;
	}

	/** Sends the extraction of the sample and answers the status and size of each lot received. */
	static List<String> extractLots(GJaxbExtractionASyncMode mode, Integer lotSize, String query, int expectedLots) throws Exception {
		MODELS_GOV.extractASyncModel(extractRequest(mode, lotSize, query));
		// One slot per expected callback, each holding the status and item count, for example
		// "IN_PROGRESS 2".
		String[] lots = new String[expectedLots];
		for (int i = 0; i < expectedLots; i++) {
			GJaxbExtractASyncModelCallBack callback = next(GJaxbExtractASyncModelCallBack.class);
			assertEquals("topic-extract", callback.getRequestTopicId());
			// Every lot carries the totals of the whole extraction, 3 nodes and 2 edges, not the
			// size of that lot.
			assertEquals(List.of(3, 2), List.of(callback.getTotalExpectedNodes(), callback.getTotalExpectedEdges()));
			// A lot's item count is its nodes plus its edges.
			lots[i] = callback.getStatus() + " " + (callback.getExtractSyncModelResponse().getGenericModel().getNode().size() + callback.getExtractSyncModelResponse().getGenericModel().getEdge().size());
		}
		// After the expected lots, one more second with nothing arriving shows no extra lot was
		// sent; a null poll passes.
		assertNull(RECEIVED.poll(1, TimeUnit.SECONDS));
		return List.of(lots);
	}

	/**
	 * Matches every node of c1 in async_extract with its outgoing relations, giving 3 nodes and 2
	 * edges: 5 items.
	 */
	static final String SAMPLE_QUERY = "match (n:`c1`:`async_extract`) optional match (n)-[r]->() return n, r";

	@Test
	void extractInOneTransactionSendsOneEndedCallbackWithBothTotals() throws Exception {
		// With COMPLETE_TRANSACTION and no lot size, all 5 items come in a single ENDED callback.
		assertEquals(List.of("ENDED 5"), extractLots(GJaxbExtractionASyncMode.COMPLETE_TRANSACTION, null, SAMPLE_QUERY, 1));
	}

	@Test
	void extractInLotsSendsFullLotsInProgressThenTheLastEnded() throws Exception {
		// Lots of 2 over 5 items give 2, 2 and then the remaining 1, which is marked ENDED: 3
		// callbacks.
		assertEquals(List.of("IN_PROGRESS 2", "IN_PROGRESS 2", "ENDED 1"), extractLots(GJaxbExtractionASyncMode.BASH_TRANSACTION, 2, SAMPLE_QUERY, 3));
	}

	@Test
	void extractUnitarySendsOneCallbackPerItem() throws Exception {
		// One item per callback gives 5 callbacks, of which only the last is ENDED.
		assertEquals(List.of("IN_PROGRESS 1", "IN_PROGRESS 1", "IN_PROGRESS 1", "IN_PROGRESS 1", "ENDED 1"), extractLots(GJaxbExtractionASyncMode.UNITARY_TRANSACTION, null, SAMPLE_QUERY, 5));
	}

	@Test
	void extractOfAnEmptyModelSendsOneEndedLot() throws Exception {
		// No node carries the label nothing, so the query returns nothing. One ENDED callback is
		// still expected, with totals of 0 and 0.
		MODELS_GOV.extractASyncModel(extractRequest(GJaxbExtractionASyncMode.BASH_TRANSACTION, 2, "match (n:`c1`:`nothing`) return n"));
		GJaxbExtractASyncModelCallBack callback = next(GJaxbExtractASyncModelCallBack.class);
		assertEquals(GJaxbExtractionASyncStatus.ENDED, callback.getStatus());
		assertEquals(List.of(0, 0), List.of(callback.getTotalExpectedNodes(), callback.getTotalExpectedEdges()));
	}

	@Test
	void failuresAreSentAsCallbackErrors() throws Exception {
		// BASH_TRANSACTION with a null lot size does not fail in the caller. The failure comes
		// back as a callback error carrying the request's topic.
		MODELS_GOV.extractASyncModel(extractRequest(GJaxbExtractionASyncMode.BASH_TRANSACTION, null, SAMPLE_QUERY));
		GJaxbSendCallbackError error = next(GJaxbSendCallbackError.class);
		assertEquals("topic-extract", error.getRequestTopicId());
		assertEquals("lot size cannot be null!!", error.getFault().getMessage());
		// The stack trace arrives as text and is searched for the class name that raised the
		// error.
		assertTrue(error.getFault().getStacktrace().contains("ASyncExtractDriverConnector"));

		// A query that is not Cypher also fails through the callback, and the query text appears
		// in the stack trace.
		MODELS_GOV.extractASyncModel(extractRequest(GJaxbExtractionASyncMode.COMPLETE_TRANSACTION, null, "not cypher"));
		assertTrue(next(GJaxbSendCallbackError.class).getFault().getStacktrace().contains("not cypher"));
	}

	@Test
	void freezeCallsBackWithTheCount() throws Exception {
		publish("async_freeze", sample());
		GJaxbFreezeASyncModel request = new GJaxbFreezeASyncModel();
		request.setCallbackAddress(callbackAddress);
		request.setRequestTopicId("topic-freeze");
		request.setFreezeSyncModel(new GJaxbFreezeSyncModel());
		request.getFreezeSyncModel().setSelectedKnowledgeSpace(space("async_freeze"));
		request.getFreezeSyncModel().setGenericModel(sample());
		MODELS_GOV.freezeASyncModel(request);
		GJaxbFreezeASyncModelCallBack callback = next(GJaxbFreezeASyncModelCallBack.class);
		assertEquals("topic-freeze", callback.getRequestTopicId());
		// All three sample nodes are frozen, so the count in the response matches the FREEZE label
		// count in the database.
		assertEquals(3, callback.getFreezeSyncModelResponse().getCount());
		assertEquals(3, count("match (n:async_freeze:FREEZE) return count(n)"));
	}

	@Test
	void cloneCallsBackWithTheCloningDate() throws Exception {
		publish("async_clone", sample());
		GJaxbCloneASyncModelFromStatus request = new GJaxbCloneASyncModelFromStatus();
		request.setCallbackAddress(callbackAddress);
		request.setRequestTopicId("topic-clone");
		request.setCloneSyncModelFromStatus(new GJaxbCloneSyncModelFromStatus());
		request.getCloneSyncModelFromStatus().setSelectedKnowledgeSpace(space("async_clone"));
		// ACTIVE nodes are copied with status FREEZE, so the 3 ACTIVE sample nodes yield 3 FREEZE
		// nodes.
		request.getCloneSyncModelFromStatus().setStatusIn(GJaxbStatusType.ACTIVE);
		request.getCloneSyncModelFromStatus().setStatusOut(GJaxbStatusType.FREEZE);
		MODELS_GOV.cloneASyncModelFromStatus(request);
		GJaxbCloneASyncModelFromStatusCallBack callback = next(GJaxbCloneASyncModelFromStatusCallBack.class);
		assertEquals("topic-clone", callback.getRequestTopicId());
		// Only the presence of a cloning date is checked, not its value.
		assertNotNull(callback.getCloneSyncModelFromStatusResponse().getClonedAt());
		assertEquals(3, count("match (n:async_clone:FREEZE) return count(n)"));
	}
}
