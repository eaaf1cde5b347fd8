package co.callavan.xmoney.api;

import java.math.BigDecimal;
import java.util.UUID;

/** One row of the leaderboard. */
public record TopEntry(int rank, UUID player, String name, BigDecimal balance) {
}
