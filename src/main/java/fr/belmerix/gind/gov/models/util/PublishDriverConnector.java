/*
 * Pushes a generic model's nodes and edges into a Neo4j-backed store through CoreGovImpl, either
 * writing them (PUBLISH) or removing them (UNPUBLISH), according to the mode fixed at
 * construction. publishCompleteTransaction does the work for one model in a single driver session,
 * walking nodes and edges in an order that depends on the mode. publishBashTransaction cuts a
 * model into batches of a given lot size and submits each batch as a publishCompleteTransaction
 * call to a single-thread executor. It collects the returned ids through two completion services.
 * publishUnitaryTransaction is the same batch path with a lot size of one.
 */
package fr.belmerix.gind.gov.models.util;

import fr.belmerix.gind.gov.core.service.CoreGovImpl;
import fr.belmerix.gind.gov.core.util.CoreGovDriverConnectorUtil;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNode;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishOptions;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishUnpublishResultType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.neo4j.driver.Driver;
import org.neo4j.driver.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is handling all stuff concerning the Neo4J driver when pushing data during model
 * publication.
 * 
 */
public class PublishDriverConnector extends CoreGovDriverConnectorUtil {
	private static Logger LOG = LoggerFactory.getLogger(PublishDriverConnector.class.getName());

	/**
	 * This kind of enumeration will allow to know if the current mode is about update or remove
	 * process (unpublish).
	 * 
	 */
	public enum ModeType {
		PUBLISH, UNPUBLISH;
	}

	/**
	 * Each call to publishCompleteTransaction opens its own session from this driver and closes it
	 * when done.
	 */
	private Driver driver = null;
	/**
	 * Must be a CoreGovImpl: every write and removal casts it to that class, so another
	 * implementation fails with a ClassCastException at the first item sent.
	 */
	private CoreGov coreGov = null;
	/**
	 * Only PUBLISH is ever tested, so UNPUBLISH and a null mode both take the removal path.
	 */
	private ModeType mode = null;
	private ExecutorService exec = null;

	/**
	 * Batches containing nodes and batches containing only edges are tracked in separate completion
	 * services sharing the same executor.
	 */
	private CompletionService<GJaxbPublishUnpublishResultType> completionServiceWithNodes = null;

	/**
	 * Receives batches with zero nodes, which hold only edges or nothing at all;
	 * publishBashTransaction merges only their edge ids.
	 */
	private CompletionService<GJaxbPublishUnpublishResultType> completionServiceWithOnlyEdgesAndParentRelation = null;

	/**
	 * Every future submitted through the matching completion service is appended here; the list
	 * size is how many results publishBashTransaction takes from that service.
	 */
	private List<Future<GJaxbPublishUnpublishResultType>> runningFuturesWithNodes = new ArrayList<Future<GJaxbPublishUnpublishResultType>>();

	private List<Future<GJaxbPublishUnpublishResultType>> runningFuturesWithOnlyEdgesAndParentRelation = new ArrayList<Future<GJaxbPublishUnpublishResultType>>();

	/**
	 * Constructor
	 * 
	 * @param driver
	 * @param coreGov
	 * @param mode
	 */
	public PublishDriverConnector(Driver driver, CoreGov coreGov, ModeType mode) {
		this.driver = driver;
		this.coreGov = coreGov;
		this.mode = mode;

		// One worker thread means batches run one at a time, in submission order, whichever
		// completion service they went through. publishBashTransaction shuts it down at its end,
		// so a connector serves at most one batch transaction and later submits are rejected.
		this.exec = Executors.newSingleThreadExecutor();
		this.completionServiceWithNodes = new ExecutorCompletionService<GJaxbPublishUnpublishResultType>(exec);
		this.completionServiceWithOnlyEdgesAndParentRelation = new ExecutorCompletionService<GJaxbPublishUnpublishResultType>(exec);

	}

