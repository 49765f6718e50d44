package com.wellatec.forms;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeployTest extends WebAppTest {

	@Test
	public void aServletAnswersThroughWebXml() throws Exception {
		Resposta r = post("/utils/CodiPostal", "CodiPostal", "28001");
		assertEquals(200, r.status);
		assertEquals("", r.body);
	}
}
