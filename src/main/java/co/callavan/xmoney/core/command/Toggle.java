package co.callavan.xmoney.core.command;

import java.util.List;

/**
 * A command's settings in config.yml: whether it is on, its aliases, and the
 * permission it needs (blank: everyone may use it).
 */
public interface Toggle {

    boolean enabled();

    List<String> aliases();

    String permission();
}