	/**
	 * This method is able to handle the whole data push with the coregov
	 * 
	 * @param model
	 * @param collaborationName
	 * @param knowledgeSpaceName
	 * @param publishOptions
	 * @throws Exception
	 */
	public GJaxbPublishUnpublishResultType publishCompleteTransaction(GJaxbGenericModel model, String collaborationName, String knowledgeSpaceName,
			GJaxbPublishOptions publishOptions) throws Exception {
		GJaxbPublishUnpublishResultType res = new GJaxbPublishUnpublishResultType();
		res.setNodesId(new GJaxbPublishUnpublishResultType.NodesId());
		res.setEdgesId(new GJaxbPublishUnpublishResultType.EdgesId());

		// The session closes when both passes finish or when either throws; on a failure the ids
		// gathered so far are not returned.
		try (Session session = driver.session()) {

			// Nodes are written before the edges that link them, and on removal edges go before
			// the nodes they join.
			if (ModeType.PUBLISH.equals(mode)) {
				// Save Nodes

				updateOrRemoveNodes(model, collaborationName, knowledgeSpaceName, publishOptions, res, session);

				// save Edges
				updateOrRemoveEdges(model, collaborationName, knowledgeSpaceName, publishOptions, res, session);
			} else {
				// delete edges first
				updateOrRemoveEdges(model, collaborationName, knowledgeSpaceName, publishOptions, res, session);

				// then delete nodes
				updateOrRemoveNodes(model, collaborationName, knowledgeSpaceName, publishOptions, res, session);
			}

		}
		return res;
	}

	/**
	 * Handle the update or deletion of the set of edges.
	 * 
	 * @param model
	 * @param collaborationName
	 * @param knowledgeSpaceName
	 * @param publishOptions
	 * @param res
	 * @param session
	 * @throws Exception
	 */
	private void updateOrRemoveEdges(GJaxbGenericModel model, String collaborationName, String knowledgeSpaceName, GJaxbPublishOptions publishOptions,
			GJaxbPublishUnpublishResultType res, Session session) throws Exception {
		// Both requests are built once and reused for every edge, only the edge fields changing
		// per item; each call is sent before the next iteration overwrites them.
		GJaxbUpdateEdge updateEdge = createUpdateEdgeRequest(publishOptions, collaborationName, knowledgeSpaceName);
		GJaxbRemoveEdge removeEdge = createRemoveEdgeRequest(publishOptions, collaborationName, knowledgeSpaceName);

		for (GJaxbEdge edge : model.getEdge()) {
			// Excluded ids are skipped entirely and not reported in res.
			if (!publishOptions.getExcludeItems().contains(edge.getId())) {
				try {
					if (ModeType.PUBLISH.equals(mode)) {
						updateEdge.setEdge(edge);
						// Edges missing a source or target are sent with a null endpoint id rather
						// than skipped.
						updateEdge.setSourceNodeId(edge.getSource() != null ? edge.getSource().getId() : null);
						updateEdge.setTargetNodeId(edge.getTarget() != null ? edge.getTarget().getId() : null);
						((CoreGovImpl) coreGov).updateEdgeWithSession(updateEdge, session);
					} else {
						removeEdge.setId(edge.getId());
						((CoreGovImpl) coreGov).removeEdgeWithSession(removeEdge, session);
					}

					// An id is recorded only after its write or removal returned without error.
					res.getEdgesId().getId().add(edge.getId());
				} catch (Exception e) {
					LOG.error("Impossible to update edge: " + edge.getId() + " => " + e.getMessage(), e);
					// The first failure stops the loop; edges already handled are not undone here.
					throw new Exception(e);
				}
			}
		}

	}

