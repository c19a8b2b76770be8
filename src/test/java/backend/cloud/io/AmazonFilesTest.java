/*
 * Runs AmazonFiles against an S3Proxy server backed by an in-memory jclouds store. startS3Proxy
 * makes the bucket and signs requests with BEDBImport's key pair. It publishes the proxy's address
 * in the s3.endpoint system property, which each call overwrites, so code reading it afterwards
 * reaches the latest proxy. A BEDBImport built with nulls is the frame for every AmazonFiles call,
 * and connectRemote runs first.
 */
package backend.cloud.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.Test;

public class AmazonFilesTest {

    /**
     * Starts S3Proxy in memory with the bucket files.example and points s3.endpoint at it.
     */
    public static BlobStore startS3Proxy() throws Exception {
        // The transient provider keeps blobs in memory only, so each call starts from an empty
        // store.
        BlobStore blobStore = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
        blobStore.createContainerInLocation(null, AmazonFiles.PARENT);
        // Port 0 binds any free port, which is read back with getPort.
        S3Proxy proxy = S3Proxy.builder().blobStore(blobStore).endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, BEDBImport.AMAZONKEY, BEDBImport.AMAZONPSWD).build();
        proxy.start();
        System.setProperty("s3.endpoint", "http://127.0.0.1:" + proxy.getPort());
        return blobStore;
    }

    @Test
    public void remoteFilesAndDirectories() throws Exception {
        startS3Proxy();
        BEDBImport frame = new BEDBImport(null, null);
        AmazonFiles files = new AmazonFiles(BEDBImport.AMAZONKEY, BEDBImport.AMAZONPSWD);
        assertTrue(files.connectRemote(frame));
        byte[] data = "1|uno\n".getBytes("UTF-8");
        assertTrue(files.createRemoteFile(frame, "", "MIS/a.txt", data, "text/plain"));
        // The doubled slash is expected to collapse, as the recursive listing later shows
        // MIS/sub/.
        assertTrue(files.createRemoteDir(frame, "", "MIS//sub"));
        assertTrue(files.createRemoteFile(frame, "", "MIS/sub/b.txt", data, "text/plain"));

        assertArrayEquals(data, files.getRemoteLocal(frame, "", "MIS/a.txt"));
        // A missing key gives null rather than an exception.
        assertNull(files.getRemoteLocal(frame, "", "MIS/none.txt"));
        assertTrue(files.existsRemoteFile(frame, "", "MIS/a.txt"));
        // BigInteger(1, ...) reads the digest as positive, and %032x pads it to 32 hex digits, so
        // a leading zero byte is kept.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        assertEquals(md5, files.md5RemoteFile(frame, "", "MIS/a.txt"));

        HashMap<String, FileInfo> remotefiles = new HashMap<String, FileInfo>();
        HashMap<String, FileInfo> remotedirs = new HashMap<String, FileInfo>();
        // A null return means success. Without recursion, only files directly under MIS/ land in
        // remotefiles, keyed by their full key.
        assertNull(files.loadRemoteDir(frame, "", "MIS/", false, 0, null, false, remotefiles, remotedirs));
        assertEquals("[MIS/a.txt]", remotefiles.keySet().toString());
        assertEquals(data.length, remotefiles.get("MIS/a.txt").getSize());
        assertEquals(md5, remotefiles.get("MIS/a.txt").getMD5());
        remotefiles.clear();
        assertNull(files.loadRemoteDir(frame, "", "MIS/", true, 0, null, false, remotefiles, remotedirs));
        // HashMap order is unspecified, so the keys are sorted before comparing.
        assertEquals("[MIS/a.txt, MIS/sub/b.txt]", new java.util.TreeSet<String>(remotefiles.keySet()).toString());
        assertEquals("[MIS/sub/]", remotedirs.keySet().toString());

        assertTrue(files.createRemoteDir(frame, "", "MIS"));
        assertTrue(files.createRemoteDir(frame, "", "other"));
        // Only MIS/ is expected among the parents, although other was created as well.
        assertEquals("[MIS/]", Arrays.toString(files.loadRemoteParents(frame)));

        assertTrue(files.deleteRemoteFile(frame, "", "MIS/a.txt"));
        assertFalse(files.existsRemoteFile(frame, "", "MIS/a.txt"));
        files.disconnectRemote(frame);
    }

    @Test
    public void listingsPastTheFirstPageAndRepeatedLookups() throws Exception {
        BlobStore blobStore = startS3Proxy();
        // Pages of 1000 entries: the first holds only the folders' common prefixes, the second MIS/zz.
        for (int i = 0; i < 1001; i++) {
            blobStore.putBlob(AmazonFiles.PARENT, blobStore.blobBuilder(String.format("MIS/d%04d/a.txt", i)).payload("a").build());
        }
        blobStore.putBlob(AmazonFiles.PARENT, blobStore.blobBuilder("MIS/zz/").payload(new byte[0]).build());
        blobStore.putBlob(AmazonFiles.PARENT, blobStore.blobBuilder("MIS/zz.txt").payload("z").build());
        BEDBImport frame = new BEDBImport(null, null);
        AmazonFiles files = new AmazonFiles(BEDBImport.AMAZONKEY, BEDBImport.AMAZONPSWD);
        assertTrue(files.connectRemote(frame));
        HashMap<String, FileInfo> remotefiles = new HashMap<String, FileInfo>();
        HashMap<String, FileInfo> remotedirs = new HashMap<String, FileInfo>();
        // With the flag true, only the MIS/zz/ marker is recorded as a directory.
        assertNull(files.loadRemoteDir(frame, "", "MIS/", false, 0, null, true, remotefiles, remotedirs));
        assertEquals("[MIS/zz/]", remotedirs.keySet().toString());
        assertNull(files.loadRemoteDir(frame, "", "MIS/", false, 0, null, false, remotefiles, remotedirs));
        assertEquals("[MIS/zz.txt]", remotefiles.keySet().toString());
        // More lookups than the client's pool of 50 connections.
        for (int i = 0; i < 60; i++) {
            // The loop passes only if each lookup hands its connection back to the pool.
            assertTrue(files.existsRemoteFile(frame, "", "MIS/zz.txt"));
        }
    }
}
