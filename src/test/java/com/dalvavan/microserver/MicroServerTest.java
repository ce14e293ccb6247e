package com.dalvavan.microserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.MicroServerClient;
import testutil.Xdr;

@RunWith(RobolectricTestRunner.class)
public class MicroServerTest {
	private MicroServer ms;
	private MicroServerClient client;

	@After
	public void tearDown() throws Exception {
		if (ms != null) {
			MicroServerClient.stop(ms, client);
		}
	}

	@Test
	public void systemInfoVersion() throws Exception {
		ms = MicroServerClient.startServer(null);
		client = MicroServerClient.connect(ms);
		Xdr.HttpReply r = new Xdr.HttpReply(client.call(1, Xdr.httpRequest(0, "http://microserver.localdomain/systeminfo/version.xml", "")));
		assertEquals(200, r.status);
		System.out.println(r.text());
	}

	@Test
	public void second() throws Exception {
		ms = MicroServerClient.startServer(null);
		client = MicroServerClient.connect(ms);
		Xdr.HttpReply r = new Xdr.HttpReply(client.call(1, Xdr.httpRequest(0, "http://microserver.localdomain/systeminfo/version.xml", "")));
		assertEquals(200, r.status);
	}
}
