package in.co.torlevia.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReportDBTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The report database is created from config/db, then upgraded by a newer version block. */
	@Test
	public void createAndUpgradeTables() throws Exception {
		System.setProperty("report.db.url", "jdbc:h2:mem:reports");
		ReportDB db;
		try {
			db = ReportDB.getInstance();
		} finally {
			System.clearProperty("report.db.url");
		}
		assertEquals(Configuration.getVersionTimeStamp(), db.selectSingleValue("SELECT SAHIVALUE FROM SAHIINFO WHERE SAHIKEY='versionNo'"));
		assertNull(db.executeSQL("insert into NODEREPORTS (SUITEREPORTID, HOSTNAME, PORT, SCRIPTCOUNT, NODEREPORTID, NODEINFO) values ('s1', 'localhost', '9999', 0, 'n1', '')"));

		String shipped = Utils.readFileAsString(Configuration.getAbsolutePath("config/db/create_report_tables_h2.sql"));
		File sql = new File(tmp.getRoot(), "create_report_tables_h2.sql");
		Files.write(sql.toPath(), (shipped + "/* VERSION 2025-07-01 00:00:00 # 1.1 */\nALTER TABLE NODEREPORTS ADD COLUMN ENDTIME TIMESTAMP;\n").getBytes(StandardCharsets.UTF_8));
		// a file path stands for its folder, as when the Ant task passes the copied script
		db.createTables("2025-07-01 00:00:00", sql.getAbsolutePath());
		assertEquals("2025-07-01 00:00:00", db.selectSingleValue("SELECT SAHIVALUE FROM SAHIINFO WHERE SAHIKEY='versionNo'"));
		// only the new block ran: the existing row is kept and has the new column
		assertNotNull(db.selectSingleValue("SELECT COUNT(ENDTIME) FROM NODEREPORTS WHERE SUITEREPORTID='s1'"));
		assertEquals("1", db.selectSingleValue("SELECT COUNT(*) FROM NODEREPORTS"));
	}
}
