/*
 * Drives the put, get, metadata and get-to-file jobs of S3InterfaceService against a local s3rver
 * process that starts once for the class and stops after it. A Robolectric shadow replaces the
 * service's report methods and appends each report as an array to a shared list. Each test sets
 * credentials for the bucket and repoints that bucket's client at the server. It then issues a job
 * under a numeric request id and calls report(), which runs the game's loopers until a record with
 * that kind and id shows up. The list is cleared before every test, so no record from an earlier
 * test can match.
 */
package com.gallador.cocoskit.services.aws;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.gallador.bubblegenius.Game;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;
import okio.ByteString;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The S3 jobs against s3rver (npm, installed by `mvn test`) on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = S3InterfaceServiceTest.ShadowS3InterfaceService.class)
public class S3InterfaceServiceTest {
    /** Records each report to the native side as {kind, requestId, arguments...}. */
    @Implements(S3InterfaceService.class)
    public static class ShadowS3InterfaceService {
        /**
         * A copy-on-write list lets report() iterate over a snapshot while reports are still being
         * added, possibly from another thread, without a ConcurrentModificationException.
         */
        static final List<Object[]> reports = new CopyOnWriteArrayList<>();

        /**
         * Slot 0 is the kind and slot 1 the request id; the rest follow the parameters in order,
         * so for a get [2] is the error, [3] the bytes, [4] the content type, [5] the modified
         * time and [6] the etag.
         */
        @Implementation public void reportGetObjectResult(int id, int error, byte[] data, String type, long modified, String etag) {
            reports.add(new Object[] {"get", id, error, data, type, modified, etag});
        }
        @Implementation public void reportGetObjectMetadataResult(int id, int error, long updated, String etag, long size) {
            reports.add(new Object[] {"metadata", id, error, updated, etag, size});
        }
        @Implementation public void reportGetObjectToFileProgress(int id, long additionalBytes) {
            reports.add(new Object[] {"progress", id, additionalBytes});
        }
        @Implementation public void reportGetObjectToFileResult(int id, int error, long modified, String etag, long size) {
            reports.add(new Object[] {"file", id, error, modified, etag, size});
        }
        @Implementation public void reportPutObjectResult(int id, int error, long updated, String etag, long size) {
            reports.add(new Object[] {"put", id, error, updated, etag, size});
        }
    }

    /**
     * s3rver creates this bucket at startup through configureBuckets, so the tests never create it
     * themselves.
     */
    static final String BUCKET = "game-data";
    /**
     * KEY and SECRET are the key pair that the startup script adds to s3rver; the tests also pass
     * them as bucket credentials. The first 16 characters of KEY serve as the AES IV in the
     * OP-user test.
     */
    static final String KEY = "AKIAGALLADORTEST0001";
    static final String SECRET = "s3rver-secret-for-the-tests";
    static final byte[] LEVEL = "{\"level\":12,\"stars\":3}".getBytes(StandardCharsets.UTF_8);
    /**
     * This is the lowercase hex MD5 of the payload, which S3 returns as the etag of a single-part
     * put; the put, metadata, file and get reports are compared against it.
     */
    static final String MD5 = ByteString.of(LEVEL).md5().hex();
    /**
     * The process and its endpoint are set once in startS3rver and shared by every test of the
     * class.
     */
    static Process s3rver;
    static String endpoint;
    S3InterfaceService service;

    @BeforeClass
    public static void startS3rver() throws Exception {
        // The data directory is placed under target, which must already exist for
        // createTempDirectory to succeed.
        Path directory = Files.createTempDirectory(Paths.get("target"), "s3rver");
        // The same loopback literal is used as the bind address and in the endpoint, so the client
        // connects exactly where s3rver listens.
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        // s3rver knows one key pair (S3RVER); the test key is added to its accounts first.
        String script = "const S3rver = require('@20minutes/s3rver');"
                + "require('@20minutes/s3rver/lib/models/account').DUMMY_ACCOUNT.createKeyPair(process.argv[1], process.argv[2]);"
                + "new S3rver({address: process.argv[3], port: 0, directory: process.argv[4], silent: true,"
                + " configureBuckets: [{name: '" + BUCKET + "'}]}).run().then(a => console.log(a.port));";
        // With node -e, the arguments after the script arrive as process.argv[1] to [4]: KEY,
        // SECRET, host and directory, in that order.
        s3rver = new ProcessBuilder("node", "-e", script, KEY, SECRET, host, directory.toString())
                .redirectErrorStream(true).start();
        // Port 0 makes the OS pick a free port, and the script prints the bound port as its first
        // line, so readLine blocks until the server is up. Because stderr is merged into this
        // stream, an early error line would reach parseInt instead and fail the setup.
        String port = new BufferedReader(new InputStreamReader(s3rver.getInputStream())).readLine();
        endpoint = "http://" + host + ":" + Integer.parseInt(port);
    }

