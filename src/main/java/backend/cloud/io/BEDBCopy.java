/*
 * Copies rows from one database to another for a request whose function is "dbcopy". Rows are read
 * with in.sqlfrom on a direct connection to the source and written through in.sqlto on a pooled
 * connection to the target. The first in.nsize columns are bound by position, and null values are
 * given defaults from the pipe-separated in.types list. When in.ncommit is above zero, rows are
 * sent in batches of that size; otherwise each row is executed as soon as it is read. The returned
 * array holds success text at index 1 or error text at index 2.
 */
package backend.cloud.io;

import backend.BEObject;
import backend.BEServletInterfase;
import backend.cloud.BECloudDispatcher;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import mx.logipax.shared.objects.cloud.DBCopyIn;
import mx.logipax.utility.Strings;

import org.json.JSONObject;

public class BEDBCopy implements BEObject {

	static final String SERVLETNAME = "dbcopy";
	final BEServletInterfase			servlet;
	final BECloudDispatcher	viewer;

	public BEDBCopy(final BEServletInterfase servlet,	final BECloudDispatcher viewer) {
		this.servlet = servlet;
		this.viewer = viewer;
	}

	public boolean match(final String url) {
		return (url.endsWith(SERVLETNAME));
	}
	public String getMime () {
			return "text/xml";
	}
					
	public byte[] responseBytes(final String command, final JSONObject jobject) {
		return new byte[4];
	}
	public String[] responseText(final String command, final JSONObject jobject) {
		final DBCopyIn in = new DBCopyIn(jobject);
		final String function = in.function;
		// A source equal to the target is answered OK at once, before any connection is opened.
		if (function != null && function.equals("dbcopy")) {
			if (in.dbfrom.equals(in.dbto))
				return new String[] {null, "OK", null };
			// 30 * 60000 ms gives the source socket a 30-minute timeout, which leaves room for
			// long reads.
			final Connection confrom = servlet.newDirectConnection(in.dbfrom, new String[][] {{"socketTimeout", Integer.toString(30 * 60000)}});
			final Connection conto   = servlet.getConnection(in.dbto);
			// counter counts every row read, for the final report; count counts rows since the
			// last batch flush.
			int counter = 0, count;
			// err keeps the last step reached, so the error result can show where the copy
			// stopped.
			String err = "";
			try {
				// Some JDBC drivers fetch in chunks only inside an open transaction, so autocommit
				// is turned off here so that the fetch size of 1000 can take effect.
				confrom.setAutoCommit (false); 
				final PreparedStatement psfrom = confrom.prepareStatement (in.sqlfrom); 
				psfrom.setFetchSize(1000);
				PreparedStatement psto = conto.prepareStatement (in.sqlto); 
				Object val;
				final ResultSet rs = psfrom.executeQuery();
				final String[] types = Strings.tokenizer(in.types,	"|");
				count = 0;
				while (rs.next()) {
					count++;
					counter++;
					try {
						for (int i = 0; i < in.nsize; i++) {
							err = "get:" + Integer.toString(i);
							val = rs.getObject (i + 1);
							// null columns get a default value for their declared type
							if (val == null && i < types.length) {
								// Date(0) is the epoch, so a null date column is written as that
								// instant.
								if (types[i].equalsIgnoreCase("double"))			val = new Double(0.);
								else if (types[i].equalsIgnoreCase("integer"))val = new Integer(0);
								else if (types[i].equalsIgnoreCase("date"))	val = new Date(0);
								else																				val = "";
							}
							err = "set:" + Integer.toString(i);
							try {
								psto.setObject (i + 1, val);
							} catch (Exception ex) {
								// A failed bind is logged, and the row still goes on to be
								// executed or batched.
								System.err.println(ex.toString() + " " +  err);
							}
						}
						err = "addBatch";
						// ncommit == 0 inserts row by row, otherwise rows are batched
						if (in.ncommit == 0)	psto.executeUpdate();
						else
							psto.addBatch();
					} catch (Exception ex) {
						// A row that fails is logged and skipped; because count has already been
						// raised, it still counts toward the next flush.
						System.err.println(ex.toString() + " " +  err);
					}
					// With ncommit 500, the 500th row triggers executeBatch, and a fresh statement
					// is prepared for the next group.
					if (in.ncommit > 0 && count >= in.ncommit) {
						System.out.println("insert: " + counter);
						err = "executeBatch";
						psto.executeBatch();
						psto.close();
						psto = conto.prepareStatement(in.sqlto);
						count = 0;
					}
				}
				// This sends the last partial batch; for example, 1234 rows with ncommit 500 leave
				// 234 rows here.
				if (in.ncommit > 0 && count > 0)
					psto.executeBatch();
				psto.close();
				psfrom.close();
				
				
			} catch (Exception ex) {
				System.err.println(ex.toString());
				// The error text carries the exception, the number of rows read so far and the
				// last step.
				return new String[] {null, null, "ERROR: " + ex.toString() + " " + counter + " " + err };
			} finally {
				// Both connections are handed back on success and on error alike.
				servlet.releaseConnection(in.dbto, conto);
				servlet.freeDirectConnection(in.dbfrom, confrom);
			}
			return new String[] {null, "OK: " + Integer.toString(counter) + " registros", null };
		}
		return new String[] {null, "OK", null };
	}
	public byte[] responseBytes(final String uId, final String[] params, final String[] values) {
		return new byte[4];
	}
	public boolean responseStream(final String uId, final String [] params, final String [] values, OutputStream ou) {
		return false;
	}
	public void err(final String txt) {}
	public void out(final String txt) {}
}
