/*
 * Starts the web app in an embedded Jetty server on a free port, with the data folder set to a
 * fresh temporary directory, and drives the /v1/media endpoints over real HTTP. Tests prepare
 * state with the same file helpers the service uses. signIn writes a user's device list and a peer
 * file and sets the pcloud.user property that the session stub reads. triggerSync then pulls the
 * peer's media into the user's database before the test posts its requests. Each test uses its own
 * user because MediaDatabase and UserStore cache instances for the whole run.
 */
package asp.rs.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Instant;
import java.time.OffsetDateTime;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import asp.rs.media.util.SyncKey;
import pcloud.core.store.UserStore;
import pcloud.sync.MediaDatabase;
import pcloud.sync.PeerRegistry;

/**
 * Serves src/main/webapp in-process and calls each endpoint as a client would.
 */
public class MediaServiceTest {

    /**
     * Shared by every test; started once in start and stopped in stop.
     */
    private static Server server;
    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        // Must be set before anything calls dataFile, because cached instances keep the files they
        // resolved on first use.
        System.setProperty("pcloud.data", Files.createTempDirectory("media").toString());
        // The JDK HTTP client refuses to send a Connection header unless that header is listed in
        // this property, and post needs it.
        System.setProperty("jdk.httpclient.allowRestrictedHeaders", "connection");
        // Port 0 lets the system pick a free port, and the real port is read back from the
        // connector after start.
        server = new Server(0);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // The web app loads classes from the test's class path first, so the service shares the
        // static instances and system properties the tests use.
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/v1/media";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** Posts as a client that closes the connection, so the service sets Content-Length itself. */
    private static HttpResponse<String> post(String path, JSONObject body) throws Exception {
        // Forces HTTP/1.1 because the Connection header has no meaning in HTTP/2, which the client
        // would otherwise try first.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url + path)).header("Content-Type", "application/json")
                .header("Connection", "close").version(HttpClient.Version.HTTP_1_1)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        // Uses a new client per call and does not check the status, so callers read statusCode
        // themselves.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static JSONObject sync(String cls, String syncKey, int maxRecords) throws Exception {
        // Builds a Sync request for one class. The tests use SyncKey "0" to start from the
        // beginning, and MaxRecords caps the Commands in one answer.
        JSONObject item = new JSONObject().put("Class", cls).put("SyncKey", syncKey);
        JSONObject request = new JSONObject().put("Command", "Sync").put("MaxRecords", maxRecords).put("Items", new JSONArray().put(item));
        // Only the answer for the first class is returned.
        return new JSONObject(post("/sync", request).body()).getJSONArray("Items").getJSONObject(0);
    }

    private static JSONObject info(String cls) throws Exception {
        // An Info request carries no SyncKey; the answer for each class holds Count, SizeBytes and
        // Class.
        JSONObject request = new JSONObject().put("Command", "Info").put("Items", new JSONArray().put(new JSONObject().put("Class", cls)));
        return new JSONObject(post("/sync", request).body()).getJSONArray("Items").getJSONObject(0);
    }

    /** Signs in as the user, whose device list holds the peer, and gives the peer the media list. */
    private static void signIn(String user, String peerId, JSONObject... media) {
        System.setProperty("pcloud.user", user);
        // Overwrites devices.json on each call, but a MediaDatabase already built for this user
        // keeps its cached list until refreshDevices(true).
        UserStore.writeText(UserStore.dataFile(user, "devices.json"), new JSONObject().put(peerId, new JSONObject()).toString());
        setPeer(peerId, 1, media);
    }

    private static void setPeer(String peerId, int status, JSONObject... media) {
        JSONObject peer = new JSONObject().put("status", status).put("media", new JSONArray(media));
        // Peer files live in a shared folder named peers, not under the user's folder.
        UserStore.writeText(UserStore.dataFile("peers", peerId + ".json"), peer.toString());
    }

    private static JSONObject item(String mediaClass, String uri, long size) {
        return new JSONObject().put("mediaClass", mediaClass).put("uri", uri).put("size", size);
    }

    /**
     * Builds an encoded key by hand to test keys the service never issued. The assertions below
     * show phase 0 during initialization and -1 once it is finished.
     */
    private static String key(int phase, String dbKey, int lastId) {
        SyncKey key = new SyncKey();
        key.setPhase(phase);
        key.setDbKey(dbKey);
        key.setLastId(lastId);
        return key.encode();
    }

