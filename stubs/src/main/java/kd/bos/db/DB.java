/*
 * Stand-in for the platform's SQL access: one in-memory H2 database per route, its schema from
 * the route's DDL in src/main/resources (<route>.sql). The one statement form H2 lacks,
 * "IF NOT EXISTS (query) statement", runs as the query and then, if it found no row, the
 * statement. While a transaction (TX) is open, statements join it.
 */
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;

public class DB {

    private static final Pattern IF_NOT_EXISTS = Pattern.compile(
            "\\s*IF\\s+NOT\\s+EXISTS\\s*\\((.*?)\\)\\s*(INSERT.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Map<String, Connection> CONNECTIONS = new HashMap<>();

    /** The route's connection, created with its schema on first use. */
    public static synchronized Connection getConnection(DBRoute route) {
        String key = route.getRouteKey().toLowerCase(Locale.ROOT);
        Connection conn = CONNECTIONS.get(key);
        if (conn == null) {
            try {
                conn = DriverManager.getConnection("jdbc:h2:mem:" + key + ";DB_CLOSE_DELAY=-1");
                InputStream ddl = DB.class.getResourceAsStream("/" + key + ".sql");
                if (ddl != null) {
                    try (Scanner scanner = new Scanner(ddl, StandardCharsets.UTF_8.name()).useDelimiter(";")) {
                        while (scanner.hasNext()) {
                            String sql = scanner.next().trim();
                            if (!sql.isEmpty()) {
                                conn.createStatement().execute(sql);
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            CONNECTIONS.put(key, conn);
            kd.bos.db.tx.TX.join(conn);
        }
        return conn;
    }

    public static boolean execute(DBRoute route, String sql, Object... params) {
        String text = sql.trim();
        if (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1);
        }
        Matcher m = IF_NOT_EXISTS.matcher(text);
        if (m.matches()) {
            if (!query(route, m.group(1), params).isEmpty()) {
                return false;
            }
            text = m.group(2);
        }
        try (PreparedStatement ps = prepare(route, text, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement ps = getConnection(route).prepareStatement(sql)) {
            for (Object[] row : params) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, row[i]);
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        List<Object[]> rows = new ArrayList<>();
        String[] names = query(route, sql, params, rows);
        return new DataSet(new RowMeta(names), rows);
    }

    private static List<Object[]> query(DBRoute route, String sql, Object[] params) {
        List<Object[]> rows = new ArrayList<>();
        query(route, sql, params, rows);
        return rows;
    }

    private static String[] query(DBRoute route, String sql, Object[] params, List<Object[]> rows) {
        String text = sql.trim();
        if (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1);
        }
        try (PreparedStatement ps = prepare(route, text, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            String[] names = new String[meta.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = meta.getColumnLabel(i + 1).toLowerCase(Locale.ROOT);
            }
            while (rs.next()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return names;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PreparedStatement prepare(DBRoute route, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = getConnection(route).prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}
