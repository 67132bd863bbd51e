package com.fenvalix.common.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fenvalix.common.server.ServerApi;
import com.fenvalix.common.server.ServerCommunicationException;
import com.fenvalix.common.xpp.XmlPullDecoder;
import com.fenvalix.stubs.DataStoreServer;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GaeDataStoreTest {

    private DataStoreServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port; the file supplies the users and records.
        server = new DataStoreServer(0, new File("stubs/data-store.xml"));
        url = "http://127.0.0.1:" + server.getPort();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void authenticatesAndReadsTheNewestRecordOfAScope() {
        GaeDataStore store = new GaeDataStore(new ServerApi(), url);

        // These must match a user in data-store.xml.
        store.authenticate("market", "PASSWORD_PLACEHOLDER");
        Record record = store.getLastRecord("version-com.fenvalix.common");

        assertTrue(store.isAuthenticated());
        // The value decodes as an Integer, so it is compared with the int 2.
        assertEquals(2, record.getValues().get("version_code"));
        assertEquals("1.1", record.getValues().get("version_name"));
    }

    @Test
    public void refusedLoginAndMissingScopeThrow() {
        GaeDataStore store = new GaeDataStore(new ServerApi(), url);

        assertThrows(InvalidLoginPasswordException.class, () -> store.authenticate("market", "wrong"));
        assertFalse(store.isAuthenticated());
        // An unknown scope throws rather than giving a null record.
        assertThrows(UnexpectedResponseException.class, () -> store.getLastRecord("no-such-scope"));
    }

    @Test
    public void errorStatusAndClosedPortEndInServerCommunicationException() throws Exception {
        // The server answers an unknown path with an error status.
        GaeDataStore missingPath = new GaeDataStore(new ServerApi(), url + "/missing");
        assertThrows(ServerCommunicationException.class, () -> missingPath.getLastRecord("any"));

        int closedPort;
        // The socket closes at the end of the block, so nothing listens on the port and connecting
        // is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        GaeDataStore down = new GaeDataStore(new ServerApi(), "http://127.0.0.1:" + closedPort);
        assertThrows(ServerCommunicationException.class, () -> down.authenticate("market", "PASSWORD_PLACEHOLDER"));
    }

    @Test
    public void decoderBuildsOnlyTheTypesItFills() {
        // The java.lang.Object element becomes null, since the decoder builds only the types it
        // fills.
        String xml = "<java><object class=\"java.util.ArrayList\"><void method=\"add\"><object class=\"java.lang.Object\"/>"
                + "</void><void method=\"add\"><string>b</string></void></object></java>";

        assertEquals(Arrays.asList(null, "b"), new XmlPullDecoder().decode(xml.getBytes()));
    }
}
