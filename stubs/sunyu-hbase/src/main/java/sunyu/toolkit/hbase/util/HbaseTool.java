package sunyu.toolkit.hbase.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;

/**
 * Stand-in for the sunyu toolkit's HbaseTool: puts, deletes, table checks and the toolkit's query
 * dialect over the HBase client.
 * <pre>
 * select a,b | * | rowKey | count(*) from &lt;table&gt;#&lt;family&gt;
 *   where startRowKey = '..' and stopRowKey = '..' [and &lt;condition&gt;]
 *   [order by rowKey desc] [limit n]
 * </pre>
 * Both row keys are included; with {@code desc} the scan runs backwards from startRowKey down to
 * stopRowKey. A condition compares a column ({@code col} or {@code `col`}) with a literal by
 * {@code = != <> > >= < <= like} ({@code like}: the value holds the pattern, where {@code %} is
 * any text and {@code _} any character), and conditions combine with {@code and}, {@code or} and
 * parentheses. A quoted literal compares as text, a number as a number; a missing column fails
 * every comparison. Each row is a map of its columns plus the row key under "rowKey".
 */
public class HbaseTool {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:(`[^`]*`)|('(?:[^']|'')*')|(!=|<>|>=|<=|=|>|<|\\(|\\)|,|#)|([^\\s`'!<>=(),#]+))");

    private final Connection connection;
    private final int caching;

    /**
     * @param threads the client's thread pool size
     */
    public HbaseTool(String zookeeper, String znodeParent, int threads) {
        this(zookeeper, znodeParent, threads, null);
    }

