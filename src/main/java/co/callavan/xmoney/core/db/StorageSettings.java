package co.callavan.xmoney.core.db;

import co.callavan.xmoney.core.config.Comment;
import co.callavan.xmoney.core.config.Range;

/** Where a plugin keeps its tables: an SQLite file in its folder, or a MySQL or MariaDB database. */
public record StorageSettings(
    @Comment("sqlite (a file in the plugin's folder) or mysql (MySQL or MariaDB).") Type type,
    @Comment("Put before every table's name. Letters, digits and underscores.") String tablePrefix,
    @Comment("Read only with type mysql. The database must exist; the tables are made in it.") MySql mysql) {

    /** The engines there are. */
    public enum Type { SQLITE, MYSQL }

    /** How to reach a MySQL or MariaDB server. */
    public record MySql(
        String host,
        @Range(min = 1, max = 65535) int port,
        String database,
        String username,
        String password,
        @Comment("Connection options, name=value joined by &, as in a JDBC address.") String properties) {
    }

    /** SQLite, with this table prefix, and MySQL settings ready to fill in. */
    public static StorageSettings defaults(String prefix) {
        return new StorageSettings(Type.SQLITE, prefix,
            new MySql("localhost", 3306, "minecraft", "minecraft", "", "useSSL=false"));
    }
}