	/**
	 * Handle the update or deletion of the set of nodes.
	 * 
	 * @param model
	 * @param collaborationName
	 * @param knowledgeSpaceName
	 * @param publishOptions
	 * @param res
	 * @param session
	 * @throws Exception
	 */
	private void updateOrRemoveNodes(GJaxbGenericModel model, String collaborationName, String knowledgeSpaceName, GJaxbPublishOptions publishOptions,
			GJaxbPublishUnpublishResultType res, Session session) throws Exception {

		// true makes the update create nodes that do not exist yet.
		GJaxbUpdateNode updateNode = createUpdateNodeRequest(publishOptions, collaborationName, knowledgeSpaceName, model, true);
		GJaxbRemoveNode removeNode = createRemoveNodeRequest(publishOptions, collaborationName, knowledgeSpaceName);

		for (GJaxbNode node : model.getNode()) {
			try {
				// Here the exclusion check sits inside the try, so a null node fails on getId and
				// is logged with the id "null" below.
				if (!publishOptions.getExcludeItems().contains(node.getId())) {
					if (ModeType.PUBLISH.equals(mode)) {
						updateNode.setNode(node);
						((CoreGovImpl) coreGov).updateNodeWithSession(updateNode, session);
					} else {
						removeNode.setId(node.getId());
						((CoreGovImpl) coreGov).removeNodeWithSession(removeNode, session);
					}
					res.getNodesId().getId().add(node.getId());
				}

			} catch (Exception e) {
				LOG.error("Impossible to update node: " + (node != null ? node.getId() : "null") + " => " + e.getMessage(), e);

				throw new Exception(e);
			}
		}
	}

	/**
	 * This method is able to handle the transaction according to the bash options
	 * 
	 * @param model
	 * @param bashOptions
	 * @param collaborationName
	 * @param knowledgeName
	 * @param parameters
	 * @throws Exception
	 */
	public GJaxbPublishUnpublishResultType publishBashTransaction(GJaxbGenericModel model, GJaxbPublishOptions.BashOptions bashOptions, String collaborationName,
			String knowledgeName, GJaxbPublishOptions parameters) throws Exception {
		try {
			GJaxbPublishUnpublishResultType res = new GJaxbPublishUnpublishResultType();
			res.setNodesId(new GJaxbPublishUnpublishResultType.NodesId());
			res.setEdgesId(new GJaxbPublishUnpublishResultType.EdgesId());

			// This check and the lot size check throw before any batch is submitted; the finally
			// block still shuts the executor down.
			if (bashOptions == null) {
				throw new Exception("Bash options cannot be null!!");
			}

			if (!bashOptions.isSetLotSize()) {
				throw new Exception("lot size cannot be null!!");
			}

			// Example: lot size 2 with nodes n1, n2, n3 and edges e1, e2 sends {n1,n2} then
			// {n3,e1}, both to the node service; e2 waits for the forced send below, which routes
			// {e2} to the edges-only service. A lot size of zero or less never matches the size
			// check, so only forced sends happen.
			int lotSize = bashOptions.getLotSize();
			GJaxbGenericModel batchModel = new GJaxbGenericModel();

			// RUN ALL NODES AND EDGES
			for (GJaxbNode node : model.getNode()) {
				batchModel.getNode().add(node);
				// The returned model replaces the local one: a fresh empty model after a send, the
				// same one otherwise.
				batchModel = verifAndRunBatchIfComplete(batchModel, lotSize, false, collaborationName, knowledgeName, parameters);

			}
			for (GJaxbEdge edge : model.getEdge()) {
				batchModel.getEdge().add(edge);
				batchModel = verifAndRunBatchIfComplete(batchModel, lotSize, false, collaborationName, knowledgeName, parameters);
			}

			// The remainder is always sent, even when empty. In the example of verifAndRunBatchIfComplete
			// the batch is empty here, so it goes to the edges-only service because it has zero nodes.
			batchModel = verifAndRunBatchIfComplete(batchModel, lotSize, true, collaborationName, knowledgeName, parameters);

			// take blocks until any node batch finishes; looping once per submitted future drains
			// them all, and get rethrows a batch failure as an ExecutionException, ending the
			// call.
			for (int i = 0; i < runningFuturesWithNodes.size(); i++) {

				Future<GJaxbPublishUnpublishResultType> futureTask = completionServiceWithNodes.take();
				GJaxbPublishUnpublishResultType result = futureTask.get();
				res.getNodesId().getId().addAll(result.getNodesId().getId());
				res.getEdgesId().getId().addAll(result.getEdgesId().getId());
			}

			// RUN NODES HAVING A PARENT
			int firstPassNodeBatches = runningFuturesWithNodes.size();
			// Second pass: nodes for which findFirstParent finds a parent in the model are sent
			// again, in new batches submitted only after every first-pass node batch has
			// completed.
			for (GJaxbNode node : model.getNode()) {
				GJaxbNode parent = GenericModelHelper.findFirstParent(node, model);
				if (parent != null) {
					batchModel.getNode().add(node);
					batchModel = verifAndRunBatchIfComplete(batchModel, lotSize, false, collaborationName, knowledgeName, parameters);

				}
			}

			// Unlike the first pass, an empty remainder is not sent here.
			if (batchModel.getNode().size() > 0 || batchModel.getEdge().size() > 0) {
				batchModel = verifAndRunBatchIfComplete(batchModel, lotSize, true, collaborationName, knowledgeName, parameters);
			}

			// The nodes having a parent are re-sent in batches of the node service: wait for them too.
			for (int i = firstPassNodeBatches; i < runningFuturesWithNodes.size(); i++) {
				// Results of these second-pass batches are waited for but not merged into res.
				completionServiceWithNodes.take().get();
			}

			// Only edge ids are taken from these results, as these batches carry no nodes.
			for (int i = 0; i < runningFuturesWithOnlyEdgesAndParentRelation.size(); i++) {
				Future<GJaxbPublishUnpublishResultType> futureTask = completionServiceWithOnlyEdgesAndParentRelation.take();
				GJaxbPublishUnpublishResultType result = futureTask.get();
				res.getEdgesId().getId().addAll(result.getEdgesId().getId());
			}

			return res;
		} finally {
			// The executor serves this one transaction: its thread ends once the submitted batches are done.
			exec.shutdown();
		}
	}

