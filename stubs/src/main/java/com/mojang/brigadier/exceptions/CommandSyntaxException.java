// Stand-in for brigadier's CommandSyntaxException: a parse or run failure with its message.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, StringReader reader) {
        this(message, reader == null ? null : reader.getString(), reader == null ? -1 : reader.getCursor());
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    public int getCursor() { return cursor; }

    @Override public String getMessage() {
        // Appends the whole input; brigadier shows at most ten characters before the cursor, then
        // <--[HERE].
        return input == null || cursor < 0 ? rawMessage : rawMessage + " at position " + cursor + ": " + input;
    }
}
