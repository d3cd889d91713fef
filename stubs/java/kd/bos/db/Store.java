package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

/**
 * Stand-in for the platform's data store: one embedded H2 database per JVM (in memory, PostgreSQL mode),
 * created at first use from the schema {@code store/<app>.sql} of each app on this host. Entity {@code ab_cd}
 * is table {@code T_AB_CD}, field {@code xy} is column {@code FXY}; the references and entries of each entity
 * are read from {@code store/<app>.properties}. A failing statement raises a {@link KDBizException}.
 */
public final class Store {

    private static final String URL = "jdbc:h2:mem:kdstore;MODE=PostgreSQL;DB_CLOSE_DELAY=-1";

    /**
     * The apps on this host: the platform, the master-data app and the point-rights module.
     */
    private static final String[] APPS = {"bos", "ocdbd", "ocric"};

    private static final String ENTRY_PREFIX = "entry:";

    private static final Properties ENTITIES = new Properties();

    private static final AtomicLong NEXT_ID = new AtomicLong(1_000_000L);

    /**
     * The connections of the transactions open on this thread, innermost first.
     */
    private static final ThreadLocal<Deque<Connection>> TRANSACTIONS = ThreadLocal.withInitial(ArrayDeque::new);

    private static boolean created;

    /**
     * A piece of work on a connection.
     */
    public interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    private Store() {
    }

    public static String table(String entityName) {
        return "T_" + checkName(entityName).toUpperCase();
    }

    public static String column(String field) {
        return "F" + checkName(field).toUpperCase();
    }

    /**
     * The entity that a field of an entity refers to, or null when the field is no reference.
     */
    public static String refEntity(String entityName, String field) {
        String target = entities().getProperty(entityName + "." + field);
        return target == null || target.startsWith(ENTRY_PREFIX) ? null : target;
    }

    /**
     * The table of an entry of an entity, or null when there is no such entry.
     */
    public static String entryTable(String entityName, String entry) {
        String target = entities().getProperty(entityName + "." + entry);
        return target != null && target.startsWith(ENTRY_PREFIX) ? target.substring(ENTRY_PREFIX.length()) : null;
    }

    public static long newId() {
        return NEXT_ID.getAndIncrement();
    }

    /**
     * Rows of a query, each a map of column label to value; dates come back as {@link Date}.
     */
    public static List<Map<String, Object>> select(String sql, List<Object> params) {
        return execute(connection -> {
            try (PreparedStatement statement = prepare(connection, sql, params);
                 ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                List<Map<String, Object>> rows = new ArrayList<>();
                while (resultSet.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        Object value = resultSet.getObject(i);
                        row.put(meta.getColumnLabel(i).toUpperCase(),
                                value instanceof Date ? new Date(((Date) value).getTime()) : value);
                    }
                    rows.add(row);
                }
                return rows;
            }
        });
    }

    public static int update(String sql, List<Object> params) {
        return execute(connection -> {
            try (PreparedStatement statement = prepare(connection, sql, params)) {
                return statement.executeUpdate();
            }
        });
    }

    /**
     * Runs the work in the transaction open on this thread, or on its own connection when there is none.
     */
    public static <T> T execute(Work<T> work) {
        Connection transaction = TRANSACTIONS.get().peek();
        try {
            if (transaction != null) {
                return work.run(transaction);
            }
            try (Connection connection = connect()) {
                return work.run(connection);
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Opens a new transaction on this thread; the statements of the thread run in it until it ends.
     */
    public static void begin() {
        try {
            Connection connection = connect();
            connection.setAutoCommit(false);
            TRANSACTIONS.get().push(connection);
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Ends the innermost transaction of this thread, committing or rolling back its work.
     */
    public static void end(boolean commit) {
        try (Connection connection = TRANSACTIONS.get().pop()) {
            if (commit) {
                connection.commit();
            } else {
                connection.rollback();
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, List<Object> params)
            throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            Object value = params.get(i);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof Date && !(value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            }
            statement.setObject(i + 1, value);
        }
        return statement;
    }

    private static Connection connect() throws SQLException {
        create();
        return DriverManager.getConnection(URL);
    }

    private static Properties entities() {
        create();
        return ENTITIES;
    }

    private static synchronized void create() {
        if (created) {
            return;
        }
        try (Connection connection = DriverManager.getConnection(URL); Statement statement = connection.createStatement()) {
            for (String app : APPS) {
                for (String sql : read("store/" + app + ".sql").split(";\\s*(\\n|$)")) {
                    if (!sql.isBlank()) {
                        statement.execute(sql);
                    }
                }
                try (InputStream in = Store.class.getClassLoader().getResourceAsStream("store/" + app + ".properties")) {
                    if (in != null) {
                        ENTITIES.load(in);
                    }
                }
            }
            created = true;
        } catch (IOException | SQLException e) {
            throw new IllegalStateException("the store cannot be created", e);
        }
    }

    private static String read(String resource) throws IOException {
        try (InputStream in = Store.class.getClassLoader().getResourceAsStream(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String checkName(String name) {
        if (!name.matches("[A-Za-z][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("not a field or entity name: " + name);
        }
        return name;
    }
}
