/*
 * Collector that fills one table with a row per service node in the output of services.vbs.
 * executeV2 builds the header row from the column definitions and runs the script through
 * PropertiesRuntimeParser. It then turns each service node's name, state and startMode into the
 * three columns. A failed launch or a non-zero exit becomes a CollectorException, which is
 * returned as an error message instead of data.
 */
package win.any;

import any.common.CollectorException;
import any.common.PropertiesRuntimeParser;
import any.common.ScriptRuntime;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.sql.Types;
import java.util.Iterator;
import java.util.Vector;

/**
 * Collector that runs services.vbs and lists each service by its display name, with whether it
 * runs and whether it starts automatically; a failure is returned as an error message.
 */
public class ServicesV1 extends CollectorV2 {

	private static final int RELEASE = 1;

	private static final String[] TABLENAME = { "WIN_SERVICES_V1" };

	private static final String DESCRIPTION = "Description: Lists the services with their running state and start mode.\n"
			+ "Uses VBS script: services.vbs.\n";

	private static final String[] COMPATIBLE_OS = { "Windows" };

	private static final String SERVICES_SCRIPT = "services.vbs";

	/**
	 * Each inner array defines the columns of the table at the same index in TABLENAME, so the two
	 * arrays must keep the same length and order.
	 */
	private static final CollectorTable.Column[][] TABLE_DEFINITION = {
		{
			new CollectorTable.Column("NAME", Types.VARCHAR, 256),
			new CollectorTable.Column("STATUS_RUNNING", Types.SMALLINT, 0),
			new CollectorTable.Column("STARTUP_AUTO_START", Types.SMALLINT, 0) } };

	public String[] getCompatibleOS() {
		return COMPATIBLE_OS;
	}

	public int getReleaseNumber() {
		return RELEASE;
	}

	public String getDescription() {
		return DESCRIPTION;
	}

	public Vector getParameters() {
		return new Vector();
	}

	public CollectorTable[] getTables() {
		CollectorTable[] tables = new CollectorTable[TABLENAME.length];
		for (int i = 0; i < TABLENAME.length; i++) {
			tables[i] = new CollectorTable(TABLENAME[i]);
			for (int j = 0; j < TABLE_DEFINITION[i].length; j++) {
				tables[i].addColumn(TABLE_DEFINITION[i][j]);
			}
		}
		return tables;
	}

	public Message[] executeV2() {
		entry(this, "executeV2()");
		try {
			Message message = new Message(TABLENAME[0]);
			// The first row of the data vector holds the column names in definition order, and
			// every data row must follow that order.
			String[] header = new String[TABLE_DEFINITION[0].length];
			for (int i = 0; i < header.length; i++) {
				header[i] = TABLE_DEFINITION[0][i].getName();
			}
			message.getDataVector().addElement(header);

			PropertiesRuntimeParser parser = new PropertiesRuntimeParser(new ScriptRuntime(SERVICES_SCRIPT, this));
			parser.runAndParse();
			// The exit value is checked before any node is read, so output from a failing script
			// never reaches the table; only the error message is returned.
			if (parser.getScriptRuntime().getExitValue() != 0) {
				throw new CollectorException("HCVHC0014E", "The {0} executable file returned the following error message: {1}.",
						new Object[] { SERVICES_SCRIPT, parser.getErrorMessage() });
			}
			for (Iterator i = parser.getNodesWithName("service").iterator(); i.hasNext();) {
				PropertiesRuntimeParser.Node node = (PropertiesRuntimeParser.Node) i.next();
				message.getDataVector().addElement(new Object[] {
						node.getProperty("name"),
						new Short("Running".equalsIgnoreCase(node.getProperty("state")) ? (short) 1 : (short) 0),
						new Short("Auto".equalsIgnoreCase(node.getProperty("startMode")) ? (short) 1 : (short) 0) });
			}
			return new Message[] { message };
		} catch (CollectorException e) {
			stackTrace(e, this, "executeV2()");
			return e.getErrorMessages(this);
		} finally {
			// exit runs in finally, so the exit trace is written on both the data path and the
			// error path.
			exit(this, "executeV2()");
		}
	}
}
