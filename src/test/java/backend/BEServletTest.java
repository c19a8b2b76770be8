/*
 * Runs the webapp in an embedded Jetty and drives the dbcopy and dbimport jobs over HTTP. Before
 * each test, a class-wide JDBC connection rebuilds two databases and later reads the destination
 * back as text. The source has three rows, the second null past its id, and the destination's
 * columns are all NOT NULL. start must run before post, because start fixes the base URL.
 */
package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.cloud.io.AmazonFilesTest;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jclouds.blobstore.BlobStore;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs through the servlet as web.xml deploys it, against the MariaDB that .ci/run starts.
 */
public class BEServletTest {

    static Server server;
    static String base;
    static Connection db;

    @BeforeClass
    public static void start() throws Exception {
        server = new Server(0);
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
        // Port 0 lets Jetty take any free port, so the bound port is read back from the connector.
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // No database is named in the URL, because this connection creates and drops whole
        // databases and qualifies every table with its database.
        db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "cloud", "cloud");
    }

    @AfterClass
    public static void stop() throws Exception {
        db.close();
        server.stop();
    }

    @Before
    public void tables() throws Exception {
        Statement st = db.createStatement();
        // Dropping and recreating both databases gives each test empty tables, whatever an earlier
        // test left.
        st.execute("DROP DATABASE IF EXISTS cloudtest_from");
        st.execute("DROP DATABASE IF EXISTS cloudtest_to");
        st.execute("CREATE DATABASE cloudtest_from");
        st.execute("CREATE DATABASE cloudtest_to");
        st.execute("CREATE TABLE cloudtest_from.src (id INT, name VARCHAR(20), amount DOUBLE, day DATE)");
        // NOT NULL makes any null passed through by the copy fail the insert.
        st.execute("CREATE TABLE cloudtest_to.dst (id INT NOT NULL, name VARCHAR(20) NOT NULL, amount DOUBLE NOT NULL, day DATE NOT NULL)");
        PreparedStatement ps = db.prepareStatement("INSERT INTO cloudtest_from.src VALUES (?, ?, ?, ?)");
        Object[][] rows = {{1, "uno", 1.5, "2026-01-02"}, {2, null, null, null}, {3, "tres", 3.25, "2026-03-04"}};
        for (Object[] row : rows) {
            for (int i = 0; i < row.length; i++) {
                ps.setObject(i + 1, row[i]);
            }
            ps.execute();
        }
    }

    /**
     * HttpURLConnection throws when the input stream of an error status is read, so a non-200
     * status is returned as its number, e.g. "404". The \\A delimiter makes Scanner return the
     * whole body as one token.
     */
    static String post(String path, String json) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(base + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        if (http.getResponseCode() != 200) {
            return Integer.toString(http.getResponseCode());
        }
        return new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /**
     * Columns are joined with | and each row ends in a newline. A SQL NULL appends the text null,
     * and no rows give an empty string.
     */
    static String rows(String sql) throws Exception {
        StringBuilder text = new StringBuilder();
        ResultSet rs = db.createStatement().executeQuery(sql);
        while (rs.next()) {
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                text.append(rs.getString(i)).append(i < rs.getMetaData().getColumnCount() ? "|" : "\n");
            }
        }
        return text.toString();
    }

    static String copy(String sqlfrom, int ncommit) {
        // Four columns are typed integer, string, double and date, with nsize 4 to match. Only the
        // source query and ncommit vary.
        return "{\"function\":\"dbcopy\",\"dbfrom\":\"cloudtest_from\",\"dbto\":\"cloudtest_to\",\"sqlfrom\":\"" + sqlfrom
                + "\",\"sqlto\":\"INSERT INTO dst VALUES (?,?,?,?)\",\"types\":\"integer|string|double|date\",\"nsize\":4,\"ncommit\":" + ncommit + "}";
    }

    @Test
    public void dbcopyCopiesRowsInBatchesWithDefaultsForNulls() throws Exception {
        assertEquals("<ok>OK: 3 registros</ok>", post("/dbcopy", copy("SELECT * FROM src ORDER BY id", 2)));
        // Row 2's nulls arrive as an empty name, amount 0 and a default day, since the destination
        // refuses nulls.
        assertEquals("1|uno|1.5|2026-01-02\n2||0|1970-01-01\n3|tres|3.25|2026-03-04\n",
                rows("SELECT * FROM cloudtest_to.dst ORDER BY id"));
    }

    @Test
    public void dbcopyBranches() throws Exception {
        // An ncommit of 0 still copies all three rows.
        assertEquals("<ok>OK: 3 registros</ok>", post("/dbcopy", copy("SELECT * FROM src", 0)));
        assertEquals("3\n", rows("SELECT COUNT(*) FROM cloudtest_to.dst"));
        // When source and target are the same and no queries are given, the reply is a plain OK
        // with no count.
        assertEquals("<ok>OK</ok>", post("/dbcopy", "{\"function\":\"dbcopy\",\"dbfrom\":\"cloudtest_from\",\"dbto\":\"cloudtest_from\"}"));
        assertTrue(post("/dbcopy", copy("SELECT nope FROM src", 0)).startsWith("<error>ERROR: java.sql.SQLSyntaxErrorException"));
        // An unknown path finds no handler and gets the servlet's 404.
        assertEquals("404", post("/elsewhere", "{}"));
    }

    static final String LINES = "1|uno|1.5|2026-01-02\n2|dos|2.5\n3|tres|3.25|2026-03-04\n4|cuatro|4.0|2026-05-06\n";
    static final String LOADED = "1|uno|1.5|2026-01-02\n3|tres|3.25|2026-03-04\n4|cuatro|4|2026-05-06\n";

    static String load(String s3parent, String s3file, int ncommit) {
        // The tests either pass a disk path in s3parent with s3file empty, or leave s3parent empty
        // and put an object key in s3file.
        return "{\"function\":\"dbimport\",\"db\":\"cloudtest_to\",\"s3parent\":\"" + s3parent + "\",\"s3file\":\"" + s3file
                + "\",\"types\":\"integer|string|double|date\",\"sql\":\"INSERT INTO dst VALUES (?,?,?,?)\",\"ncommit\":" + ncommit + "}";
    }

    @Test
    public void dbimportLoadsTypedLinesFromDiskSkippingOtherCounts() throws Exception {
        File file = File.createTempFile("import", ".txt");
        Files.write(file.toPath(), LINES.getBytes(StandardCharsets.UTF_8));
        // The reply counts all four lines read, though only three rows are inserted.
        assertEquals("<ok>OK: 4 registros</ok>", post("/dbimport", load(file.getPath(), "", 0)));
        assertEquals(LOADED, rows("SELECT * FROM cloudtest_to.dst ORDER BY id"));
        file.delete();
    }

    @Test
    public void dbimportLoadsObjectFromS3InBatches() throws Exception {
        // Sets s3.endpoint in this JVM, which the embedded servlet shares.
        BlobStore blobStore = AmazonFilesTest.startS3Proxy();
        blobStore.putBlob("files.example", blobStore.blobBuilder("MIS/file.txt").payload(LINES.getBytes(StandardCharsets.UTF_8)).build());
        assertEquals("<ok>OK: 4 registros</ok>", post("/dbimport", load("", "MIS/file.txt", 2)));
        assertEquals(LOADED, rows("SELECT * FROM cloudtest_to.dst ORDER BY id"));
    }

    @Test
    public void dbimportMissingSourceAnswersError() throws Exception {
        assertTrue(post("/dbimport", load("/nonexistent/file.txt", "", 0)).startsWith("<error>ERROR: java.io.FileNotFoundException"));
        // The proxy gives the second request a store in which the key is absent.
        AmazonFilesTest.startS3Proxy();
        assertTrue(post("/dbimport", load("", "MIS/none.txt", 0)).startsWith("<error>ERROR: "));
        // Neither failing request leaves any row behind.
        assertEquals("", rows("SELECT * FROM cloudtest_to.dst"));
    }
}
