/*
 * Stand-in for the platform's DB: each route key is its own H2 in-memory database; statements run
 * there with their values as parameters. Global ids come from one counter, kept past every id
 * that the store holds.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class DB {

    private static final AtomicLong IDS = new AtomicLong(100000L);
    private static final Set<String> ROUTES = new LinkedHashSet<>();

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = IDS.incrementAndGet();
        }
        return ids;
    }

    /** Keeps the ids given from now on above this one. */
    public static void raiseIds(long id) {
        IDS.accumulateAndGet(id, Math::max);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (Connection c = connect(route); PreparedStatement ps = c.prepareStatement(sql)) {
            for (Object[] row : params) {
                bind(ps, row);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, String sql, Object... params) {
        try (Connection c = connect(route); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            return ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection c = connect(route); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            return handler.handle(ps.executeQuery());
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The routes used so far. */
    public static synchronized Set<String> routes() {
        return new LinkedHashSet<>(ROUTES);
    }

    /** Empties every database used so far. */
    public static void reset() {
        for (String route : routes()) {
            execute(DBRoute.of(route), "DROP ALL OBJECTS");
        }
    }

    /**
     * Each call opens its own JDBC connection, which auto-commits by default, so statements are
     * not rolled back together. On the platform, DB calls made inside an operation's transaction
     * roll back with that transaction.
     */
    private static Connection connect(DBRoute route) throws SQLException {
        synchronized (DB.class) {
            ROUTES.add(route.getRouteKey());
        }
        return DriverManager.getConnection("jdbc:h2:mem:" + route.getRouteKey() + ";DB_CLOSE_DELAY=-1;NON_KEYWORDS=YEAR,MONTH,DAY,VALUE,KEY,USER");
    }

    private static void bind(PreparedStatement ps, Object[] values) throws SQLException {
        for (int i = 0; values != null && i < values.length; i++) {
            Object v = values[i];
            ps.setObject(i + 1, v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)
                    ? new java.sql.Timestamp(((java.util.Date) v).getTime()) : v);
        }
    }
}
