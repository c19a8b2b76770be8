/*
 * Routes each POST to the Cloud module. The request URI picks a handler index, and the JSON body
 * and the command query parameter go to that handler. Its three-part answer is written back as raw
 * text, an <ok> element and an <error> element. Handlers reach the database through this object:
 * every getConnection opens a fresh JDBC connection and releaseConnection closes it.
 */
package backend;

import backend.cloud.BECloudDispatcher;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The backend's servlet: hosts the Cloud module and opens its database connections from the
 * init-params url (to which the database name is appended), user and password.
 */
public class BEServlet extends HttpServlet implements BEServletInterfase {

    /**
     * Set once in init, so doPost relies on the container having called init first.
     */
    BEModule module;
    long lastTime;

    @Override
    public void init() {
        module = new BECloudDispatcher(this);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // A negative index means no handler matches the URI, and the request is answered with 404
        // before the body is read.
        int index = module.getIndex(request.getRequestURI());
        if (index < 0) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        response.setContentType(module.getMIME(index));
        // A body that isn't a JSON object makes the JSONObject constructor throw, so the request
        // fails before any handler runs.
        JSONObject jobject = new JSONObject(new JSONTokener(request.getReader()));
        // The answer must have at least three slots, and any null slot is left out. For example,
        // {null, "OK: 3", null} prints <ok>OK: 3</ok>.
        String[] result = module.processText(index, request.getParameter("command"), jobject);
        if (result[0] != null) {
            response.getWriter().print(result[0]);
        }
        if (result[1] != null) {
            response.getWriter().print("<ok>" + result[1] + "</ok>");
        }
        if (result[2] != null) {
            response.getWriter().print("<error>" + result[2] + "</error>");
        }
    }

    public void lastTimeUsed(long time) {
        lastTime = time;
    }

    public Connection getConnection(String db) {
        return newDirectConnection(db, new String[0][]);
    }

    public void releaseConnection(String db, Connection connection) {
        freeDirectConnection(db, connection);
    }

    public Connection newDirectConnection(String db, String[][] properties) {
        Properties info = new Properties();
        // The user and password init-params must be set, since Properties rejects null values and
        // these lines run outside the try.
        info.setProperty("user", getInitParameter("user"));
        info.setProperty("password", getInitParameter("password"));
        // Extra pairs are set after user and password, so a pair with one of those keys overrides
        // it. Each pair needs at least two elements.
        for (String[] property : properties) {
            info.setProperty(property[0], property[1]);
        }
        try {
            // The database name is appended as is, e.g. a url ending in '/' plus db 'sales'. On
            // failure the error is printed and null is returned, so callers must check for null.
            return DriverManager.getConnection(getInitParameter("url") + db, info);
        } catch (Exception ex) {
            System.err.println(ex.toString());
            return null;
        }
    }

    public void freeDirectConnection(String db, Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception ex) {
            System.err.println(ex.toString());
        }
    }
}
