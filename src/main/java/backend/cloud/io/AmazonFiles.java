/*
 * Wraps an S3 client that stores, lists, reads and deletes files and directory markers in one
 * fixed bucket. Public methods pass PARENT in place of their parent argument, usually join DATA to
 * the path, and delegate to a private method with a 2 in its name that makes the S3 call.
 * connectRemote must run before any remote call, because it builds the client in the s3 field from
 * the stored key and password; disconnectRemote drops the client. Most remote calls loop for up to
 * four attempts and report progress and errors through the BEDBImport frame's out and err methods.
 * Listings fill caller-supplied maps keyed by object name.
 */
package backend.cloud.io;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mx.logipax.utility.Arrays2;

public class AmazonFiles {

    /**
     * Bucket name used by every public entry point; it is lower-cased before each S3 call.
     */
    static final String PARENT = "files.example";
    /**
     * Key prefix joined to caller paths; listings strip this many leading characters from the keys
     * they return.
     */
    static final String DATA = "";
    /**
     * Read through XAWSCredentials whenever the client asks for credentials.
     */
    final String key;
    final String password;

    public AmazonFiles(String key, String password) {
        this.key = key;
        this.password = password;
    }

    /**
     * Adapts the stored key and password to the SDK credential interface. As an inner class it
     * reads the outer instance's fields on each call.
     */
    class XAWSCredentials implements AWSCredentials {

        public String getAWSAccessKeyId() {
            return key;
        }

        public String getAWSSecretKey() {
            return password;
        }
    }

    /**
     * Null until connectRemote succeeds, and null again after disconnectRemote; every remote
     * method dereferences it.
     */
    AmazonS3 s3 = null;

    public void disconnectRemote(BEDBImport frame) {
        s3 = null;
    }

    public boolean connectRemote(BEDBImport frame) {
        try {
            AWSCredentials awsCredentials = new XAWSCredentials();
            s3 = new AmazonS3Client(awsCredentials);
            // When the s3.endpoint system property is set, the client is pointed at that endpoint
            // instead of the default one.
            if (System.getProperty("s3.endpoint") != null) {
                s3.setEndpoint(System.getProperty("s3.endpoint"));
            }
            return true;
        } catch (Exception ex) {
            // A failure while building the client is logged to the frame and reported as false.
            frame.err("Amazon::Logged error: " + ex.toString());
            return false;
        }
    }

    public String[] loadRemoteParents(BEDBImport frame) {
        String[] parents = new String[0];
        HashMap<String, FileInfo> remotefiles = new HashMap<String, FileInfo>();
        HashMap<String, FileInfo> remotedirs = new HashMap<String, FileInfo>();
        // Lists only the top level of the bucket and asks for directories only. Any listing error
        // yields an empty array rather than a partial one.
        String error = loadRemote2Dir(frame, AmazonFiles.PARENT,
                AmazonFiles.DATA, false,
                0, null, true, remotefiles, remotedirs);
        if (error != null) {
            return parents;
        }
        Set<Map.Entry<String, FileInfo>> fdset = remotedirs.entrySet();
        for (Map.Entry<String, FileInfo> item : fdset) {
            String name = item.getKey();
            FileInfo fmd5 = item.getValue();
            if ((name != null) && (name.length() != 0) && (fmd5 != null)) {
                // Keeps only directory markers whose names begin with "MIS" and end with a slash.
                // For example, "MISA/" is kept, while "misa/" fails the case-sensitive startsWith
                // check; kept names are upper-cased.
                if (name.endsWith("/") && name.startsWith("MIS")) {
                    parents = Arrays2.append(parents, name.toUpperCase());
                }
            }
        }
        return parents;
    }

