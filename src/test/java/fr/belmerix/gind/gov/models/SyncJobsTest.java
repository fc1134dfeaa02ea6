/*
 * Tests the synchronous operations of the service against the shared database. It covers
 * publication in each transaction mode, lots, excluded items and labels, pre- and post-treatment
 * interceptors, separate knowledge spaces, extraction by Cypher query, unpublish, freeze, clone,
 * and errors on missing nodes. Some tests build their own service object, either over a subclassed
 * core service or with an interceptor, to watch the calls made during a publication. Results are
 * checked both on the returned ids and with counts on the labels the service puts on nodes.
 */
package fr.belmerix.gind.gov.models;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.gov.core.service.CoreGovImpl;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.gov.models.service.ModelsGovImpl;
import fr.belmerix.gind.gov.models.util.ModelsPopulateModelInterceptor;
import fr.belmerix.gind.gov.models_gov.FaultMessage;
import fr.belmerix.gind.gov.models_gov.GJaxbCloneSyncModelFromStatus;
import fr.belmerix.gind.gov.models_gov.GJaxbFreezeSyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishMode;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishOptions;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishUnpublishResultType;
import fr.belmerix.gind.gov.models_gov.GJaxbUnpublishSyncModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.sharedOptions.GJaxbPreAndPostTreatment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;
import org.neo4j.driver.Session;

class SyncJobsTest extends ModelsGovTestSupport {

	@Test
	void publishesInEachModeAndListsEveryId() throws Exception {
		// One publication per mode; BASH_TRANSACTION uses lots of 2.
		for (GJaxbPublishOptions options : List.of(options(GJaxbPublishMode.COMPLETE_TRANSACTION, null), options(GJaxbPublishMode.BASH_TRANSACTION, 2), options(GJaxbPublishMode.UNITARY_TRANSACTION, null))) {
			// The mode's name becomes part of the space name, for example
			// publish_BASH_TRANSACTION, so each mode writes to a space of its own.
			String knowledge = "publish_" + options.getPublishMode();
			GJaxbPublishUnpublishResultType res = MODELS_GOV.publishSyncModel(publishRequest(knowledge, sample(), options));
			// Sorted so the check holds whatever order a mode returns the ids in.
			assertEquals(List.of("n1", "n2", "n3"), res.getNodesId().getId().stream().sorted().toList());
			assertEquals(List.of("e1", "e2"), res.getEdgesId().getId().stream().sorted().toList());
			assertEquals(3, count("match (n:c1:" + knowledge + ":ACTIVE) return count(n)"));
			// The relationship type is the edge's QName in {namespace}local form, backquoted
			// because it holds braces, colons and slashes.
			assertEquals(2, count("match (:" + knowledge + ")-[r:`{" + NS + "}Next`]->(:" + knowledge + ") return count(r)"));
		}
	}

	@Test
	void lotsReSendingNodesThatHaveAParentAreAwaited() throws Exception {
		GJaxbGenericModel model = sample();
		// e3 adds a COMPOSE edge from n3 to n1. With lots of 2, the test expects n3 to reach
		// updateNodeWithSession a second time. The override below turns that second call into an
		// exception, which must surface as a FaultMessage.
		model.getEdge().add(edge("e3", GenericModelHelper.COMPOSE, "n3", "n1"));
		Set<String> published = new HashSet<String>();
		ModelsGovImpl failingOnReSend = new ModelsGovImpl(new CoreGovImpl(DRIVER) {
			@Override
			public void updateNodeWithSession(GJaxbUpdateNode parameters, Session session) throws Exception {
				// Set.add returns false for an id already seen, which marks a re-send.
				if (!published.add(parameters.getNode().getId())) {
					throw new Exception("re-sent " + parameters.getNode().getId());
				}
				super.updateNodeWithSession(parameters, session);
			}
		});
		FaultMessage fault = assertThrows(FaultMessage.class, () -> failingOnReSend.publishSyncModel(publishRequest("resend", model, options(GJaxbPublishMode.BASH_TRANSACTION, 2))));
		assertTrue(fault.getMessage().contains("re-sent n3"), fault.getMessage());
	}

	@Test
	void lotPublicationLeavesNoThreadRunning() throws Exception {
		// Threads started by the caller join its group by default, so they can be enumerated
		// afterwards.
		ThreadGroup group = new ThreadGroup("publication");
		Thread caller = new Thread(group, () -> assertDoesNotThrow(() -> MODELS_GOV.publishSyncModel(publishRequest("threads", sample(), options(GJaxbPublishMode.BASH_TRANSACTION, 2)))));
		caller.start();
		caller.join();
		Thread[] threads = new Thread[10];
		// Waits up to 100 times 100 ms, 10 s in all, while any non-daemon thread of the group is
		// alive; enumerate copies at most 10 threads and returns how many it copied.
		for (int i = 0; i < 100 && Arrays.stream(threads, 0, group.enumerate(threads)).anyMatch(t -> !t.isDaemon()); i++) {
			Thread.sleep(100);
		}
		assertEquals(0, Arrays.stream(threads, 0, group.enumerate(threads)).filter(t -> !t.isDaemon()).count());
		assertEquals(3, count("match (n:threads) return count(n)"));
	}

