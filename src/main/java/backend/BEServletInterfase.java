package backend;

import java.sql.Connection;

/**
 * What modules and handlers call on the servlet that hosts them.
 */
public interface BEServletInterfase {

    void lastTimeUsed(long time);

    Connection getConnection(String db);

    /**
     * This pairs with getConnection; every connection opened there must come back here to be
     * closed.
     */
    void releaseConnection(String db, Connection connection);

    Connection newDirectConnection(String db, String[][] properties);

    void freeDirectConnection(String db, Connection connection);
}
