/*
 * Holds the five messages commands send when they cannot run, each a record component whose
 * @Comment text appears above its key in config.yml.
 */
package co.callavan.xmoney.core;

import co.callavan.xmoney.core.config.Comment;
import co.callavan.xmoney.core.text.Message;

/**
 * What commands answer when they can't run: shared by every command of the plugin.
 */
public record ErrorMessages(
    @Comment("The sender lacks the command's permission.") Message noPermission,
    @Comment("A command only players can use, run from the console.") Message playersOnly,
    @Comment("A command typed wrong. <usage> is how it's typed.") Message usage,
    @Comment("Not a whole number in range. <value> is what was typed, <min> and <max> the range.") Message notNumber,
    @Comment("Something went wrong; the console says what.") Message failed) {

    /**
     * These are the fallbacks used when config.yml lacks or rejects a message. Only notNumber uses
     * <value>, <min> and <max>, which Invocation.integer fills in.
     */
    public static final ErrorMessages DEFAULTS = new ErrorMessages(
        Message.of("<prefix><error>You don't have permission to do that."),
        Message.of("<prefix><error>Only players can do that."),
        Message.of("<prefix><error>Usage: <highlight><usage>"),
        Message.of("<prefix><error><highlight><value></highlight> isn't a whole number from <min> to <max>."),
        Message.of("<prefix><error>Something went wrong. The console has the details."));
}