    @Test
    public void infoCountsStoredItemsPerClass() throws Exception {
        // Two images of 100 and 200 bytes and one audio item.
        signIn("info", "info-phone", item("IMAGE", "a", 100), item("IMAGE", "b", 200), item("AUDIO", "c", 5));
        PeerRegistry.getInstance("info").triggerSync("info", "info-phone", "");

        JSONObject photo = info("Photo");
        // The image class, asked for as Photo, gives Count 2 and SizeBytes 100 + 200 = 300.
        assertEquals(2, photo.getInt("Count"));
        assertEquals(300, photo.getLong("SizeBytes"));
        // The class name also matches in lower case.
        assertEquals(1, info("music").getInt("Count"));
        // A class with no items still answers, with Count 0.
        assertEquals(0, info("Video").getInt("Count"));
        // An unknown class is echoed back under its own name.
        assertEquals("Other", info("Other").getString("Class"));
    }

    @Test
    public void initializationSendsItemsPageByPage() throws Exception {
        // The caption fields are later expected nested under captionInfo, with the sub/idx key
        // renamed captionSubIdxURL.
        JSONObject video = item("VIDEO", "v", 1).put("captionUrl", "c.sub").put("captionType", "SUB").put("captionSubIdxUrl", "c.idx");
        signIn("init", "init-phone", item("IMAGE", "a", 1), item("IMAGE", "b", 1), item("IMAGE", "c", 1).put("dateTaken", "2024-05-01T10:00:00.000Z"), video);
        PeerRegistry.getInstance("init").triggerSync("init", "init-phone", "");

        // First page of 3 images with MaxRecords 2: items a and b, MoreAvailable set, and a key
        // still in phase 0.
        JSONObject first = sync("Photo", "0", 2);
        assertEquals(1, first.getInt("Status"));
        assertTrue(first.getBoolean("MoreAvailable"));
        assertEquals("a", first.getJSONArray("Commands").getJSONObject(0).getString("uri"));
        assertEquals("Add", first.getJSONArray("Commands").getJSONObject(1).getString("Command"));
        assertEquals(0, new SyncKey(first.getString("SyncKey")).getPhase());

        // Continuing from the returned key gives only c and nothing more, and the key moves to
        // phase -1.
        JSONObject second = sync("Photo", first.getString("SyncKey"), 2);
        assertFalse(second.getBoolean("MoreAvailable"));
        JSONObject last = second.getJSONArray("Commands").getJSONObject(0);
        assertEquals("c", last.getString("uri"));
        // dateTaken may come back in another textual form, so it is compared as an instant rather
        // than as a string.
        assertEquals(Instant.parse("2024-05-01T10:00:00Z"), OffsetDateTime.parse(last.getString("dateTaken")).toInstant());
        assertEquals(-1, new SyncKey(second.getString("SyncKey")).getPhase());

        JSONObject caption = sync("Video", "0", 2).getJSONArray("Commands").getJSONObject(0).getJSONObject("captionInfo");
        assertEquals("c.idx", caption.getString("captionSubIdxURL"));

        // A key that names another database is answered with Status 4 and the start key "0".
        JSONObject otherDatabase = sync("Photo", key(0, "other", -1), 2);
        assertEquals(4, otherDatabase.getInt("Status"));
        assertEquals("0", otherDatabase.getString("SyncKey"));

        // "Connection: close" with non-ASCII names in an answer over Jersey's 8 KB buffer
        JSONObject[] media = new JSONObject[15];
        // Non-ASCII uris make the answer's byte length differ from its character count.
        for (int i = 0; i < media.length; i++) {
            media[i] = item("IMAGE", "é" + i, 1);
        }
        signIn("close", "close-phone", media);
        PeerRegistry.getInstance("close").triggerSync("close", "close-phone", "");
        // All 15 items fit under MaxRecords 20 and must arrive complete.
        assertEquals(15, sync("Photo", "0", 20).getJSONArray("Commands").length());
    }

