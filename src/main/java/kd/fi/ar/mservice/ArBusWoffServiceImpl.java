/*
 * Configures the shared business-bill write-off microservice for AR: the ar_busbill entity, its
 * "entry" collection, the BUSARWOFF service name and this class's logger.
 */
package kd.fi.ar.mservice;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.woff.AbstractBusWoffMicroService;

public class ArBusWoffServiceImpl extends AbstractBusWoffMicroService implements ArBusWoffService {
	private final static Log logger = LogFactory.getLog(ArBusWoffServiceImpl.class);

	@Override
	protected boolean isAr() {
		// Always true here, marking the AR side.
		return true;
	}

	@Override
	protected String getBusEntity() {
		return "ar_busbill";
	}

	@Override
	protected String getEntryEntity() {
		return "entry";
	}

	@Override
	protected String getServiceName() {
		return ServiceNameEnum.BUSARWOFF.getValue();
	}

	@Override
	protected Log getLogger() {
		return logger;
	}

}