    public String[] loadRemote2Parents(BEDBImport frame) {
        String[] parents = new String[0];
        boolean done = false;
        int times = 0;
        // Retry pattern shared by the other remote methods: times counts attempts, and after a
        // failure done becomes true only once times exceeds 3. That allows at most four attempts,
        // while success ends the loop at once.
        while (!done) {
            times++;
            try {
                // Lists every bucket the credentials can see, not objects; each non-empty name
                // grows the array by one copied slot.
                List<Bucket> list = s3.listBuckets();
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    Bucket b = list.get(i);
                    String name = b.getName();
                    if ((name != null) && (name.length() != 0)) {
                        String[] parents2 = new String[parents.length + 1];
                        System.arraycopy(parents, 0, parents2, 0, parents.length);
                        parents2[parents.length] = name;
                        parents = parents2;
                    }
                }
                done = true;
            } catch (Exception ex) {
                frame.err("Amazon::List bucket error: " + ex.toString());
                done = (times > 3);
            }
        }
        return parents;
    }

    public boolean createRemoteParent(BEDBImport frame, String parent) {
        return createRemote2Dir(frame, AmazonFiles.PARENT,
                AmazonFiles.DATA);
    }

    private boolean createRemote2Parent(BEDBImport frame, String parent) {
        boolean done = false;
        int times = 0;
        while (!done) {
            times++;
            try {
                // Bucket names are lower-cased for S3, and the bucket is created only when the
                // existence check says it is missing.
                if (!s3.doesBucketExist(parent.toLowerCase())) {
                    s3.createBucket(parent.toLowerCase());
                }
                done = true;
            } catch (Exception ex) {
                frame.err("Amazon::Creating bucket error: " + parent + " " + ex.toString());
                done = (times > 3);
            }
        }
        return true;
    }

    public boolean deleteRemoteParent(BEDBImport frame, String parent) {
        return deleteRemote2File(frame, AmazonFiles.PARENT,
                AmazonFiles.DATA + "/");
    }

    private boolean deleteRemote2Parent(BEDBImport frame, String parent) {
        boolean done = false;
        int times = 0;
        while (!done) {
            times++;
            try {
                // The bucket is deleted only when it exists, so a missing bucket counts as
                // success.
                if (s3.doesBucketExist(parent.toLowerCase())) {
                    s3.deleteBucket(parent.toLowerCase());
                }
                done = true;
            } catch (Exception ex) {
                frame.err("Amazon::Deleting bucket error: " + parent + " " + ex.toString());
                done = (times > 3);
            }
        }
        return true;
    }

    public boolean existRemoteParent(BEDBImport frame, String parent) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String loadRemoteDir(BEDBImport frame, String parent, String path, boolean subdir,
            long from, String ending, boolean odirs, HashMap<String, FileInfo> remotefiles,
            HashMap<String, FileInfo> remotedirs) {
        return loadRemote2Dir(frame, AmazonFiles.PARENT,
                AmazonFiles.DATA + path,
                subdir,
                from, ending, odirs, remotefiles, remotedirs);
    }

    private String loadRemote2Dir(BEDBImport frame, String parent, String path, boolean subdir,
            long from, String ending, boolean odirs, HashMap<String, FileInfo> remotefiles,
            HashMap<String, FileInfo> remotedirs) {
        // Fills remotefiles and remotedirs with entries for keys under path. It returns null on
        // success, or the exception text once the fourth attempt fails. subdir true lists
        // recursively and false limits the listing to one level; odirs asks for directories only.
        boolean done = false;
        int times = 0;
        while (!done) {
            times++;
            try {
                boolean ofiles = false;
                frame.out("Amazon::Listing files: " + parent + "::" + path);
                ListObjectsRequest r = new ListObjectsRequest();
                r.setBucketName(parent.toLowerCase());
                r.setPrefix(path);
                // Without a delimiter, S3 returns every key under the prefix. With "/", keys that
                // hold a further slash are folded into common prefixes and left out of the
                // summaries.
                if (!subdir) {
                    r.setDelimiter("/");
                }
                r.setMaxKeys(10000);
                // This first listing is skipped only for a one-level, directories-only request,
                // which the second listing below handles.
                if (!(odirs && !subdir)) {
                    ObjectListing lobjects = s3.listObjects(r);
                    List<S3ObjectSummary> objects = lobjects.getObjectSummaries();
                    // The loop runs while a page has entries or more pages remain. Clearing
                    // objects after each page is what lets it stop once the last page has been
                    // handled.
                    while ((objects.size() > 0) || lobjects.isTruncated()) {
                        int size = objects.size();
                        for (int i = 0; i < size; i++) {
                            S3ObjectSummary obj = objects.get(i);
                            String name = obj.getKey();
                            if (name.length() > path.length()) {
                                name = name.substring(AmazonFiles.DATA.length());
                                // Example: with path "MIS/", the key "MIS/a/" gives inx 5, its
                                // last character, so it is kept as a directory. The key
                                // "MIS/a/b.txt" also gives inx 5, but that is before its end, so
                                // it counts as deeper content and is kept only when subdir is
                                // true.
                                int inx = name.indexOf("/", path.length() + 1);
                                boolean exsubdir
                                        = ((inx >= 0) && (inx < (name.length() - 1)));
                                if (!exsubdir || subdir) {
                                    String md5 = obj.getETag();
                                    long date = obj.getLastModified().getTime();
                                    // Packs a pipe-separated record for FileInfo to parse: a
                                    // leading 1, the last-modified time in milliseconds, the ETag
                                    // and the size in bytes.
                                    FileInfo info = new FileInfo("1|"
                                            + Long.toString(date) + "|"
                                            + md5 + "|" + obj.getSize());
                                    // Keys ending in "/" are directory markers and go to
                                    // remotedirs. Other keys go to remotefiles unless only
                                    // directories were requested.
                                    if (name.endsWith("/")) {
                                        if (!ofiles) {
                                            remotedirs.put(name, info);
                                        }
                                    } else {
                                        if (!odirs) {
                                            remotefiles.put(name, info);
                                        }
                                    }
                                }
                            }
                        }
                        objects.clear();
                        if (lobjects.isTruncated()) {
                            // The marker tells the next request where the previous page ended.
                            String next = lobjects.getNextMarker();
                            r.setMarker(next);
                            lobjects = s3.listObjects(r);
                            objects = lobjects.getObjectSummaries();
                        }
                    }
                }
                if (!subdir) {
                    if (odirs) {
                        ListObjectsRequest r2 = new ListObjectsRequest();
                        r2.setBucketName(parent.toLowerCase());
                        r2.setPrefix(path);
                        // With "." as delimiter, keys holding a dot after the prefix are grouped
                        // into common prefixes. The summaries that remain are keys without a dot,
                        // such as directory markers.
                        r2.setDelimiter(".");
                        r2.setMaxKeys(10000);
                        ObjectListing lobjects2 = s3.listObjects(r2);
                        List<S3ObjectSummary> objects2 = lobjects2.getObjectSummaries();
                        while ((objects2.size() > 0) || lobjects2.isTruncated()) {
                            int size2 = objects2.size();
                            for (int i = 0; i < size2; i++) {
                                S3ObjectSummary obj = objects2.get(i);
                                String name = obj.getKey();
                                if (name.length() > path.length()) {
                                    name = name.substring(AmazonFiles.DATA.length());
                                    int inx = name.indexOf("/", path.length() + 1);
                                    boolean exsubdir
                                            = ((inx >= 0) && (inx < (name.length() - 1)));
                                    if (!exsubdir || subdir) {
                                        String md5 = obj.getETag();
                                        long date = obj.getLastModified().getTime();
                                        FileInfo info = new FileInfo("1|"
                                                + Long.toString(date) + "|"
                                                + md5 + "|" + obj.getSize());
                                        if (name.endsWith("/")) {
                                            if (!ofiles) {
                                                remotedirs.put(name, info);
                                            }
                                        } else {
                                            if (!odirs) {
                                                remotefiles.put(name, info);
                                            }
                                        }
                                    }
                                }
                            }
                            objects2.clear();
                            if (lobjects2.isTruncated()) {
                                // This paging uses the SDK's continuation call instead of setting
                                // a marker by hand.
                                lobjects2 = s3.listNextBatchOfObjects(lobjects2);
                                objects2 = lobjects2.getObjectSummaries();
                            }
                        }
                    }
                    done = true;
                } else {
                    // A recursive listing succeeds here, straight after the first listing.
                    return null;
                }

            } catch (Exception ex) {
                frame.err("Amazon::Listing files error: " + parent
                        + "::" + path + " " + ex.toString());
                // Failures before the fourth attempt loop again. The maps may already hold entries
                // from the failed attempt, and later puts replace them by key.
                if (times > 3) {
                    return ex.toString();
                }
            }
        }
        return null;
    }

    public InputStream getRemoteIO(BEDBImport frame, String parent, String path) {
        return getRemote2IO(frame, AmazonFiles.PARENT,
                AmazonFiles.DATA + path);
    }

    /**
     * Returns the open content stream on the first successful call; the caller owns that stream
     * and must close it.
     */
    private InputStream getRemote2IO(BEDBImport frame, String parent, String path) {
        long ticks = System.currentTimeMillis();
        InputStream in = null;
        boolean done = false;
        int times = 0;
        while (!done) {
            times++;
            try {
                frame.out("Amazon:+:Reading file: " + parent + "::" + path);
                S3Object obj = s3.getObject(parent.toLowerCase(), path);
                in = obj.getObjectContent();
                return in;
            } catch (Exception ex) {
                String error = ex.getMessage();
                frame.err("Amazon::Reading file error: " + parent + "::" + path + " "
                        + Long.toString(System.currentTimeMillis() - ticks) + " " + ex.getMessage());
                // A null message, or one containing "does not exist", is treated as a missing
                // object and returns null at once with no further attempts.
                if ((error == null) || (error.indexOf("does not exist") >= 0)) {
                    return null;
                }
                done = (times > 3);
            }
        }
        return (null);
    }

    public byte[] getRemoteLocal(BEDBImport frame, String parent, String path) {
        return getRemote2Local(frame, AmazonFiles.PARENT,
                AmazonFiles.DATA + path);
    }

    /**
     * Reads the whole object into memory and returns its bytes, or null when it is missing or all
     * attempts fail.
     */
    private byte[] getRemote2Local(BEDBImport frame, String parent, String path) {
        long ticks = System.currentTimeMillis();
        InputStream in = null;
        boolean done = false;
        int times = 0;
        while (!done) {
            times++;
            try {
                frame.out("Amazon:+:Reading file: " + parent + "::" + path);
                S3Object obj = s3.getObject(parent.toLowerCase(), path);
                in = obj.getObjectContent();
                byte[] result = new byte[0];
                byte[] buffer = new byte[8192];
                int len;
                // Each chunk of up to 8192 bytes grows result by copying into a new array. For
                // example, a 20000-byte object read in full chunks ends after 8192, 8192 and 3616
                // bytes; the -1 at end of stream stops the loop.
                while ((len = in.read(buffer)) > 0) {
                    byte[] result2 = new byte[result.length + len];
                    System.arraycopy(result, 0, result2, 0, result.length);
                    System.arraycopy(buffer, 0, result2, result.length, len);
                    result = result2;
                }
                done = true;
                frame.out("Amazon:-:Reading file: " + parent + "::" + path + " "
                        + Long.toString(System.currentTimeMillis() - ticks) + " ticks");
                return result;
            } catch (Exception ex) {
                String error = ex.getMessage();
                frame.err("Amazon::Reading file error: " + parent + "::" + path + " "
                        + Long.toString(System.currentTimeMillis() - ticks) + " " + ex.getMessage());
                if ((error == null) || (error.indexOf("does not exist") >= 0)) {
                    return null;
                }
                done = (times > 3);
            } finally {
                // Closes the stream after every attempt, successful or not, so a retry opens a
                // fresh one.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }
        return (null);
    }

    public boolean createRemoteDir(BEDBImport frame, String parent, String path) {
        return createRemote2Dir(frame, AmazonFiles.PARENT,
                AmazonFiles.DATA + path);
    }

    /**
     * Marks a directory by writing a zero-length object whose key ends in "/"; returns false after
     * four failures.
     */
    private boolean createRemote2Dir(BEDBImport frame, String parent, String path) {
        long ticks = System.currentTimeMillis();
        boolean done = false;
        int times = 0;
        while (!done) {
            times++;
            // Collapse repeated slashes until none are left
            String path2 = path.replaceAll("//", "/");
            // Example: "a///b" becomes "a//b" after one pass, because replaceAll replaces
            // non-overlapping pairs, and "a/b" after the next. The slash appended below then gives
            // "a/b/".
            boolean changed = path2.length() != path.length();
            while (changed) {
                String path22 = path2.replaceAll("//", "/");
                changed = path2.length() != path22.length();
                path2 = path22;
            }
            // The normalized path is kept for later attempts, so error messages show the final
            // key.
            path = path2;
            if (!path.endsWith("/")) {
                path += "/";
            }
            try {
                frame.out("Amazon:+:Creating dir: " + parent + "::" + path);
                InputStream input = new ByteArrayInputStream(new byte[0]);
                ObjectMetadata metadata = new ObjectMetadata();
                // The content length is stated up front because the stream is empty and its size
                // is known.
                metadata.setContentLength(0);
                s3.putObject(new PutObjectRequest(parent.toLowerCase(), path, input, metadata));
                done = true;
                frame.out("Amazon:-:Creating dir: " + parent + "::" + path + " "
                        + Long.toString(System.currentTimeMillis() - ticks) + " ticks");
                return true;
            } catch (Exception ex) {
                frame.err("Amazon::Creating dir error: " + parent + "::" + path + " "
                        + Long.toString(System.currentTimeMillis() - ticks) + " " + ex.getMessage());
                done = (times > 3);
            }
        }
        return false;
    }

    public boolean createRemoteFile(BEDBImport frame, String parent, String path, byte[] data,
            String mimeType) {
        return createRemote2File(frame, AmazonFiles.PARENT,
                AmazonFiles.DATA + path, data, mimeType);
    }

    private boolean createRemote2File(BEDBImport frame, String parent, String path, byte[] data,
            String mimeType) {
        long ticks = System.currentTimeMillis();
        InputStream input = null;
        boolean done = false;
        int times = 0;
        while (!done) {
            times++;
            try {
                frame.out("Amazon:+:Creating file: " + parent + "::" + path);
                // A fresh stream is built on each attempt, because a failed upload may have
                // consumed the previous one.
                input = new ByteArrayInputStream(data);
                ObjectMetadata metadata = new ObjectMetadata();
                metadata.setContentType(mimeType);
                // Setting the length from the byte array lets the SDK send the data without
                // buffering the stream to measure it.
                metadata.setContentLength(data.length);
                s3.putObject(new PutObjectRequest(parent.toLowerCase(), path, input, metadata));
                done = true;
                frame.out("Amazon:-:Creating file: " + parent + "::" + path + " "
                        + Long.toString(System.currentTimeMillis() - ticks) + " ticks");
                return true;
            } catch (Exception ex) {
                frame.err("Amazon::Creating file error: " + parent + "::" + path + " "
                        + Long.toString(System.currentTimeMillis() - ticks) + " " + ex.getMessage());
                done = (times > 3);
            } finally {
                try {
                    // Any close failure is ignored.
                    input.close();
                } catch (Exception ex) {
                }
            }
        }
        return false;
    }

    public String md5RemoteFile(BEDBImport frame, String parent, String path) {
        return md5Remote2File(frame, AmazonFiles.PARENT,
                AmazonFiles.DATA + path);
    }

    /**
     * Returns the object's ETag from a metadata request, or null after four failed attempts. A
     * missing object is one such failure and is retried like any other error.
     */
    private String md5Remote2File(BEDBImport frame, String parent, String path) {
        boolean done = false;
        int times = 0;
        while (!done) {
            times++;
            try {
                ObjectMetadata metadata = s3.getObjectMetadata(parent.toLowerCase(), path);
                done = true;
                return metadata.getETag();
            } catch (Exception ex) {
                frame.err("Amazon::MD5 error: " + parent + "::" + path + " " + ex.getMessage());
                done = (times > 3);
            }
        }
        return (null);
    }

    public boolean existsRemoteFile(BEDBImport frame, String parent, String path) {
        return (existsRemote2File(frame, AmazonFiles.PARENT,
                AmazonFiles.DATA + path));
    }

    private boolean existsRemote2File(BEDBImport frame, String parent, String path) {
        frame.out("Amazon::Existing file: " + parent + "::" + path);
        // The path already carries DATA from existsRemoteFile and is passed on unchanged. Any
        // error that makes md5Remote2File return null counts as the file being absent.
        return (md5Remote2File(frame, AmazonFiles.PARENT, path) != null);
    }

    public boolean deleteRemoteFile(BEDBImport frame, String parent, String path) {
        return deleteRemote2File(frame, AmazonFiles.PARENT,
                AmazonFiles.DATA + path);
    }

    /**
     * Makes one delete request per attempt: true on the first success, false after four failures.
     */
    private boolean deleteRemote2File(BEDBImport frame, String parent, String path) {
        boolean done = false;
        int times = 0;
        while (!done) {
            times++;
            try {
                frame.out("Amazon::Deleting file: " + parent + "::" + path);
                s3.deleteObject(parent.toLowerCase(), path);
                done = true;
                return true;
            } catch (Exception ex) {
                frame.err("Amazon::Deleting file error: " + parent + "::" + path + " " + ex.toString());
                done = (times > 3);
            }
        }
        return false;
    }

    public String validateRemoteDir(BEDBImport frame, String parent, String path) {
        return validateRemote2Dir(frame, AmazonFiles.PARENT,
                "" + path);
    }

    private String validateRemote2Dir(BEDBImport frame, String parent, String path) {
        return null;
    }

    /**
     * Writes data to a new temporary file named appdata-*.dat that the JVM deletes on exit. Write
     * failures are logged through frame.out and the file is still returned, possibly empty or
     * partial.
     */
    private static File createFile(BEDBImport frame, byte[] data) throws IOException {
        File file = File.createTempFile("appdata-", ".dat");
        file.deleteOnExit();

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            out.flush();
        } catch (Exception ex) {
            frame.out("Amazon::Creating file error: " + ex.toString());
        } finally {

            // The stream is closed whether or not the write succeeded, and close errors are
            // ignored.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ex) {
                }

            }
        }
        return (file);
    }
}
