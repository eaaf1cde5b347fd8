package co.callavan.xmoney.core.db;

import java.util.List;

/**
 * One version of a plugin's tables: the statements that bring the previous version to this one. Statements may use
 * the placeholders of {@link Database#sql(String)}.
 */
public record SchemaStep(int version, String description, List<String> statements) {

    public SchemaStep {
        statements = List.copyOf(statements);
    }

    public static SchemaStep of(int version, String description, String... statements) {
        return new SchemaStep(version, description, List.of(statements));
    }
}
