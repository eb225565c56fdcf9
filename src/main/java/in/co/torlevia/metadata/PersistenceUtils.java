/*
 * Wraps SahiDB select calls so that any exception is logged as a warning stack trace and replaced
 * by an empty collection. Callers can then iterate the results without handling failures.
 */
package in.co.torlevia.metadata;

import in.co.torlevia.datastore.SahiDB;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

public class PersistenceUtils {

	protected static final Logger logger = Logger.getLogger(PersistenceUtils.class.getCanonicalName());
	
	static public List<String> selectAs1DList(SahiDB db, String sql) {
		try {
			List<String> list = db.selectAs1DList(sql);
			// Drops the first element of the returned list. An empty result makes remove(0) throw,
			// and the catch turns that into an empty list. selectAs2DList does the same, while
			// selectAsSet keeps every element.
			list.remove(0);
			return list;
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			return new ArrayList<String>();
		}
	}

	static public Set<String> selectAsSet(SahiDB db, String sql) {
		try {
			return db.selectAsSet(sql);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			return new HashSet<String>();
		}
	}
	
	static public ArrayList<ArrayList<String>> selectAs2DList(SahiDB db, String sql) {
		try {
			ArrayList<ArrayList<String>> list =  db.selectAs2DList(sql);
			list.remove(0);
			return list;
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			return new ArrayList<ArrayList<String>>();
		}
	}

}