    @Test
    public void incrementalSyncSendsJournalSinceKey() throws Exception {
        signIn("incr", "incr-phone", item("IMAGE", "a", 1), item("IMAGE", "b", 1));
        PeerRegistry.getInstance("incr").triggerSync("incr", "incr-phone", "");

        // two items and MaxRecords 2: a full page, then an empty round that ends initialization
        JSONObject full = sync("Photo", "0", 2);
        assertTrue(full.getBoolean("MoreAvailable"));
        JSONObject empty = sync("Photo", full.getString("SyncKey"), 2);
        assertEquals(0, empty.getJSONArray("Commands").length());
        // The empty round still returns a new key that is no longer the start key.
        assertNotEquals("0", empty.getString("SyncKey"));

        // The next peer list grows b to size 2, adds c and drops a.
        setPeer("incr-phone", 1, item("IMAGE", "b", 2), item("IMAGE", "c", 1));
        PeerRegistry.getInstance("incr").triggerSync("incr", "incr-phone", "");
        JSONObject changes = sync("Photo", empty.getString("SyncKey"), 10);
        assertEquals(1, changes.getInt("Status"));
        JSONArray commands = changes.getJSONArray("Commands");
        // Journal order is Update b, then Add c, then Delete a, the order in which updatePeerItems
        // writes them.
        assertEquals(3, commands.length());
        assertEquals("Update", commands.getJSONObject(0).getString("Command"));
        assertEquals(2, commands.getJSONObject(0).getLong("size"));
        assertEquals("Add", commands.getJSONObject(1).getString("Command"));
        // c gets id 2, one past a (0) and b (1).
        assertEquals(2, commands.getJSONObject(1).getInt("id"));
        assertEquals("Delete", commands.getJSONObject(2).getString("Command"));
        assertEquals("a", commands.getJSONObject(2).getString("uri"));

        JSONObject noChange = sync("Photo", changes.getString("SyncKey"), 10);
        assertEquals(0, noChange.getJSONArray("Commands").length());
        // With nothing new, the same key comes back.
        assertEquals(changes.getString("SyncKey"), noChange.getString("SyncKey"));

        // The service stores its last answer in the user's store as a single RES record for the
        // local peer, so earlier answers are not kept alongside it.
        JSONArray store = new JSONArray(UserStore.readText(UserStore.dataFile("incr", "store.json")));
        assertEquals(1, store.length());
        assertEquals(PeerRegistry.LOCAL_PEER, store.getJSONObject(0).getString("peer"));
        assertEquals("RES", store.getJSONObject(0).getString("type"));
        assertEquals(noChange.getString("SyncKey"), store.getJSONObject(0).getJSONObject("record").getJSONObject("Response")
                .getJSONArray("Items").getJSONObject(0).getString("SyncKey"));
    }

    @Test
    public void incrementalSyncRejectsKeysItCannotContinue() throws Exception {
        signIn("reject", "reject-phone", item("IMAGE", "a", 0));
        PeerRegistry registry = PeerRegistry.getInstance("reject");
        // The first round adds a with size 0 and sizes 1 to 11 each update it, giving journal ids
        // 0 to 11.
        for (int size = 0; size < 12; size++) {
            setPeer("reject-phone", 1, item("IMAGE", "a", size));
            registry.triggerSync("reject", "reject-phone", "");
        }
        String dbKey = MediaDatabase.getInstance("reject").getDbKey();

        // Rejected because the key names another database.
        assertEquals(4, sync("Photo", key(-1, "other", -1), 20).getInt("Status"));
        // Rejected because lastId 99 lies beyond the newest journal id, 11.
        assertEquals(4, sync("Photo", key(-1, dbKey, 99), 20).getInt("Status"));
        // 12 entries for one item: over MaxRecords 5 and over ten times the item count
        assertEquals(4, sync("Photo", key(-1, dbKey, -1), 5).getInt("Status"));
        // The same key is accepted once MaxRecords covers all 12 entries.
        assertEquals(1, sync("Photo", key(-1, dbKey, -1), 20).getInt("Status"));
    }

    @Test
    public void contentChangedSyncsPeerInBackground() throws Exception {
        signIn("content", "content-phone", item("AUDIO", "song", 7));
        // The notification answers 200 before the sync finishes, so the loop polls Info up to 50
        // times, 100 ms apart.
        assertEquals(200, post("/notification/contentChanged", new JSONObject().put("PeerId", "content-phone")).statusCode());
        for (int i = 0; i < 50 && info("Music").getInt("Count") == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, info("Music").getInt("Count"));

        // A notification without PeerId fails with 500.
        assertEquals(500, post("/notification/contentChanged", new JSONObject()).statusCode());
    }

    @Test
    public void deviceListChangedRereadsDevices() throws Exception {
        System.setProperty("pcloud.user", "devices");
        PeerRegistry registry = PeerRegistry.getInstance("devices");
        // This first lookup loads the user's device list while it is still absent and caches it
        // empty.
        assertNull(registry.getPeerDetails("tablet"));

        signIn("devices", "tablet");
        // Writing devices.json is not enough on its own, because the cached empty list is still in
        // use.
        assertNull(registry.getPeerDetails("tablet"));
        assertEquals(200, post("/notification/deviceListChanged", new JSONObject()).statusCode());
        // The notification rereads the list, so the peer is now found.
        assertNotNull(registry.getPeerDetails("tablet"));
    }

    @Test
    public void otherCommandFails() throws Exception {
        System.setProperty("pcloud.user", "other");
        // An unsupported command such as Delete gives 500.
        assertEquals(500, post("/sync", new JSONObject().put("Command", "Delete")).statusCode());
    }

    @Test
    public void syncKeyMainPrintsDecodedSample() {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // SyncKey.main writes to System.err, so the stream is captured in a buffer and restored in
        // finally even if main throws.
        System.setErr(new PrintStream(out));
        try {
            SyncKey.main(new String[0]);
        } finally {
            System.setErr(err);
        }
        assertTrue(out.toString().startsWith("c=1,"));
    }
}
