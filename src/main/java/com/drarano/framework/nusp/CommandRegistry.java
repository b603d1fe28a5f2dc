/*
 * Maps text-session command words to enum constants through a lazily built singleton, and formats
 * commands that have no body. The map is filled only inside the private constructor, so commands
 * stays null until getInstance first runs.
 */
package com.drarano.framework.nusp;

import java.util.HashMap;
import java.util.Map;

public class CommandRegistry {

    public static CommandRegistry instance;

    public enum CommandType {
        EACK,
        EKICKBYSERVER,              //** Server kick this session **
        EPROFILEINFO,
        EEVENTACTIONINFO,
        ETEXTTRANSACTION,           //** Text transaction **
        ETEXTCONNECTDATA,           //** Text connect data **
        EUSERLOGOUT,                //** Event of User Logout **
        EKEEPALIVE,                 //** Events of KEEPALIVE **
        ETEXTTESTCONNECT,           //** TEXT TEST CONNECT **
        ETEXTCONNECT,               //** TEXT CONNECT **
        ETEXTDISCONNECT             //** TEXT DISCONNECT **
    };
    public static Map<String, CommandType> commands;

    private CommandRegistry() {
        commands = new HashMap<>();
        commands.put("ACK", CommandType.EACK);
        commands.put("KICKBYSERVER", CommandType.EKICKBYSERVER);
        commands.put("PROFILEINFO", CommandType.EPROFILEINFO);
        commands.put("EVENTACTIONINFO", CommandType.EEVENTACTIONINFO);
        commands.put("TEXTTRANSACTION", CommandType.ETEXTTRANSACTION);
        commands.put("TEXTCONNECTDATA", CommandType.ETEXTCONNECTDATA);
        commands.put("USERLOGOUT", CommandType.EUSERLOGOUT);
        commands.put("KEEPALIVE", CommandType.EKEEPALIVE);
        commands.put("TEXTTESTCONNECT", CommandType.ETEXTTESTCONNECT);
        commands.put("TEXTCONNECT", CommandType.ETEXTCONNECT);
        commands.put("TEXTDISCONNECT", CommandType.ETEXTDISCONNECT);
    }

    /**
     * Builds the singleton on first call without locking. find depends on the map that this
     * constructor fills.
     */
    public static CommandRegistry getInstance() {
        if (instance == null) {
            instance = new CommandRegistry();
        }
        return instance;
    }

    /**
     * Returns null for any word not in the map. Lookup is case-sensitive, so "ack" is not found.
     */
    public CommandType find(String command) {
        return commands.get(command);
    }

    /**
     * For example, KEEPALIVE yields "KEEPALIVE NUTEXTSESSION/1.0", a zero Content-Length line, and
     * the blank line that ends the header.
     */
    public static String buildCommand(String cmdType) {
        return cmdType + " NUTEXTSESSION/1.0\r\n" + "Content-Length:0\r\n\r\n";
    }

}
