package com.taosdata.jdbc;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Part of the TDengine driver stand-in: runs a file of TDengine statements, each ended by ";" (a part's
 * tdengine.sql), through it; the launcher and the tests load the schemas with it.
 */
public final class TaosScript {

    private TaosScript() {
    }

    public static void main(String[] args) throws Exception {
        run(new String(Files.readAllBytes(Path.of(args[0])), StandardCharsets.UTF_8));
    }

    public static void run(String script) throws SQLException {
        try (Connection connection = new TSDBDriver().connect("jdbc:TAOS://127.0.0.1:6030/", new Properties());
             Statement statement = connection.createStatement()) {
            for (String sql : script.replaceAll("(?m)^\\s*--.*$", "").split(";")) {
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        }
    }
}
