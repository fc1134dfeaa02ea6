/*
 * Serves the models web service on top of a graph store reached through CoreGov queries and a
 * Neo4j driver: synchronous operations publish or unpublish, extract, freeze and clone generic
 * models. The asynchronous operations return an empty response at once. Each one runs its
 * synchronous twin, or for batch extraction a batch extractor, on a new single-thread executor. It
 * then reports the result or a fault to a callback client built from the request's callback
 * address. Collaboration and knowledge names pass through RegExpHelper.toRegexFriendlyName before
 * use, except in extractASyncModel, which hands the raw names to the batch extractor. Publishing
 * may wrap the store write with interceptor hooks, extraction merges and trims returned graphs,
 * and cloning re-prefixes ids and publishes the copy through publishSyncModel.
 */
package fr.belmerix.gind.gov.models.service;

import fr.belmerix.gind.commons.utils.list.ListUtil;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.xml.XMLGregorianCalendarHelper;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.service.CoreGovImpl;
import fr.belmerix.gind.gov.core.util.query.QueryStructure;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.ObjectFactory;
import fr.belmerix.gind.gov.models.client.ModelsGovCallbackClient;
import fr.belmerix.gind.gov.models.util.ASyncExtractDriverConnector;
import fr.belmerix.gind.gov.models.util.ExtractHelper;
import fr.belmerix.gind.gov.models.util.ModelsPopulateModelInterceptor;
import fr.belmerix.gind.gov.models.util.PublishDriverConnector;
import fr.belmerix.gind.gov.models_gov.FaultMessage;
import fr.belmerix.gind.gov.models_gov.GJaxbCloneASyncModelFromStatus;
import fr.belmerix.gind.gov.models_gov.GJaxbCloneASyncModelFromStatusCallBack;
import fr.belmerix.gind.gov.models_gov.GJaxbCloneASyncModelFromStatusResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbCloneSyncModelFromStatus;
import fr.belmerix.gind.gov.models_gov.GJaxbCloneSyncModelFromStatusResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractASyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractASyncModelCallBack;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractASyncModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractSyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractSyncModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractionASyncMode;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractionASyncOptions;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractionASyncStatus;
import fr.belmerix.gind.gov.models_gov.GJaxbFault;
import fr.belmerix.gind.gov.models_gov.GJaxbFreezeASyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbFreezeASyncModelCallBack;
import fr.belmerix.gind.gov.models_gov.GJaxbFreezeASyncModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbFreezeSyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbFreezeSyncModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishASyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishASyncModelCallBack;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishASyncModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishMode;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishOptions;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishSyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishUnpublishResultType;
import fr.belmerix.gind.gov.models_gov.GJaxbSendCallbackError;
import fr.belmerix.gind.gov.models_gov.GJaxbUnpublishASyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbUnpublishASyncModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbUnpublishSyncModel;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.gov.models_gov.ModelsGovCallback;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveDomain;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectivePackage;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.models.generic.modeler.utils.M2MMConverter;
import fr.belmerix.gind.sharedOptions.GJaxbNotification;
import fr.belmerix.gind.sharedOptions.GJaxbPreAndPostTreatment;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import jakarta.jws.WebService;
import jakarta.xml.ws.BindingType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONObject;
import org.neo4j.driver.Driver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService(portName = "models_govSOAP", serviceName = "models_gov", targetNamespace = "http://www.gind.belmerix.fr/gov/models_gov/", wsdlLocation = "wsdl/models-gov.wsdl", endpointInterface = "fr.belmerix.gind.gov.models_gov.ModelsGov")
@BindingType(value = "http://schemas.xmlsoap.org/wsdl/soap/http")
public class ModelsGovImpl implements ModelsGov, Serializable {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LoggerFactory.getLogger(ModelsGovImpl.class.getName());

	private ObjectFactory factory = new ObjectFactory();

	private CoreGov coreGov = null;
	/**
	 * Driver read from the CoreGov in the constructor and handed to the publish and batch
	 * extraction connectors.
	 */
	private Driver driver = null;
	/**
	 * Interceptors run in constructor order around a publish when pre and post treatment is
	 * activated; Arrays.asList makes this a fixed-size list.
	 */
	private List<ModelsPopulateModelInterceptor> interceptors = null;

	/**
	 * The CoreGov must be a CoreGovImpl, because its driver is read through a cast; any other
	 * implementation throws ClassCastException here. With no interceptors passed, the array is
	 * empty and the treatment steps do nothing.
	 */
	public ModelsGovImpl(CoreGov coreGov, ModelsPopulateModelInterceptor... interceptors) {
		this.coreGov = coreGov;
		this.driver = ((CoreGovImpl) this.coreGov).getDriver();
		this.interceptors = Arrays.asList(interceptors);
	}