	@Test
	void excludedItemsStayOutAndRequestLabelsLandOnTheNodes() throws Exception {
		// Excludes n3 and e2 by id and adds the label L1 to every published node.
		GJaxbPublishOptions options = options(null, null, "L1");
		options.getExcludeItems().addAll(List.of("n3", "e2"));
		GJaxbPublishUnpublishResultType res = MODELS_GOV.publishSyncModel(publishRequest("exclude", sample(), options));
		assertEquals(List.of("n1", "n2"), res.getNodesId().getId());
		assertEquals(List.of("e1"), res.getEdgesId().getId());
		assertEquals(2, count("match (n:exclude) return count(n)"));
		assertEquals(2, count("match (n:exclude:L1) return count(n)"));
		// Only e1 is left among the relationships.
		assertEquals(1, count("match (:exclude)-[r]->() return count(r)"));
	}

	@Test
	void preAndPostTreatmentRunTheInterceptorsAroundThePublication() throws Exception {
		List<String> calls = new ArrayList<String>();
		// Records the count of "treated" nodes at each hook, and whether the service handed the
		// interceptor a CoreGov before the first hook.
		ModelsPopulateModelInterceptor interceptor = new ModelsPopulateModelInterceptor() {
			private CoreGov coreGov = null;

			public boolean isConcernedBy(GJaxbGenericModel model) {
				return true;
			}

			public void actionBeforePushModel(GJaxbGenericModel model, String collaborationName, String knowledgeName, GJaxbPublishOptions options) {
				calls.add("before " + count("match (n:treated) return count(n)") + " " + (coreGov != null));
			}

			public void actionAfterPushModel(GJaxbGenericModel model, String collaborationName, String knowledgeName, GJaxbPublishOptions options) {
				calls.add("after " + count("match (n:treated) return count(n)"));
			}

			public void setCoreGov(CoreGov coreGov) {
				this.coreGov = coreGov;
			}

			public CoreGov getCoreGov() {
				return coreGov;
			}
		};
		GJaxbPublishOptions options = options(null, null);
		options.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
		options.getPreAndPostTreatment().setActivatePreAndPostTreatment(true);
		new ModelsGovImpl(new CoreGovImpl(DRIVER), interceptor).publishSyncModel(publishRequest("treated", sample(), options));
		// "before 0 true" means the before-hook ran after setCoreGov and before any node was
		// written; "after 3" means the after-hook saw all three nodes.
		assertEquals(List.of("before 0 true", "after 3"), calls);
	}

	@Test
	void theSameIdInAnotherKnowledgeSpaceIsASecondNode() throws Exception {
		publish("space_a", sample());
		publish("space_b", sample());
		// The same id n1 gives one node per knowledge space, so collaboration c1 holds two of
		// them.
		assertEquals(2, count("match (n:c1 {id: 'n1'}) where n:space_a or n:space_b return count(n)"));
	}

	@Test
	void extractsNodesRelationshipsAndPathsByQuery() throws Exception {
		publish("extract", sample());
		assertEquals(List.of("n1", "n2", "n3"), ids(extract("extract", "match (n:`c1`:`extract`) return n")));

		// Only n1 and n2 have an outgoing relation, so the edges are e1 and e2.
		GJaxbGenericModel withEdges = extract("extract", "match (a:`c1`:`extract`)-[r]->() return a, r");
		assertEquals(List.of("e1", "e2"), edgeIds(withEdges));
		assertEquals("n2", withEdges.getEdge().stream().filter(e -> e.getId().equals("e1")).findFirst().get().getTarget().getId());
		GJaxbNode n1 = GenericModelHelper.findNodeById("n1", withEdges.getNode());
		assertEquals(new QName(NS, "Task"), n1.getType());
		assertEquals("n1", GenericModelHelper.findProperty("name", n1.getProperty()).getValue());
		// Edge e1 also appears on its source n1 as a broken edge whose target id is n2.
		assertEquals("e1", n1.getBrokenEdges().getBrokenEdge().get(0).getEdge().getId());
		assertEquals("n2", n1.getBrokenEdges().getBrokenEdge().get(0).getTargetId());

		GJaxbGenericModel noSource = sample();
		noSource.getEdge().get(0).setSource(null);
		// With e1's source removed, validModel still attaches e2 to n2 as its first broken edge;
		// the other arguments are null.
		ModelsGovImpl.validModel(noSource, null, null, null);
		assertEquals("e2", GenericModelHelper.findNodeById("n2", noSource.getNode()).getBrokenEdges().getBrokenEdge().get(0).getEdge().getId());

		// Paths of exactly two hops exist only as n1 to n2 to n3, and every node and edge on such
		// a path is extracted.
		GJaxbGenericModel paths = extract("extract", "match p = (:`c1`:`extract`)-[*2]->() return p");
		assertEquals(List.of("n1", "n2", "n3"), ids(paths));
		assertEquals(List.of("e1", "e2"), edgeIds(paths));
	}

