/*
 * Wraps a MariaDB connection in dynamic proxies whose statements pass each TDengine statement
 * through rewrite. rewrite tries the patterns in a fixed order and returns one or more MariaDB
 * statements, and for a query the last of them gives the result. Super-table columns and database
 * precisions are read from information_schema once and kept in two static maps shared by all
 * connections. CREATE STABLE drops its table's entry, so the next insert reads the columns again.
 */
package com.taosdata.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the TDengine driver stand-in: TDengine's statements on MariaDB. {@code CREATE DATABASE ..
 * PRECISION 'us'} makes a database whose comment keeps the precision; {@code CREATE STABLE st (ts
 * TIMESTAMP, ..) TAGS (..)} a table of a {@code tbname} column (the sub-table), the values and the tags,
 * each column's comment keeping its TDengine type (and {@code TAG}), keyed by sub-table and time, so a
 * row at a time already there replaces it, as in TDengine (made again with more columns, by another part
 * that writes the same super table, it gets them added); {@code INSERT INTO t USING st (..) TAGS (..)
 * (..) VALUES (..)..} (several tables in one statement too) rows of that table; {@code DESC db.st} the
 * field/type/length/note rows; epoch timestamps are read in the database's precision. Anything else,
 * {@code USE} and queries on super tables among them, goes to MariaDB as it is.
 */
public final class TaosSql {

    private static final Pattern CREATE_DATABASE = Pattern.compile("(?is)create\\s+database\\s+(?:if\\s+not\\s+exists\\s+)?([^\\s;]+)(.*)");
    private static final Pattern PRECISION = Pattern.compile("(?i)precision\\s+'(\\w+)'");
    private static final Pattern CREATE_STABLE = Pattern.compile("(?is)create\\s+stable\\s+(?:if\\s+not\\s+exists\\s+)?([^\\s(]+)\\s*\\((.*)\\)\\s*tags\\s*\\((.*)\\)\\s*");
    private static final Pattern USE = Pattern.compile("(?is)use\\s+([^\\s;]+)\\s*;?");
    private static final Pattern DESC = Pattern.compile("(?is)desc(?:ribe)?\\s+([^\\s;]+)\\s*");
    private static final Pattern INSERT = Pattern.compile("(?is)insert\\s+into\\s.*\\susing\\s.*");
    static final Pattern PREPARED_INSERT = Pattern.compile("(?is)insert\\s+into\\s+\\?\\s+using\\s+([^\\s(]+)\\s*(?:\\(([^)]*)\\))?\\s*tags\\s*\\(([^)]*)\\)\\s*(?:\\(([^)]*)\\))?\\s*values.*");
    private static final Pattern TOKEN = Pattern.compile("\\s*(`[^`]*`|'(?:\\\\.|[^'\\\\])*'|[A-Za-z0-9_.+\\-]+|\\S)");
    private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");

    private static final Map<String, String> PRECISIONS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> COLUMNS = new ConcurrentHashMap<>();

    private TaosSql() {
    }

