/*
 * Runs a synchronous extraction through ModelsGov for one knowledge space, then streams the
 * resulting model back through the callback in lots of a fixed size. Nodes are sent before edges,
 * so one lot can hold the last nodes together with the first edges. Every callback carries the
 * whole model's node and edge counts so the receiver can tell when everything has arrived. The
 * last callback is marked ENDED and all earlier ones IN_PROGRESS.
 */
package fr.belmerix.gind.gov.models.util;

import fr.belmerix.gind.gov.core.util.CoreGovDriverConnectorUtil;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractASyncModelCallBack;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractSyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractSyncModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractionASyncOptions;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractionASyncStatus;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractionQuery;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.gov.models_gov.ModelsGovCallback;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.util.List;

import org.neo4j.driver.Driver;

/**
 * Sends an extracted model to the caller in lots, one callback per lot.
 */
public class ASyncExtractDriverConnector extends CoreGovDriverConnectorUtil {

	private static ASyncExtractDriverConnector INSTANCE = null;

	private ASyncExtractDriverConnector() {
		super();
	}

	public static synchronized ASyncExtractDriverConnector getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ASyncExtractDriverConnector();
		}
		return INSTANCE;
	}

	/**
	 * Throws before any extraction when the bash options or the lot size are missing. Example with
	 * 3 nodes, 2 edges and lot size 2: the callbacks send {n1, n2} IN_PROGRESS, then {n3, e1}
	 * IN_PROGRESS, then {e2} ENDED.
	 */
	public void extractBashTransaction(Driver driver, CoreGov coreGov, ModelsGov modelsGov, ModelsGovCallback callback, String requestTopicId, String collaborationName, String knowledgeName,
			GJaxbExtractionQuery extractionQuery, List<GJaxbStatusType> status, List<GJaxbStatusType> exclusionStatus, List<String> labels, GJaxbExtractionASyncOptions options) throws Exception {
		if (options.getBashOptions() == null) {
			throw new Exception("Bash options cannot be null!!");
		}
		if (!options.getBashOptions().isSetLotSize()) {
			throw new Exception("lot size cannot be null!!");
		}
		// A lot's size is at least 1 when it is checked, so a lot size of 0 or less never matches;
		// everything then goes into one lot, which is sent as the last one.
		int lotSize = options.getBashOptions().getLotSize();

		GJaxbExtractSyncModel request = new GJaxbExtractSyncModel();
		request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		request.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		request.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeName);
		request.setExtractionQuery(extractionQuery);
		request.getStatus().addAll(status);
		request.getExclusionStatus().addAll(exclusionStatus);
		request.getLabel().addAll(labels);
		// The whole model is extracted into memory before the first lot is sent.
		GJaxbGenericModel model = modelsGov.extractSyncModel(request).getGenericModel();

		// nodes first, then edges; a lot is sent when it is full, and the last one when the model ends
		int total = model.getNode().size() + model.getEdge().size();
		int added = 0;
		GJaxbGenericModel lot = new GJaxbGenericModel();
		for (GJaxbNode node : model.getNode()) {
			lot.getNode().add(node);
			// ++added == total is true only for the final element, and that forces the last,
			// possibly partial, lot out; after each send, the returned lot is a new empty model.
			lot = sendIfComplete(callback, requestTopicId, model, lot, lotSize, ++added == total);
		}
		for (GJaxbEdge edge : model.getEdge()) {
			lot.getEdge().add(edge);
			lot = sendIfComplete(callback, requestTopicId, model, lot, lotSize, ++added == total);
		}
		// An empty model still produces one ENDED callback with an empty lot, so the receiver
		// always gets an end signal.
		if (total == 0) {
			sendIfComplete(callback, requestTopicId, model, lot, lotSize, true);
		}
	}

	/**
	 * Sends the lot when it holds exactly lotSize elements or when it is the last one, and then
	 * returns a new empty lot; otherwise it returns the same lot so more elements can be added.
	 */
	private GJaxbGenericModel sendIfComplete(ModelsGovCallback callback, String requestTopicId, GJaxbGenericModel model, GJaxbGenericModel lot, int lotSize, boolean last) {
		if (lot.getNode().size() + lot.getEdge().size() != lotSize && !last) {
			return lot;
		}
		GJaxbExtractASyncModelCallBack asyncReq = new GJaxbExtractASyncModelCallBack();
		asyncReq.setRequestTopicId(requestTopicId);
		// The totals count the whole model, not the current lot.
		asyncReq.setTotalExpectedNodes(model.getNode().size());
		asyncReq.setTotalExpectedEdges(model.getEdge().size());
		asyncReq.setExtractSyncModelResponse(new GJaxbExtractSyncModelResponse());
		asyncReq.getExtractSyncModelResponse().setGenericModel(lot);
		asyncReq.setStatus(last ? GJaxbExtractionASyncStatus.ENDED : GJaxbExtractionASyncStatus.IN_PROGRESS);
		callback.extractASyncModelCallBack(asyncReq);
		return new GJaxbGenericModel();
	}
}
