/*
 * Checks the values MwjiConfig gives for service crm and for the hessian entries, with null for an
 * unknown service. Also checks that AdapterConfig answers as if nothing is configured: not
 * existing, empty strings and null adapters.
 */
package com.ai.ipu.server.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * 业务代码调用的MwjiConfig与AdapterConfig
 */
public class ConfigTest {

	@Test
	public void mwjiConfigReadsMwjiProperties() throws Exception {
		assertEquals("http://localhost:8080/mwji", MwjiConfig.getHttpAddr("crm"));
		assertEquals("/service/crm", MwjiConfig.getHttpSvc("crm"));
		assertEquals("http://localhost:8080/hessian", MwjiConfig.getHessianAddr());
		assertEquals("/service/hessian", MwjiConfig.getHessianSvc());
		assertNull(MwjiConfig.getHttpAddr("none"));
	}

	@Test
	public void adapterConfigIsEmptyByDesign() throws Exception {
		assertFalse(AdapterConfig.isExist("svc"));
		assertEquals("", AdapterConfig.getDesc("svc"));
		assertEquals("", AdapterConfig.getDefault("svc"));
		// isSwitch is still true for a service that does not exist.
		assertTrue(AdapterConfig.isSwitch("svc"));
		assertNull(AdapterConfig.getRequestAdapter("svc"));
		assertNull(AdapterConfig.getResponseAdapter("svc"));
	}
}