    @AfterClass
    public static void stopS3rver() throws Exception {
        // destroy is followed by waitFor, so the node process has exited before the class is done.
        s3rver.destroy();
        s3rver.waitFor();
    }

    @Before
    public void startGame() {
        Game.start();
        // Made while the recording shadow is in force: the service that the game registered may
        // come from an earlier test class of this sandbox, without the shadow.
        new S3InterfaceService();
        service = S3InterfaceService.getInstance();
        // Cleared after the setup, so report() sees only the reports this test causes.
        ShadowS3InterfaceService.reports.clear();
    }

    /** Points the client that the service made for the bucket at s3rver, by path. */
    void pointAtS3rver() {
        pointAt(endpoint);
    }

    void pointAt(String endpoint) {
        // Each test calls this after setting credentials, and again after setting new ones, so the
        // endpoint lands on the client that the bucket has at that moment.
        AmazonS3Client client = service.getClientForBucket(BUCKET);
        client.setEndpoint(endpoint);
        // Path-style access sends requests to host:port/game-data/key instead of putting the
        // bucket in the hostname, which a bare IP endpoint could not carry.
        client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
    }

    /** Runs the loopers until the report of the given kind for the request arrives. */
    static Object[] report(String kind, int id) throws InterruptedException {
        // 500 rounds with a 20 ms sleep give about 10 seconds. Game.idle() runs the loopers so
        // that reports posted to them get delivered before the list is scanned.
        for (int i = 0; i < 500; i++) {
            Game.idle();
            for (Object[] r : ShadowS3InterfaceService.reports) {
                if (r[0].equals(kind) && r[1].equals(id)) return r;
            }
            Thread.sleep(20);
        }
        fail("no " + kind + " report for request " + id);
        // fail() always throws, so this return only satisfies the compiler.
        return null;
    }

    /** A put, metadata or file report: {kind, id, error, time, etag, size}. */
    static void assertDoneWithEtagAndSize(Object[] r) {
        // The size is cast to long because the report boxes a long; a boxed int would never equal
        // it. The payload is 22 bytes, so a good report yields [0, MD5, 22L].
        assertEquals(Arrays.asList(0, MD5, (long) LEVEL.length), Arrays.asList(r[2], r[4], r[5]));
    }

    /**
     * Every put through this helper uses request id 1, which is safe because the reports are
     * cleared per test. Callers check the returned error slot before starting the next job on the
     * same key.
     */
    Object[] putLevel(String key) throws Exception {
        service.setPublicCredentialsForBucket(BUCKET, KEY, SECRET);
        pointAtS3rver();
        service.putObject(1, BUCKET, key, LEVEL, "application/json");
        return report("put", 1);
    }

    @Test
    public void putObjectReportsEtagAndSize() throws Exception {
        assertDoneWithEtagAndSize(putLevel("levels/put.json"));
    }

    @Test
    public void getObjectGivesBackBytesTypeTimeAndEtag() throws Exception {
        // Both bounds are taken in whole seconds around the put, because the reported modified
        // time is in seconds.
        long before = System.currentTimeMillis() / 1000;
        assertEquals(0, putLevel("levels/get.json")[2]);
        long after = System.currentTimeMillis() / 1000;
        // An empty etag is what the tests pass for a plain, unconditional get.
        service.getObject(2, BUCKET, "levels/get.json", "");

        Object[] get = report("get", 2);
        assertEquals(0, get[2]);
        assertArrayEquals(LEVEL, (byte[]) get[3]);
        assertEquals(Arrays.asList("application/json", MD5), Arrays.asList(get[4], get[6]));
        // One second of slack on each side covers rounding of the server's timestamp. For example,
        // a put spanning seconds 100 to 101 accepts any value from 99 to 102.
        assertTrue((long) get[5] >= before - 1 && (long) get[5] <= after + 1);
    }

    @Test
    public void getObjectMetadataReportsEtagAndSize() throws Exception {
        assertEquals(0, putLevel("levels/metadata.json")[2]);
        service.getObjectMetadata(3, BUCKET, "levels/metadata.json");

        assertDoneWithEtagAndSize(report("metadata", 3));
    }

    @Test
    public void getObjectToFileWritesTheFileReportingProgressThenTheResult() throws Exception {
        assertEquals(0, putLevel("levels/file.json")[2]);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads/file.json");
        service.getObjectToFile(4, BUCKET, "levels/file.json", file.getPath());

        Object[] result = report("file", 4);
        assertDoneWithEtagAndSize(result);
        assertArrayEquals(LEVEL, Files.readAllBytes(file.toPath()));
        // The result must be the last record, after the put and all progress records.
        List<Object[]> reports = ShadowS3InterfaceService.reports; // put, progress..., result
        assertEquals(reports.size() - 1, reports.indexOf(result));
        // However the download is split into chunks (for example 16 then 6 bytes), the progress
        // increments must add up to the 22 bytes of the payload.
        assertEquals(LEVEL.length, reports.stream().filter(r -> r[0].equals("progress")).mapToLong(r -> (long) r[2]).sum());
    }

