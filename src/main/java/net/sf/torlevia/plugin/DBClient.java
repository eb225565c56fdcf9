package net.sf.torlevia.plugin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Plain JDBC access. Results come back as text: getResult gives the column labels as row 0 and a
 * NULL value as null. Each call takes a connection and gives it back when done.
 */
public class DBClient {
	protected final String driverName;
	protected final String jdbcUrl;
	protected final String userName;
	protected final String password;

	public DBClient(String driverName, String jdbcUrl, String userName, String password) {
		this.driverName = driverName;
		this.jdbcUrl = jdbcUrl;
		this.userName = userName;
		this.password = password;
		try {
			Class.forName(driverName);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("JDBC driver not found: " + driverName, e);
		}
	}

	protected Connection getConnection() throws SQLException {
		return DriverManager.getConnection(jdbcUrl, userName, password);
	}

	protected void releaseConnection(Connection connection) {
		try {
			connection.close();
		} catch (SQLException e) {
		}
	}

	/** Runs sql as a prepared statement with params, if any, as its values; null on success, else the error text. */
	public String execute(String sql, Object... params) {
		Connection connection = null;
		try {
			connection = getConnection();
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				for (int i = 0; i < params.length; i++) {
					statement.setObject(i + 1, params[i]);
				}
				statement.execute();
			}
			return null;
		} catch (SQLException e) {
			return e.getMessage();
		} finally {
			if (connection != null) releaseConnection(connection);
		}
	}

	/** Runs each query on one connection; returns the error texts of those that failed. */
	public List<String> executeBatched(List<String> queries) {
		List<String> errors = new ArrayList<String>();
		Connection connection = null;
		try {
			connection = getConnection();
			try (Statement statement = connection.createStatement()) {
				for (String sql : queries) {
					try {
						statement.execute(sql);
					} catch (SQLException e) {
						errors.add(e.getMessage());
					}
				}
			}
		} catch (SQLException e) {
			errors.add(e.getMessage());
		} finally {
			if (connection != null) releaseConnection(connection);
		}
		return errors;
	}

	/** Row 0 holds the column labels, the rows after it the values. */
	public ArrayList<ArrayList<String>> getResult(String sql) throws Exception {
		Connection connection = getConnection();
		try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
			return toRows(rs);
		} finally {
			releaseConnection(connection);
		}
	}

	private static ArrayList<ArrayList<String>> toRows(ResultSet rs) throws SQLException {
		ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>();
		ResultSetMetaData md = rs.getMetaData();
		int columns = md.getColumnCount();
		ArrayList<String> header = new ArrayList<String>();
		for (int i = 1; i <= columns; i++) {
			header.add(md.getColumnLabel(i));
		}
		result.add(header);
		while (rs.next()) {
			ArrayList<String> row = new ArrayList<String>();
			for (int i = 1; i <= columns; i++) {
				row.add(rs.getString(i));
			}
			result.add(row);
		}
		return result;
	}

	/** One map per row, column label to value, in column order. */
	public ArrayList<LinkedHashMap<String, String>> getResultMap(String sql) throws Exception {
		ArrayList<ArrayList<String>> result = getResult(sql);
		ArrayList<LinkedHashMap<String, String>> rows = new ArrayList<LinkedHashMap<String, String>>();
		List<String> header = result.get(0);
		for (int r = 1; r < result.size(); r++) {
			LinkedHashMap<String, String> row = new LinkedHashMap<String, String>();
			for (int c = 0; c < header.size(); c++) {
				row.put(header.get(c), result.get(r).get(c));
			}
			rows.add(row);
		}
		return rows;
	}

	/** The result as text, one line per row with tab-separated values, for logs. */
	public String select(String sql) {
		try {
			StringBuilder sb = new StringBuilder();
			for (ArrayList<String> row : getResult(sql)) {
				for (int i = 0; i < row.size(); i++) {
					sb.append(i == 0 ? "" : "\t").append(row.get(i));
				}
				sb.append("\n");
			}
			return sb.toString();
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	/**
	 * Each row as <enclosingRowTag><COLUMN>value</COLUMN>…</enclosingRowTag>. escape XML-escapes the
	 * values; the row layout is the same whether or not reports are per test case.
	 */
	public String selectAsXMLFragment(String sql, String enclosingRowTag, boolean escape, boolean isTestcaseWiseReportsEnabled) throws ClassNotFoundException, SQLException {
		ArrayList<ArrayList<String>> result;
		try {
			result = getResult(sql);
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException(e);
		}
		StringBuilder sb = new StringBuilder();
		List<String> header = result.get(0);
		for (int r = 1; r < result.size(); r++) {
			sb.append("<").append(enclosingRowTag).append(">");
			for (int c = 0; c < header.size(); c++) {
				String value = result.get(r).get(c);
				if (value == null) value = "";
				if (escape) value = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
				sb.append("<").append(header.get(c)).append(">").append(value).append("</").append(header.get(c)).append(">");
			}
			sb.append("</").append(enclosingRowTag).append(">\n");
		}
		return sb.toString();
	}

	/** As getResult(sql), with the "?" placeholders of sql filled with params in order. */
	public ArrayList<ArrayList<String>> getResult(String sql, Object... params) throws Exception {
		Connection connection = getConnection();
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = statement.executeQuery()) {
				return toRows(rs);
			}
		} finally {
			releaseConnection(connection);
		}
	}
}
