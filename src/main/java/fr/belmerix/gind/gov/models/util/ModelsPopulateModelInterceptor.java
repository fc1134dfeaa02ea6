/*
 * Declares a hook around pushing a generic model: a test of whether the hook applies to a given
 * model, a before action and an after action that each receive the collaboration, knowledge name
 * and publish options, and a getter and setter for a CoreGov.
 */
package fr.belmerix.gind.gov.models.util;

import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishOptions;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;

public interface ModelsPopulateModelInterceptor {
	public boolean isConcernedBy(GJaxbGenericModel model);

	public void actionBeforePushModel(GJaxbGenericModel model, String collaborationName, String knowledgeName, GJaxbPublishOptions publishOptions) throws Exception;

	public void actionAfterPushModel(GJaxbGenericModel model, String collaborationName, String knowledgeName, GJaxbPublishOptions publishOptions) throws Exception;

	public void setCoreGov(CoreGov coreGov);

	public CoreGov getCoreGov();
}
