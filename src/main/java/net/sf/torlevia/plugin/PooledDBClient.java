package net.sf.torlevia.plugin;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;

import net.sf.torlevia.config.Configuration;

/**
 * DBClient that reuses connections. At most maxPoolSize are in use at once; minPoolSize are opened
 * at the start and always kept (an in-memory database lives only while a connection is open);
 * idle ones above that are closed after maxIdleTime seconds.
 */
public class PooledDBClient extends DBClient {
	private final int minPoolSize;
	private final long maxIdleMillis;
	private final Semaphore permits;
	private final LinkedBlockingDeque<IdleConnection> idle = new LinkedBlockingDeque<IdleConnection>();

	private static class IdleConnection {
		final Connection connection;
		final long since = System.currentTimeMillis();

		IdleConnection(Connection connection) {
			this.connection = connection;
		}
	}

	public PooledDBClient(String driverName, String jdbcUrl, String userName, String password) {
		this(driverName, jdbcUrl, userName, password, Configuration.getMinDBPoolSize(), Configuration.getMaxDBPoolSize(), Configuration.getMaxDBConnectionIdleTime());
	}

	public PooledDBClient(String driverName, String jdbcUrl, String userName, String password, int minPoolSize, int maxPoolSize, int maxIdleTime) {
		super(driverName, jdbcUrl, userName, password);
		this.minPoolSize = minPoolSize;
		this.maxIdleMillis = maxIdleTime * 1000L;
		this.permits = new Semaphore(Math.max(maxPoolSize, 1), true);
		try {
			for (int i = 0; i < minPoolSize; i++) {
				idle.add(new IdleConnection(super.getConnection()));
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected Connection getConnection() throws SQLException {
		permits.acquireUninterruptibly();
		try {
			closeStaleConnections();
			IdleConnection ic;
			while ((ic = idle.pollFirst()) != null) {
				if (ic.connection.isValid(2)) return ic.connection;
				ic.connection.close();
			}
			return super.getConnection();
		} catch (SQLException e) {
			permits.release();
			throw e;
		}
	}

	@Override
	protected void releaseConnection(Connection connection) {
		idle.addFirst(new IdleConnection(connection));
		permits.release();
	}

	/** Most recently used connections sit at the head, so the stale ones are at the tail. */
	private void closeStaleConnections() {
		long now = System.currentTimeMillis();
		Iterator<IdleConnection> it = idle.descendingIterator();
		while (it.hasNext() && idle.size() > minPoolSize) {
			IdleConnection ic = it.next();
			if (now - ic.since <= maxIdleMillis) break;
			if (idle.remove(ic)) {
				try {
					ic.connection.close();
				} catch (SQLException e) {
				}
			}
		}
	}
}