	/**
	 * This method is able to handle the transaction one by one
	 * 
	 * @param model
	 * @param collaborationName
	 * @param knowledgeName
	 * @param parameters
	 * @throws Exception
	 */
	public GJaxbPublishUnpublishResultType publishUnitaryTransaction(GJaxbGenericModel model, String collaborationName, String knowledgeName,
			GJaxbPublishOptions parameters) throws Exception {
		// The caller's options object is changed in place: bash options are created if absent and
		// the lot size is forced to 1.
		if (parameters.getBashOptions() == null) {
			parameters.setBashOptions(new GJaxbPublishOptions.BashOptions());
		}
		parameters.getBashOptions().setLotSize(1);
		// With lot size 1 every node is its own batch in the node service and every edge its own
		// batch in the edges-only service, plus one empty forced batch after the first pass.
		return publishBashTransaction(model, parameters.getBashOptions(), collaborationName, knowledgeName, parameters);
	}

	private GJaxbGenericModel verifAndRunBatchIfComplete(GJaxbGenericModel batchModel, int lotSize, boolean forceToSend, String collaborationName,
			String knowledgeSpaceName, GJaxbPublishOptions publishOptions) throws Exception {
		// Sends when the batch holds exactly lotSize items or when forced; callers add one item
		// per call, so the count reaches lotSize before it could pass it.
		if (batchModel.getNode().size() + batchModel.getEdge().size() == lotSize || forceToSend) {
			// The full batch is kept in a final variable for the task, while the caller gets the
			// fresh empty model.
			final GJaxbGenericModel batchModelToSend = batchModel;
			// renew batch
			batchModel = new GJaxbGenericModel();

			CompletionService<GJaxbPublishUnpublishResultType> validCompletionService = null;
			List<Future<GJaxbPublishUnpublishResultType>> validRunningFutures = null;
			// A batch is routed by whether it holds any node: zero nodes goes to the edges-only
			// service, otherwise to the node service, even if edges make up most of it.
			if (batchModelToSend.getNode().size() == 0) {
				validCompletionService = this.completionServiceWithOnlyEdgesAndParentRelation;
				validRunningFutures = this.runningFuturesWithOnlyEdgesAndParentRelation;
			} else {
				validCompletionService = this.completionServiceWithNodes;
				validRunningFutures = this.runningFuturesWithNodes;
			}
			Future<GJaxbPublishUnpublishResultType> dataFuture = validCompletionService.submit(new Callable<GJaxbPublishUnpublishResultType>() {
				@Override
				public GJaxbPublishUnpublishResultType call() throws Exception {
					// Runs on the executor thread, using this connector's mode and driver and the
					// publish options shared by all batches.
					return publishCompleteTransaction(batchModelToSend, collaborationName, knowledgeSpaceName, publishOptions);
				}
			});

			validRunningFutures.add(dataFuture);
		}
		return batchModel;
	}