	/**
	 * When a knowledge space is given, both names are normalized; without one, both stay null. The
	 * work is then delegated in PUBLISH mode.
	 */
	@Override
	public GJaxbPublishUnpublishResultType publishSyncModel(GJaxbPublishSyncModel parameters) throws FaultMessage {
		String collaborationName = (parameters.getSelectedKnowledgeSpace() != null ? RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getCollaborationName()) : null);
		String knowledgeName = (parameters.getSelectedKnowledgeSpace() != null ? RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getKnowledgeName()) : null);

		return publishUnpublishSync(PublishDriverConnector.ModeType.PUBLISH, parameters.getGenericModel(), collaborationName, knowledgeName, parameters.getPublishOptions());
	}

	/**
	 * Same preparation as publishSyncModel, delegating in UNPUBLISH mode with the request's
	 * publish options.
	 */
	@Override
	public GJaxbPublishUnpublishResultType unpublishSyncModel(GJaxbUnpublishSyncModel parameters) throws FaultMessage {
		String collaborationName = (parameters.getSelectedKnowledgeSpace() != null ? RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getCollaborationName()) : null);
		String knowledgeName = (parameters.getSelectedKnowledgeSpace() != null ? RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getKnowledgeName()) : null);

		return publishUnpublishSync(PublishDriverConnector.ModeType.UNPUBLISH, parameters.getGenericModel(), collaborationName, knowledgeName, parameters.getPublishOptions());
	}

	/**
	 * Shared by publish and unpublish; mode tells the PublishDriverConnector which to do. Any
	 * Throwable, including one from an interceptor hook, is logged and rethrown as FaultMessage.
	 */
	private GJaxbPublishUnpublishResultType publishUnpublishSync(PublishDriverConnector.ModeType mode, GJaxbGenericModel model, String collaborationName, String knowledgeName, GJaxbPublishOptions options) throws FaultMessage {

		// If the publish mode is none of the three known values, this empty result is what gets
		// returned.
		GJaxbPublishUnpublishResultType res = new GJaxbPublishUnpublishResultType();

		try {
			// Missing options are defaulted in place, so a caller's options object gains
			// COMPLETE_TRANSACTION as a side effect.
			if (options == null) {
				options = new GJaxbPublishOptions();
			}
			if (options.getPublishMode() == null) {
				options.setPublishMode(GJaxbPublishMode.COMPLETE_TRANSACTION);
			}

			// Pre treatment
			if (options.isSetPreAndPostTreatment() && options.getPreAndPostTreatment().isSetActivatePreAndPostTreatment() && options.getPreAndPostTreatment().isActivatePreAndPostTreatment()) {
				// Treatment needs the flag both set and true; an unset flag counts as off. The
				// before hooks run ahead of the write on the same model object that is then
				// pushed.
				postTreatmentBeforePushModel(model, collaborationName, knowledgeName, options);
			}

			if (GJaxbPublishMode.COMPLETE_TRANSACTION.equals(options.getPublishMode())) {
				res = new PublishDriverConnector(this.driver, this.coreGov, mode).publishCompleteTransaction(model, collaborationName, knowledgeName, options);

			} else if (GJaxbPublishMode.BASH_TRANSACTION.equals(options.getPublishMode())) {
				// Batch mode is the only mode that also receives the batch options from the
				// publish options.
				res = new PublishDriverConnector(this.driver, this.coreGov, mode).publishBashTransaction(model, options.getBashOptions(), collaborationName, knowledgeName, options);

			} else if (GJaxbPublishMode.UNITARY_TRANSACTION.equals(options.getPublishMode())) {
				res = new PublishDriverConnector(this.driver, this.coreGov, mode).publishUnitaryTransaction(model, collaborationName, knowledgeName, options);
			}

			// Post treatment
			if (options.isSetPreAndPostTreatment() && options.getPreAndPostTreatment().isSetActivatePreAndPostTreatment() && options.getPreAndPostTreatment().isActivatePreAndPostTreatment()) {
				// After hooks run only when the write returned without throwing; a failed write
				// skips them and surfaces as a FaultMessage.
				postTreatmentAfterPushModel(model, collaborationName, knowledgeName, options);
			}

			return res;
		} catch (Throwable e) {
			e.printStackTrace();
			LOG.error(e.getMessage(), e);
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	/**
	 * Each interceptor that says isConcernedBy the model gets the CoreGov set just before its hook
	 * runs. The first exception stops the loop, so later interceptors are skipped.
	 */
	private void postTreatmentBeforePushModel(GJaxbGenericModel model, String collaborationName, String knowledgeName, GJaxbPublishOptions options) throws Exception {
		for (final ModelsPopulateModelInterceptor interceptor : this.interceptors) {
			if (interceptor.isConcernedBy(model)) {
				interceptor.setCoreGov(this.coreGov);
				interceptor.actionBeforePushModel(model, collaborationName, knowledgeName, options);
			}
		}
	}

	/**
	 * Mirror of the before pass, calling actionAfterPushModel; the same concern check and CoreGov
	 * injection apply.
	 */
	private void postTreatmentAfterPushModel(GJaxbGenericModel model, String collaborationName, String knowledgeName, GJaxbPublishOptions options) throws Exception {
		for (final ModelsPopulateModelInterceptor interceptor : this.interceptors) {
			if (interceptor.isConcernedBy(model)) {
				interceptor.setCoreGov(this.coreGov);
				interceptor.actionAfterPushModel(model, collaborationName, knowledgeName, options);
			}
		}
	}

	/**
	 * Builds the extraction query from one of three inputs, checked in order: a raw query string
	 * wins over a package, which wins over a domain. The answer is then merged into one model and
	 * trimmed by validModel.
	 */
	@Override
	public GJaxbExtractSyncModelResponse extractSyncModel(GJaxbExtractSyncModel parameters) throws FaultMessage {
		String collaborationName = (parameters.getSelectedKnowledgeSpace() != null ? RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getCollaborationName()) : null);
		String knowledgeSpaceName = (parameters.getSelectedKnowledgeSpace() != null ? RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getKnowledgeName()) : null);

		GJaxbExtractSyncModelResponse res = new GJaxbExtractSyncModelResponse();
		String extractionQuery = null;
		try {
			GJaxbEffectiveDomain effDomain = null;
			// With a raw query no effective domain is resolved, so effDomain stays null.
			if (parameters.getExtractionQuery().isSetQuery()) {
				extractionQuery = parameters.getExtractionQuery().getQuery();
			} else if (parameters.getExtractionQuery().isSetPackage()) {
				// The package branch resolves the domain from the domain name carried in the same
				// extraction query.
				effDomain = getEffectiveDomain(collaborationName, knowledgeSpaceName, parameters.getExtractionQuery().getDomain());
				// The labels are copied first, so de-duplication works on a private list and
				// leaves the request's own list as it was.
				List<String> newLabels = new ArrayList<>(parameters.getLabel());
				ListUtil.deleteDuplicate(newLabels);
				// QueryStructure.union combines what the helper builds for the package into the
				// single query string sent below.
				extractionQuery = QueryStructure.union(ExtractHelper.getInstance().createModelExtractionQueryFromPackage(effDomain, parameters.getExtractionQuery().getPackage(), collaborationName, knowledgeSpaceName,
						parameters.getStatus(), parameters.getExclusionStatus(), newLabels));
			} else if (parameters.getExtractionQuery().isSetDomain()) {
				effDomain = getEffectiveDomain(collaborationName, knowledgeSpaceName, parameters.getExtractionQuery().getDomain());
				List<String> newLabels = new ArrayList<>(parameters.getLabel());
				ListUtil.deleteDuplicate(newLabels);
				extractionQuery = QueryStructure.union(ExtractHelper.getInstance().createModelExtractionQueryFromDomain(effDomain, parameters.getExtractionQuery().getDomain(), collaborationName, knowledgeSpaceName,
						parameters.getStatus(), parameters.getExclusionStatus(), newLabels));
			}

			// The query is scoped to the same normalized names used to build it.
			GJaxbQuery query = new GJaxbQuery();
			query.setQuery(extractionQuery);
			query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			query.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
			query.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
			GJaxbQueryResponse qresponse = this.coreGov.query(query);
			GJaxbGenericModel model = null;
			// A single result is taken as is. Otherwise every returned path is merged into a new
			// model, keeping the first copy of any node or edge GenericModelHelper.contains
			// already finds; for example, paths A-B and B-C give nodes A, B, C and both edges.
			if (qresponse.getSingle() != null) {
				model = qresponse.getSingle().getGenericModel();

			} else {
				model = new GJaxbGenericModel();
				for (GJaxbGenericModel pathExtraction : qresponse.getMultiple().getGenericModel()) {
					for (GJaxbNode node : pathExtraction.getNode()) {
						if (!GenericModelHelper.contains(node, model.getNode())) {
							model.getNode().add(node);
						}
					}
					for (GJaxbEdge edge : pathExtraction.getEdge()) {
						if (!GenericModelHelper.contains(edge, model.getEdge())) {
							model.getEdge().add(edge);
						}
					}
				}
			}

			// Records broken edges on source nodes and, when a package was requested, drops nodes
			// and edges outside that package.
			validModel(model, effDomain, parameters.getExtractionQuery().getPackage(), (CoreGovImpl) coreGov);
			res.setGenericModel(model);
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			// Logs the query text, which is still null if the failure came before the query was
			// built.
			LOG.error("Impossible to realize this extraction query: " + extractionQuery);
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	/**
	 * A domain whose normalized name is uml always comes from the plugin manager. Otherwise the
	 * cache keyed by collaboration and knowledge is used, and on a miss the meta-model is queried,
	 * converted and cached. The cache key ignores specifiedDomainName, so once a space is cached,
	 * any domain name for that space returns the cached domain.
	 */
	public GJaxbEffectiveDomain getEffectiveDomain(String collaborationName, String knowledgeSpaceName, String specifiedDomainName) throws Exception {
		if ("uml".equals(RegExpHelper.toRegexFriendlyName(specifiedDomainName))) {
			return EffectiveMetaModelPluginManager.getInstance().getUmlEffectiveDomain();

		} else {
			GJaxbEffectiveDomain effDomain = null;
			if (EffectiveMetaModelPluginManager.getInstance().getCacheEffectiveDomainByCollaborationAndKnowledge(collaborationName, knowledgeSpaceName) != null) {
				effDomain = EffectiveMetaModelPluginManager.getInstance().getCacheEffectiveDomainByCollaborationAndKnowledge(collaborationName, knowledgeSpaceName);

			}

			if (effDomain == null) {
				// Only the first of the built meta-model queries is sent.
				List<QueryStructure> queries = ExtractHelper.getInstance().createMetaModelExtractionQueryFromDomainAndOrPackage(specifiedDomainName, null, collaborationName, knowledgeSpaceName, null);
				GJaxbQuery query = new GJaxbQuery();
				query.setQuery(queries.get(0).toString());
				query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
				query.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
				query.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
				GJaxbQueryResponse qresponse = this.coreGov.query(query);
				// No single result means no meta-model matched; the exception carries the query
				// text.
				if (qresponse.getSingle() == null) {
					throw new Exception("Impossible to find effective model with: " + queries.get(0).toString());
				}
				GJaxbGenericModel model = qresponse.getSingle().getGenericModel();
				effDomain = M2MMConverter.getInstance().convertGenericModelToEffectiveDomain(model);
				// The domain is cached only after a successful conversion, so a failed lookup is
				// tried again on the next call.
				EffectiveMetaModelPluginManager.getInstance().setCacheEffectiveDomainByCollaborationAndKnowledge(collaborationName, knowledgeSpaceName, effDomain);
			}
			return effDomain;
		}
	}

	/**
	 * Changes the model in place, and a null model is left alone. First it records each edge on
	 * its source node. Then, when a package is named, it removes nodes whose type is not a concept
	 * of that package, together with every edge that touches them.
	 */
	public static void validModel(GJaxbGenericModel model, GJaxbEffectiveDomain effDomain, QName packageQName, CoreGovImpl coreGov) throws Exception {
		if (model != null) {
			// Record each edge as a broken edge on its source node
			for (GJaxbEdge edge : model.getEdge()) {
				// An edge with neither end is rejected; an edge with only a target passes but
				// records nothing.
				if (edge.getSource() == null && edge.getTarget() == null) {
					throw new Exception("Source and Target of " + edge.getId() + " are both null !");
				}
				// The source is looked up by id among the model's own nodes, so a source outside
				// the extracted model gets no broken-edge entry.
				GJaxbNode source = edge.getSource() != null ? GenericModelHelper.findNodeById(edge.getSource().getId(), model.getNode()) : null;
				if (source != null) {
					CoreGovImpl.addOrUpdateBrokenEdgesFromEdge(edge, source);
				}
			}

			// Remove all element not in the package
			if (packageQName != null) {
				// The package is matched by its local name only, ignoring the namespace.
				// findFirst().get() throws NoSuchElementException when the domain has no package
				// of that name, which fails the extraction.
				GJaxbEffectiveMetaModel effModel = effDomain.getEffectivePackage().stream().filter(effp -> {
					String packageName = effp.getName();
					return packageName.equals(packageQName.getLocalPart());
				}).findFirst().get().getEffectiveMetaModelOfPackage().getEffectiveMetaModel();

				// Allowed node types are the types of the package's effective concepts.
				List<QName> validTypes = effModel.getEffectiveConcept().stream().map(GJaxbConceptType::getType).collect(Collectors.toList());

				// Removals are gathered first and applied afterwards, so the node and edge lists
				// are not changed while being iterated, which would throw
				// ConcurrentModificationException.
				List<GJaxbNode> nodesToRemove = new ArrayList<GJaxbNode>();
				for (final GJaxbNode node : model.getNode()) {
					if (!validTypes.contains(node.getType())) {
						nodesToRemove.add(node);
					}
				}

				List<GJaxbEdge> edgesToRemove = new ArrayList<GJaxbEdge>();
				// For example, an edge X between removed nodes N1 and N2 enters edgesToRemove
				// twice. The first remove drops it, and the second finds nothing to remove.
				for (final GJaxbEdge edge : model.getEdge()) {
					for (GJaxbNode nodeToRemove : nodesToRemove) {
						if ((edge.getSource() != null && edge.getSource().getId().equals(nodeToRemove.getId())) || (edge.getTarget() != null && edge.getTarget().getId().equals(nodeToRemove.getId()))) {
							edgesToRemove.add(edge);
						}
					}
				}

				for (GJaxbNode nodeToRemove : nodesToRemove) {
					model.getNode().remove(nodeToRemove);
				}
				for (GJaxbEdge edgeToRemove : edgesToRemove) {
					model.getEdge().remove(edgeToRemove);
				}
			}
		}
	}

	/**
	 * Relabels each stored node of the request's model from ACTIVE to FREEZE, one query per node,
	 * matched by a modelNodeId built from the node id and the knowledge space names. The count
	 * returned is the number of nodes in the request, not the number matched in the store.
	 */
	@Override
	public GJaxbFreezeSyncModelResponse freezeSyncModel(GJaxbFreezeSyncModel parameters) throws FaultMessage {
		String collaborationName = (parameters.getSelectedKnowledgeSpace() != null ? RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getCollaborationName()) : null);
		String knowledgeSpaceName = (parameters.getSelectedKnowledgeSpace() != null ? RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getKnowledgeName()) : null);

		GJaxbFreezeSyncModelResponse res = new GJaxbFreezeSyncModelResponse();
		GJaxbQuery query = new GJaxbQuery();
		try {
			GJaxbGenericModel model = parameters.getGenericModel();
			query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			query.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
			query.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
			// A null model yields a count of zero.
			res.setCount(0);
			if (model != null) {
				for (GJaxbNode node : model.getNode()) {
					// The stored id from Neo4JId.createIdUsingCollaboration is escaped for the
					// single-quoted Cypher literal; the status names are spliced in as labels.
					query.setQuery("match (n { modelNodeId: '" + escapeStringLiteral(Neo4JId.createIdUsingCollaboration(node.getId(), collaborationName, knowledgeSpaceName)) + "'} ) set n:" + GJaxbStatusType.FREEZE + " remove n:" + GJaxbStatusType.ACTIVE + " return n");
					this.coreGov.query(query);
				}
				res.setCount(model.getNode().size());
			}
			return res;
		} catch (Exception e) {
			// Logs the last query text set, which belongs to the node whose query failed.
			LOG.error("Impossible to realize this query: " + query.getQuery());
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	/**
	 * Copies every node carrying the input status label, plus the relationships between such
	 * nodes. The ids get a prefix built from the output status and the extra out labels. The copy
	 * is published through publishSyncModel with treatments on and notifications off.
	 */
	@Override
	public GJaxbCloneSyncModelFromStatusResponse cloneSyncModelFromStatus(GJaxbCloneSyncModelFromStatus parameters) throws FaultMessage {
		String collaborationName = (parameters.getSelectedKnowledgeSpace() != null ? RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getCollaborationName()) : null);
		String knowledgeSpaceName = (parameters.getSelectedKnowledgeSpace() != null ? RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getKnowledgeName()) : null);
		GJaxbCloneSyncModelFromStatusResponse res = new GJaxbCloneSyncModelFromStatusResponse();
		GJaxbQuery query = new GJaxbQuery();

		try {
			query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			query.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
			query.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);

			// The match label joins the status name, the escaped collaboration and knowledge names
			// when both are set, and any extra in labels, each quoted in backticks. For example,
			// status S in collaboration c and knowledge k with extra label x gives
			// `S`:`c`:`k`:`x`.
			String inLabel = "`" + parameters.getStatusIn().name() + "`";
			if (collaborationName != null && knowledgeSpaceName != null) {
				inLabel += ":`" + escapeLabel(RegExpHelper.toRegexFriendlyName(collaborationName)) + "`:`" + escapeLabel(RegExpHelper.toRegexFriendlyName(knowledgeSpaceName)) + "`";
			}
			if (!parameters.getAdditionalInLabel().isEmpty()) {
				inLabel += ":`" + parameters.getAdditionalInLabel().stream().map(ModelsGovImpl::escapeLabel).collect(Collectors.joining("`:`")) + "`";
			}
			// The union returns the matching nodes and every relationship whose two ends both
			// carry the label, all in one column named item.
			query.setQuery("match (n:" + inLabel + ") return distinct n as item union match (n1:" + inLabel + ")-[r]-(n2:" + inLabel + ") return distinct r as item");

			GJaxbQueryResponse qresponse = this.coreGov.query(query);
			// The prefix is the lower-cased output status followed by each extra out label, each
			// ending in ##. For example, output S with label v2 gives s##v2##.
			StringBuffer prefix = new StringBuffer(parameters.getStatusOut().name().toLowerCase() + "##");
			if (!parameters.getAdditionalOutLabel().isEmpty()) {
				for (String label : parameters.getAdditionalOutLabel()) {
					prefix.append(label + "##");
				}
			}
			// If the store returns no single model, nothing is published and clonedAt stays unset.
			if (qresponse.getSingle() != null) {
				GJaxbGenericModel model = qresponse.getSingle().getGenericModel();

				// Prefix node and edge id
				for (GJaxbNode n : model.getNode()) {
					// Only the part after the last ## is kept before the new prefix, so an earlier
					// prefix is replaced rather than stacked. For example, prefix s## on id
					// old##n1 gives s##n1; an id with no ##, or with ## only at the start, is kept
					// whole.
					String nodeId = n.getId().lastIndexOf("##") > 0 ? n.getId().substring(n.getId().lastIndexOf("##") + "##".length()) : n.getId();
					n.setId(prefix.toString() + nodeId);
					// Statuses are reset to the single output status.
					n.getStatus().clear();
					n.getStatus().add(parameters.getStatusOut());

					// The first parent is re-prefixed too. Because the old prefix is stripped
					// first, a parent that is later visited as a node ends up with the same id
					// again.
					GJaxbNode parent = GenericModelHelper.findFirstParent(n, model);
					if (parent != null) {
						String parentNodeId = parent.getId().lastIndexOf("##") > 0 ? parent.getId().substring(parent.getId().lastIndexOf("##") + "##".length()) : parent.getId();
						parent.setId(prefix.toString() + parentNodeId);
					}

					// Broken edge
					if (n.isSetBrokenEdges()) {
						// Broken edges get their edge, source and target ids in the same prefixed
						// form as the real edges rewritten below.
						for (GJaxbNode.BrokenEdges.BrokenEdge be : n.getBrokenEdges().getBrokenEdge()) {
							String edgeId = be.getEdge().getId().lastIndexOf("##") > 0 ? be.getEdge().getId().substring(be.getEdge().getId().lastIndexOf("##") + "##".length()) : be.getEdge().getId();
							be.getEdge().setId(prefix.toString() + edgeId);
							if (be.isSetSourceId()) {
								String edgeSourceId = be.getSourceId().lastIndexOf("##") > 0 ? be.getSourceId().substring(be.getSourceId().lastIndexOf("##") + "##".length()) : be.getSourceId();
								be.setSourceId(prefix.toString() + edgeSourceId);
							}
							if (be.isSetTargetId()) {
								String edgeTargetId = be.getTargetId().lastIndexOf("##") > 0 ? be.getTargetId().substring(be.getTargetId().lastIndexOf("##") + "##".length()) : be.getTargetId();
								be.setTargetId(prefix.toString() + edgeTargetId);
							}

							// Satisfies
							GJaxbProperty satisfies = GenericModelHelper.findProperty("satisfies", n.getProperty());
							if (satisfies != null) {
								JSONObject satisfiesJson = new JSONObject(satisfies.getValue());
								String satisfiesId = satisfiesJson.getString("id").lastIndexOf("##") > 0 ? satisfiesJson.getString("id").substring(satisfiesJson.getString("id").lastIndexOf("##") + "##".length()) : satisfiesJson.getString("id");
								satisfiesJson.put("id", satisfiesId);
								satisfies.setValue(satisfiesJson.toString());
							}
							GJaxbProperty provides = GenericModelHelper.findProperty("provides", n.getProperty());
							if (provides != null) {
								JSONObject providesJson = new JSONObject(provides.getValue());
								String providesId = providesJson.getString("id").lastIndexOf("##") > 0 ? providesJson.getString("id").substring(providesJson.getString("id").lastIndexOf("##") + "##".length()) : providesJson.getString("id");
								providesJson.put("id", providesId);
								provides.setValue(providesJson.toString());
							}
						}
					}
				}
				// Each edge and its source and target references get the same rewrite, so edges
				// keep pointing at the renamed nodes.
				model.getEdge().forEach(e -> {
					String edgeId = e.getId().lastIndexOf("##") > 0 ? e.getId().substring(e.getId().lastIndexOf("##") + "##".length()) : e.getId();
					e.setId(prefix.toString() + edgeId);

					if (e.isSetSource()) {
						String edgeSourceId = e.getSource().getId().lastIndexOf("##") > 0 ? e.getSource().getId().substring(e.getSource().getId().lastIndexOf("##") + "##".length()) : e.getSource().getId();
						e.getSource().setId(prefix.toString() + edgeSourceId);
					}
					if (e.isSetTarget()) {
						String edgeTargetId = e.getTarget().getId().lastIndexOf("##") > 0 ? e.getTarget().getId().substring(e.getTarget().getId().lastIndexOf("##") + "##".length()) : e.getTarget().getId();
						e.getTarget().setId(prefix.toString() + edgeTargetId);
					}
				});

				// Do PUSH
				GJaxbPublishSyncModel publishRequest = new GJaxbPublishSyncModel();
				publishRequest.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
				publishRequest.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
				publishRequest.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
				publishRequest.setGenericModel(model);
				publishRequest.setPublishOptions(new GJaxbPublishOptions());
				// The clone is labelled with the extra out labels plus
				// CoreGovImpl.DEFAULT_INSTANCE_NODE_LABEL.
				publishRequest.getPublishOptions().getLabel().addAll(parameters.getAdditionalOutLabel());
				publishRequest.getPublishOptions().getLabel().add(CoreGovImpl.DEFAULT_INSTANCE_NODE_LABEL);
				// Pre and post treatment are forced on, so interceptors concerned by the clone
				// run; notification is switched off.
				publishRequest.getPublishOptions().setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
				publishRequest.getPublishOptions().getPreAndPostTreatment().setActivatePreAndPostTreatment(true);
				publishRequest.getPublishOptions().setNotification(new GJaxbNotification());
				publishRequest.getPublishOptions().getNotification().setActivateNotification(false);
				// No publish mode is set here, so publishSyncModel defaults it to
				// COMPLETE_TRANSACTION.
				publishSyncModel(publishRequest);

				// clonedAt records a time taken after the publish returned.
				res.setClonedAt(XMLGregorianCalendarHelper.getInstance().getNewCalendar());
			}
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	/**
	 * Doubles backticks so a name stays inside a backtick-quoted Cypher label; null is returned
	 * unchanged.
	 */
	private static String escapeLabel(String label) {
		return label == null ? null : label.replace("`", "``");
	}

	/**
	 * Backslashes are escaped before single quotes; the other order would double the backslash
	 * added for each quote. For example, a'b becomes a\'b.
	 */
	private static String escapeStringLiteral(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * The publish runs on a new executor after this empty response is returned. Its result, or a
	 * fault with message and stack trace, goes to the callback with the request topic id.
	 */
	@Override
	public GJaxbPublishASyncModelResponse publishASyncModel(final GJaxbPublishASyncModel parameters) throws FaultMessage {
		GJaxbPublishASyncModelResponse asyncResp = new GJaxbPublishASyncModelResponse();
		// Each call creates its own executor; shutdown right after submitting still lets the
		// queued task finish, and then the thread ends.
		ExecutorService service = Executors.newSingleThreadExecutor();

		service.execute(new Runnable() {
			@Override
			public void run() {
				ModelsGovCallback callbackClient = null;
				try {
					callbackClient = ModelsGovCallbackClient.createClient(parameters.getCallbackAddress());

					// publishSyncModel wraps failures in FaultMessage; the catch below turns that
					// into a callback error.
					GJaxbPublishUnpublishResultType syncResp = publishSyncModel(parameters.getPublishSyncModel());
					GJaxbPublishASyncModelCallBack asyncReq = new GJaxbPublishASyncModelCallBack();
					asyncReq.setRequestTopicId(parameters.getRequestTopicId());
					asyncReq.setPublishSyncModelResponse(syncResp);
					callbackClient.publishASyncModelCallBack(asyncReq);
				} catch (Exception e) {
					e.printStackTrace();
					GJaxbSendCallbackError errorReq = new GJaxbSendCallbackError();
					errorReq.setRequestTopicId(parameters.getRequestTopicId());
					errorReq.setFault(new GJaxbFault());
					errorReq.getFault().setMessage(e.getMessage());
					errorReq.getFault().setStacktrace(ExceptionUtils.getStackTrace(e));
					callbackClient.sendCallbackError(errorReq);
				}
			}
		});
		service.shutdown();
		return asyncResp;
	}

	@Override
	public GJaxbUnpublishASyncModelResponse unpublishASyncModel(final GJaxbUnpublishASyncModel parameters) throws FaultMessage {
		GJaxbUnpublishASyncModelResponse asyncResp = new GJaxbUnpublishASyncModelResponse();
		ExecutorService service = Executors.newSingleThreadExecutor();
		service.execute(new Runnable() {
			@Override
			public void run() {
				ModelsGovCallback callbackClient = null;
				try {
					callbackClient = ModelsGovCallbackClient.createClient(parameters.getCallbackAddress());

					GJaxbPublishUnpublishResultType syncResp = unpublishSyncModel(parameters.getUnpublishSyncModel());
					GJaxbPublishASyncModelCallBack asyncReq = new GJaxbPublishASyncModelCallBack();
					asyncReq.setRequestTopicId(parameters.getRequestTopicId());
					asyncReq.setPublishSyncModelResponse(syncResp);
					callbackClient.publishASyncModelCallBack(asyncReq);
				} catch (Exception e) {
					GJaxbSendCallbackError errorReq = new GJaxbSendCallbackError();
					errorReq.setRequestTopicId(parameters.getRequestTopicId());
					errorReq.setFault(new GJaxbFault());
					errorReq.getFault().setMessage(e.getMessage());
					errorReq.getFault().setStacktrace(ExceptionUtils.getStackTrace(e));
					callbackClient.sendCallbackError(errorReq);
					e.printStackTrace();
				}
			}
		});
		service.shutdown();
		return asyncResp;
	}

	@Override
	public GJaxbExtractASyncModelResponse extractASyncModel(final GJaxbExtractASyncModel parameters) throws FaultMessage {
		// Unlike the synchronous operations, these names are read without normalization and passed
		// as they are to the batch extractor.
		String collaborationName = (parameters.getExtractSyncModel().getSelectedKnowledgeSpace() != null ? parameters.getExtractSyncModel().getSelectedKnowledgeSpace().getCollaborationName() : null);
		String knowledgeSpaceName = (parameters.getExtractSyncModel().getSelectedKnowledgeSpace() != null ? parameters.getExtractSyncModel().getSelectedKnowledgeSpace().getKnowledgeName() : null);

		GJaxbExtractASyncModelResponse asyncResp = new GJaxbExtractASyncModelResponse();
		// The service itself is captured as a ModelsGov and handed to the batch extractor.
		final ModelsGov modelsGov = this;
		ExecutorService service = Executors.newSingleThreadExecutor();

		service.execute(new Runnable() {
			@Override
			public void run() {
				ModelsGovCallback callbackClient = null;
				try {
					callbackClient = ModelsGovCallbackClient.createClient(parameters.getCallbackAddress());
					// Missing async options or mode are filled in on the request object,
					// defaulting to COMPLETE_TRANSACTION.
					if (parameters.getExtractionASyncOptions() == null) {
						parameters.setExtractionASyncOptions(new GJaxbExtractionASyncOptions());
					}
					if (parameters.getExtractionASyncOptions().getExtractionASyncMode() == null) {
						parameters.getExtractionASyncOptions().setExtractionASyncMode(GJaxbExtractionASyncMode.COMPLETE_TRANSACTION);
					}
					if (GJaxbExtractionASyncMode.COMPLETE_TRANSACTION.equals(parameters.getExtractionASyncOptions().getExtractionASyncMode())) {
						GJaxbExtractSyncModelResponse syncResp = extractSyncModel(parameters.getExtractSyncModel());
						GJaxbExtractASyncModelCallBack asyncReq = new GJaxbExtractASyncModelCallBack();
						asyncReq.setRequestTopicId(parameters.getRequestTopicId());
						// Complete mode sends one callback with status ENDED. The expected totals
						// are the node and edge counts of the whole model, or zero when it is
						// null.
						asyncReq.setTotalExpectedNodes(syncResp.getGenericModel() != null ? syncResp.getGenericModel().getNode().size() : 0);
						asyncReq.setTotalExpectedEdges(syncResp.getGenericModel() != null ? syncResp.getGenericModel().getEdge().size() : 0);
						asyncReq.setExtractSyncModelResponse(syncResp);
						asyncReq.setStatus(GJaxbExtractionASyncStatus.ENDED);
						callbackClient.extractASyncModelCallBack(asyncReq);

					} else if (GJaxbExtractionASyncMode.BASH_TRANSACTION.equals(parameters.getExtractionASyncOptions().getExtractionASyncMode())) {
						// Batch mode hands the extraction query, status filters, labels and
						// options to ASyncExtractDriverConnector, along with the callback client
						// and topic id.
						ASyncExtractDriverConnector.getInstance().extractBashTransaction(driver, coreGov, modelsGov, callbackClient, parameters.getRequestTopicId(), collaborationName, knowledgeSpaceName,
								parameters.getExtractSyncModel().getExtractionQuery(), parameters.getExtractSyncModel().getStatus(), parameters.getExtractSyncModel().getExclusionStatus(), parameters.getExtractSyncModel().getLabel(),
								parameters.getExtractionASyncOptions());

					} else if (GJaxbExtractionASyncMode.UNITARY_TRANSACTION.equals(parameters.getExtractionASyncOptions().getExtractionASyncMode())) {
						if (parameters.getExtractionASyncOptions().getBashOptions() == null) {
							parameters.getExtractionASyncOptions().setBashOptions(new GJaxbExtractionASyncOptions.BashOptions());
						}
						// Unitary mode is batch mode with the lot size forced to 1, overwriting
						// any lot size the caller set.
						parameters.getExtractionASyncOptions().getBashOptions().setLotSize(1);
						ASyncExtractDriverConnector.getInstance().extractBashTransaction(driver, coreGov, modelsGov, callbackClient, parameters.getRequestTopicId(), collaborationName, knowledgeSpaceName,
								parameters.getExtractSyncModel().getExtractionQuery(), parameters.getExtractSyncModel().getStatus(), parameters.getExtractSyncModel().getExclusionStatus(), parameters.getExtractSyncModel().getLabel(),
								parameters.getExtractionASyncOptions());

					} else {
						// Any other mode ends as a callback error rather than a fault, because the
						// caller already holds its response.
						throw new Exception("Not implemented");
					}
				} catch (Exception e) {
					e.printStackTrace();
					GJaxbSendCallbackError errorReq = new GJaxbSendCallbackError();
					errorReq.setRequestTopicId(parameters.getRequestTopicId());
					errorReq.setFault(new GJaxbFault());
					errorReq.getFault().setMessage(e.getMessage());
					errorReq.getFault().setStacktrace(ExceptionUtils.getStackTrace(e));
					callbackClient.sendCallbackError(errorReq);
				}
			}
		});
		service.shutdown();
		return asyncResp;
	}

	/**
	 * Same pattern around freezeSyncModel; the callback carries the node count taken from the
	 * request.
	 */
	@Override
	public GJaxbFreezeASyncModelResponse freezeASyncModel(GJaxbFreezeASyncModel parameters) throws FaultMessage {
		GJaxbFreezeASyncModelResponse asyncResp = new GJaxbFreezeASyncModelResponse();
		ExecutorService service = Executors.newSingleThreadExecutor();
		service.execute(new Runnable() {
			@Override
			public void run() {
				ModelsGovCallback callbackClient = null;
				try {
					callbackClient = ModelsGovCallbackClient.createClient(parameters.getCallbackAddress());
					GJaxbFreezeSyncModelResponse syncResp = freezeSyncModel(parameters.getFreezeSyncModel());

					GJaxbFreezeASyncModelCallBack asyncReq = new GJaxbFreezeASyncModelCallBack();
					asyncReq.setRequestTopicId(parameters.getRequestTopicId());
					asyncReq.setFreezeSyncModelResponse(syncResp);
					callbackClient.freezeASyncModelCallBack(asyncReq);
				} catch (Exception e) {
					GJaxbSendCallbackError errorReq = new GJaxbSendCallbackError();
					errorReq.setRequestTopicId(parameters.getRequestTopicId());
					errorReq.setFault(new GJaxbFault());
					errorReq.getFault().setMessage(e.getMessage());
					errorReq.getFault().setStacktrace(ExceptionUtils.getStackTrace(e));
					callbackClient.sendCallbackError(errorReq);
					e.printStackTrace();
				}
			}
		});
		service.shutdown();

		return asyncResp;
	}

	/**
	 * Same pattern around cloneSyncModelFromStatus. A clone that found no model still sends a
	 * callback, with clonedAt unset.
	 */
	@Override
	public GJaxbCloneASyncModelFromStatusResponse cloneASyncModelFromStatus(final GJaxbCloneASyncModelFromStatus parameters) throws FaultMessage {
		GJaxbCloneASyncModelFromStatusResponse asyncResp = new GJaxbCloneASyncModelFromStatusResponse();
		ExecutorService service = Executors.newSingleThreadExecutor();
		service.execute(new Runnable() {
			@Override
			public void run() {
				ModelsGovCallback callbackClient = null;
				try {
					callbackClient = ModelsGovCallbackClient.createClient(parameters.getCallbackAddress());
					GJaxbCloneSyncModelFromStatusResponse syncResp = cloneSyncModelFromStatus(parameters.getCloneSyncModelFromStatus());
					GJaxbCloneASyncModelFromStatusCallBack asyncReq = new GJaxbCloneASyncModelFromStatusCallBack();
					asyncReq.setRequestTopicId(parameters.getRequestTopicId());
					asyncReq.setCloneSyncModelFromStatusResponse(syncResp);
					callbackClient.cloneASyncModelFromStatusCallBack(asyncReq);
				} catch (Exception e) {
					GJaxbSendCallbackError errorReq = new GJaxbSendCallbackError();
					errorReq.setRequestTopicId(parameters.getRequestTopicId());
					errorReq.setFault(new GJaxbFault());
					errorReq.getFault().setMessage(e.getMessage());
					errorReq.getFault().setStacktrace(ExceptionUtils.getStackTrace(e));
					callbackClient.sendCallbackError(errorReq);
					e.printStackTrace();
				}
			}
		});
		service.shutdown();

		return asyncResp;
	}
}
