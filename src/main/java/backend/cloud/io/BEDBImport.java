/*
 * Loads pipe-delimited text lines into a database for a request whose function is "dbimport". When
 * in.s3parent is empty, the input is read through AmazonFiles, which must connect before
 * getRemoteIO and disconnect afterward; otherwise in.s3parent is opened as a local file path. Each
 * line is split on '|', converted field by field according to in.types, and bound to in.sql. As in
 * the copy handler, an in.ncommit above zero batches rows in groups of that size, and zero
 * executes each row on its own.
 */
package backend.cloud.io;

import backend.BEObject;
import backend.BEServletInterfase;
import backend.cloud.BECloudDispatcher;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;

import mx.logipax.shared.objects.cloud.DBImportIn;
import mx.logipax.utility.Strings;

import org.json.JSONObject;

public class BEDBImport implements BEObject {

	static final String SERVLETNAME = "dbimport";
	final BEServletInterfase			servlet;
	final BECloudDispatcher	viewer;

	public BEDBImport(final BEServletInterfase servlet,	final BECloudDispatcher viewer) {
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
		
		final DBImportIn in = new DBImportIn(jobject);
		final String function = in.function;
		// amazon is true only when s3parent is the empty string.
		final boolean amazon = in.s3parent.length() == 0;
		
		if (function != null && function.equals("dbimport")) {
			AmazonFiles amazonFiles = null;
			if (amazon) {
				amazonFiles = new AmazonFiles(AMAZONKEY, AMAZONPSWD);
				// A failed S3 connection returns an error before any database connection is taken.
				if (!amazonFiles.connectRemote(this))
						return new String[] {null, null, "ERROR: No puede conectarse a S3" };
			}
			final Connection connection = servlet.getConnection(in.db);
			String line;
			String[] nline;
			try {
				final String[] types = Strings.tokenizer(in.types,	"|");
				// Date fields must be written as four-digit year, month and day separated by
				// hyphens.
				final String datefmt = "yyyy-MM-dd";
				InputStream bis;
				if (amazon)
					bis = amazonFiles.getRemoteIO(this, in.s3parent, in.s3file);
				else
					bis = new FileInputStream(in.s3parent);
				PreparedStatement ps = connection.prepareStatement(in.sql);
				BufferedReader br = new BufferedReader(new InputStreamReader(bis));
				int counter = 0;
				int count = 0;
				while ((line = br.readLine()) != null) {
					// counter counts every line read, including lines skipped below, so the
					// reported total can be larger than the number of rows inserted.
					counter++;
					count++;
					nline = Strings.tokenizer(line, "|");
					// lines whose field count does not match the declared types are only logged
					if (nline.length != types.length) {
						System.out.println(line);
						continue;
					}
					for (int i = 0; i < types.length; i++) {
						// A field that cannot be parsed as a number throws out of the loop into
						// the outer catch, which ends the import with an error; rows already
						// executed or flushed are not undone here.
						if (types[i].equalsIgnoreCase("double"))			ps.setDouble(i + 1, Double.parseDouble(nline[i]));
						else if (types[i].equalsIgnoreCase("integer"))ps.setInt(i + 1, Integer.parseInt(nline[i]));
						else if (types[i].equalsIgnoreCase("date"))	ps.setObject(i + 1, FileInfo.getDateFormat(nline[i], datefmt));
						else																				ps.setString(i + 1, nline[i]);
					}
					if (in.ncommit == 0)	ps.executeUpdate();
					else
						ps.addBatch();
					// With ncommit 1000, every 1000th line flushes the batch and prepares a fresh
					// statement.
					if (in.ncommit > 0 && count >= in.ncommit) {
						System.out.println("records= " + counter);
						count = 0;
						ps.executeBatch();
						ps.close();
						ps = connection.prepareStatement(in.sql);
					}
				}
				if (in.ncommit > 0 && count > 0)
					ps.executeBatch();
				// When ncommit is zero, count is never reset, so the total is printed whenever any
				// line was read.
				if (count > 0)
					System.out.println("records= " + counter);
				br.close();
				br = null;
				bis = null;
				ps.close();
				connection.close();
				return new String[] {null, "OK: " + Integer.toString(counter) + " registros", null };
			} catch (Exception ex) {
				System.err.println(ex.toString());
				return new String[] {null, null, "ERROR: " + ex.toString()};
			} finally {
				// The connection is released and S3 is disconnected on every exit path after a
				// successful connect.
				servlet.releaseConnection(in.db, connection);
				if (amazon)
					amazonFiles.disconnectRemote(this);
			}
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

	public static final String AMAZONKEY		= "YOUR_AWS_ACCESS_KEY_ID";
	public static final String AMAZONPSWD		= "YOUR_AWS_SECRET_ACCESS_KEY";

}