	private static GJaxbUpdateEdge createUpdateEdgeRequest(GJaxbPublishOptions parameters, String collaborationName, String knowledgeSpaceName) {
		GJaxbUpdateEdge updateEdge = new GJaxbUpdateEdge();

		if (parameters.isSetNotification())
			updateEdge.setNotification(parameters.getNotification());
		if (parameters.isSetPreAndPostTreatment())
			updateEdge.setPreAndPostTreatment(parameters.getPreAndPostTreatment());

		// The knowledge space is set only when both names are given; otherwise the request carries
		// none.
		if (collaborationName != null && knowledgeSpaceName != null) {
			updateEdge.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			updateEdge.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
			updateEdge.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
		}

		// Edge updates always create missing edges.
		updateEdge.setCreateIfNotExist(true);
		return updateEdge;
	}

	private GJaxbRemoveEdge createRemoveEdgeRequest(GJaxbPublishOptions publishOptions, String collaborationName, String knowledgeSpaceName) {
		GJaxbRemoveEdge removeEdge = new GJaxbRemoveEdge();
		if (publishOptions.isSetNotification())
			removeEdge.setNotification(publishOptions.getNotification());
		if (publishOptions.isSetPreAndPostTreatment())
			removeEdge.setPreAndPostTreatment(publishOptions.getPreAndPostTreatment());

		// Unlike the other builders, the removal request always gets a knowledge space, holding
		// null names if they were not given.
		removeEdge.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		removeEdge.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		removeEdge.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
		return removeEdge;
	}

	private static GJaxbUpdateNode createUpdateNodeRequest(GJaxbPublishOptions parameters, String collaborationName, String knowledgeSpaceName,
			GJaxbGenericModel model, boolean createNodesIfNotExist) {
		GJaxbUpdateNode updateNode = new GJaxbUpdateNode();

		if (parameters.isSetNotification())
			updateNode.setNotification(parameters.getNotification());
		if (parameters.isSetPreAndPostTreatment())
			updateNode.setPreAndPostTreatment(parameters.getPreAndPostTreatment());
		// Labels from the options are appended to the request's own list.
		if (parameters.isSetLabel())
			updateNode.getLabel().addAll(parameters.getLabel());

		if (collaborationName != null && knowledgeSpaceName != null) {
			updateNode.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			updateNode.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
			updateNode.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
		}

		// The flag comes from the caller; updateOrRemoveNodes passes true.
		updateNode.setCreateIfNotExist(createNodesIfNotExist);
		return updateNode;
	}

	private GJaxbRemoveNode createRemoveNodeRequest(GJaxbPublishOptions publishOptions, String collaborationName, String knowledgeSpaceName) {
		GJaxbRemoveNode removeNode = new GJaxbRemoveNode();
		if (publishOptions.isSetNotification())
			removeNode.setNotification(publishOptions.getNotification());
		if (publishOptions.isSetPreAndPostTreatment())
			removeNode.setPreAndPostTreatment(publishOptions.getPreAndPostTreatment());
		if (publishOptions.isSetLabel())
			removeNode.getLabel().addAll(publishOptions.getLabel());

		if (collaborationName != null && knowledgeSpaceName != null) {
			removeNode.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			removeNode.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
			removeNode.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
		}

		return removeNode;
	}
}