    /**
     * @param threads the client's thread pool size
     * @param caching rows fetched per scanner round trip (null: 100)
     */
    public HbaseTool(String zookeeper, String znodeParent, int threads, Integer caching) {
        Configuration configuration = HBaseConfiguration.create();
        configuration.set("hbase.zookeeper.quorum", zookeeper);
        if (znodeParent != null) {
            configuration.set("zookeeper.znode.parent", znodeParent);
        }
        this.caching = caching == null ? 100 : caching;
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, threads), runnable -> {
            Thread thread = new Thread(runnable, "hbase-tool");
            thread.setDaemon(true);
            return thread;
        });
        try {
            connection = ConnectionFactory.createConnection(configuration, pool);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean existsTable(String table) {
        try (Admin admin = connection.getAdmin()) {
            return admin.tableExists(TableName.valueOf(table));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void createTable(String table, String family) {
        createTable(table, family, null);
    }

    /**
     * @param ttlSeconds how long the family's cells live (null: for ever)
     */
    public void createTable(String table, String family, Integer ttlSeconds) {
        ColumnFamilyDescriptorBuilder familyBuilder = ColumnFamilyDescriptorBuilder.newBuilder(bytes(family));
        if (ttlSeconds != null) {
            familyBuilder.setTimeToLive(ttlSeconds);
        }
        try (Admin admin = connection.getAdmin()) {
            admin.createTable(TableDescriptorBuilder.newBuilder(TableName.valueOf(table))
                    .setColumnFamily(familyBuilder.build()).build());
        } catch (TableExistsException e) {
            // made by another process meanwhile
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void put(String table, String family, String rowKey, Map<String, String> columns) {
        Map<String, Map<String, String>> rows = new HashMap<>();
        rows.put(rowKey, columns);
        put(table, family, rows);
    }

    /**
     * @param rows row key to its columns; null values are left out
     */
    public void put(String table, String family, Map<String, Map<String, String>> rows) {
        List<Put> puts = new ArrayList<>();
        rows.forEach((rowKey, columns) -> {
            Put put = new Put(bytes(rowKey));
            columns.forEach((column, value) -> {
                if (value != null) {
                    put.addColumn(bytes(family), bytes(column), bytes(value));
                }
            });
            if (!put.isEmpty()) {
                puts.add(put);
            }
        });
        try (Table hTable = connection.getTable(TableName.valueOf(table))) {
            hTable.put(puts);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void delete(String table, String rowKey) {
        delete(table, List.of(rowKey));
    }

    public void delete(String table, List<String> rowKeys) {
        List<Delete> deletes = new ArrayList<>();
        rowKeys.forEach(rowKey -> deletes.add(new Delete(bytes(rowKey))));
        try (Table hTable = connection.getTable(TableName.valueOf(table))) {
            hTable.delete(deletes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public List<Map<String, String>> select(String ql) {
        List<Map<String, String>> rows = new ArrayList<>();
        select(ql, null, rows::add);
        return rows;
    }

    /**
     * Hands each row to the consumer as it is read.
     *
     * @param caching rows fetched per scanner round trip (null: the tool's)
     */
    public void select(String ql, Integer caching, Consumer<Map<String, String>> consumer) {
        Query query = new Query(ql);
        scan(query, caching, row -> consumer.accept(query.project(row)));
    }

    public long count(String ql) {
        long[] count = {0};
        scan(new Query(ql), null, row -> count[0]++);
        return count[0];
    }

    private void scan(Query query, Integer caching, Consumer<Map<String, String>> consumer) {
        Scan scan = new Scan().addFamily(bytes(query.family)).setCaching(caching == null ? this.caching : caching)
                .setReversed(query.descending);
        if (query.startRowKey != null) {
            scan.withStartRow(bytes(query.startRowKey), true);
        }
        if (query.stopRowKey != null) {
            scan.withStopRow(bytes(query.stopRowKey), true);
        }
        long matched = 0;
        try (Table table = connection.getTable(TableName.valueOf(query.table));
             ResultScanner scanner = table.getScanner(scan)) {
            for (Result result : scanner) {
                if (query.limit >= 0 && matched >= query.limit) {
                    break;
                }
                Map<String, String> row = new LinkedHashMap<>();
                row.put("rowKey", new String(result.getRow(), StandardCharsets.UTF_8));
                for (Cell cell : result.rawCells()) {
                    row.put(new String(CellUtil.cloneQualifier(cell), StandardCharsets.UTF_8),
                            new String(CellUtil.cloneValue(cell), StandardCharsets.UTF_8));
                }
                if (query.where.test(row)) {
                    matched++;
                    consumer.accept(row);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * One parsed statement of the query dialect.
     */
    private static final class Query {

        private final List<String> tokens = new ArrayList<>();
        private int next;
        private final List<String> columns = new ArrayList<>();
        private String table;
        private String family;
        private String startRowKey;
        private String stopRowKey;
        private boolean descending;
        private long limit = -1;
        private Predicate<Map<String, String>> where = row -> true;

        Query(String ql) {
            Matcher matcher = TOKEN.matcher(ql.trim());
            while (matcher.lookingAt()) {
                tokens.add(matcher.group().trim());
                matcher.region(matcher.end(), matcher.regionEnd());
            }
            if (matcher.regionStart() != matcher.regionEnd()) {
                throw new IllegalArgumentException("cannot read the query at: " + ql.substring(matcher.regionStart()));
            }
            expect("select");
            do {
                String column = name(take());
                if (column.equalsIgnoreCase("count")) {
                    expect("(");
                    take();
                    expect(")");
                } else {
                    columns.add(column);
                }
            } while (accept(","));
            expect("from");
            table = name(take());
            expect("#");
            family = name(take());
            if (accept("where")) {
                where = or();
            }
            if (accept("order")) {
                expect("by");
                take();
                if (accept("desc")) {
                    descending = true;
                } else {
                    accept("asc");
                }
            }
            if (accept("limit")) {
                limit = Long.parseLong(take());
            }
            if (next < tokens.size()) {
                throw new IllegalArgumentException("unexpected '" + tokens.get(next) + "' in: " + ql);
            }
        }

        Map<String, String> project(Map<String, String> row) {
            if (columns.contains("*")) {
                return row;
            }
            Map<String, String> projected = new LinkedHashMap<>();
            projected.put("rowKey", row.get("rowKey"));
            for (String column : columns) {
                if (row.containsKey(column)) {
                    projected.put(column, row.get(column));
                }
            }
            return projected;
        }

        private Predicate<Map<String, String>> or() {
            Predicate<Map<String, String>> predicate = and();
            while (accept("or")) {
                predicate = predicate.or(and());
            }
            return predicate;
        }

        private Predicate<Map<String, String>> and() {
            Predicate<Map<String, String>> predicate = comparison();
            while (accept("and")) {
                predicate = predicate.and(comparison());
            }
            return predicate;
        }

        private Predicate<Map<String, String>> comparison() {
            if (accept("(")) {
                Predicate<Map<String, String>> inner = or();
                expect(")");
                return inner;
            }
            String column = name(take());
            String operator = take().toLowerCase();
            String literal = take();
            boolean text = literal.startsWith("'");
            String value = text ? literal.substring(1, literal.length() - 1).replace("''", "'") : literal;
            if (column.equals("startRowKey") && operator.equals("=")) {
                startRowKey = value;
                return row -> true;
            }
            if (column.equals("stopRowKey") && operator.equals("=")) {
                stopRowKey = value;
                return row -> true;
            }
            return row -> {
                String actual = row.get(column);
                return actual != null && compare(actual, operator, value, text);
            };
        }

        private static boolean compare(String actual, String operator, String value, boolean text) {
            if (operator.equals("like")) {
                return actual.matches((".*\\Q" + value + "\\E.*").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
            }
            int order;
            if (!text && isNumber(actual) && isNumber(value)) {
                order = new BigDecimal(actual).compareTo(new BigDecimal(value));
            } else {
                order = actual.compareTo(value);
            }
            switch (operator) {
                case "=":
                    return order == 0;
                case "!=":
                case "<>":
                    return order != 0;
                case ">":
                    return order > 0;
                case ">=":
                    return order >= 0;
                case "<":
                    return order < 0;
                case "<=":
                    return order <= 0;
                default:
                    throw new IllegalArgumentException("unknown operator " + operator);
            }
        }

        private static boolean isNumber(String text) {
            try {
                new BigDecimal(text);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        private static String name(String token) {
            return token.startsWith("`") ? token.substring(1, token.length() - 1) : token;
        }

        private String take() {
            if (next >= tokens.size()) {
                throw new IllegalArgumentException("the query ends too early");
            }
            return tokens.get(next++);
        }

        private boolean accept(String word) {
            if (next < tokens.size() && tokens.get(next).equalsIgnoreCase(word)) {
                next++;
                return true;
            }
            return false;
        }

        private void expect(String word) {
            if (!accept(word)) {
                throw new IllegalArgumentException("expected '" + word + "' at token " + next + " of " + tokens);
            }
        }
    }
}