    /**
     * The MariaDB connection as a TDengine one: its statements turn TDengine's SQL, and a prepared
     * {@code INSERT INTO ? USING ..} unwraps to {@link TSDBPreparedStatement} or its WebSocket form.
     */
    public static Connection connection(Connection mariadb) {
        return (Connection) Proxy.newProxyInstance(TaosSql.class.getClassLoader(), new Class[]{Connection.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "createStatement":
                    return statement(mariadb);
                case "prepareStatement":
                    if (PREPARED_INSERT.matcher((String) args[0]).matches()) {
                        return prepared(mariadb, (String) args[0]);
                    }
                    if (INSERT.matcher((String) args[0]).matches()) {
                        return bound(mariadb, (String) args[0]);
                    }
                    return invoke(method, mariadb, args);
                case "unwrap":
                    if (TSDBConnection.class.equals(args[0])) {
                        return new TSDBConnection(mariadb);
                    }
                    return ((Class<?>) args[0]).isInstance(proxy) ? proxy : mariadb.unwrap((Class<?>) args[0]);
                default:
                    return invoke(method, mariadb, args);
            }
        });
    }

    private static Statement statement(Connection mariadb) throws SQLException {
        Statement statement = mariadb.createStatement();
        return (Statement) Proxy.newProxyInstance(TaosSql.class.getClassLoader(), new Class[]{Statement.class}, (proxy, method, args) -> {
            String name = method.getName();
            if (args != null && args.length == 1 && args[0] instanceof String
                    && (name.equals("execute") || name.equals("executeUpdate") || name.equals("executeQuery"))) {
                Matcher use = USE.matcher(((String) args[0]).trim());
                if (use.matches()) {
                    mariadb.setCatalog(unquote(use.group(1)));
                    return name.equals("executeUpdate") ? (Object) 0 : name.equals("execute") ? (Object) false : null;
                }
                List<String> sqls = rewrite(mariadb, (String) args[0]);
                int updated = 0;
                for (String sql : sqls.subList(0, sqls.size() - 1)) {
                    updated += statement.executeUpdate(sql);
                }
                String last = sqls.get(sqls.size() - 1);
                if (name.equals("executeQuery")) {
                    return statement.executeQuery(last);
                }
                return name.equals("execute") ? statement.execute(last) : (Object) (updated + statement.executeUpdate(last));
            }
            return invoke(method, statement, args);
        });
    }

    private static PreparedStatement prepared(Connection mariadb, String sql) {
        return (PreparedStatement) Proxy.newProxyInstance(TaosSql.class.getClassLoader(), new Class[]{PreparedStatement.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "unwrap":
                    return com.taosdata.jdbc.ws.TSWSPreparedStatement.class.equals(args[0])
                            ? new com.taosdata.jdbc.ws.TSWSPreparedStatement(mariadb, sql) : new TSDBPreparedStatement(mariadb, sql);
                case "close":
                    return null;
                default:
                    throw new SQLException("the TDengine stand-in binds this insert through unwrap(TSDBPreparedStatement.class) only");
            }
        });
    }

    /**
     * An insert into a named sub-table with its values as parameters (set*, 1-based), run as the
     * statement with them written in.
     */
    private static PreparedStatement bound(Connection mariadb, String sql) {
        Map<Integer, Object> parameters = new TreeMap<>();
        return (PreparedStatement) Proxy.newProxyInstance(TaosSql.class.getClassLoader(), new Class[]{PreparedStatement.class}, (proxy, method, args) -> {
            String name = method.getName();
            if (name.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer) {
                parameters.put((Integer) args[0], name.equals("setNull") ? null : args[1]);
                return null;
            }
            switch (name) {
                case "executeUpdate":
                case "execute":
                    StringBuilder bound = new StringBuilder();
                    Matcher token = TOKEN.matcher(sql);
                    int index = 0;
                    while (token.find()) {
                        Object value = token.group(1).equals("?") ? parameters.get(++index) : null;
                        bound.append(' ').append(!token.group(1).equals("?") ? token.group(1)
                                : value == null ? "null" : value instanceof Number || value instanceof Boolean ? value : literal(value.toString()));
                    }
                    int updated = 0;
                    try (Statement statement = mariadb.createStatement()) {
                        for (String rewritten : rewrite(mariadb, bound.toString())) {
                            updated += statement.executeUpdate(rewritten);
                        }
                    }
                    return name.equals("execute") ? (Object) false : (Object) updated;
                case "close":
                    parameters.clear();
                    return null;
                default:
                    throw new SQLException("the TDengine stand-in does not take " + name + " on a bound insert");
            }
        });
    }

    private static Object invoke(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * The MariaDB statements that do what the TDengine one does.
     */
    static List<String> rewrite(Connection mariadb, String sql) throws SQLException {
        String statement = sql.trim().replaceAll(";\\s*$", "");
        Matcher matcher = CREATE_DATABASE.matcher(statement);
        if (matcher.matches()) {
            Matcher precision = PRECISION.matcher(matcher.group(2));
            // Options other than PRECISION, such as KEEP, are dropped here. IF NOT EXISTS is
            // always added, so creating a database that already exists never fails, while TDengine
            // fails unless the statement says IF NOT EXISTS.
            return List.of("CREATE DATABASE IF NOT EXISTS " + quote(unquote(matcher.group(1)))
                    + " COMMENT 'precision=" + (precision.find() ? precision.group(1).toLowerCase() : "ms") + "'");
        }
        matcher = CREATE_STABLE.matcher(statement);
        if (matcher.matches()) {
            String[] name = name(mariadb, matcher.group(1));
            COLUMNS.remove(name[0] + "." + name[1]);
            return createStable(name, matcher.group(2), matcher.group(3));
        }
        matcher = DESC.matcher(statement);
        if (matcher.matches()) {
            String[] name = name(mariadb, matcher.group(1));
            return List.of("SELECT column_name field, SUBSTRING_INDEX(column_comment, '|', 1) type, CASE SUBSTRING_INDEX(column_comment, '|', 1)"
                    + " WHEN 'TIMESTAMP' THEN 8 WHEN 'BIGINT' THEN 8 WHEN 'BIGINT UNSIGNED' THEN 8 WHEN 'DOUBLE' THEN 8 WHEN 'INT' THEN 4"
                    + " WHEN 'INT UNSIGNED' THEN 4 WHEN 'FLOAT' THEN 4 WHEN 'SMALLINT' THEN 2 WHEN 'SMALLINT UNSIGNED' THEN 2 WHEN 'TINYINT' THEN 1"
                    + " WHEN 'TINYINT UNSIGNED' THEN 1 WHEN 'BOOL' THEN 1 ELSE character_maximum_length END length,"
                    + " IF(column_comment LIKE '%|TAG', 'TAG', '') note FROM information_schema.columns WHERE table_schema = " + literal(name[0])
                    + " AND table_name = " + literal(name[1]) + " AND column_name <> 'tbname' ORDER BY ordinal_position");
        }
        if (INSERT.matcher(statement).matches()) {
            return insert(mariadb, tokens(statement));
        }
        return List.of(statement);
    }

    /**
     * The table, and the columns it lacks when it was made before by a part that writes fewer of them.
     */
    private static List<String> createStable(String[] name, String columns, String tags) {
        String table = quote(name[0]) + "." + quote(name[1]);
        // A super table that already exists never makes this fail; it gets the columns and tags it
        // lacks added. TDengine, by contrast, fails without IF NOT EXISTS and leaves the table
        // unchanged with it.
        StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (`tbname` VARCHAR(192) NOT NULL");
        StringBuilder alter = new StringBuilder("ALTER TABLE ").append(table);
        List<String> valueColumns = definitions(columns);
        List<String> definitions = new ArrayList<>();
        for (String column : valueColumns) {
            definitions.add(column(column, false));
        }
        for (String tag : definitions(tags)) {
            definitions.add(column(tag, true));
        }
        for (int i = 0; i < definitions.size(); i++) {
            create.append(", ").append(definitions.get(i));
            alter.append(i == 0 ? " " : ", ").append("ADD COLUMN IF NOT EXISTS ").append(definitions.get(i));
        }
        String key = unquote(valueColumns.get(0).trim().split("\\s+")[0]);
        create.append(", PRIMARY KEY (`tbname`, ").append(quote(key)).append("))");
        return List.of(create.toString(), alter.toString());
    }

    private static String column(String definition, boolean tag) {
        String[] parts = definition.trim().split("\\s+", 2);
        String type = parts[1].trim().toUpperCase();
        String base = type.replaceAll("\\s*\\(.*\\)", "");
        String length = type.contains("(") ? type.substring(type.indexOf('(') + 1, type.indexOf(')')) : "255";
        String mariadbType;
        switch (base) {
            case "TIMESTAMP":
                mariadbType = "DATETIME(6)";
                break;
            case "BOOL":
                mariadbType = "BOOLEAN";
                break;
            case "BINARY":
            case "VARCHAR":
            case "NCHAR":
                mariadbType = "VARCHAR(" + length + ") CHARACTER SET utf8mb4";
                break;
            case "JSON":
                mariadbType = "TEXT";
                break;
            default:
                mariadbType = base;
        }
        return quote(unquote(parts[0])) + " " + mariadbType + " COMMENT '" + base + (tag ? "|TAG" : "") + "'";
    }

    /**
     * {@code INSERT INTO t USING st [(tags)] TAGS (..) [(columns)] VALUES (..)(..) [t2 USING ..]}: a
     * REPLACE a table.
     */
    private static List<String> insert(Connection mariadb, List<String> tokens) throws SQLException {
        List<String> sqls = new ArrayList<>();
        int[] at = {2};
        while (at[0] < tokens.size()) {
            String table = name(tokens, at);
            expect(tokens, at, "using");
            String[] stable = name(mariadb, name(tokens, at));
            Map<String, String> types = columns(mariadb, stable[0], stable[1]);
            List<String> tagNames = tokens.get(at[0]).equals("(") ? list(tokens, at) : names(types, true);
            expect(tokens, at, "tags");
            List<String> tagValues = list(tokens, at);
            List<String> columns = tokens.get(at[0]).equals("(") ? list(tokens, at) : names(types, false);
            expect(tokens, at, "values");
            StringBuilder sql = new StringBuilder("REPLACE INTO ").append(quote(stable[0])).append('.').append(quote(stable[1])).append(" (`tbname`");
            for (String column : concat(tagNames, columns)) {
                sql.append(", ").append(quote(unquote(column)));
            }
            sql.append(") VALUES ");
            String precision = precision(mariadb, stable[0]);
            boolean first = true;
            while (at[0] < tokens.size() && tokens.get(at[0]).equals("(")) {
                // Tags are written into every row, so rows of one sub-table inserted with
                // different TAGS keep different tag values here, while a TDengine sub-table has a
                // single set of tags.
                List<String> row = concat(tagValues, list(tokens, at));
                sql.append(first ? "(" : ", (").append(literal(unquote(table.substring(table.lastIndexOf('.') + 1))));
                List<String> names = concat(tagNames, columns);
                for (int i = 0; i < row.size(); i++) {
                    String value = row.get(i);
                    boolean epoch = isTimestamp(types, names.get(i)) && value.matches("-?\\d+");
                    sql.append(", ").append(epoch ? literal(datetime(Long.parseLong(value), precision)) : value);
                }
                sql.append(')');
                first = false;
            }
            sqls.add(sql.toString());
        }
        return sqls;
    }

    /**
     * Rows for one sub-table, bound: timestamps given as epoch numbers are read in the database's precision.
     */
    static int[] insert(Connection mariadb, String stableName, String table, List<String> tagNames, Object[] tags,
                        List<String> columns, List<Object[]> rows) throws SQLException {
        String[] stable = name(mariadb, stableName);
        Map<String, String> types = columns(mariadb, stable[0], stable[1]);
        List<String> names = concat(tagNames.isEmpty() ? names(types, true) : tagNames, columns.isEmpty() ? names(types, false) : columns);
        StringBuilder sql = new StringBuilder("REPLACE INTO ").append(quote(stable[0])).append('.').append(quote(stable[1])).append(" (`tbname`");
        for (String name : names) {
            sql.append(", ").append(quote(unquote(name)));
        }
        sql.append(") VALUES (?").append(", ?".repeat(names.size())).append(')');
        String precision = precision(mariadb, stable[0]);
        String subTable = unquote(table.substring(table.lastIndexOf('.') + 1));
        try (PreparedStatement statement = mariadb.prepareStatement(sql.toString())) {
            for (Object[] row : rows) {
                statement.setString(1, subTable);
                Object[] values = new Object[names.size()];
                System.arraycopy(tags, 0, values, 0, tags.length);
                System.arraycopy(row, 0, values, tags.length, row.length);
                for (int i = 0; i < values.length; i++) {
                    boolean epoch = isTimestamp(types, names.get(i)) && values[i] instanceof Number;
                    // as text: the MySQL driver leaves out the fraction of a bound Timestamp on MariaDB
                    statement.setObject(i + 2, epoch ? datetime(((Number) values[i]).longValue(), precision) : values[i]);
                }
                statement.addBatch();
            }
            return statement.executeBatch();
        }
    }

    /**
     * Epoch values become local wall-clock text in the JVM's default zone with six fraction
     * digits. In an 'ns' database, 1_000_000_123 gives one second after the epoch with fraction
     * .000000, dropping the 123 ns that TDengine would keep.
     */
    private static String datetime(long epoch, String precision) {
        return DATETIME.format(LocalDateTime.ofInstant(instant(epoch, precision), ZoneId.systemDefault()));
    }

    private static Instant instant(long epoch, String precision) {
        switch (precision) {
            case "us":
                return Instant.ofEpochSecond(Math.floorDiv(epoch, 1_000_000L), Math.floorMod(epoch, 1_000_000L) * 1000);
            case "ns":
                return Instant.ofEpochSecond(Math.floorDiv(epoch, 1_000_000_000L), Math.floorMod(epoch, 1_000_000_000L));
            default:
                return Instant.ofEpochMilli(epoch);
        }
    }

    private static String precision(Connection mariadb, String database) throws SQLException {
        String precision = PRECISIONS.get(database);
        if (precision == null) {
            try (PreparedStatement statement = mariadb.prepareStatement("SELECT schema_comment FROM information_schema.schemata WHERE schema_name = ?")) {
                statement.setString(1, database);
                try (ResultSet result = statement.executeQuery()) {
                    String comment = result.next() ? String.valueOf(result.getString(1)) : "";
                    precision = comment.startsWith("precision=") ? comment.substring("precision=".length()) : "ms";
                }
            }
            PRECISIONS.put(database, precision);
        }
        return precision;
    }

    /**
     * The super table's columns in order, name to TDengine type, with "|TAG" after a tag's.
     */
    private static Map<String, String> columns(Connection mariadb, String database, String stable) throws SQLException {
        Map<String, String> columns = COLUMNS.get(database + "." + stable);
        if (columns == null) {
            columns = new LinkedHashMap<>();
            try (PreparedStatement statement = mariadb.prepareStatement("SELECT column_name, column_comment FROM information_schema.columns"
                    + " WHERE table_schema = ? AND table_name = ? AND column_name <> 'tbname' ORDER BY ordinal_position")) {
                statement.setString(1, database);
                statement.setString(2, stable);
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        columns.put(result.getString(1), result.getString(2));
                    }
                }
            }
            if (columns.isEmpty()) {
                throw new SQLException("Table does not exist: " + database + "." + stable);
            }
            COLUMNS.put(database + "." + stable, columns);
        }
        return columns;
    }

    private static boolean isTimestamp(Map<String, String> columns, String name) {
        return columns.entrySet().stream().anyMatch(column -> column.getKey().equalsIgnoreCase(unquote(name))
                && column.getValue().startsWith("TIMESTAMP"));
    }

    private static List<String> names(Map<String, String> columns, boolean tags) {
        List<String> names = new ArrayList<>();
        columns.forEach((name, type) -> {
            if (type.endsWith("|TAG") == tags) {
                names.add(name);
            }
        });
        return names;
    }

    private static List<String> tokens(String sql) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(sql);
        while (matcher.find()) {
            tokens.add(matcher.group(1));
        }
        return tokens;
    }

    private static String name(List<String> tokens, int[] at) {
        StringBuilder name = new StringBuilder(tokens.get(at[0]++));
        while (at[0] + 1 < tokens.size() && tokens.get(at[0]).equals(".")) {
            name.append('.').append(tokens.get(at[0] + 1));
            at[0] += 2;
        }
        return name.toString();
    }

    /**
     * A parenthesised, comma-separated list, each item as written.
     */
    private static List<String> list(List<String> tokens, int[] at) throws SQLException {
        expect(tokens, at, "(");
        List<String> items = new ArrayList<>();
        StringBuilder item = new StringBuilder();
        while (!tokens.get(at[0]).equals(")")) {
            String token = tokens.get(at[0]++);
            if (token.equals(",")) {
                items.add(item.toString());
                item.setLength(0);
            } else {
                item.append(token);
            }
        }
        at[0]++;
        items.add(item.toString());
        return items;
    }

    private static void expect(List<String> tokens, int[] at, String word) throws SQLException {
        if (at[0] >= tokens.size() || !tokens.get(at[0]).equalsIgnoreCase(word)) {
            throw new SQLException("syntax error near " + (at[0] < tokens.size() ? tokens.get(at[0]) : "the end") + ", " + word + " expected");
        }
        at[0]++;
    }

    private static List<String> definitions(String list) {
        List<String> definitions = new ArrayList<>();
        int depth = 0;
        StringBuilder definition = new StringBuilder();
        for (char c : list.toCharArray()) {
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                definitions.add(definition.toString());
                definition.setLength(0);
            } else {
                definition.append(c);
            }
        }
        definitions.add(definition.toString());
        return definitions;
    }

    /**
     * {database, table} of {@code [db.]name}, the connection's database when none is named.
     */
    private static String[] name(Connection mariadb, String name) throws SQLException {
        String[] parts = name.split("\\.");
        return parts.length > 1 ? new String[]{unquote(parts[0]), unquote(parts[1])} : new String[]{mariadb.getCatalog(), unquote(parts[0])};
    }

    private static List<String> concat(List<String> first, List<String> second) {
        List<String> all = new ArrayList<>(first);
        all.addAll(second);
        return all;
    }

    private static String unquote(String name) {
        return name.trim().replace("`", "");
    }

    private static String quote(String name) {
        return "`" + name + "`";
    }

    private static String literal(String value) {
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

}
