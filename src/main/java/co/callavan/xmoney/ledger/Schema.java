/*
 * Declares the ledger's database layout as one numbered schema step: an accounts table keyed by
 * UUID, a balances table with one row per account and currency, and a transactions journal indexed
 * by account, by time and by a unique commit id. The SQL keeps its {p}, {table} and {rowid}
 * placeholders unexpanded.
 */
package co.callavan.xmoney.ledger;

import co.callavan.xmoney.core.db.SchemaStep;

import java.util.List;

/** The ledger tables: accounts, balances, and the transaction journal. */
public final class Schema {
    public static final int NAME_LENGTH = 64;
    /**
     * Cause clips its source to this many characters before it can reach the source column.
     */
    public static final int SOURCE_LENGTH = 64;
    /**
     * Cause clips its reason to this many characters the same way.
     */
    public static final int REASON_LENGTH = 100;

    /**
     * The commit_id column is nullable.
     */
    public static final List<SchemaStep> STEPS = List.of(
            SchemaStep.of(1, "accounts, balances and the ledger",
                    "CREATE TABLE IF NOT EXISTS {p}accounts (uuid CHAR(36) PRIMARY KEY, name VARCHAR(" + NAME_LENGTH + ") NOT NULL, player SMALLINT NOT NULL, created BIGINT NOT NULL){table}",
                    "CREATE TABLE IF NOT EXISTS {p}balances (uuid CHAR(36) NOT NULL, currency VARCHAR(32) NOT NULL, balance BIGINT NOT NULL, PRIMARY KEY (uuid, currency)){table}",
                    "CREATE TABLE IF NOT EXISTS {p}transactions (id {rowid}, time BIGINT NOT NULL, uuid CHAR(36) NOT NULL, currency VARCHAR(32) NOT NULL, amount BIGINT NOT NULL, balance BIGINT NOT NULL, kind VARCHAR(16) NOT NULL, source VARCHAR(" + SOURCE_LENGTH + ") NOT NULL, reason VARCHAR(" + REASON_LENGTH + ") NOT NULL, other CHAR(36), commit_id BIGINT){table}",
                    "CREATE INDEX {p}transactions_uuid ON {p}transactions (uuid, id)",
                    "CREATE INDEX {p}transactions_time ON {p}transactions (time)",
                    // a commit id identifies at most one journal row
                    "CREATE UNIQUE INDEX {p}transactions_commit ON {p}transactions (commit_id)"));

    private Schema() {}
}
