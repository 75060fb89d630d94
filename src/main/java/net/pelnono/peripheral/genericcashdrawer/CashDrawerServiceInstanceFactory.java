package net.pelnono.peripheral.genericcashdrawer;

import java.lang.reflect.Constructor;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CashDrawerServiceInstanceFactory implements JposServiceInstanceFactory {
	protected static final Logger LOGGER = LoggerFactory.getLogger(CashDrawerServiceInstanceFactory.class);

	@Override
	public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
		LOGGER.debug("Load cash drawer service.");

		// Check if the serviceClass property exists
		if (!entry.hasPropertyWithName("serviceClass")) {
			// This is checked first so that a missing property gets its own message.
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "JposEntry does not contain the mandatory 'serviceClass' property");
		}

		JposServiceInstance serviceInstance = null;

		try {
			// Obtain the name of the service class
			String serviceClassName = (String) entry.getPropertyValue("serviceClass");
			// Load the service class
			Class<?> serviceClass = Class.forName(serviceClassName);
			// Create a new instance of the service class using the default constructor without any parameters
			Class<?>[] params = {};
			Constructor<?> constructor = serviceClass.getConstructor(params);
			serviceInstance = (JposServiceInstance) constructor.newInstance(params);
		} catch (Exception genEx) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "Unable to obtain the service instance");
		}

		return serviceInstance;
	}
}