	@Test
	void unpublishRemovesNodesAndEdges() throws Exception {
		publish("unpublish", sample());
		GJaxbUnpublishSyncModel request = new GJaxbUnpublishSyncModel();
		request.setSelectedKnowledgeSpace(space("unpublish"));
		request.setGenericModel(sample());
		GJaxbPublishUnpublishResultType res = MODELS_GOV.unpublishSyncModel(request);
		assertEquals(List.of("e1", "e2"), res.getEdgesId().getId());
		assertEquals(List.of("n1", "n2", "n3"), res.getNodesId().getId());
		assertEquals(0, count("match (n:unpublish) return count(n)"));
	}

	@Test
	void freezeReplacesActiveByFreeze() throws Exception {
		publish("freeze", sample());
		GJaxbFreezeSyncModel request = new GJaxbFreezeSyncModel();
		request.setSelectedKnowledgeSpace(space("freeze"));
		request.setGenericModel(sample());
		// Removes n3, so only n1 and n2 are frozen.
		request.getGenericModel().getNode().remove(2);
		assertEquals(2, MODELS_GOV.freezeSyncModel(request).getCount());
		// Frozen nodes lose ACTIVE, while the untouched n3 stays ACTIVE.
		assertEquals(2, count("match (n:freeze:FREEZE) where not n:ACTIVE return count(n)"));
		assertEquals(1, count("match (n:freeze:ACTIVE) return count(n)"));
	}

	@Test
	void cloneCopiesActiveNodesAndTheirEdgesAsFrozen() throws Exception {
		publish("clone", sample(), "L1", "L2");
		GJaxbCloneSyncModelFromStatus request = new GJaxbCloneSyncModelFromStatus();
		request.setSelectedKnowledgeSpace(space("clone"));
		request.setStatusIn(GJaxbStatusType.ACTIVE);
		request.setStatusOut(GJaxbStatusType.FREEZE);
		request.getAdditionalInLabel().addAll(List.of("L1", "L2"));
		assertNotNull(MODELS_GOV.cloneSyncModelFromStatus(request).getClonedAt());
		// Copies carry ids prefixed freeze##, the FREEZE status and the Instance label, and are
		// not ACTIVE.
		assertEquals(3, count("match (n:c1:clone:FREEZE:Instance) where n.id starts with 'freeze##' and not n:ACTIVE return count(n)"));
		assertEquals(2, count("match (:clone:FREEZE)-[r]->(:clone:FREEZE) where r.id starts with 'freeze##' return count(r)"));
		// The original nodes stay ACTIVE next to their copies.
		assertEquals(3, count("match (n:clone:ACTIVE) return count(n)"));
	}

	@Test
	void updatesOfMissingNodesFail() throws Exception {
		GJaxbUpdateNode update = new GJaxbUpdateNode();
		update.setNode(sample().getNode().get(0));
		update.setSelectedKnowledgeSpace(space("missing"));
		// With createIfNotExist false, updating n1 in an empty space must throw and create
		// nothing.
		update.setCreateIfNotExist(false);
		try (Session session = DRIVER.session()) {
			Exception e = assertThrows(Exception.class, () -> new CoreGovImpl(DRIVER).updateNodeWithSession(update, session));
			assertEquals("Node not found: n1", e.getMessage());
		}
		assertEquals(0, count("match (n:missing) return count(n)"));

		GJaxbGenericModel model = sample();
		// e3 points at n9, which is not in the model.
		model.getEdge().add(edge("e3", new QName(NS, "Next"), "n3", "n9"));
		FaultMessage fault = assertThrows(FaultMessage.class, () -> publish("missing", model));
		assertTrue(fault.getMessage().contains("Target node not found: n9"), fault.getMessage());

		GJaxbGenericModel noSource = sample();
		noSource.getEdge().get(1).setSource(null);
		fault = assertThrows(FaultMessage.class, () -> publish("missing", noSource));
		// A null source is written as null in the message.
		assertTrue(fault.getMessage().contains("Source node not found: null for edge: e2"), fault.getMessage());
	}
}
