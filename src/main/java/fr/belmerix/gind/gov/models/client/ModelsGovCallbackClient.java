/*
 * Sends the models-gov callbacks to a remote endpoint. createClient builds a CXF JAX-WS proxy for
 * ModelsGovCallback at the given address, and every method forwards its parameters to that proxy
 * unchanged. The private constructor makes createClient the only way to get an instance.
 */
package fr.belmerix.gind.gov.models.client;

import fr.belmerix.gind.gov.models_gov.GJaxbCloneASyncModelFromStatusCallBack;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractASyncModelCallBack;
import fr.belmerix.gind.gov.models_gov.GJaxbFreezeASyncModelCallBack;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishASyncModelCallBack;
import fr.belmerix.gind.gov.models_gov.GJaxbSendCallbackError;
import fr.belmerix.gind.gov.models_gov.ModelsGovCallback;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;

/**
 * Sends the callbacks of the asynchronous operations to the caller's callback endpoint.
 */
public class ModelsGovCallbackClient implements ModelsGovCallback {

	private ModelsGovCallback client = null;

	private ModelsGovCallbackClient(ModelsGovCallback client) {
		this.client = client;
	}

	/**
	 * Each call builds a new proxy, so a caller that sends several callbacks to one address can
	 * keep the returned object and reuse it.
	 */
	public static ModelsGovCallback createClient(String address) {
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setServiceClass(ModelsGovCallback.class);
		factory.setAddress(address);
		return new ModelsGovCallbackClient((ModelsGovCallback) factory.create());
	}

	@Override
	public void publishASyncModelCallBack(GJaxbPublishASyncModelCallBack parameters) {
		// Nothing is caught here: any failure of the remote call reaches the caller of the
		// callback method.
		client.publishASyncModelCallBack(parameters);
	}

	@Override
	public void extractASyncModelCallBack(GJaxbExtractASyncModelCallBack parameters) {
		client.extractASyncModelCallBack(parameters);
	}

	@Override
	public void freezeASyncModelCallBack(GJaxbFreezeASyncModelCallBack parameters) {
		client.freezeASyncModelCallBack(parameters);
	}

	@Override
	public void cloneASyncModelFromStatusCallBack(GJaxbCloneASyncModelFromStatusCallBack parameters) {
		client.cloneASyncModelFromStatusCallBack(parameters);
	}

	@Override
	public void sendCallbackError(GJaxbSendCallbackError parameters) {
		client.sendCallbackError(parameters);
	}
}