    @Test
    public void getObjectOfAMissingKeyOrABucketWithoutCredentialsFails() throws Exception {
        service.setPublicCredentialsForBucket(BUCKET, KEY, SECRET);
        pointAtS3rver();
        service.getObject(5, BUCKET, "levels/missing.json", "");
        // No credentials were set for this bucket, so the job is expected to fail with
        // ERROR_NOCREDENTIALS. Both jobs are issued before either report is awaited, and report()
        // matches each by id whatever order they arrive in.
        service.getObject(6, "bucket-without-credentials", "levels/1.json", "");

        assertEquals(S3InterfaceService.ERROR_FILENOTFOUND, report("get", 5)[2]);
        assertEquals(S3InterfaceService.ERROR_NOCREDENTIALS, report("get", 6)[2]);
    }

    @Test
    public void userCredentialsWithSessionTokenAndOPUserEncryptedSecretWork() throws Exception {
        service.setUserCredentialsForBucket(BUCKET, KEY, SECRET, "session-token");
        pointAtS3rver();
        service.putObject(7, BUCKET, "levels/user.json", LEVEL, "application/json");
        assertEquals(0, report("put", 7)[2]);

        // As a 32-character string, the crypt key gives a 32-byte key, which is AES-256.
        String cryptKey = "0123456789abcdef0123456789abcdef";
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The secret is encrypted as AES/CBC with PKCS5 padding, using the first 16 bytes of KEY
        // as the IV, and then Base64-encoded. The get below succeeds only if
        // setCredentialsForOPUser reverses these exact steps back to SECRET.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cryptKey.getBytes(), "AES"),
                new IvParameterSpec(KEY.substring(0, 16).getBytes()));
        String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal(SECRET.getBytes()));
        service.setCredentialsForOPUser(BUCKET, KEY, encrypted, "session-token", cryptKey);
        pointAtS3rver();
        // Get 8 reads the object that put 7 wrote under the plain user credentials, so matching
        // bytes show that the decrypted secret was accepted.
        service.getObject(8, BUCKET, "levels/user.json", "");

        Object[] get = report("get", 8);
        assertEquals(0, get[2]);
        assertArrayEquals(LEVEL, (byte[]) get[3]);
    }

    @Test
    public void getObjectWithTheEtagThatTheObjectStillHasReportsNotModified() throws Exception {
        assertEquals(0, putLevel("levels/etag.json")[2]);
        // Both the bare and the quoted MD5 must count as the current etag and produce
        // ERROR_FILENOTMODIFIED, while a different etag gets the full object back.
        service.getObject(9, BUCKET, "levels/etag.json", MD5);
        service.getObject(10, BUCKET, "levels/etag.json", "\"" + MD5 + "\"");
        service.getObject(11, BUCKET, "levels/etag.json", "0123456789abcdef0123456789abcdef");

        assertEquals(S3InterfaceService.ERROR_FILENOTMODIFIED, report("get", 9)[2]);
        assertEquals(S3InterfaceService.ERROR_FILENOTMODIFIED, report("get", 10)[2]);
        Object[] changed = report("get", 11);
        assertEquals(0, changed[2]);
        assertArrayEquals(LEVEL, (byte[]) changed[3]);
    }

    @Test
    public void getObjectWhoseDownloadBreaksOffReportsAnError() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // The mock sends valid headers and then drops the connection partway through the body,
            // so the failure happens after the response has started.
            server.enqueue(new MockResponse().setBody(new Buffer().write(LEVEL)).setHeader("ETag", "\"" + MD5 + "\"")
                    .setHeader("Last-Modified", "Mon, 01 Jan 2024 00:00:00 GMT")
                    .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
            // A try-with-resources block shuts the mock server down even when an assertion fails.
            server.start(InetAddress.getLoopbackAddress(), 0);
            service.setPublicCredentialsForBucket(BUCKET, KEY, SECRET);
            // The bucket's client is pointed at the mock's root URL for this test only; the other
            // tests point at s3rver again through pointAtS3rver.
            pointAt(server.url("/").toString());
            service.getObject(12, BUCKET, "levels/broken.json", "");

            assertEquals(S3InterfaceService.ERROR_UNKNOWN, report("get", 12)[2]);
        }
    }

    @Test
    public void opUserSecretThatDoesNotDecryptSetsNoCredentials() throws Exception {
        // The secret is only Base64-encoded, and the 14-byte key string is not a valid AES key
        // length (16, 24 or 32), so decryption cannot succeed.
        String encrypted = Base64.getEncoder().encodeToString(SECRET.getBytes());
        service.setCredentialsForOPUser(BUCKET, KEY, encrypted, "session-token", "not-an-aes-key");
        // No pointAt is needed here, because the job is expected to fail for lack of credentials
        // before any request is sent.
        service.getObject(13, BUCKET, "levels/1.json", "");

        assertEquals(S3InterfaceService.ERROR_NOCREDENTIALS, report("get", 13)[2]);
    }
}
