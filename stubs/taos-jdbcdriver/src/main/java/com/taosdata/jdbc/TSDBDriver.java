package com.taosdata.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for TDengine's JDBC driver, whose native client can't be had here. It takes
 * {@code jdbc:TAOS://host:port/[db]} (and {@code jdbc:TAOS-RS://}, {@code jdbc:TAOS-WS://}) and hands on to
 * MariaDB, at the setting {@code taos.mariadb.url} (default {@code jdbc:mysql://127.0.0.1:3306/}) as
 * {@code taos.mariadb.user} / {@code taos.mariadb.password} (default root, no password): a TDengine
 * database is a MariaDB database, a super table a table; {@link TaosSql} says how statements are turned.
 */
public class TSDBDriver implements Driver {

    static {
        try {
            DriverManager.registerDriver(new TSDBDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String rest = url.substring(url.indexOf("//") + 2);
        String path = rest.contains("/") ? rest.substring(rest.indexOf('/') + 1) : "";
        String database = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
        Connection mariadb = DriverManager.getConnection(System.getProperty("taos.mariadb.url", "jdbc:mysql://127.0.0.1:3306/") + database,
                System.getProperty("taos.mariadb.user", "root"), System.getProperty("taos.mariadb.password", ""));
        return TaosSql.connection(mariadb);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:TAOS");
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 3;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
