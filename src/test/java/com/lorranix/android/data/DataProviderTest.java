/*
 * Checks how DataProvider keeps request state in its static fields. Each test starts from a state
 * cleared by reset and a SearchProvider that TestApp.provider creates, and requests go to the
 * local listing server. The tests cover adopting the server's session id, copying an error
 * response into the last error and status code, checkServerResponse on raw text and on parsed
 * documents, and reExecute.
 */
package com.lorranix.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorranix.android.TestApp;
import com.lorranix.android.util.ServerCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

	private SearchProvider provider;

	@Before
	public void setUp() throws Exception {
		TestApp.reset();
		provider = TestApp.provider();
	}

	@Test
	public void okhttpRequestsReadTheResponseAndAdoptTheSession() {
		// Any request is enough here; the session id from the response then appears both as the
		// cookie and as the {jsessionid} client variable.
		assertEquals("jane.smith@listings.example", provider.getBrokerEmailListing("102").getEmail().getTo());

		assertEquals("JSESSIONID=" + DataProvider._jsessionid, DataProvider.cookie);
		assertEquals("jsessionid=" + DataProvider._jsessionid, DataProvider.clientVariables.get("{jsessionid}"));
	}

	@Test
	public void theErrorOfAResponseIsCopiedAndAHyphenatedZipIsCut() {
		// The first lead has no email, so the server replies with an error whose status code the
		// response object carries and DataProvider also records.
		assertEquals("01002", provider.trackLead("name=Ann", "zip=94105-1234").getError().getStatusCode());
		assertEquals("An email address is required to contact the agent.", DataProvider.getLastError());
		assertEquals("01002", DataProvider.getLastStatusCode());

		provider.trackLead("email=ann@example.com", "zip=94105-1234");
		// The hyphenated zip 94105-1234 reaches the server as 94105, the part before the hyphen.
		assertEquals("94105", TestApp.server.leads.get(TestApp.server.leads.size() - 1).get("zip"));
		// A successful request resets the last error to an empty string.
		assertEquals("", DataProvider.getLastError());
	}

	@Test
	public void aDocumentWithAnErrorIsNotReturned() {
		// getServerResponse returns null instead of a document that holds an error, and records
		// that error.
		assertNull(provider.getServerResponse("Search.action?searchtype=6&listingNumber=X1"));
		assertEquals("No listing matches listing number X1.", DataProvider.getLastError());
		assertEquals("01006", DataProvider.getLastStatusCode());
	}

	@Test
	public void checkServerResponseReadsTheErrorAndKeepsAStatusThatIsMissing() throws Exception {
		assertFalse(DataProvider.checkServerResponse(
				new StringBuilder("<r><errorMessage>Gone</errorMessage><statusCode>02001</statusCode></r>")));
		assertEquals("Gone", DataProvider.getLastError());
		assertEquals("02001", DataProvider.getLastStatusCode());

		// The parsed document has no statusCode element, so the last status keeps the 02001 of the
		// previous call while the error message is replaced.
		assertFalse(DataProvider.checkServerResponse(
				ServerCache.convertToDocumentObj(new StringBuilder("<r><errorMessage>Moved</errorMessage></r>"))));
		assertEquals("Moved", DataProvider.getLastError());
		assertEquals("02001", DataProvider.getLastStatusCode());
		assertTrue(DataProvider.checkServerResponse(ServerCache.convertToDocumentObj(new StringBuilder("<r><ok/></r>"))));
	}

	@Test
	public void reExecuteAdoptsOnlyAChangedSessionId() {
		DataProvider._jsessionid = "old";
		// reExecute returns true only when the server's session id differs from the stored one,
		// and in that case adopts it.
		assertTrue(provider.reExecute(TestApp.baseUrl + "Branding.action?appId=1"));
		String session = DataProvider._jsessionid;
		assertNotEquals("old", session);
		assertEquals("jsessionid=" + session, DataProvider.clientVariables.get("{jsessionid}"));

		// The second call receives the same id, so it returns false and the stored session id
		// stays the same.
		assertFalse(provider.reExecute(TestApp.baseUrl + "Branding.action?appId=1"));
		assertEquals(session, DataProvider._jsessionid);
	}
}
