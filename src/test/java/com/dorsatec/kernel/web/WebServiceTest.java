/*
 * Deploys a nested class marked @WebService through Http.start, polls its WSDL until it answers
 * 200, then posts a hand-written SOAP envelope and checks the greeting in the reply. The @After
 * method stops the server after each test.
 */
package com.dorsatec.kernel.web;

import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import javax.jws.WebService;

import org.junit.After;
import org.junit.Test;

/** A @WebService class answers SOAP at /ws/<name>. */
public class WebServiceTest {

	@WebService
	public static class Greeter {
		public String greet(String name) {
			return "hello " + name;
		}
	}

	@After
	public void stop() {
		Http.stop();
	}

	@Test
	public void soapCall() throws Exception {
		Http.start("com.dorsatec.kernel.web", new Class[]{Greeter.class});
		// the services are deployed a second after the server starts
		for (int i = 0; i < 100 && Http.get("/ws/Greeter?wsdl").getResponseCode() != 200; i++) {
			Thread.sleep(100);
		}
		// The WSDL names the service after the class with Service appended.
		assertTrue(Http.text(Http.get("/ws/Greeter?wsdl")).contains("name=\"GreeterService\""));

		// The namespace is the package reversed, and the parameter is named arg0 because JAX-WS
		// does not keep parameter names by default.
		String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
				+ "<g:greet xmlns:g=\"http://web.kernel.dorsatec.com/\"><arg0>Bob</arg0></g:greet></S:Body></S:Envelope>";
		HttpURLConnection c = Http.call("POST", "/ws/Greeter", "text/xml; charset=utf-8", envelope.getBytes(StandardCharsets.UTF_8),
				"SOAPAction", "\"\"");
		String answer = Http.text(c);
		assertEquals(answer, 200, c.getResponseCode());
		assertTrue(answer, answer.contains("<return>hello Bob</return>"));
	}
}
