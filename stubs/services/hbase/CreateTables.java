import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;

/**
 * Creates the HBase tables of tables.txt ("table family" a line) that do not exist yet; run by
 * stubs/services/start as a single-file program on the HBase classpath.
 */
public class CreateTables {

    public static void main(String[] args) throws Exception {
        Configuration configuration = HBaseConfiguration.create();
        configuration.set("hbase.zookeeper.quorum", "127.0.0.1:2181");
        try (Connection connection = ConnectionFactory.createConnection(configuration);
             Admin admin = connection.getAdmin()) {
            for (String line : Files.readAllLines(Path.of(args[0]))) {
                String[] tableAndFamily = line.trim().split("\\s+");
                if (tableAndFamily.length == 2 && !line.startsWith("#")
                        && !admin.tableExists(TableName.valueOf(tableAndFamily[0]))) {
                    admin.createTable(TableDescriptorBuilder.newBuilder(TableName.valueOf(tableAndFamily[0]))
                            .setColumnFamily(ColumnFamilyDescriptorBuilder.of(tableAndFamily[1])).build());
                }
            }
        }
    }
}
